/*
 * Shows one payment summary per day between the "from" and "to" dates passed in, plus a grand
 * total, and exports them as CSV. onCreate queries the sales DAO into the summaries field, sums
 * each getTotalAmount into the total label and attaches the adapter. A row tap opens
 * ReportDailyPaymentResultPerDay with that day's date and total. The export menu item writes one
 * CSV row per summary to the external cache and shares a FileProvider URI through an ACTION_SEND
 * chooser.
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import app.inventory.ui.DailyPaymentAdapter;
import com.rallalin.ireap.model.DailyPaymentSummary;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportDailyPaymentResult extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Filled only when both date extras arrive; a non-null summaries list therefore implies
     * fromDate and toDate are also set, which the export subject relies on.
     */
    private List summaries;
    private AppDatabase repository;
    private Date fromDate;
    private Date toDate;
    private TextView rangeText;
    private TextView totalText;
    private ListView listView;

    private iReapApplication app;
    private Toolbar toolbar;

    void setupToolbar() {
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.daily_payment_report);
        toolbar.setTitle(R.string.report_daily_payment_result_name);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        View rootView = findViewById(R.id.root_view);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(rootView);

        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_daily_payment_list);

        repository = AppDatabase.getInstance(this);

        app = (iReapApplication) getApplication();

        // Runs after setContentView because it looks up the toolbar and root view in the inflated
        // layout.
        setupToolbar();

        listView = findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // position indexes summaries directly because the adapter is built over the same
                // list in the same order.
                DailyPaymentSummary summary = (DailyPaymentSummary) summaries.get(position);
                Intent intent = new Intent(ReportDailyPaymentResult.this, ReportDailyPaymentResultPerDay.class);
                intent.putExtra("date", summary.getDate());
                // The day's total is passed along so the per-day screen can show it without
                // recomputing it.
                intent.putExtra("total", summary.getTotalAmount());
                startActivity(intent);
            }

        });

        rangeText = findViewById(R.id.range);
        totalText = findViewById(R.id.total);

        Bundle bundle = getIntent().getExtras();
        // Both extras are required; if either is missing nothing is loaded, and the range and
        // total labels keep whatever the layout shows.
        if (bundle != null && bundle.containsKey("from") && bundle.containsKey("to")) {
            fromDate = (Date) bundle.get("from");
            toDate = (Date) bundle.get("to");

            // The range label uses the application's date format, not the yyyy-MM-dd pattern of
            // the entry screen.
            rangeText.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));

            summaries = repository.salesDao.getDailyPaymentSummaries(fromDate, toDate);

            if (summaries == null || summaries.isEmpty()) {
                listView.setAdapter(null);
                // The empty case shows the currency followed by an unformatted " 0" rather than
                // going through the amount format.
                totalText.setText(app.getCurrency() + " 0");
            } else {
                listView.setAdapter(new DailyPaymentAdapter(this, app, summaries));

                // Running sum in a double; e.g. daily totals of 10.5 and 4.25 give 14.75, which
                // the app's amount format then renders.
                double totalAmount = 0;
                Iterator i = summaries.iterator();
                while (i.hasNext()) {
                    DailyPaymentSummary summary = (DailyPaymentSummary) i.next();
                    totalAmount += summary.getTotalAmount();

                }
                totalText.setText(app.getCurrency() + " " + app.getAmountFormat().format(totalAmount));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.daily_payment_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this menu item id triggers the export; every other id goes straight to the
        // superclass.
        if (item.getItemId() == 2131296389) {
            String fileName = "paymentreport.csv";
            // The file name is fixed, so each export overwrites the previous file in the external
            // cache dir.
            File file = new File(getExternalCacheDir(), fileName);

            if (summaries != null && !summaries.isEmpty()) {
                PrintWriter out = null;
                FileOutputStream fo = null;

                try {
                    Log.v(getClass().getName(), file.getAbsolutePath());

                    // Passing false as ownerOnly asks for the file to be readable by everyone, not
                    // just this app.
                    file.setReadable(true, false);

                    fo = new FileOutputStream(file);

                    out = new PrintWriter(fo);

                    // Five columns; every row below writes the date and four numeric values in
                    // this order, so no field needs CSV escaping.
                    out.write("Date,CashAmount,CardAmount,TotalAmount,NumOfTransaction\n");

                    Iterator i = summaries.iterator();
                    while (i.hasNext()) {
                        DailyPaymentSummary summary = (DailyPaymentSummary) i.next();

                        out.write(app.getDateFormat().format(summary.getDate()) + ","
                                + summary.getCashAmount() + ","
                                + summary.getCardAmount() + ","
                                + summary.getTotalAmount() + ","
                                + summary.getNumOfTrans() + "\n");
                    }

                    // PrintWriter swallows IOExceptions, so flushing and then reading its error
                    // flag is the only way a failed write surfaces here.
                    out.flush();
                    if (out.checkError()) {
                        throw new IOException("Error writing payment report");
                    }

                } catch (Exception e) {
                    // On failure the toast is shown and the method returns early, skipping the
                    // share step; the finally block still closes both streams.
                    Toast.makeText(this, "Failed preparing payment report " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Writer and underlying stream are closed separately, and errors from either
                    // close are swallowed.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {

                        }
                    }
                    if (fo != null) {
                        try {
                            fo.close();
                        } catch (IOException e) {

                        }
                    }

                }
                try {
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared for the app; if it does not, getUriForFile throws and
                    // the catch shows the toast.
                    Uri _uri = FileProvider.getUriForFile(this, getApplicationContext()
                            .getPackageName()
                            + ".provider", file);
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    // The subject carries both ends of the range in the application's date format.
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Payment Summary Report (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    intent.putExtra(Intent.EXTRA_STREAM, _uri);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                    // The read grant lets the app the user picks open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The chooser wraps the send intent so the user picks the receiving app each
                    // time.
                    startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
                } catch (Exception e) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), e.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.empty_record), Toast.LENGTH_LONG).show();
            }

            // Both branches return the superclass result, whether or not the export ran.
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
