/*
 * Lists the partners of type "CUSTOMER" from the app database and lets the user filter, open, add
 * or delete them. onResume reloads the full list into partners each time the screen returns. Both
 * onResume and the search field's TextWatcher build a fresh PartnerListAdapter from that list,
 * filtered by the current search text. With the "lookup" extra set, tapping a row returns the
 * partner id to the caller as the activity result and Up goes to SalesAddActivity. Without it,
 * tapping stores the partner on the application object and opens CustomerEditActivity. A long
 * press asks for confirmation, then deletes the partner only if the DAO reports it is not in use.
 */
package com.rallalin.ireap.partner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.sales.SalesAddActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import partner.ui.PartnerListAdapter;

import java.util.ArrayList;
import java.util.List;

public class CustomerActivity extends AppCompatActivity implements View.OnClickListener {

    private iReapApplication app;
    private ListView listView;
    private AppDatabase dataRepository;
    /**
     * Unfiltered customer list from the last onResume; the search filter always works from this
     * list, never from what the adapter currently shows.
     */
    private List partners;
    private PartnerListAdapter adapter;
    private EditText searchEdit;
    /**
     * Read once in onCreate from the launching intent; it decides what a row tap does and where Up
     * navigation leads.
     */
    private boolean lookupMode = false; //Tells if the activity is used for customer lookup in sales transaction
    private Toolbar toolbar;

