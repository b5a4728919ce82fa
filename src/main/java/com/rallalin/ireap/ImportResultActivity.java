/*
 * Shows the outcome of an import: three counters taken from the intent extras, plus the message
 * list the preview screens left on the application object. After showing the messages, onCreate
 * clears them and also empties the application's item list. The back button returns to
 * MasterActivity and clears the activities above it.
 */
package com.rallalin.ireap;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.utils.InsetsPaddingHelper;

public class ImportResultActivity extends AppCompatActivity implements View.OnClickListener {
    private iReapApplication app;
    private Toolbar toolbar;


    void setupToolbar() {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_importresult_title);
        toolbar.inflateMenu(R.menu.importresultoptions);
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

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_result);
        setupToolbar();
        app=(iReapApplication)getApplication();
        Intent intent=getIntent();
        Bundle bundle=intent.getExtras();
        TextView countAdd=(TextView)findViewById(R.id.counter_new);
        TextView countUpdate=(TextView)findViewById(R.id.countupdate);
        TextView countFailed=(TextView)findViewById(R.id.countfailed);
        ListView listView=(ListView)findViewById(R.id.order_list_items);
        // Each count is appended to the label text already set by the layout. A missing extra
        // reads as 0 through getInt.
        countAdd.setText(countAdd.getText()+" "+String.valueOf(bundle.getInt("counter_new")));
        countUpdate.setText(countUpdate.getText()+" "+String.valueOf(bundle.getInt("counter_update")));
        countFailed.setText(countFailed.getText()+" "+String.valueOf(bundle.getInt("counter_failed")));
        if(app.getImportMessages()!=null && app.getImportMessages().size()>0){
            // toArray copies the messages into a String array, so the cast needs the list to hold
            // Strings. The adapter keeps this copy, so clearing the list afterwards leaves the
            // shown rows in place.
            String[] logMessages=new String[app.getImportMessages().size()];

            logMessages=(String[])app.getImportMessages().toArray(logMessages);
            ArrayAdapter adapter = new ArrayAdapter(this,android.R.layout.simple_list_item_1, logMessages);
            listView.setAdapter(adapter);
            // the messages are shown, so they are cleared
            app.getImportMessages().clear();
        }
        // Empties the article list used by the item preview; the imported partner list is not
        // touched here.
        if(app.getItemList()!=null){
            app.getItemList().clear();
        }
        Button backbutton=(Button)findViewById(R.id.result_act_back);
        backbutton.setOnClickListener(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.importresultoptions, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

        if(v.getId()==R.id.result_act_back){
            // CLEAR_TOP brings an existing MasterActivity forward and drops the activities above
            // it; finish() closes this screen too.
            Intent intent=new Intent(this,MasterActivity.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }
}
