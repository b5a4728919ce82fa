/*
 * Lists per-day goods-issue totals for a date range, optionally for one partner, and exports them
 * as CSV. onCreate reads the period and an optional partner id from the launching intent, runs one
 * query, and binds the rows to a DailyIssueDetailAdapter. Tapping a day opens
 * ReportDailyIssueResultPerDay for that date, carrying the partner filter along when one is
 * active. The send menu action writes the rows to a cache file and shares it through a chooser.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import app.inventory.ui.DailyIssueDetailAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailyIssueSummary;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportDailyIssueResult extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView periodText;
    private LinearLayout partnerLayout;
    private TextView partnerNameText;
    private ListView listView;
    private AppDatabase dataRepository;
    private iReapApplication app;
    /**
     * Raw list of DailyIssueSummary rows; it stays null when the from/to extras are missing, which
     * leaves the list empty and makes the export show the empty-list message.
     */
    private List summaries;
    private Date fromDate, toDate;
    /**
     * Set only in the partner branch of onCreate; its presence is what makes a row click forward
     * the partner id.
     */
    private Partner partner;

    /**
     * Must run after setContentView because it looks views up. It installs the toolbar as the
     * support action bar so the options menu and up arrow appear on it.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.report_summary_menu);
        toolbar.setTitle(R.string.title_daily_issue);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Apply safe area insets
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Content is drawn edge to edge, so the toolbar and the container are padded by the top
        // and bottom system-bar insets to stay clear of the bars.
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.relativeLayoutContainer));

        // Set system bars to transparent for edge-to-edge
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_daily_total_result);
        dataRepository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        setupToolbar();
        periodText = findViewById(R.id.dateTextView);
        partnerLayout = findViewById(R.id.partnerLayout);
        partnerNameText = findViewById(R.id.partnerNameText);

        listView = findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Drills into a single day. The position indexes summaries, which assumes the
                // adapter keeps list order.
                final DailyIssueSummary summary = (DailyIssueSummary) summaries.get(position);
                Intent intent = new Intent(ReportDailyIssueResult.this, ReportDailyIssueResultPerDay.class);
                intent.putExtra("date", summary.getDate());
                // Without a partner the next screen gets only the date and applies no partner
                // filter of its own from this intent.
                if (partner != null) {
                    intent.putExtra("partner", partner.getId());
                }
                startActivity(intent);
            }
        });

        Bundle extras  = getIntent().getExtras();
        // Only from and to are required here. Dates arrive as serializable Date extras and are
        // shown with the app's date format.
        if (extras != null && extras.containsKey("from") && extras.containsKey("to")) {
            fromDate = (Date) extras.get("from");
            toDate = (Date) extras.get("to");
            periodText.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
            // Fetches the partner once so the name can be shown and the id reused on row clicks.
            if (extras.containsKey("partner")){
                summaries = dataRepository.salesDao.getDailyIssuesByPartner(fromDate, toDate, extras.getInt("partner"));
                partnerLayout.setVisibility(View.VISIBLE);
                partner = dataRepository.partnerDao.findPartnerById(extras.getInt("partner"));
                partnerNameText.setText(partner.getName());
            } else {
                summaries = dataRepository.salesDao.getDailyIssues(fromDate, toDate);
                partnerLayout.setVisibility(View.GONE);
            }

            // Unlike the per-item report, no grand total is computed; an empty result just clears
            // the adapter.
            if (summaries != null && !summaries.isEmpty()) {
                listView.setAdapter(new DailyIssueDetailAdapter(this, app, summaries));
            } else {
                listView.setAdapter(null);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.report_summary_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_sendto){
            // Same fixed file name as the per-item report, so either export replaces the last one
            // written.
            final File filePath = new File(getExternalCacheDir(), "issuereport.csv");
            if ( summaries != null && !summaries.isEmpty()) {
                PrintWriter writer = null;
                FileOutputStream fos = null;
                // Write the list as CSV, then share it through a chooser
                try {
                    Log.v(getClass().getName(), filePath.getAbsolutePath());
                    filePath.setReadable(true, false);
                    fos = new FileOutputStream(filePath);
                    writer = new PrintWriter(fos);
                    writer.write("Date,TotalAmount,TotalQuantity,NumOfTransaction" + "\n");
                    for (DailyIssueSummary line : (List<DailyIssueSummary>) summaries) {
                        // One row per day: the formatted date, then amount, quantity and
                        // transaction count appended as plain values. For example, a day with
                        // amount 150.0 and quantity 3.0 writes the date, 150.0, 3.0 and the count,
                        // separated by commas.
                        writer.write(app.getDateFormat().format(line.getDate()) + "," + line.getAmount() + "," + line.getQuantity() + "," + line.getNumOfTrans() + "\n");
                    }
                    // PrintWriter never throws on write errors, so flushing and checking the error
                    // flag is how a failed write is detected; it is rethrown into the catch.
                    writer.flush();
                    if (writer.checkError()) {
                        throw new IOException("Write error");
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, "Failed preparing purchase report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // Stops before sharing a partial file; the finally block still closes both
                    // streams.
                    return super.onOptionsItemSelected(item);
                } finally {
                    // The writer's close also closes fos. The second close handles a failure
                    // before the writer existed, and close errors are ignored.
                    try {
                        if (writer != null)
                            writer.close();
                    } catch (Exception ex) {

                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {

                    }
                }

                try {
                    // The authority must match a FileProvider declared for the package, or
                    // getUriForFile throws into the catch. The read-grant flag lets the receiving
                    // app read the content URI.
                    final Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", filePath);
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Issue Summary Report (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(sendIntent, "Sending report"), 103);
                } catch (Exception ex) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), ex.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.empty_list), Toast.LENGTH_LONG).show();
            }
        }
        // Every menu item, including the handled send action, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }


}
