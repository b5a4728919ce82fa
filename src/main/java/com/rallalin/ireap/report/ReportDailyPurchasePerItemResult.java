/*
 * Shows the purchase lines of one item over a date range, optionally narrowed to one partner, and
 * lets the user open a line's goods receipt or email all lines as a CSV attachment. onCreate reads
 * the range, item code, description and optional partner id from the launching Intent, runs one
 * database query and keeps the rows in summaries. The list adapter, the row-click handler and the
 * email export all read that same list, so they depend on onCreate having loaded it. A clicked row
 * is matched to a goods receipt by its info value, and the receipt screen is opened with this
 * report's parameters.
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

import app.inventory.ui.DailyPurchaseAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailyPurchaseSummary;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.receipt.GoodReceiptViewActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportDailyPurchasePerItemResult extends AppCompatActivity {

    private AppDatabase repository;
    private iReapApplication app;

    private TextView dateRangeView;
    private TextView totalCostView;
    private TextView itemDescView;
    private TextView totalQuantityView;
    private LinearLayout partnerLayout;
    private TextView partnerNameView;

    private Date fromDate;
    private Date toDate;

    private ListView listView;
    private Toolbar toolbar;

    /**
     * Loaded once in onCreate and never refreshed; it stays null when the Intent lacks any
     * required extra, which is why the export checks it before writing.
     */
    private List<DailyPurchaseSummary> summaries;
    private String itemCode;
    private String itemDesc;

    /**
     * Set only when the Intent carries a partner id; otherwise it stays null.
     */
    private Partner partner;

    /**
     * Looks views up by id, so it must run after setContentView; it also sets up edge-to-edge
     * drawing behind transparent system bars.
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

        // With decor fitting off, the layout extends under the status and navigation bars; the top
        // and bottom inset paddings below keep the toolbar and the list bottom clear of those
        // bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.mainLayout));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_daily_purchase_per_item_result);

        repository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        setupToolbar();

        dateRangeView = (TextView) findViewById(R.id.dateRangeView);
        totalCostView = (TextView) findViewById(R.id.totalCostView);
        itemDescView = (TextView) findViewById(R.id.itemDescView);
        totalQuantityView = (TextView) findViewById(R.id.totalQuantityView);
        partnerLayout = (LinearLayout) findViewById(R.id.partnerLayout);
        partnerNameView = (TextView) findViewById(R.id.partnerNameView);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        // Single-choice mode with unfocusable items lets a tap on a row reach the item click
        // listener.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The position indexes summaries directly, which holds because the adapter is
                // built from this same list.
                DailyPurchaseSummary rw = (DailyPurchaseSummary) summaries.get(position);
                // The row's info value is used as a goods receipt document number; when no receipt
                // matches, the click does nothing.
                GoodReceipt rec = repository.goodsReceiptDao.findByDocNum(rw.getInfo());
                if (rec != null) {
                    // The receipt object is handed over through the application object, while the
                    // Intent carries only the report parameters and the "REPORTPERITEM" origin
                    // tag.
                    app.setSelectedGoodReceipt(rec);

                    Intent intent = new Intent(ReportDailyPurchasePerItemResult.this, GoodReceiptViewActivity.class);
                    intent.putExtra("from", fromDate);
                    intent.putExtra("to", toDate);
                    intent.putExtra("itemcode", itemCode);
                    intent.putExtra("itemdesc", itemDesc);
                    intent.putExtra("origin", "REPORTPERITEM");

                    startActivity(intent);
                }
            }
        });

        Bundle bundle = getIntent().getExtras();
        // All four extras are required; if any is missing, nothing is queried, summaries stays
        // null and the header and total views keep their layout defaults.
        if (bundle != null &&
                bundle.containsKey("from") &&
                bundle.containsKey("to") &&
                bundle.containsKey("itemcode") &&
                bundle.containsKey("itemdesc")) {

            // The dates come back through the generic get and a cast because they were stored as
            // Serializable extras.
            fromDate = (Date) bundle.get("from");
            toDate = (Date) bundle.get("to");
            itemCode = bundle.getString("itemcode");
            itemDesc = bundle.getString("itemdesc");
            dateRangeView.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
            itemDescView.setText(itemDesc);

            if (bundle.containsKey("partner")) {
                // A partner id narrows the query to that partner; the same id is read again below
                // to look up the name shown in the header.
                summaries = repository.salesDao.getDailyPurchasesByArticleAndPartner(fromDate, toDate, itemCode, bundle.getInt("partner"));
                partnerLayout.setVisibility(View.VISIBLE);

                partner = repository.partnerDao.findPartnerById(bundle.getInt("partner"));

                partnerNameView.setText(partner.getName());

            } else {
                summaries = repository.salesDao.getDailyPurchasesByArticle(fromDate, toDate, itemCode);
                partnerLayout.setVisibility(View.GONE);
            }

            // A null result and an empty list are handled alike: no adapter and zero totals.
            if (summaries != null &&
                    !summaries.isEmpty()) {

                listView.setAdapter(new DailyPurchaseAdapter(ReportDailyPurchasePerItemResult.this, app, summaries));
                // Cost and quantity are summed as doubles over every row, e.g. rows with cost 10.5
                // and 4.5 and quantities 2 and 3 give 15.0 and 5.
                double total = 0;
                double totalqty = 0;

                for (DailyPurchaseSummary rw : summaries) {
                    total += rw.getCost();
                    totalqty += rw.getQuantity();
                }

                totalCostView.setText(app.getCurrency() + " " + app.getAmountFormat().format(total));
                totalQuantityView.setText(app.getQuantityFormat().format(totalqty));

            } else {
                listView.setAdapter(null);
                // The zero cost is the literal "0", not passed through the amount format used for
                // non-empty results.
                totalCostView.setText(app.getCurrency() + " 0");
                totalQuantityView.setText(app.getQuantityFormat().format(0));
            }
        }
    }

    /**
     * Inflates the same menu resource that setupToolbar put on the toolbar; returning true makes
     * the menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_white, menu);
        return true;
    }

    /**
     * Only the email action is handled here; every other item, and each early exit of the export,
     * falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_email) {

            // The file name is fixed, so each export overwrites the previous CSV in the external
            // cache directory.
            File f = new File(getExternalCacheDir(), "purchasereport" + ".csv");

            if (summaries != null && !summaries.isEmpty()) {
                FileOutputStream fos = null;
                PrintWriter pw = null;

                try {

                    Log.v(this.getClass().getName(), f.getAbsolutePath());
                    // Makes the file readable by everyone, not just its owner, before it is
                    // written.
                    f.setReadable(true, false);
                    fos = new FileOutputStream(f);
                    pw = new PrintWriter(fos);

                    // Each row repeats the activity's item code and description; text fields go
                    // through AppUtils.csvField, while quantity and cost are appended in their
                    // plain string form, not the display formats.
                    pw.write("DocNum,Date,ItemCode,Description,Quantity,Cost\n");

                    for (DailyPurchaseSummary rw : summaries) {
                        //export to CSV
                        pw.write(AppUtils.csvField(rw.getInfo()) + "," + AppUtils.csvField(app.getDateFormat().format(rw.getDate())) +
                                "," + AppUtils.csvField(itemCode) + "," + AppUtils.csvField(itemDesc) + "," + rw.getQuantity() + "," + rw.getCost() + "\n");
                    }

                    // PrintWriter swallows IOExceptions, so checking its error flag after the
                    // flush is the only way to see a failed write; throwing turns it into the
                    // failure toast.
                    pw.flush();
                    if (pw.checkError()) {
                        throw new IOException("Write error");
                    }

                } catch (Exception ex) {
                    Toast.makeText(ReportDailyPurchasePerItemResult.this, "Failed preparing purchase report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // Returns before the share step, so a partly written file is never offered;
                    // the finally block still closes the streams.
                    return super.onOptionsItemSelected(item);

                } finally {
                    // Close errors are ignored because the data was already flushed and checked;
                    // closing the writer also closes the underlying stream.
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
                    // down, including from getUriForFile, ends in the same toast and log.
                    Uri uri = FileProvider.getUriForFile(ReportDailyPurchasePerItemResult.this, getApplicationContext().getPackageName() + ".provider",f);
                    //create the intent for email
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    //set the type
                    emailIntent.setType("text/plain");
                    //add an empty recipient address list
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    //set the subject
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Purchase Report " + itemDesc + " (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    //add the attachment by specifying a reference to our custom ContentProvider
                    //and the specific file of interest
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                    // Grants the receiving app read access to the content URI so it can open the
                    // attachment.
                    emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The chooser lets the user pick any app that accepts a text/plain send.
                    startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);

                } catch (Exception ex) {
                    Toast.makeText(ReportDailyPurchasePerItemResult.this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), ex.getLocalizedMessage());
                }

            } else {
                // With no rows loaded, only a toast is shown and no file is written.
                Toast.makeText(this, getResources().getString(R.string.txt_no_transaction), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only calls super, so the list is not reloaded when the user returns from another screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
}
