/*
 * Shows one customer's sales within a date range. It reads the name, total, partner id and start
 * and end dates from the launching Intent, displays them, and loads that partner's sales in the
 * range into a list. Tapping a sale whose items are all valid stores it on the application object
 * and opens the sale view, passing on the same extras plus an origin marker. The send menu action
 * writes one CSV row per sales line to the external cache directory and offers it through a
 * FileProvider URI in a share chooser.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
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
import java.util.List;

public class ReportCustomerSalesDetail extends AppCompatActivity {

    private TextView nameView;
    private TextView totalView;
    private TextView partnerView;
    private TextView startView;
    private TextView endView;
    private double total;
    private iReapApplication app;
    private AppDatabase dataRepository;
    /**
     * salesList stays null until valid extras are read; the click handler and the send action both
     * check for null.
     */
    private List salesList;
    private String partnerName;
    private Date startDate;
    private Date endDate;
    private int partnerId;
    private Toolbar toolbar;
    private ListView salesListView;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.customer_sales_detail);
        toolbar.setTitle(R.string.customer_sales_detail);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Edge-to-Edge: let app content draw under transparent system bars
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.adView));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_sales_customer_detail);
        dataRepository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        setupToolbar();

        nameView = findViewById(R.id.customer_name);
        // partnerView is bound to the currency label and shows the application's currency, not a
        // partner.
        partnerView = findViewById(R.id.currency_name);
        totalView = findViewById(R.id.amount);
        startView = findViewById(R.id.start);
        endView = findViewById(R.id.end);

        partnerView.setText(app.getCurrency());

        salesListView = findViewById(android.R.id.list);
        salesListView.setItemsCanFocus(false);
        salesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        salesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // Ignores taps when nothing is loaded or the position lies past the end of the
                // list.
                if (salesList == null || salesList.size() <= position) {
                    return;
                }
                Sales sales = (Sales) salesList.get(position);
                // Only sales whose items all pass isAllItemValid can be opened; any other sale
                // just shows the invalid-pricing message.
                if (sales.isAllItemValid()) {
                    // The chosen sale goes to the next screen through the application object; the
                    // extras carry only this screen's context.
                    app.setSelectedSales(sales);
                    Intent intent = new Intent(ReportCustomerSalesDetail.this, SalesViewActivity.class);
                    intent.putExtra("total", total);
                    intent.putExtra("name", partnerName);
                    intent.putExtra("start", startDate);
                    intent.putExtra("end", endDate);
                    intent.putExtra("partner_id", partnerId);
                    intent.putExtra("origin", "REPORT_CUSTOMER");
                    startActivity(intent);
                } else {
                    Toast.makeText(ReportCustomerSalesDetail.this, R.string.msg_invalid_pricing, Toast.LENGTH_SHORT).show();
                }

            }
        });

        Bundle b = getIntent().getExtras();
        // All five keys must be present. Otherwise the views stay blank, salesList stays null and
        // the send action reports no data.
        if (b != null && b.containsKey("name") && b.containsKey("total") &&
                b.containsKey("start") && b.containsKey("end") &&
                b.containsKey("partner_id")) {
            total = b.getDouble("total");
            totalView.setText(app.getAmountFormat().format(total));
            partnerName = b.getString("name");
            nameView.setText(partnerName);
            // Start and end arrive as Serializable extras and are cast back to Date, as
            // ReportCustomerSales put them.
            startDate = (Date) b.get("start");
            endDate = (Date) b.get("end");
            partnerId = b.getInt("partner_id");
            startView.setText(dateFormat.format(startDate));
            endView.setText(dateFormat.format(endDate));

            // If the query finds no sales in the range, the list gets a null adapter, so it shows
            // no rows.
            salesList = dataRepository.salesDao.getSalesByPartnerAndDateRange(partnerId, startDate, endDate);
            if (salesList != null && !salesList.isEmpty()) {
                SalesListAdapter adapter = new SalesListAdapter(this, app, salesList);
                salesListView.setAdapter(adapter);
            } else {
                salesListView.setAdapter(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.customer_sales_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.send) {
            // A fixed file name, so each export overwrites the previous one in the cache
            // directory.
            File cacheFile = new File(getExternalCacheDir(), "customersalesdetail.csv");
            // Checked before the file is opened, so an empty report writes nothing and shares
            // nothing.
            if (salesList == null || salesList.isEmpty()) {
                Toast.makeText(this, getResources().getString(R.string.no_data), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
            FileOutputStream fos = null;
            PrintWriter writer = null;
            try {
                Log.v(getClass().getName(), cacheFile.getAbsolutePath());
                cacheFile.setReadable(true, false);
                fos = new FileOutputStream(cacheFile);
                writer = new PrintWriter(fos);
                // Eleven header columns, written in the same order as each data row below.
                writer.write("Name,Date,DocNum,No,ItemCode,Description,Quantity,Price,Discount,Tax,Total\n");
                // One row per line of each sale. For example, two sales with 3 and 2 lines give 5
                // data rows after the header. Text fields go through AppUtils.csvField; numbers
                // are written as is.
                for (Sales s : (List<Sales>) salesList) {
                    for (Sales.Line line : s.getLines()) {
                        writer.write(AppUtils.csvField(partnerName) + "," + AppUtils.csvField(app.getDateFormat().format(s.getDocDate())) +
                                "," + AppUtils.csvField(s.getDocNum()) + "," + line.getLineNo() + "," +
                                AppUtils.csvField(line.getArticle().getItemCode()) + "," +
                                AppUtils.csvField(line.getArticle().getDescription()) + "," + line.getQuantity() +
                                "," + line.getPrice() + "," + line.getDiscount() +
                                "," + line.getTax() + "," + line.getAmount() + "\n");
                    }
                }

                // PrintWriter never throws on write failures, so checkError after flush is the
                // only way to see one. Turning it into an IOException sends it to the catch below.
                writer.flush();
                if (writer.checkError()) {
                    throw new IOException("Write error");
                }

            } catch (Exception e) {
                Toast.makeText(this, "Failed preparing customer sales report " +
                        e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                // On any failure during writing, the share step below is skipped.
                return super.onOptionsItemSelected(item);
            } finally {
                // Closing the PrintWriter also closes fos; the second close on fos then does
                // nothing.
                if (writer != null) {
                    try {
                        writer.close();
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
                // The authority must match a FileProvider declared under the package name plus
                // ".provider", or getUriForFile throws and the catch below runs.
                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", cacheFile);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Sales by Customer Detail Report (" +
                        app.getDateFormat().format(startDate) + " - " +
                        app.getDateFormat().format(endDate) + ")");
                intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                intent.putExtra(Intent.EXTRA_TEXT, "");
                // Lets the app picked in the chooser read the content URI without broader file
                // access.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
            } catch (Exception e) {
                Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                Log.e(getClass().getName(), e.getLocalizedMessage());
            }
        }

        // Reached for the send item after the chooser opens, and for every other item.
        return super.onOptionsItemSelected(item);
    }
}
