package com.rallalin.ireap;

import com.rallalin.ireap.model.Article;

/**
 * Receives the article picked in ItemPickerDialog.
 */
public interface ArticleSelectionListener {
    void onArticlePicked(Article article);
}