    /**
     * Sets up the toolbar and lets the window draw edge-to-edge with inset paddings.
     */
    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.top_toolbar);
        toolbar.inflateMenu(R.menu.main_menu);
        toolbar.setTitle(R.string.menu_customers);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // The window draws under the status and navigation bars, so the inset paddings below keep
        // the toolbar and the main layout clear of them, and both bars are made transparent.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.main));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public Intent getParentActivityIntent() {
        // Up navigation asks for this intent, so in lookup mode Up leads to the sales entry screen
        // instead of the parent declared for this activity.
        if (lookupMode) {
            // If called from Sales Transaction, then direction is to Sales Add transaction screen
            return new Intent(this, SalesAddActivity.class);
        } else {
            return super.getParentActivityIntent();
        }
    }

    @Override
    public void onClick(View view) {
        // The add button and the clear button share this listener and are told apart by view id.
        int viewId = view.getId();
        if (viewId == R.id.add_customer) {
            Intent intent = new Intent(this, CustomerAddActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.clear_button) {
            // Setting empty text fires the TextWatcher, which rebuilds the adapter with every
            // loaded customer, because every string contains "".
            searchEdit.setText("");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_base_activity);
        // Must come after setContentView, because setupToolbar looks up views in the inflated
        // layout.
        setupToolbar();
        app = (iReapApplication) this.getApplication();
        dataRepository = AppDatabase.getInstance(this);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle or a missing "lookup" key leaves lookupMode false, the normal
        // browse mode.
        if (extras != null) {
            if (extras.containsKey("lookup")) {
                lookupMode = extras.getBoolean("lookup", false);
            }
        }

        LinearLayout emptyView = (LinearLayout)findViewById(R.id.empty_view);

        // Setup empty list view
        listView = (ListView) this.findViewById(R.id.partner_list);
        // The empty view is shown when the adapter is null or has no rows, which onResume relies
        // on when no customers exist.
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row layout must put the partner's numeric id in its partner_id TextView,
                // because the tap handler parses that text with parseInt and then looks the
                // partner up by that id.
                TextView idField = (TextView) view.findViewById(R.id.partner_id);
                int partnerId = Integer.parseInt(idField.getText().toString());
                Partner partner = dataRepository.partnerDao.findPartnerById(partnerId);
                // A partner that no longer exists in the database is only logged, and the tap does
                // nothing else.
                if (partner != null) {

                    // Check if this activity is used to show the customer lookup to fill-in
                    // customer details in sales transaction
                    if (lookupMode) {
                        // Return the selected partner id to the caller
                        Intent intent = getIntent();
                        // The launching intent is reused as the result, so the caller gets back
                        // its own extras plus "id".
                        intent.putExtra("id", partner.getId());
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        // The selection goes onto the shared application object, not into the
                        // intent, and is stored before the edit screen is started.
                        app.setSelectedPartner(partner);
                        Intent intent = new Intent(CustomerActivity.this, CustomerEditActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Log.v(getClass().getName(), "Invalid customer, position: " + position);
                }
            }
        });

        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The same row id parsing and database lookup as the tap handler.
                TextView idField = (TextView) view.findViewById(R.id.partner_id);
                int partnerId = Integer.parseInt(idField.getText().toString());
                final Partner partner = dataRepository.partnerDao.findPartnerById(partnerId);
                Log.v(getClass().getName(), "deleting partner id: " + partner.getId());
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(CustomerActivity.this);
                alertDialog.setTitle(partner.getName());
                alertDialog.setMessage(R.string.delete_customer_notice);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletion goes ahead only when the DAO says the partner is not in use.
                        // Otherwise the record is kept and a failure toast is shown.
                        boolean fail = dataRepository.partnerDao.isPartnerInUse(partner);
                        if (!fail) {
                            dataRepository.partnerDao.deletePartner(partner);
                            // After the toast, onResume is called again to reload the list from
                            // the database and reapply the current search text.
                            Toast.makeText(CustomerActivity.this, getResources().getString(R.string.delete_partner_success, partner.getName()), Toast.LENGTH_SHORT).show();
                            // Refresh the partner list
                            onResume();
                        } else {
                            Toast.makeText(CustomerActivity.this, getResources().getString(R.string.delete_customer_fail), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Cancel does nothing, and the dialog simply closes.
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });
                AlertDialog alert = alertDialog.create();
                alert.show();
                // Returning true marks the long press as handled, so a normal item click does not
                // follow it.
                return true;
            }
        });

        searchEdit = (EditText) this.findViewById(R.id.search_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                editable.toString();
                // With no loaded customers nothing is filtered, and the current adapter stays as
                // it is.
                if ((partners != null) && (!partners.isEmpty())) {
                    // List not empty, so do searching
                    List newPartners = new ArrayList();
                    for (Object obj : partners) {
                        Partner partner = (Partner)obj;
                        // The match is a case-insensitive substring test on email or name. For
                        // example, "ANN" matches the name "Joanna" because both become lowercase
                        // before contains is checked.
                        if (partner.getEmail().toLowerCase().contains(searchEdit.getText().toString().toLowerCase()) ||
                                partner.getName().toLowerCase().contains(searchEdit.getText().toString().toLowerCase())) {
                            // Add to list if email or name contains the search text, ignoring case
                            newPartners.add(partner);
                        }
                    }
                    // A new adapter is created for each keystroke, holding only the matching
                    // partners.
                    adapter = new PartnerListAdapter(CustomerActivity.this, app, newPartners);
                    listView.setAdapter(adapter);
                }
            }
        });

        Button clearButton = (Button) this.findViewById(R.id.clear_button);
        clearButton.setOnClickListener(this);

        ImageButton addCustomerImageButton = (ImageButton) this.findViewById(R.id.add_customer);
        addCustomerImageButton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Opens the add screen and then still passes the item to super, which handles items not
        // matched here, such as Up.
        if (id == R.id.action_add) {
            Intent intent = new Intent(this, CustomerAddActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Retrieving partner data accordingly
        partners = dataRepository.partnerDao.getPartnersByType("CUSTOMER");
        // The list is reloaded on every resume, so customers added, edited or deleted on other
        // screens show up when the user returns.
        if ((partners != null) && (!partners.isEmpty())) {
            // A non-empty search text is applied again, using the same email-or-name rule as the
            // TextWatcher, so returning to the screen keeps the user's filter.
            if (!searchEdit.getText().toString().isEmpty()) {
                List newPartners = new ArrayList();
                for (Object obj : partners) {
                    Partner partner = (Partner)obj;
                    if (partner.getEmail().toLowerCase().contains(searchEdit.getText().toString().toLowerCase()) ||
                            partner.getName().toLowerCase().contains(searchEdit.getText().toString().toLowerCase())) {
                        // Add to list if email or name contains the search text, ignoring case
                        newPartners.add(partner);
                    }
                }
                adapter = new PartnerListAdapter(this, app, newPartners);
                listView.setAdapter(adapter);
            } else {
                adapter = new PartnerListAdapter(this, app, partners);
                listView.setAdapter(adapter);
            }
        } else {
            // A null adapter clears the list, and the empty view set in onCreate appears instead.
            listView.setAdapter(null);
        }
    }
}
