/*
 * Lists every sale recorded on one day and lets the user open a sale or email the day's line-level
 * profit data as CSV. onCreate takes the day and a precomputed total from the intent, shows both,
 * loads that day's sales through the sales DAO and binds them to a SalesProfitAdapter. The sales
 * field is shared by the list click handler, which maps a tapped position back to its Sales
 * object, and by the send action, which writes a CSV into the external cache directory and hands
 * it to a chooser through a FileProvider URI.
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
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.sales.SalesProfitAdapter;
import com.rallalin.ireap.sales.SalesViewActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportProfitResultPerDay extends androidx.appcompat.app.AppCompatActivity {

    private Toolbar toolbar;
    private TextView dateLabel;
    private TextView totalLabel;
    private Date reportDate;
    private double total;
    private iReapApplication app;
    private AppDatabase dataManager;
    private List sales;
    private ListView salesList;
    /**
     * Fixed pattern used only for the header date label; the CSV rows and the email subject use
     * the app's configured date format instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_profitreport_result);
        toolbar.setTitle(R.string.pageTitleProfitResultPerDay);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Extend content behind system bars for immersive edge-to-edge experience
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Apply window insets to handle status bar and navigation bar positioning
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.root_view));

        // Make system bars transparent
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * setupToolbar runs after setContentView so the toolbar and root_view exist in the inflated
     * layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit_report_per_day);

        dataManager = AppDatabase.getInstance(this);
        this.app = (iReapApplication) getApplication();

        setupToolbar();

        dateLabel = (TextView) findViewById(R.id.tv_date_report);
        totalLabel = (TextView) findViewById(R.id.tv_total_report);
        salesList = (ListView) findViewById(android.R.id.list);
        salesList.setItemsCanFocus(false);
        salesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Positions map straight to indexes in sales because the adapter is built from that same
        // list; the null and size checks keep a click from indexing past the list.
        salesList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (sales != null && sales.size() > i){
                    Sales sale = (Sales) ReportProfitResultPerDay.this.sales.get(i);

                    // Only sales whose items all pass isAllItemValid open; the chosen sale is
                    // handed over through the application object with its date and a PROFITREPORT
                    // origin as extras, and any other sale only gets a toast.
                    if (sale.isAllItemValid()){
                        app.setSelectedSales(sale);
                        Intent intent = new Intent(ReportProfitResultPerDay.this, SalesViewActivity.class);
                        intent.putExtra("date", sale.getDocDate());
                        intent.putExtra("origin", "PROFITREPORT");
                        startActivity(intent);

                    }else{
                        Toast.makeText(ReportProfitResultPerDay.this, R.string.sales_report_invalid_item_cannot_edit, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Date reportDate = null;
            double total = 0;
            // Both date and total must be present; total is shown as passed and is not recomputed
            // from the loaded sales. Without them sales stays null, so clicks do nothing and the
            // send action reports an empty report.
            if (extras.containsKey("date") && extras.containsKey("total")){
                reportDate = (Date)extras.get("date");
                total = extras.getDouble("total");
                this.reportDate = reportDate;
                this.total = total;
                dateLabel.setText(dateFormat.format(reportDate));
                totalLabel.setText(this.app.getCurrency() + " " + this.app.getAmountFormat().format(total));
                sales = dataManager.salesDao.getSalesByDate(reportDate);

                if (sales != null && !sales.isEmpty()){
                    salesList.setAdapter(new SalesProfitAdapter(this, this.app, sales));
                }else{
                    // A null adapter clears the list when the day has no sales.
                    salesList.setAdapter(null);
                }
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profitreport_result, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_sendreport) {

            File outputDir = getExternalCacheDir();
            File file = new File(outputDir, "profitreportperday.csv");

            // An empty or missing list stops before the file is opened; this also means reportDate
            // was set whenever the subject line below formats it.
            if (sales == null || sales.isEmpty()){
                Toast.makeText(this, getResources().getString(R.string.error_sales_report_empty_to_send), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }

            PrintWriter pr = null;
            FileOutputStream fos = null;
            try{

                Log.v(this.getClass().getName(), file.getAbsolutePath());

                // Set permissions before writing
                file.setReadable(true, false);
                fos = new FileOutputStream(file);
                pr = new PrintWriter(fos);

                Sales salesentry;

                // One row is written per sale line, not per sale: a sale with three lines yields
                // three rows sharing its date and DocNum, told apart by getLineNo. Only item code
                // and description go through AppUtils.csvField; the numeric columns use Java's
                // default string conversion.
                pr.write("Date,DocNum,No,ItemCode,Description,Tax,Total,NetAmount,Cost,Profit\n");
                for (Object object : this.sales) {
                    salesentry = (Sales) object;
                    for (Sales.Line line : salesentry.getLines()) {
                        pr.write(this.app.getDateFormat().format(salesentry.getDocDate()) + ","
                                + salesentry.getDocNum() + ","
                                + line.getLineNo() + ","
                                + AppUtils.csvField(line.getArticle().getItemCode()) + ","
                                + AppUtils.csvField(line.getArticle().getDescription()) + ","
                                + line.getTax() + ","
                                + line.getAmount() + ","
                                + line.getNetAmount() + ","
                                + line.getCost() + ","
                                + line.getProfit() + "\n");
                    }
                }
                pr.flush();
                // PrintWriter swallows IOExceptions and only sets an error flag, so checkError
                // turns a failed write into an exception for the catch below.
                if (pr.checkError()) {
                    throw new IOException("Write error");
                }

            }catch (Exception ex){

                // Any failure while preparing the file shows a toast and returns early, so the
                // share step is skipped.
                Toast.makeText(this, "Failed preparing profit report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);

            }finally {
                // Closing the writer also closes fos; each close is wrapped so an error there does
                // not escape the handler.
                if (pr != null){
                    try{
                        pr.close();
                    }catch (Exception ex){

                    }
                }
                if (fos != null){
                    try{
                        fos.close();
                    }catch (IOException ioex){

                    }
                }
            }

            try{

                // The authority is the package name plus .provider and must match a FileProvider
                // declared for the app; otherwise getUriForFile throws, which lands in the catch
                // below and shows the no-email-apps toast.
                Uri attachmentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // Recipient and body are left empty; the subject carries the report date in the
                // app's date format.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daily Profit Report (" + this.app.getDateFormat().format(this.reportDate) + ")");
                emailIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                // The read grant lets the app picked in the chooser open the content URI.
                emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(Intent.createChooser(emailIntent, "Sending report"), 103);

            }catch (Exception ex){
                Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                Log.e(this.getClass().getName(), ex.getLocalizedMessage());
            }

        }

        // Every item, including the send action, ends by delegating to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
