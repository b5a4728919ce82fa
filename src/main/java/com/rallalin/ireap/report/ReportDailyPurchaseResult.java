/*
 * Shows purchase totals per day over a date range, optionally for one partner, opens a day's
 * detail screen on a row tap and emails the rows as CSV. onCreate reads the range and optional
 * partner id from the launching Intent, runs one query and keeps the rows in summaries. The
 * adapter, the click handler and the CSV export all read that list, and the click handler also
 * reads partner, so both must be set in onCreate before any tap or menu action. Rows carry amount,
 * cost, quantity and transaction count, and the header total sums cost alone.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

import app.inventory.ui.DailyPurchaseDetailAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailyPurchaseSummary;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportDailyPurchaseResult extends AppCompatActivity {

    private AppDatabase repository;
    private iReapApplication app;
    private TextView dateRangeView;
    private TextView totalCostView;
    private LinearLayout partnerLayout;
    private TextView partnerNameView;

    private Date fromDate;
    private Date toDate;

    private ListView listView;
    private Toolbar toolbar;

    /**
     * Stays null when the Intent lacks from or to, which leaves the list empty and makes the
     * export show its no-transaction toast.
     */
    private List<DailyPurchaseSummary> summaries;

    /**
     * Non-null only when a partner id was passed in; it decides whether the per-day screen
     * receives a partner filter.
     */
    private Partner partner;

    /**
     * Must run after setContentView because it looks up the toolbar and the main layout by id.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_white);
        toolbar.setTitle(R.string.title_receiving_report);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Drawing behind the system bars is offset by the top and bottom inset paddings below;
        // without them the bars would overlap the toolbar and the list bottom.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.mainLayout));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_daily_result);

        repository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        setupToolbar();

        dateRangeView = (TextView) findViewById(R.id.dateRangeView);
        totalCostView = (TextView) findViewById(R.id.totalCostView);
        partnerLayout = (LinearLayout) findViewById(R.id.partnerLayout);
        partnerNameView = (TextView) findViewById(R.id.partnerNameView);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Position maps straight into summaries because the adapter wraps the same list.
                DailyPurchaseSummary rw = (DailyPurchaseSummary) summaries.get(position);

                Intent intent = new Intent(ReportDailyPurchaseResult.this, ReportDailyPurchaseResultPerDay.class);
                // The day's date and cost go to the detail screen; the partner id is added only
                // when this report is filtered, so the detail uses the same filter.
                intent.putExtra("date", rw.getDate());
                intent.putExtra("total", rw.getCost());
                if(partner != null)
                    intent.putExtra("partner", partner.getId());

                startActivity(intent);
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Only from and to are required here; the partner extra is optional.
        if (bundle != null &&
                bundle.containsKey("from") &&
                bundle.containsKey("to") ) {

            fromDate = (Date) bundle.get("from");
            toDate = (Date) bundle.get("to");
            dateRangeView.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));


            if (bundle.containsKey("partner")) {
                // With a partner id, the query is narrowed to that partner and the partner record
                // is loaded to show its name.
                summaries = repository.salesDao.getDailyPurchasesByPartner(fromDate, toDate, bundle.getInt("partner"));
                partnerLayout.setVisibility(View.VISIBLE);

                partner = repository.partnerDao.findPartnerById(bundle.getInt("partner"));

                partnerNameView.setText(partner.getName());

            } else {
                summaries = repository.salesDao.getDailyPurchases(fromDate, toDate);
                partnerLayout.setVisibility(View.GONE);
            }

            // Null and empty results both clear the adapter and show a zero total.
            if (summaries != null &&
                    !summaries.isEmpty()) {

                listView.setAdapter(new DailyPurchaseDetailAdapter(ReportDailyPurchaseResult.this, app, summaries));
                // Only cost is summed for the header, e.g. days with cost 100, 250 and 50 give
                // 400.
                double total = 0;

                for (DailyPurchaseSummary rw : summaries) {
                    total += rw.getCost();
                }

                totalCostView.setText(app.getCurrency() + " " + app.getAmountFormat().format(total));

            } else {
                listView.setAdapter(null);
                // The zero total is the literal "0", not run through the amount format.
                totalCostView.setText(app.getCurrency() + " 0");
            }
        }
    }

    /**
     * Returning true shows the inflated menu, which holds the email action handled below.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_white, menu);
        return true;
    }

    /**
     * Only the email action is handled here; other items and each early exit of the export go to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_email) {

            // Fixed name, so each export overwrites the last one; the per-item report writes the
            // same file name in the same cache directory.
            File f = new File(getExternalCacheDir(), "purchasereport" + ".csv");

            if (summaries != null && !summaries.isEmpty()) {
                FileOutputStream fos = null;
                PrintWriter pw = null;

                try {

                    Log.v(this.getClass().getName(), f.getAbsolutePath());
                    // The file is made readable by everyone before any data is written.
                    f.setReadable(true, false);
                    fos = new FileOutputStream(f);
                    pw = new PrintWriter(fos);

                    // Columns follow the getters in order: amount as TotalAmount, cost as
                    // TotalPurchase, then quantity and transaction count; values are written raw,
                    // with only the date formatted by the app's date format.
                    pw.write("Date,TotalAmount,TotalPurchase,TotalQuantity,NumOfTransaction\n");

                    for (DailyPurchaseSummary rw : summaries) {
                        //export to CSV
                        pw.write(app.getDateFormat().format(rw.getDate()) +
                                "," + rw.getAmount() +
                                "," + rw.getCost() +
                                "," + rw.getQuantity() +
                                "," + rw.getNumOfTrans() + "\n");
                    }

                    // PrintWriter never throws on write failure, so the error flag is checked
                    // after the flush and turned into an exception for the failure toast.
                    pw.flush();
                    if (pw.checkError()) {
                        throw new IOException("Write error");
                    }

                } catch (Exception ex) {
                    Toast.makeText(ReportDailyPurchaseResult.this, "Failed preparing purchase report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // Leaves before the share step, so a failed file is never attached; the
                    // finally block still runs.
                    return super.onOptionsItemSelected(item);

                } finally {
                    // Close failures are ignored since the content was already flushed and
                    // checked.
                    if (pw != null) {
                        try {
                            pw.close();
                        } catch (Exception e) {
                        }
                    }

                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                        }
                    }
                }

                try {

                    // The authority is the package name plus ".provider"; any exception from here
                    // down leads to the same toast and log entry.
                    Uri uri = FileProvider.getUriForFile(ReportDailyPurchaseResult.this, getApplicationContext().getPackageName() + ".provider",f);
                    //create the intent for email
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    //set the type
                    emailIntent.setType("text/plain");
                    //add an empty recipient address list
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    //set the subject
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Purchase Summary Report" + " (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    //add the attachment by specifying a reference to our custom ContentProvider
                    //and the specific file of interest
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                    // Lets the chosen app read the content URI of the attached CSV.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Opens a chooser of apps that accept a text/plain send.
                    startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);

                } catch (Exception ex) {
                    Toast.makeText(ReportDailyPurchaseResult.this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), ex.getLocalizedMessage());
                }

            } else {
                // With no rows, only a toast is shown and no file is written.
                Toast.makeText(this, getResources().getString(R.string.txt_no_transaction), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only calls super; the report is not reloaded on return from the detail screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
