/*
 * Opens the partner edit form for a new supplier and saves it from the toolbar's done item.
 * onCreate uses the supplier_edit_activity layout and adds PartnerEditFragment tagged
 * SUPPLIER_FRAGMENT; onOptionsItemSelected looks that tag up and calls insertPartner on the
 * fragment it finds.
 */
package com.rallalin.ireap.partner;

import partner.ui.PartnerEditFragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.R;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

/**
 * Hosts PartnerEditFragment in add mode for a supplier. The done item stores the form as a new
 * supplier.
 */
public class SupplierAddActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /**
     * Sets the toolbar as the support action bar with Up enabled, turns off decor fitting so the
     * window draws behind the transparent status and navigation bars, and applies the inset
     * helpers to the toolbar and the edit_root view.
     */
    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        toolbar.inflateMenu(R.menu.partner_add_menu);
        toolbar.setTitle(R.string.menu_supplier_add);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.edit_root));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.supplier_edit_activity);
        setupToolbar();
        // Skipped when state is restored, because the fragment manager then brings the fragment
        // back on its own and a second add would duplicate it.
        if (savedInstanceState == null) {
            // Passes 0 and "SUPPLIER" to newInstance; SUPPLIER_FRAGMENT must match the tag looked
            // up when done is pressed.
            getFragmentManager().beginTransaction()
                    .add(R.id.main, PartnerEditFragment.newInstance(0, "SUPPLIER"), "SUPPLIER_FRAGMENT")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.partner_add_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_done) {
            // Searched in the platform fragment manager the fragment was added to; without a
            // matching PartnerEditFragment, the done item has no effect.
            Fragment fragment = getFragmentManager().findFragmentByTag("SUPPLIER_FRAGMENT");
            if (fragment != null && fragment instanceof PartnerEditFragment) {
                ((PartnerEditFragment) fragment).insertPartner();
            }
        }
        // The superclass still receives every item, and its return value is passed back.
        return super.onOptionsItemSelected(item);
    }
}
