/*
 * Shows the partners held by the application object as an import preview, summarizes them, and
 * hands them to a PartnerSaveFragment to be saved; the fragment is added without a container under
 * the tag CSVUPDATER. onCreate builds the summary, which also fills the subset list used by the
 * menu toggle, and adds the fragment once. The confirm button starts the save, asking first when
 * the summary flagged any rows. The fragment reports back through the SaveListener callbacks,
 * which drive one horizontal progress dialog. When saving ends, the counts go to
 * ImportResultActivity as extras and the message list goes through the application object.
 */
package com.rallalin.ireap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.ProgressMessage;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.util.ArrayList;
import java.util.List;

import partner.ui.PartnerListAdapter;

/**
 * Activity class for preview CSV-Customer updates and perform Customer updates.
 *
 */
public class ImportCustomerPreviewActivity extends AppCompatActivity implements View.OnClickListener,PartnerSaveFragment.SaveListener {

    private iReapApplication app;
    private AppDatabase database;
    private ListView previewList;
    private Toolbar toolbar;
    /**
     * Rows with a nonzero id, counted by buildSummary. Together with duplicateCount it decides in
     * onClick whether a confirmation dialog is needed.
     */
    private int newCount=0;
    /**
     * Rows whose name also appears on another row. Every member of a duplicate group counts, so
     * two rows with the same name give 2.
     */
    private int duplicateCount=0;
    private PartnerListAdapter adapter;
    /**
     * Subset filled by buildSummary, in list order: each row with a nonzero id, plus each
     * duplicate-named row with id 0, each added at most once. The show-all menu item swaps it into
     * the adapter.
     */
    private List importList=new ArrayList();
    private Button confirmButton;
    private TextView summaryText;
    /**
     * Created on demand by showProgressDialog and null until a save callback arrives;
     * onSaveFinished only navigates when it is non-null.
     */
    private ProgressDialog progressDialog;


    /**
     * Walks the list once, raising the two counters and appending to importList, then formats the
     * resource string with the total, the nonzero-id count and the duplicate count. Example: rows
     * A(id 5), A(id 0), B(id 0) give newCount 1 and duplicateCount 2, and importList holds both A
     * rows. The id-5 row is not added a second time because the duplicate branch only adds rows
     * with id 0. The counters are fields, so a second call would add to the earlier totals.
     */
    private String buildSummary(List partners){
        for(int i=0;i<partners.size();i++){
            Partner p=(Partner)partners.get(i);
            if(p.getId()!=0){
                newCount++;
                importList.add(p);
            }
            if(hasDuplicateName(i,partners)){
                duplicateCount++;
                if(p.getId()==0)
                importList.add(p);
            }

        }
        return getResources().getString(R.string.importcustomer_summary,String.valueOf(partners.size()),String.valueOf(newCount),String.valueOf(duplicateCount));
    }
    /**
     * Compares the name at position with every other row using equals. A null name never matches,
     * so rows without a name never count as duplicates. Because it is called for each row, the
     * summary does n squared comparisons.
     */
    private boolean hasDuplicateName(int position,List items){
        String name=((Partner)items.get(position)).getName();
        for(int i=0;i<items.size();i++){
            Partner p=(Partner)items.get(i);
            if(name!=null && name.equals(p.getName())){
                if(position!=i)
                return true;
            }
        }
        return false;
    }

