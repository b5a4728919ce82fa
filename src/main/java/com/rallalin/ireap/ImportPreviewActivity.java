/*
 * Previews the article list held by the application object and hands it to an
 * ArticleImportFragment for importing; the fragment is added without a container under the tag
 * CSVUPDATER. onCreate shows the list and a summary of new versus existing rows, and adds the
 * fragment once. The confirm button starts the import at once, with no confirmation step.
 * ImportListener callbacks from the fragment drive one progress dialog. When the import finishes,
 * the counts go to ImportResultActivity as extras and the messages go through the application
 * object.
 */
package com.rallalin.ireap;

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

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ProgressMessage;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.util.List;

/**
 * Activity class for preview CSV-Items further imports and update the database.
 *
 */
public class ImportPreviewActivity extends AppCompatActivity implements View.OnClickListener,ArticleImportFragment.ImportListener {

    private iReapApplication app;
    private AppDatabase database;
    private ListView previewList;
    private Toolbar toolbar;
    private Button confirmButton;
    private TextView summaryText;
    private ProgressDialog progressDialog;



    /**
     * Counts rows with id 0 as new and all others as updates, so the two counts always add up to
     * the list size. Example: ids 0, 7, 0 give total 3, new 2, updates 1. The counters are locals,
     * so repeated calls do not accumulate.
     */
    private String buildSummary(List itemList){
        int newCount=0;
        int updates=0;
        // The unchecked cast requires every element to be an Article; any other type fails with
        // ClassCastException inside the loop.
        for(Article article: (List<Article>) itemList){
            if(article.getId()==0){
                newCount++;
            }
            else updates++;
        }
        return getResources().getString(R.string.import_summary,String.valueOf(itemList.size()),String.valueOf(newCount),String.valueOf(updates));
    }

    /**
     * Creates, but does not show, a new dialog. Its cancel button calls cancelTask on the fragment
     * found by tag, and onImportCancelled closes the dialog.
     */
    public void showProgressDialog(){
        progressDialog=new ProgressDialog(this);
        progressDialog.setTitle(R.string.updatingitems);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ArticleImportFragment importerFragment = (ArticleImportFragment) ImportPreviewActivity.this.getFragmentManager().findFragmentByTag("CSVUPDATER");
                if (importerFragment != null) {
                    importerFragment.cancelTask();
                }
            }
        });
    }

    @Override
    public void onProgress(ProgressMessage progress) {
        // Example: 30 of 120 gives 25.0, so the bar shows 25.
        double percent=(double)progress.getProgress()/progress.getMax() *100.0;
        if(progressDialog!=null){
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }
            progressDialog.setProgress((int)percent);
            progressDialog.setMessage("Processing ("+progress.getProgress()+"/"+progress.getMax()+"):\n"+progress.getMessage());
        }
        else{
            // Builds the dialog on demand when progress arrives before onImportStarted.
            showProgressDialog();
            progressDialog.setProgress((int)percent);
            progressDialog.setMessage("Processing ("+progress.getProgress()+"/"+progress.getMax()+"):\n"+progress.getMessage());
            progressDialog.show();
        }
    }

    @Override
    public void onImportCancelled() {
        if(progressDialog!=null){progressDialog.dismiss();}
    }

    @Override
    public void onImportStarted() {

        // The old dialog is dismissed before the field is overwritten, so it cannot stay on screen
        // out of reach.
        if(progressDialog!=null){progressDialog.dismiss();}
        showProgressDialog();
        progressDialog.setMessage("Updating");
        progressDialog.show();
    }

    @Override
    public void onFinished(boolean success,int inserted, int updated,int failed, List messages) {
        // The result screen opens only if a dialog was created, which means onImportStarted or
        // onProgress ran first.
        if(progressDialog!=null){
            progressDialog.dismiss();
            Intent intent=new Intent(this,ImportResultActivity.class);
            intent.putExtra("counter_new",inserted);
            intent.putExtra("counter_update",updated);
            intent.putExtra("counter_failed",failed);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Messages travel through the application object; ImportResultActivity clears them
            // once they are shown.
            app.setImportMessages(messages);
            startActivity(intent);
            finish();
        }
    }


    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.order_act_confirmbutton){
            // Starts the import with the application's full item list, the same list the summary
            // counted. If no fragment carries the tag, the tap has no effect.
            ArticleImportFragment importerFragment = (ArticleImportFragment) getFragmentManager().findFragmentByTag("CSVUPDATER");
            if (importerFragment != null) {
                importerFragment.startTask(app.getItemList());
            }
        }
    }





    /**
     * setupToolbar runs right after setContentView because it looks up views in the inflated
     * layout. The summary is computed once, when the screen is created.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_items_preview);
        setupToolbar();
        app=(iReapApplication)getApplication();
        database = AppDatabase.getInstance(this);
        previewList=(ListView)findViewById(R.id.order_list_items);
        previewList.setAdapter(new ArticleAdapter(this, app));
        confirmButton=(Button)findViewById(R.id.order_act_confirmbutton);
        confirmButton.setOnClickListener(this);
        summaryText=(TextView)findViewById(R.id.order_act_summary);
        summaryText.setText(buildSummary(app.getItemList()));
        //init the task fragment
        ArticleImportFragment importFragment = (ArticleImportFragment)getFragmentManager().findFragmentByTag("CSVUPDATER");
        // Adding the fragment only when it is absent avoids a second import fragment after the
        // activity is recreated.
        if(importFragment==null){
            //import task does not exist yet so create it
            importFragment=new ArticleImportFragment();
            getFragmentManager().beginTransaction().add(importFragment, "CSVUPDATER").commit();

        }
    }



    /**
     * Enables the up arrow and edge-to-edge drawing: both system bars become transparent, and the
     * toolbar and scroll view are padded by the insets.
     */
    void setupToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_import_items_title);
        toolbar.inflateMenu(R.menu.importpreviewoptions);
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
    protected void onDestroy() {
        // Keeps the progress dialog from outliving the activity.
        if(progressDialog!=null){progressDialog.dismiss();}
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.importpreviewoptions, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // No item is handled here; every selection goes to the base class, which handles the up
        // arrow.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }



}
