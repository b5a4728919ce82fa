package com.rallalin.ireap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.utils.InsetsPaddingHelper;

/**
 * Hosts ArticleEditFragment in update mode for the application's selected article. The form's
 * save button updates it; the menu deletes it.
 */
public class ArticleEditActivity extends AppCompatActivity {

	private Toolbar toolbar;

	void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.article_edit_menu);
		toolbar.setTitle(R.string.edit_article_label);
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
			getFragmentManager().beginTransaction().add(R.id.subcontent, ArticleEditFragment.newInstance(1), "ARTICLE_FRAGMENT").commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.article_edit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_delete) {
			Fragment fragment = getFragmentManager().findFragmentByTag("ARTICLE_FRAGMENT");
			if (fragment != null && fragment instanceof ArticleEditFragment) {
				((ArticleEditFragment) fragment).deleteArticle();
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
