/*
 * Shows daily sales totals for a date range and lets the user export them as CSV and share the
 * file. onCreate reads the "from" and "to" dates from the launching intent and loads one summary
 * per day through the sales DAO into salesSummaries. That list, together with its largest quantity
 * and largest amount, feeds the list adapter and the grand total. Tapping a row opens the per-day
 * screen for that day. The export menu item writes a cache file from the same salesSummaries and
 * hands it to a share chooser, so both the click handler and the export depend on onCreate having
 * filled the list first.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import app.inventory.ui.DailySalesShareAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailySalesSummary;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportDailySalesResult extends AppCompatActivity {

    private ListView listView;
    private AppDatabase dataStore;
    private iReapApplication app;
    private TextView dateRangeText;
    private TextView totalText;
    private Toolbar toolbar;
    
    /**
     * Used for the subject line of the exported report. These dates are set in the same branch
     * that fills salesSummaries, so whenever the export finds data they are set too.
     */
    private Date fromDate;
    private Date toDate;
    /**
     * Raw list of DailySalesSummary objects. It stays null when the intent carries no date range,
     * and list positions index straight into it.
     */
    private java.util.List salesSummaries;

    /**
     * Makes the toolbar the action bar with an up arrow and sets up edge-to-edge drawing. Once the
     * window no longer fits system windows, content runs under the status and navigation bars. The
     * toolbar therefore gets top inset padding and the drawer view gets bottom inset padding to
     * stay clear of them, and both bars are made transparent.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.reportdailysaleresultmenu);
        toolbar.setTitle(R.string.title_sales_summary);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        
        View drawer = findViewById(R.id.drawer);
        InsetsPaddingHelper.applyBottomInsetPadding(drawer);
        
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportdailysalesresultactivity);

        dataStore = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        setupToolbar();

        dateRangeText = (TextView) findViewById(R.id.dailysalesresultheader);
        totalText = (TextView) findViewById(R.id.total);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // The adapter is built from salesSummaries in the same order, so the clicked
                // position picks the matching summary. The per-day screen only loads data when
                // both the "date" and "total" extras are present.
                DailySalesSummary summary = (DailySalesSummary) salesSummaries.get(position);
                Intent intent = new Intent(ReportDailySalesResult.this, ReportDailySalesResultPerDay.class);
                intent.putExtra("date", summary.getDate());
                intent.putExtra("total", summary.getAmount());
                startActivity(intent);
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Without both extras nothing is loaded, the header and total keep their layout text, and
        // salesSummaries remains null.
        if (bundle != null && bundle.containsKey("from") && bundle.containsKey("to")) {
            fromDate = (Date) bundle.get("from");
            toDate = (Date) bundle.get("to");
            dateRangeText.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));

            salesSummaries = dataStore.salesDao.getDailySales(fromDate, toDate);
            if (salesSummaries != null && !salesSummaries.isEmpty()) {
                // The maxima are computed once here and handed to the adapter together with the
                // list.
                double maxQuantity = maxQuantity(salesSummaries);
                double maxAmount = maxAmount(salesSummaries);
                DailySalesShareAdapter adapter = new DailySalesShareAdapter(this, app, salesSummaries, maxQuantity, maxAmount);
                listView.setAdapter(adapter);

                // The grand total is the plain sum of the daily amounts; for example, days of 10.5
                // and 4.5 give 15.0. It is then formatted with the app's amount format and
                // prefixed with its currency.
                double total = 0.0;
                for (Object obj : salesSummaries) {
                    DailySalesSummary summary = (DailySalesSummary) obj;
                    total += summary.getAmount();
                }

                totalText.setText(app.getCurrency() + " " + app.getAmountFormat().format(total));
            } else {
                // An empty or null result clears the list and shows a zero total written directly,
                // not through the amount format.
                listView.setAdapter(null);
                totalText.setText(app.getCurrency() + " 0");
            }
        }
    }

    /**
     * Returns the largest quantity by a linear scan. The running maximum starts at 0.0, so an
     * empty list, or one whose quantities are all zero or negative, yields 0.0. Quantities 3, 7
     * and 5 give 7.
     */
    private double maxQuantity(java.util.List summaries) {
        double max = 0.0;
        for (Object obj : summaries) {
            DailySalesSummary summary = (DailySalesSummary) obj;
            if (max < summary.getQuantity()) {
                max = summary.getQuantity();
            }
        }
        return max;
    }

    /**
     * Same scan over amounts, starting from 0.0: amounts 12.0, 30.5 and 8.0 yield 30.5, and an
     * empty list yields 0.0.
     */
    private double maxAmount(java.util.List summaries) {
        double max = 0.0;
        for (Object obj : summaries) {
            DailySalesSummary summary = (DailySalesSummary) obj;
            if (max < summary.getAmount()) {
                max = summary.getAmount();
            }
        }
        return max;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reportdailysaleresultmenu, menu);
        return true;
    }

    /**
     * Acts only on the export item. It writes one CSV row per daily summary into a fixed file in
     * the external cache directory, replacing any earlier export, then offers the file through a
     * share chooser. Every path ends by returning the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_export) {
            File file = new File(getExternalCacheDir(), "salesreport.csv");
            // The export needs loaded data; otherwise an error toast is shown and no file is
            // written.
            if (salesSummaries != null && !salesSummaries.isEmpty()) {
                PrintWriter writer = null;
                FileOutputStream stream = null;
                try {
                    Log.v(getClass().getName(), file.getAbsolutePath());
                    file.setReadable(true, false);
                    stream = new FileOutputStream(file);
                    writer = new PrintWriter(stream);
                    // Numbers are appended with Java's default string conversion, not the app's
                    // amount format. Only the date column uses the app date format.
                    writer.write("Date,TotalAmount,TotalQuantity,NumOfTransaction\n");
                    for (Object obj : salesSummaries) {
                        DailySalesSummary summary = (DailySalesSummary) obj;
                        writer.write(app.getDateFormat().format(summary.getDate()) + "," + summary.getAmount() + "," + summary.getQuantity() + "," + summary.getNumOfTrans() + "\n");
                    }
                    writer.flush();
                    // PrintWriter does not throw on I/O failure, so checking its error flag after
                    // flush is what turns a failed write into an exception for the catch block
                    // below.
                    if (writer.checkError()) {
                        throw new IOException("Write error");
                    }
                } catch (Exception exception) {
                    Toast.makeText(this, "Failed preparing sales report " + exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // A failed write returns here, so no share is attempted.
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Closing the writer also closes the wrapped stream, and the second close on
                    // the stream has no further effect. Errors from either close are ignored.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignore) {
                        }
                    }
                }

                try {
                    // The authority is the package name plus ".provider" and must match the
                    // FileProvider declared for the app. Otherwise getUriForFile throws, and the
                    // catch below shows the toast.
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Sales Summary Report (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // This flag gives the receiving app temporary read access to the content URI.
                    // Without it, the attachment could not be opened.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
                } catch (Exception exception) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), exception.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.errorinventoryresult), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
