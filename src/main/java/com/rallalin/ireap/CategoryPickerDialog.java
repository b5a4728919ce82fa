package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.ireap.model.Category;

/**
 * Quick-add of a category from the article form. The name follows the rules of
 * CategoryFormFragment: trimmed, not blank, no "|", not used by another category. The stored
 * category goes to the listener, which re-reads the category list.
 */
public class CategoryPickerDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private CategoryListener listener;
    private EditText nameEditText;

    public CategoryPickerDialog(Context context, CategoryListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        setContentView(R.layout.dialog_category_picker);
        setTitle(R.string.add_category_label);
        nameEditText = (EditText) findViewById(R.id.category_picker_name);
        ((Button) findViewById(R.id.category_picker_ok)).setOnClickListener(this);
        ((Button) findViewById(R.id.category_picker_cancel)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.category_picker_ok) {
            String name = nameEditText.getText().toString().trim();
            if (name.isEmpty()) {
                nameEditText.setError(context.getResources().getString(R.string.name_field_validation));
                return;
            }
            if (name.contains("|")) {
                nameEditText.setError(context.getResources().getString(R.string.invalid_pipe_text));
                return;
            }
            AppDatabase db = AppDatabase.getInstance(context);
            if (db.categoryDao.findByName(name) != null) {
                Toast.makeText(context, context.getResources().getString(R.string.duplicate_category_found), Toast.LENGTH_SHORT).show();
                return;
            }
            Category category = new Category();
            category.setName(name);
            db.categoryDao.insert(category);
            listener.onCategoriesLoaded(category);
            dismiss();
        } else if (v.getId() == R.id.category_picker_cancel) {
            dismiss();
        }
    }
}
