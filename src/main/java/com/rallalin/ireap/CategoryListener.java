package com.rallalin.ireap;

import com.rallalin.ireap.model.Category;

/**
 * Receives the category just added in CategoryPickerDialog.
 */
public interface CategoryListener {
    void onCategoriesLoaded(Category category);
}
