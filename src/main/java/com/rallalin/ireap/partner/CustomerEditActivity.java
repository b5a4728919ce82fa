/*
 * Hosts the customer editing screen: it sets up an edge-to-edge toolbar and, on first creation,
 * adds a PartnerEditFragment of type "CUSTOMER" under the tag "CUSTOMER_FRAGMENT". The toolbar's
 * done and delete items find that fragment by the same tag and call its updatePartner or
 * deletePartner, so the tag in onCreate and in onOptionsItemSelected must match.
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

public class CustomerEditActivity extends AppCompatActivity {
    private Toolbar toolbar;

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        toolbar.inflateMenu(R.menu.edit_menu);
        toolbar.setTitle(R.string.menu_customer_edit);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Edge-to-edge drawing, with inset paddings so the toolbar and edit_root stay clear of the
        // transparent system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.edit_root));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partner_edit_activity);
        // Runs after setContentView, because it looks up top_toolbar and edit_root in the inflated
        // layout.
        setupToolbar();
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // here would stack a second editor.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.main, PartnerEditFragment.newInstance(1, "CUSTOMER"), "CUSTOMER_FRAGMENT")
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // The activity itself does no saving or deleting; both actions go to the hosted fragment,
        // and nothing happens if no fragment with the tag is found.
        if (id == R.id.action_done) {
            Fragment fragment = getFragmentManager().findFragmentByTag("CUSTOMER_FRAGMENT");
            if (fragment != null && fragment instanceof PartnerEditFragment) {
                ((PartnerEditFragment) fragment).updatePartner();
            }
        } else if (id == R.id.action_delete) {
            Log.v(getClass().getName(), "deleting customer");
            Fragment fragment = getFragmentManager().findFragmentByTag("CUSTOMER_FRAGMENT");
            if (fragment != null && fragment instanceof PartnerEditFragment) {
                ((PartnerEditFragment) fragment).deletePartner();
            }
        }

        // Every item still reaches super, which handles items not matched here, such as Up.
        return super.onOptionsItemSelected(item);
    }
}
