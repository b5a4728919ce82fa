package com.rallalin.ireap;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.utils.InsetsPaddingHelper;

/**
 * Hosts CategoryFormFragment in insert mode; the fragment's own button stores the category.
 */
public class CategoryAddActivity extends AppCompatActivity {

	private Toolbar toolbar;

	void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.add_category_label);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		InsetsPaddingHelper.applyToolbarInsets(toolbar);
		InsetsPaddingHelper.applyContentInsets(findViewById(R.id.main_container));

		getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.category_edit_activity);

		initToolbar();

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.subcontent, CategoryFormFragment.newInstance(0), "CATEGORY_FRAGMENT").commit();
		}
	}
}
