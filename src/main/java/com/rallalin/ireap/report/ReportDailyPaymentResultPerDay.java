/*
 * Shows one day's sales with their payments, opens a tapped sale's detail screen, and exports the
 * day as a CSV file to share by email. onCreate reads the date and total from the launching intent
 * and loads that date's sales into salesList. Both the row-click listener and the export menu
 * handler read salesList. If either extra is missing, salesList stays null, so taps do nothing and
 * export only shows the empty-report toast. Export writes the file into the external cache, then
 * hands it out through a FileProvider content URI with a read grant.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.sales.SalesListAdapter;
import com.rallalin.ireap.sales.SalesViewActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportDailyPaymentResultPerDay extends AppCompatActivity {

    private Date selectedDate;
    private double totalAmount;
    /**
     * Used only for the header date text; the CSV rows and the email subject use the application's
     * date format instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private AppDatabase dataStore;
    private Toolbar toolbar;
    private TextView dateText;
    private TextView totalText;
    private ListView listView;
    /**
     * Raw list of Sales rows, null until onCreate finds both extras; the adapter, the click
     * listener and the export all use this same list.
     */
    private List salesList;
    private iReapApplication app;

    /**
     * Must run after setContentView because it looks up views. Layout is drawn edge to edge, so
     * system-bar insets become padding on the toolbar (top) and the root layout (bottom), and both
     * bars are made transparent.
     */
    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.toolbar_menu);
        toolbar.setTitle(R.string.payment_report);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.activity_reports_layout));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_result_report);
        dataStore = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        setupToolbar();

        dateText = (TextView) findViewById(R.id.dateText);
        totalText = (TextView) findViewById(R.id.totalText);
        listView = (ListView) findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position,
                                    long id) {
                // Ignores taps when nothing was loaded or the position lies beyond the list.
                if (salesList == null || salesList.size() <= position)
                    return;

                Sales sales = (Sales) salesList.get(position);
                // Only sales whose items all pass isAllItemValid open the detail screen; any other
                // sale just shows a toast.
                if (sales.isAllItemValid()) {
                    // The sale is handed over through the shared application object; the intent
                    // itself carries only the date and an origin tag.
                    app.setSelectedSales(sales);
                    Intent intent = new Intent(ReportDailyPaymentResultPerDay.this, SalesViewActivity.class);
                    intent.putExtra("date", sales.getDocDate());
                    intent.putExtra("origin", "REPORT");
                    startActivity(intent);
                } else {
                    Toast.makeText(ReportDailyPaymentResultPerDay.this, R.string.column_valid_values, Toast.LENGTH_SHORT).show();
                }

            }

        });

        Bundle args = getIntent().getExtras();
        // Both keys must be present; otherwise no header is filled and no sales are queried.
        if (null != args && args.containsKey("date") && args.containsKey("total")) {
            selectedDate = (Date) args.get("date");
            totalAmount = args.getDouble("total");
            dateText.setText(dateFormat.format(selectedDate));
            // The header total is the value passed in by the caller, not a sum of the loaded rows.
            totalText.setText(this.app.getCurrency() + " " + this.app.getAmountFormat().format(totalAmount));
            salesList = dataStore.salesDao.getSalesByDate(selectedDate);
            if (salesList == null || salesList.isEmpty()) {
                listView.setAdapter(null);
            } else {
                listView.setAdapter(new SalesListAdapter(this, this.app, this.salesList));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the email icon starts an export; every other item goes straight to the default
        // handling.
        if (item.getItemId() == R.id.toolbar_email_icon) {
            PrintWriter _out = null;
            FileOutputStream _fileOutStream = null;
            // Fixed file name in the app's external cache, so each export overwrites the previous
            // one.
            File file = new File(this.getExternalCacheDir(), "paymentreportperday.csv");
            try {

                // Returning here still runs the finally block, where both streams are still null.
                if (salesList == null || salesList.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.report_empty), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }
                Log.v(this.getClass().getName(), file.getAbsolutePath());
                file.setReadable(true, false);
                _fileOutStream = new FileOutputStream(file);
                _out = new PrintWriter(_fileOutStream);
                // Each row is date, document number, payment type and payment amount joined with
                // commas as they are; the amount uses Java's default double text, so 12.5 is
                // written as "12.5".
                _out.write("Date,DocNum,Type,Total\n");
                for (Iterator iter = salesList.iterator(); iter.hasNext(); ) {
                    Sales sales = (Sales) iter.next();
                    _out.write(this.app.getDateFormat().format(sales.getDocDate())
                            + "," + sales.getDocNum() + "," + sales.getPayment().getType() + "," + sales.getPayment().getAmount() + "\n");
                }
                // PrintWriter swallows write errors, so checkError after flush turns them into an
                // IOException that reaches the failure toast.
                _out.flush();
                if (_out.checkError()) {
                    throw new IOException("Write error");
                }

            } catch (Exception e) {
                Toast.makeText(this, "Failed preparing payment report " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            } finally {
                // Each close is guarded on its own so that a failure closing one stream cannot
                // skip closing the other.
                try {
                    if (_out != null)
                        _out.close();
                } catch (Exception e) {
                }
                try {
                    if (_fileOutStream != null)
                        _fileOutStream.close();
                } catch (IOException e) {
                }
            }

            try {
                // The authority is the package name plus ".provider"; getUriForFile throws if it
                // does not match a declared provider path, which lands in the catch below.
                Uri uri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // A single empty recipient leaves the address for the user to fill in.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daily Payment Report (" + this.app.getDateFormat().format(selectedDate) + ")");
                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                // Without this grant the receiving app could not read the content URI.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);

            } catch (Exception e) {
                Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                Log.e(this.getClass().getName(), e.getLocalizedMessage());
            }

            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
