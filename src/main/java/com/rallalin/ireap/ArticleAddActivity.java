package com.rallalin.ireap;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.utils.InsetsPaddingHelper;

/**
 * Hosts ArticleEditFragment in insert mode. The barcode scan is started on this activity, so its
 * result is handed on to the fragment.
 */
public class ArticleAddActivity extends AppCompatActivity {

	private Toolbar toolbar;

	void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.add_article_label);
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

		setContentView(R.layout.article_edit_activity);

		initToolbar();

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.subcontent, ArticleEditFragment.newInstance(0), "ARTICLE_FRAGMENT").commit();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getFragmentManager().findFragmentByTag("ARTICLE_FRAGMENT");
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
