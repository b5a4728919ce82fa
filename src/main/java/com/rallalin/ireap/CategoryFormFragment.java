/*
 * A form for one category name that either creates a category or edits the one selected in the
 * application, depending on the "mode" argument passed to newInstance. onCreateView reads the mode
 * and wires the action button, and onResume then supplies the Category that insert, update and
 * delete work on, so those methods rely on onResume having run. Insert and update both validate
 * the text, copy it into the category and reject a name already used by another category before
 * writing to AppDatabase. Update and delete return to CategoryListActivity when they finish.
 */
package com.rallalin.ireap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireap.model.Category;

public class CategoryFormFragment extends Fragment {
    /**
     * 0 makes the button insert and any other value makes it update; only 1 also loads the
     * selected category in onResume.
     */
    int mode = 0;

    private EditText nameEditText;
    private FirebaseAnalytics analytics;

    private Category category;

    public static CategoryFormFragment newInstance(int mode) {
        CategoryFormFragment fragment = new CategoryFormFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);

        return fragment;
    }

    public void insertCategory() {
        if (validateInput()) {
            applyInputToCategory();
            Log.v(getClass().getName(), "inserting new category");

            if (category != null) {
                AppDatabase db = AppDatabase.getInstance(getActivity());

                // Names must be unique, so an existing row with the same name stops the insert
                // before anything is written.
                if (db.categoryDao.findByName(category.getName()) != null) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.duplicate_category_found), Toast.LENGTH_SHORT).show();
                    return;
                }

                db.categoryDao.insert(category);

                MessageUtils.showMessage(getResources().getString(R.string.saved_message, category.getName()),
                    getActivity());
                // The form stays open after a save, so the field is emptied for the next name.
                clearNameField();

                SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sh.edit();

                // The preference flag ensures the first-category analytics event is logged once
                // per preferences store, not on every insert.
                if (!sh.getBoolean("make_a_category", false)) {
                    analytics.logEvent("create_a_category_the_first_time", null);
                    editor.putBoolean("make_a_category", true);
                    editor.apply();
                }
            } else {
                Toast.makeText(getActivity(), "Incomplete category information", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void deleteCategory() {
        if (category != null) {
            Log.v(getClass().getName(), "deleting category id: " + category.getId());

            // The DAO decides whether the category may be removed; if not, no confirmation dialog
            // is shown.
            boolean isCategoryEmpty = AppDatabase.getInstance(getActivity()).categoryDao.canDelete(category);

            if (!isCategoryEmpty) {
                Toast.makeText(getActivity(), getResources().getString(R.string.category_not_empty),
                    Toast.LENGTH_SHORT).show();
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(category.getName());
            builder.setMessage("Delete this category?");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The delete runs only after the user presses OK; Cancel leaves the database
                    // untouched.
                    AppDatabase.getInstance(getActivity()).categoryDao.delete(category);

                    Toast.makeText(getActivity(), "Category deleted successfully",
                        Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                    // CLEAR_TOP brings an existing list activity back to the front and finishes
                    // the screens above it, so the form is not left on the back stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // nothing here
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void applyInputToCategory() {
        category.setName(nameEditText.getText().toString().trim());
    }

    public void populateFields() {
        if (category != null) {
            nameEditText.setText(category.getName());
        }
    }

    public void clearNameField() {
        nameEditText.setText("");
    }

    public void updateCategory() {
        if (validateInput()) {
            applyInputToCategory();
            Log.v(getClass().getName(), "updating category id: " + category.getId());

            if (category != null) {
                AppDatabase db = AppDatabase.getInstance(getActivity());
                Category duplicated = db.categoryDao.findByName(category.getName());

                // A match with the same id is the category being edited, so saving an unchanged
                // name passes.
                if (duplicated != null && duplicated.getId() != category.getId()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.duplicate_category_found),
                        Toast.LENGTH_SHORT).show();
                    return;
                }

                db.categoryDao.update(category);

                Toast.makeText(getActivity(), getResources().getString(R.string.update_message),
                    Toast.LENGTH_SHORT).show();

                Intent intent = new Intent(getActivity(), CategoryListActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        }
    }

    public boolean validateInput() {
        String nameValue = nameEditText.getText().toString().trim();
        // Trimming means a name of only spaces counts as empty.
        if (nameValue.isEmpty()) {
            nameEditText.setError(getResources().getString(R.string.name_field_validation));
            return false;
        } else if (String.valueOf(nameEditText.getText()).contains("|")) {
            nameEditText.setError(getResources().getString(R.string.invalid_pipe_text));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = getArguments().getInt("mode");
        analytics = FirebaseAnalytics.getInstance(getActivity());

        View v = inflater.inflate(R.layout.category_form_fragment, container, false);
        nameEditText = (EditText) v.findViewById(R.id.name);

        Button button = (Button) v.findViewById(R.id.action_button);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mode == 0)
                    insertCategory();
                else
                    updateCategory();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        if (mode == 1) {
            // Edit mode takes the category the application currently holds as selected and shows
            // its name in the field.
            category = ((iReapApplication) getActivity().getApplication()).getSelectedCategory();
            Log.v(getClass().getName(), "updating category id: " + category.getId());

            populateFields();
        } else {
            // Insert mode starts from a fresh Category on every resume, which applyInputToCategory
            // then fills in.
            category = new Category();
        }

        nameEditText.requestFocus();
        super.onResume();
    }
}
