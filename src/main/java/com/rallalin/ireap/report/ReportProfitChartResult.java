/*
 * Shows a profit report for a date range passed in the launching intent. onCreate reads the from
 * and to dates, loads per-day summaries through the database's sales DAO, and fills the total,
 * cost and profit labels with sums over them. onResume then copies the chart's web assets into the
 * private files directory, rewrites the HTML template with the summaries as chart data, and loads
 * either the generated chart page or a no-data page into a WebView. The summaries field is the
 * state shared between these steps, so the chart is built from the same rows the labels were
 * summed from.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.AssetCopyActivity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailySalesSummary;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportProfitChartResult extends AssetCopyActivity {

    /**
     * Raw list of DailySalesSummary rows for the chosen range; it stays null when the intent lacks
     * either date, and onResume treats that the same as an empty result.
     */
    private List summaries;
    private iReapApplication app;
    private TextView rangeLabel;
    private Date fromDate;
    private Date toDate;
    private WebView chartView;
    private Toolbar toolbar;
    private LinearLayout chartContainer;
    private AppDatabase dataManager;

    /**
     * Sets the toolbar as the action bar with an up arrow and lays the window out edge to edge; it
     * must run after setContentView, since it looks up the toolbar and root_view in the inflated
     * layout.
     */
    void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_profitreport_chartresult);
        toolbar.setTitle(R.string.pageTitleProfitReportResult);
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
     * Copies all local HTML and JS files required to render the profit line chart in a WebView into the app's private files directory.
     * This includes CSS/JS for Morris.js and the HTML template for the chart.
     */
    public void loadChartAssets() {
        // css files required by morris.js
        copyAssetToFilesDir("css", "morris.css");
        // javascript files required by morris.js
        copyAssetToFilesDir("js", "jquery-3.4.1.min.js");
        copyAssetToFilesDir("js", "morris.min.js");
        copyAssetToFilesDir("js", "raphael-min.js");
        // html for display profit line
        copyAssetToFiles("profitline.html");
        // html for no data to display
        copyAssetToFiles("nodata.html");
    }

    /**
     * Generate an HTML file (profitlinefull.html) from the profitline.html template, replacing the [data] line
     * with the Morris.js line chart data built from the list of DailySalesSummary objects.
     */
    public void writeChartHtml() {

        BufferedReader reader = null;
        PrintWriter pw = null;
        // The template is read from the files directory, so loadChartAssets must have copied it
        // there first; onResume keeps that order.
        String filename = getFilesDir() + File.separator + "profitline.html";
        String fileout = getFilesDir() + File.separator + "profitlinefull.html";


        try {
            FileInputStream fis = new FileInputStream(filename);
            reader = new BufferedReader(
                    new InputStreamReader(fis));


            // Opening the PrintWriter on a path truncates profitlinefull.html, so each call
            // replaces the previous generated page.
            pw = new PrintWriter(fileout);

            String line;
            while ((line = reader.readLine()) != null){
                String linedata = line;
                // Every template line is copied unchanged except a line containing [data], which
                // is replaced as a whole, not just the token, by the data records.
                if (line.contains("[data]")){
                    linedata = "";
                    // insert data into the contents
                    if (summaries != null && !summaries.isEmpty()){
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM");
                        final int siz = this.summaries.size();
                        // ix counts rows so every record except the last is followed by a comma,
                        // giving a comma-separated list of objects for the template to wrap.
                        int ix = 0;
                        for (Object object : this.summaries) {
                            DailySalesSummary daily = (DailySalesSummary)object;
                            ix++;
                            // With two summaries of amount 100 and cost 60, then amount 80 and
                            // cost 50, the line becomes {y: 'd1', a: 100.0, b: 60.0}, then {y:
                            // 'd2', a: 80.0, b: 50.0}, where y is the date in the app's date
                            // format, a the getAmount value and b the cost.
                            if (ix != siz) 
                                linedata += String.format(
                                        "{y: '%s', a: %s, b: %s},\n",
                                        this.app.getDateFormat().format(daily.getDate()),
                                        String.valueOf(daily.getAmount()),
                                        String.valueOf(daily.getCost())
                                );
                            else 
                                linedata += String.format(
                                        "{y: '%s', a: %s, b: %s}\n",
                                        this.app.getDateFormat().format(daily.getDate()),
                                        String.valueOf(daily.getAmount()),
                                        String.valueOf(daily.getCost())
                                );
                        }
                    }
                }
                // A newline is appended after each output line, so the replaced line ends with an
                // extra blank line, and with no summaries the [data] line becomes just that blank
                // line.
                pw.write(linedata + "\n");
            }

            pw.flush();
        }catch (FileNotFoundException fe){
            fe.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (pw != null) {
                pw.close();
            }
        }

    }

    /**
     * Expects Date extras named from and to; without both, no summaries are loaded and the three
     * amount labels keep their layout text.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profit_report_result);

        setupToolbar();

        dataManager = AppDatabase.getInstance(this);
        this.app = (iReapApplication) getApplication();
        rangeLabel = findViewById(R.id.tv_range_report);
        chartView = findViewById(R.id.webvprofiteport);
        chartContainer = findViewById(R.id.containerchart);

        TextView tvtotal = (TextView) findViewById(R.id.tv_total);
        TextView tvcost = (TextView) findViewById(R.id.tv_cost);
        TextView tvprofit = (TextView) findViewById(R.id.tv_profit);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // date range
            Date from = null;
            Date to = null;
            if (extras.containsKey("from") && extras.containsKey("to")){
                from = (Date)extras.get("from");
                to = (Date)extras.get("to");
                this.fromDate = from;
                this.toDate = to;
                rangeLabel.setText(this.app.getDateFormat().format(this.fromDate) + " - " + this.app.getDateFormat().format(this.toDate));
                // This query is the only place summaries is filled; the same list feeds the chart
                // in onResume.
                summaries = this.dataManager.salesDao.getDailySales(from, to);

                // Sums start at zero, so a null or empty result shows 0 in each label; the total
                // label adds getNetAmount, whereas the chart plots getAmount.
                double total = 0.0d;
                double cost = 0.0d;
                double profit = 0.0d;
                if (summaries != null && !summaries.isEmpty()){
                    for (Object object : this.summaries){
                        DailySalesSummary summary = (DailySalesSummary)object;
                        total += summary.getNetAmount();
                        cost += summary.getCost();
                        profit += summary.getProfit();
                    }
                }

                // Each label is the app currency, a space, then the sum in the app's amount
                // format.
                tvtotal.setText(this.app.getCurrency() + " " + this.app.getAmountFormat().format(total));
                tvcost.setText(this.app.getCurrency() + " " + this.app.getAmountFormat().format(cost));
                tvprofit.setText(this.app.getCurrency() + " " + this.app.getAmountFormat().format(profit));

            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_profitreport_chartresult, menu);
        return true;
    }

    /**
     * Every menu item is handed to the superclass unchanged.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asset copying and HTML generation run on every resume before a page is chosen. The non-empty
     * check matches the one in writeChartHtml: with data the chart page is loaded and its
     * container shown, otherwise nodata.html is loaded and the container hidden.
     */
    protected void onResume() {
        super.onResume();
        loadChartAssets();
        writeChartHtml();
        if (this.summaries != null && !this.summaries.isEmpty()){
            showLocalWebPage(chartView, "profitlinefull.html");
            this.chartContainer.setVisibility(View.VISIBLE);
        }else{
            showLocalWebPage(chartView, "nodata.html");
            this.chartContainer.setVisibility(View.GONE);
        }
    }
}
