/*
 * Draws daily sales totals for a date range as a bar chart inside a WebView. onCreate reads the
 * range from the intent and fetches the daily summaries once; onResume then copies the chart
 * assets, writes barfull.html by replacing the template's [data] line with one point per day, and
 * loads either that page or nodata.html. Because onResume always follows onCreate, the summaries
 * are in place before the page is generated, and the page is rebuilt on every resume.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.AssetCopyActivity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportDailySalesBarChart extends AssetCopyActivity {
    private AppDatabase repository;
    private Toolbar toolbar;
    private TextView rangeView;
    private WebView chartView;
    /**
     * Raw list of DailySalesSummary; null when the extras are missing, which leads onResume to the
     * no-data page.
     */
    private List summaries;
    private Date fromDate;
    private Date toDate;
    private iReapApplication app;

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.report_daily_sales_chart);
        toolbar.setTitle(R.string.report_daily_sales_title_barchart);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.root));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Must run before writeChartHtml, which opens bar.html under getFilesDir().
     */
    public void loadScripts() {
        copyAssetToFilesDir("css", "morris.css");
        copyAssetToFilesDir("js", "jquery-3.4.1.min.js");
        copyAssetToFilesDir("js", "morris.min.js");
        copyAssetToFilesDir("js", "raphael-min.js");

        copyAssetToFiles("bar.html");
        copyAssetToFiles("nodata.html");
    }

    public void writeChartHtml() {
        BufferedReader rd = null;
        PrintWriter wr = null;

        try {
            // If the template is missing the exception is only printed, no new barfull.html is
            // written, and onResume still tries to load it.
            FileInputStream fstream = new FileInputStream(
                    getFilesDir() + File.separator + "bar.html");

            rd = new BufferedReader(new InputStreamReader(fstream));

            // Recreated on each call, so the page always reflects the current summaries.
            wr = new PrintWriter(getFilesDir() + File.separator + "barfull.html");

            String line;
            String data;

            while ((line = rd.readLine()) != null) {
                data = line;

                // the [data] placeholder line is replaced by the chart points
                if (line.contains("[data]")) {
                    // The whole placeholder line is replaced, so any other text on it is dropped.
                    data = "";

                    if (summaries != null && !summaries.isEmpty()) {
                        // s counts points to spot the last one, which gets no trailing comma;
                        // three summaries give two lines ending in "}," and a final line ending in
                        // "}".
                        int s = 0;
                        Iterator iterator = summaries.iterator();

                        DailySalesSummary summary;

                        while (iterator.hasNext()) {
                            summary = (DailySalesSummary) iterator.next();

                            s += 1;

                            if (s != summaries.size())
                                data += String.format(
                                        "{x: '%s', y: %s},\n",
                                        app.getDateFormat().format(summary.getDate()),
                                        String.valueOf(summary.getAmount()));
                            else
                                data += String.format(
                                        "{x: '%s', y: %s}\n",
                                        app.getDateFormat().format(summary.getDate()),
                                        String.valueOf(summary.getAmount()));
                        }
                    }
                }

                // readLine strips line endings, so one is added back for every line.
                wr.write(data + "\n");
            }

            wr.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (rd != null) rd.close();
            } catch (IOException ignored) {}

            if (wr != null) wr.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_daily_sales_chart);

        setupToolbar();
        repository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        rangeView = (TextView) findViewById(R.id.report_daily_sales_chart_range);
        chartView = (WebView) findViewById(R.id.report_daily_sales_chart_view);

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("from") && extras.containsKey("to")) {
            fromDate = (Date) extras.get("from");
            toDate = (Date) extras.get("to");

            rangeView.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));

            // Fetched only here, so returning to this screen shows the same data.
            summaries = repository.salesDao.getDailySales(fromDate, toDate);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.report_daily_sales_chart, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The order matters: the template must be in place before it is rewritten, and both before
        // a page is loaded.
        loadScripts();
        writeChartHtml();

        // An empty list still produces barfull.html with a blank data line, but the no-data page
        // is shown instead.
        if (summaries != null && !summaries.isEmpty()) {
            showLocalWebPage(chartView, "barfull.html");
        } else {
            showLocalWebPage(chartView, "nodata.html");
        }
    }
}
