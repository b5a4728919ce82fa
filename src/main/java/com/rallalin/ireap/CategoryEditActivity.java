/*
 * Hosts the form used to edit or delete the category chosen on the list screen, and forwards the
 * toolbar's update and delete actions to it. onCreate adds a CategoryFormFragment under the tag
 * CATEGORY_FRAGMENT, and onOptionsItemSelected finds it again by that tag to call updateCategory
 * or deleteCategory.
 */
package com.rallalin.ireap;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.utils.InsetsPaddingHelper;

public class CategoryEditActivity extends AppCompatActivity {
	
	private Toolbar toolbar;
	
	/**
	 * Draws edge to edge and pads the toolbar and main_container for the system bars, which are
	 * made transparent. It must run after setContentView.
	 */
	void initToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.category_edit_menu);
		toolbar.setTitle(R.string.edit_category_label);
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

		// After recreation the fragment manager restores the existing fragment under the same tag.
		// Adding it only on a fresh start avoids a second form stacked over the first.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.subcontent, CategoryFormFragment.newInstance(1), "CATEGORY_FRAGMENT").commit();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {       
        getMenuInflater().inflate(R.menu.category_edit_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_update) {
        	// If no fragment with the tag is found, or it has another type, the action does
        	// nothing.
        	Fragment fragment = getFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
            if (fragment != null && fragment instanceof CategoryFormFragment) {
            	((CategoryFormFragment) fragment).updateCategory();
            }
        }
        else if (id == R.id.action_delete) {
        	Log.v(getClass().getName(), "deleting category");
        	Fragment fragment = getFragmentManager().findFragmentByTag("CATEGORY_FRAGMENT");
            if (fragment != null && fragment instanceof CategoryFormFragment) {
            	((CategoryFormFragment) fragment).deleteCategory();
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
