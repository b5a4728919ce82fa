/*
 * Shows the goods receipts of one day, optionally narrowed to one partner, and lets the user open
 * a receipt or mail the day's lines as a CSV file. onCreate reads a date, a total and an optional
 * partner id from the launching intent, queries the receipt DAO and fills the list. The receipts
 * field it stores is shared by the item click handler and the export menu, so both find nothing to
 * work with when the required extras were missing. The export writes the CSV into the external
 * cache directory and then offers it to a send chooser through a FileProvider content URI.
 */
package com.rallalin.ireap.report;

import adapters.GoodReceiptAdapter;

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
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.receipt.GoodReceiptViewActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportDailyPurchaseResultPerDay extends AppCompatActivity {
    private AppDatabase repository;
    private Toolbar toolbar;
    private TextView dateView;
    private TextView totalView;
    private LinearLayout partnerLayout;
    private TextView partnerNameView;
    private ListView listView;
    /**
     * Raw list of GoodReceipt; stays null unless onCreate finds both the "date" and "total"
     * extras.
     */
    private List receipts;
    private Date date;
    /**
     * Taken from the caller as given, not summed from the receipts here, so the figure shown is
     * whatever the launcher computed.
     */
    private double total;
    /**
     * Used only for the header date label; the CSV rows and the mail subject use the application's
     * own date format instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private iReapApplication app;

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.report_daily_purchase_result_per_day);
        toolbar.setTitle(R.string.report_daily_purchase_result_day);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Edge-to-edge drawing; the insets helper pads the toolbar at the top and the root at the
        // bottom so content stays clear of the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.root));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_daily_purchase_result_per_day);
        repository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        setupToolbar();
        dateView = (TextView) findViewById(R.id.report_daily_purchase_result_per_day_date);
        totalView = (TextView) findViewById(R.id.report_daily_purchase_result_per_day_total);
        partnerLayout = (LinearLayout) findViewById(R.id.report_daily_purchase_result_per_day_partner_layout);
        partnerNameView = (TextView) findViewById(R.id.partner_view);

        listView = (ListView) findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // view good receipt of selected
                if (receipts != null && receipts.size() > position) {
                    // The size check keeps position inside the list, and rows line up with indexes
                    // because this same list was given to the adapter.
                    GoodReceipt selectedReceipt = (GoodReceipt) receipts.get(position);

                    // The receipt itself is handed over through the application object; only its
                    // date and an origin tag travel as intent extras.
                    app.setSelectedGoodReceipt(selectedReceipt);
                    Intent intent = new Intent(ReportDailyPurchaseResultPerDay.this, GoodReceiptViewActivity.class);
                    intent.putExtra("date", selectedReceipt.getDocDate());
                    intent.putExtra("origin", "REPORT");

                    startActivity(intent);
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // Both "date" and "total" are required; if either is absent no query runs and the screen
        // stays empty.
        if (extras != null && extras.containsKey("date") && extras.containsKey("total") ) {
            // The date arrives as a Serializable extra, so it is read with get and cast rather
            // than with a typed getter.
            date = (Date) extras.get("date");
            total = extras.getDouble("total");

            dateView.setText(dateFormat.format(date));
            totalView.setText(app.getCurrency() + " " + app.getAmountFormat().format(total));

            if (extras.containsKey("partner")) {
                // The presence of "partner" picks the query: with partner id 5 the list comes from
                // listByDateAndPartner(date, 5) and the partner row is shown, otherwise every
                // receipt of the day is listed and the row is hidden.
                receipts = repository.goodsReceiptDao.listByDateAndPartner(date, extras.getInt("partner"));
                partnerLayout.setVisibility(View.VISIBLE);
                Partner partner = repository.partnerDao.findPartnerById(extras.getInt("partner"));
                partnerNameView.setText(partner.getName());
            } else {
                receipts = repository.goodsReceiptDao.listByDate(date);
                partnerLayout.setVisibility(View.GONE);
            }

            if (receipts != null && !receipts.isEmpty()) {
                listView.setAdapter(new GoodReceiptAdapter(this, app, receipts));
            } else {
                // With no receipts the adapter is cleared so the list shows nothing.
                listView.setAdapter(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_daily_purchase_result_per_day, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.report_daily_purchase_result_per_day_mail_menu) {
            // Fixed file name, so each export overwrites the previous one.
            File file = new File(getExternalCacheDir(), "purchasereportperday.csv");
            FileOutputStream fs = null;
            PrintWriter printWriter = null;

            // Checked before any stream is opened, so an empty report creates no file and no share
            // sheet.
            if (receipts == null || receipts.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.no_records_found), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }

            try {
                Log.v(this.getClass().getName(), file.getAbsolutePath());

                file.setReadable(true, false);
                fs = new FileOutputStream(file);

                printWriter = new PrintWriter(fs);

                // Nine columns; every data row below must keep the same count.
                printWriter.write("Date,DocNum,No,ItemCode,Description,Quantity,SellingPrice,PurchasePrice,Supplier\n");

                // One row per receipt line, so a receipt with three lines gives three rows sharing
                // the same Date and DocNum.
                for(GoodReceipt receipt : (List<GoodReceipt>) receipts) {
                    for(GoodReceipt.Line line : receipt.getLines()) {
                        // Text fields pass through AppUtils.csvField while numbers are written
                        // raw; without a partner the Supplier column is left empty, and the
                        // trailing comma keeps the row at nine columns.
                        if (receipt.getPartner() != null) {
                            printWriter.write(
                                    app.getDateFormat().format(receipt.getDocDate())
                                            + "," + receipt.getDocNum()
                                            + "," + line.getLineNo()
                                            + "," + AppUtils.csvField(line.getArticle().getItemCode())
                                            + "," + AppUtils.csvField(line.getArticle().getDescription())
                                            + "," + line.getQuantity()
                                            + "," + line.getPrice()
                                            + "," + line.getCost()
                                            + "," + AppUtils.csvField(receipt.getPartner().getName())
                                            + "\n");
                        } else {
                            printWriter.write(
                                    app.getDateFormat().format(receipt.getDocDate())
                                            + "," + receipt.getDocNum()
                                            + "," + line.getLineNo()
                                            + "," + AppUtils.csvField(line.getArticle().getItemCode())
                                            + "," + AppUtils.csvField(line.getArticle().getDescription())
                                            + "," + line.getQuantity()
                                            + "," + line.getPrice()
                                            + "," + line.getCost()
                                            + ",\n");
                        }
                    }
                }

                // PrintWriter does not throw on write failures, so checkError after the flush is
                // the only way to notice one; it is turned into an IOException to reach the catch
                // below.
                printWriter.flush();
                if (printWriter.checkError()) {
                    throw new IOException("Write error");
                }
            } catch (Exception e) {
                Toast.makeText(this, "Failed preparing sales report " +
                        e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                // On any failure the method returns here, so the half-written file is never
                // shared.
                return super.onOptionsItemSelected(item);
            } finally {
                // Each close has its own guard so a failure closing the writer still lets the
                // stream be closed.
                try {
                    if (printWriter != null)
                        printWriter.close();
                } catch (Exception e1) {}

                try {
                    if (fs != null) fs.close();
                } catch (IOException e) {}
            }

            try {
                // The authority is the package name plus ".provider"; if no provider with that
                // authority covers the file, getUriForFile throws and the catch below reports it.
                Uri uri = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName() + ".provider",
                        file);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
                intent.putExtra(Intent.EXTRA_SUBJECT,
                        "Daily Receive/Purchase Report (" + app.getDateFormat().format(date) + ")");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // Without the read grant the receiving app could not open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
            } catch (Exception e) {
                // Every exception in this block, including a provider lookup failure, is reported
                // with this same message.
                Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                Log.e(this.getClass().getName(), e.getLocalizedMessage());
            }

            return super.onOptionsItemSelected(item);
        }

        return super.onOptionsItemSelected(item);
    }
}