    /**
     * Builds, but does not show, a fresh non-cancelable dialog scaled 0 to 100; callers set its
     * message and show it. Its cancel button asks the fragment found by tag to stop, and
     * onSaveCancelled dismisses the dialog.
     */
    public void showProgressDialog(){
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle(R.string.updatingitems);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PartnerSaveFragment importerFragment = (PartnerSaveFragment) ImportCustomerPreviewActivity.this.getFragmentManager().findFragmentByTag("CSVUPDATER");
                if (importerFragment != null) {
                    importerFragment.cancelSave();
                }
            }
        });
    }

    @Override
    public void onProgress(ProgressMessage progress) {
        // Dividing as double keeps the fraction before scaling. Example: 25 of 200 gives 12.5,
        // shown as 12 after the int cast.
        double percent=(double)progress.getProgress()/progress.getMax() *100.0;
        if(progressDialog!=null){
            // The dialog may exist without showing, so it is shown again before the update.
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
            progressDialog.setProgress((int)percent);
            progressDialog.setMessage("Processing ("+progress.getProgress()+"/"+progress.getMax()+"):\n"+progress.getMessage());
        }
        else{
            // Progress can arrive before onSaveStarted, so the dialog is built here on demand.
            showProgressDialog();
            progressDialog.setProgress((int)percent);
            progressDialog.setMessage("Processing ("+progress.getProgress()+"/"+progress.getMax()+"):\n"+progress.getMessage());
            progressDialog.show();
        }
    }

    @Override
    public void onSaveCancelled() {
        if(progressDialog!=null){progressDialog.dismiss();}
    }

    @Override
    public void onSaveStarted() {

        // Any earlier dialog is dismissed before the field is replaced, so no old window stays on
        // screen out of reach.
        if(progressDialog!=null){progressDialog.dismiss();}
        showProgressDialog();
        progressDialog.setMessage("Updating");
        progressDialog.show();
    }

    @Override
    public void onSaveFinished(boolean success,int saved, int updated,int failed, List messages) {
        // Navigation happens only when a dialog exists, which means onSaveStarted or onProgress
        // has already run.
        if(progressDialog!=null){
            progressDialog.dismiss();
            Intent intent=new Intent(this,ImportResultActivity.class);
            intent.putExtra("counter_new",saved);
            intent.putExtra("counter_update",updated);
            intent.putExtra("counter_failed",failed);
            // CLEAR_TOP brings an existing ImportResultActivity forward and drops the activities
            // above it; finish() also closes this preview.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The message list travels through the application object rather than the intent.
            // ImportResultActivity reads it and then clears it.
            app.setImportMessages(messages);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog window from outliving the activity it belongs to.
        if(progressDialog!=null){progressDialog.dismiss();}
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.order_act_confirmbutton){
            // With nothing flagged the save starts at once; otherwise the user confirms first.
            // Both paths hand the fragment the full imported list, not importList.
            if(duplicateCount==0 && newCount==0){
                // If no fragment carries the tag, the tap does nothing.
                PartnerSaveFragment importerFragment = (PartnerSaveFragment) getFragmentManager().findFragmentByTag("CSVUPDATER");
                if (importerFragment != null) {
                    importerFragment.startSave(app.getImportedPartners());
                }
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.importcustomers_confirm);
            builder.setMessage(R.string.duplicate_confirm_message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    PartnerSaveFragment importerFragment = (PartnerSaveFragment) getFragmentManager().findFragmentByTag("CSVUPDATER");
                    if (importerFragment != null) {
                        importerFragment.startSave(app.getImportedPartners());
                    }
                }
            });
            // Cancel only closes the dialog, and nothing is saved.
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        }
    }





    /**
     * buildSummary must run here, because it fills importList, which the show-all menu item
     * depends on. The adapter starts with the full imported list and with its duplicate display
     * turned on.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_customer_preview);
        setupToolbar();
        app=(iReapApplication)getApplication();
        database = AppDatabase.getInstance(this);
        adapter=new PartnerListAdapter(this, app, app.getImportedPartners());
        adapter.setShowDuplicates(true);
        previewList=(ListView)findViewById(R.id.order_list_items);
        previewList.setAdapter(adapter);
        confirmButton=(Button)findViewById(R.id.order_act_confirmbutton);
        confirmButton.setOnClickListener(this);
        summaryText=(TextView)findViewById(R.id.order_act_summary);
        summaryText.setText(buildSummary(app.getImportedPartners()));

        //init the task fragment
        PartnerSaveFragment importerFragment = (PartnerSaveFragment)getFragmentManager().findFragmentByTag("CSVUPDATER");
        // The fragment is added only when none is found by tag, so a recreated activity keeps
        // using the one already registered.
        if(importerFragment==null){
            //save task does not exist yet so create it
            importerFragment=new PartnerSaveFragment();
            getFragmentManager().beginTransaction().add(importerFragment, "CSVUPDATER").commit();

        }
    }


    /**
     * Sets the toolbar as the action bar with an up arrow, then turns on edge-to-edge drawing. The
     * window no longer fits the system windows, both bars become transparent, and the helper pads
     * the toolbar and the scroll view by the insets instead.
     */
    void setupToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_cimportpreview_title);
        toolbar.inflateMenu(R.menu.listviewoptions);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // draw behind the system bars and pad the views by the insets
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyToolbarInsets(toolbar);
        InsetsPaddingHelper.applyContentInsets(findViewById(R.id.preview_scroll));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.listviewoptions, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Show all swaps in importList, the nonzero-id and duplicate rows gathered by
        // buildSummary, and does nothing when that list is empty.
        if(id==R.id.menu_showall){
            if(importList!=null && !importList.isEmpty() && adapter!=null){
                adapter.setPartners(importList);
                adapter.notifyDataSetChanged();
            }
        }
        else if(id==R.id.menu_hideduplicates){
            if(adapter!=null){
                adapter.setPartners(app.getImportedPartners());
                adapter.notifyDataSetChanged();
            }
        }
        // Passing the item to super lets the base class handle the up arrow.
        return super.onOptionsItemSelected(item);
    }



}
