/*
 * Builds a fixed list of report entries, each made with a localized name and description, and
 * shows them in a single-choice list. Tapping a row asks that entry for an Intent and starts it.
 * Each entry is a report activity class built with its two-argument constructor, so it can serve
 * as a list item whose createIntent opens a fresh screen of that class. The list is filled in
 * onCreate, and onResume wraps it in a new adapter each time, so onCreate must have run first.
 * When launched with a "show_banner" extra, it also logs an analytics event.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;
import app.inventory.ui.LaunchableItemAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.util.ArrayList;
import java.util.List;

public class ReportActivity extends AppCompatActivity {

    private ListView reportList;
    /**
     * Raw list of LaunchableItem entries. Its order is both the display order and the index used
     * by the click listener.
     */
    private List reports;
    private Toolbar toolbar;
    private iReapApplication app;

    /**
     * Sets the toolbar as the action bar with up navigation and switches the window to
     * edge-to-edge. Once decor fitting is off, content draws under the system bars, so the toolbar
     * gets top inset padding and the ad view gets bottom inset padding to stay clear of them.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.main);
        toolbar.setTitle(R.string.reports);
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
        setContentView(R.layout.activity_report_list);
        setupToolbar();

        // Each entry here becomes one row, in this order. Adding a report means adding an entry
        // whose class implements LaunchableItem, or the cast in the click listener fails.
        reports = new ArrayList();
        reports.add(new ReportDailySales(getResources().getString(R.string.rpt_daily_sales), getResources().getString(R.string.rpt_daily_sales_description)));
        reports.add(new ReportSalesByCategory(getResources().getString(R.string.rpt_sales_by_category), getResources().getString(R.string.rpt_sales_by_cat_description)));
        reports.add(new ReportDailyPayment(getResources().getString(R.string.rpt_daily_payment), getResources().getString(R.string.rpt_daily_payment_description)));
        reports.add(new ReportTopSales(getResources().getString(R.string.rpt_top_sales), getResources().getString(R.string.rpt_top_sales_description)));
        reports.add(new ReportInventory(getResources().getString(R.string.rpt_inv), getResources().getString(R.string.rpt_inv_description)));
        reports.add(new ReportTransaction(getResources().getString(R.string.rpt_trans), getResources().getString(R.string.rpt_trans_description)));
        reports.add(new ReportProfit(getResources().getString(R.string.rpt_profit), getResources().getString(R.string.rpt_profit_description)));
        reports.add(new ReportProfitChart(getResources().getString(R.string.rpt_profit_chart), getResources().getString(R.string.rpt_profit_chart_description)));
        reports.add(new ReportDailyPurchase(getResources().getString(R.string.rpt_daily_purchase), getResources().getString(R.string.rpt_daily_purchase_description)));
        reports.add(new ReportDailyIssue(getResources().getString(R.string.rpt_daily_issue), getResources().getString(R.string.rpt_daily_issue_description)));
        reports.add(new ReportCustomerSales(getResources().getString(R.string.rpt_customer_sales), getResources().getString(R.string.rpt_customer_sales_description)));

        reportList = findViewById(android.R.id.list);
        reportList.setItemsCanFocus(false);
        reportList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int pos, long id) {
                // The row position indexes reports directly because the adapter is built over this
                // same list. For example, tapping the third row (pos 2) picks the
                // ReportDailyPayment entry, whose createIntent targets its own class.
                Intent intent = ((LaunchableItem) reports.get(pos)).createIntent(ReportActivity.this);
                startActivity(intent);
            }
        });
        Bundle b = getIntent().getExtras();

        // Only the presence of the key is checked; its value is never read.
        if (b != null && b.containsKey("show_banner")) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("backup_later", null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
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
        // The adapter is recreated over the same reports list every time the activity comes to the
        // foreground, so the rows are redrawn from the adapter each resume.
        app = (iReapApplication) getApplication();
        LaunchableItemAdapter adapter = new LaunchableItemAdapter(this, app, reports);
        reportList.setAdapter(adapter);
    }
}
