/*
 * Hosts the supplier editing screen: after setting up an edge-to-edge toolbar, the first creation
 * adds a PartnerEditFragment of type "SUPPLIER" tagged "SUPPLIER_FRAGMENT". The toolbar's done and
 * delete items look that fragment up by the same tag and call its updatePartner or deletePartner,
 * so both places must use one tag string.
 */
package com.rallalin.ireap.partner;

import partner.ui.PartnerEditFragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.R;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

public class SupplierEditActivity extends AppCompatActivity {
    private Toolbar toolbar;

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        toolbar.inflateMenu(R.menu.sub_edit_menu);
        toolbar.setTitle(R.string.menu_supplier_edit);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The layout draws behind transparent system bars, and inset paddings keep the toolbar and
        // edit_root clear of them.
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
        // Called after setContentView, since it finds top_toolbar and edit_root in that layout.
        setupToolbar();
        // A restored instance already has its fragment back from the fragment manager, so the
        // fragment is added only on a fresh start.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.main, PartnerEditFragment.newInstance(1, "SUPPLIER"),
                            "SUPPLIER_FRAGMENT").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sub_edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Saving and deleting are left to the hosted fragment. When no fragment carries the tag,
        // the item does nothing here.
        if (id == R.id.action_done_supplier) {
            Fragment fragment = getFragmentManager().findFragmentByTag("SUPPLIER_FRAGMENT");
            if (fragment != null && fragment instanceof PartnerEditFragment) {
                ((PartnerEditFragment) fragment).updatePartner();
            }
        } else if (id == R.id.action_delete_supplier) {
            Log.v(getClass().getName(), "deleting supplier");
            Fragment fragment = getFragmentManager().findFragmentByTag("SUPPLIER_FRAGMENT");
            if (fragment != null && fragment instanceof PartnerEditFragment) {
                ((PartnerEditFragment) fragment).deletePartner();
            }
        }

        // Unmatched items, such as Up, are still handled by super.
        return super.onOptionsItemSelected(item);
    }
}
