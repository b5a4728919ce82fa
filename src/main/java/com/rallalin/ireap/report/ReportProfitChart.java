/*
 * Collects a from/to date range for the profit chart and opens ReportProfitChartResult with it.
 * Both fields start at today. Each calendar button parses its field and opens a DatePickerFragment
 * tagged "fromDate" or "toDate". onDateSelected writes the picked date into the matching field.
 * Before launching, the view button parses both fields with the shared yyyy-MM-dd format. It
 * rejects a reversed range and any span longer than 30 whole days. The two-argument constructor
 * and createIntent let the class serve as a LaunchableItem that opens this activity.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.R;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportProfitChart extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener {

    EditText fromDateEdit;
    EditText toDateEdit;
    ImageButton fromButton;
    ImageButton toButton;

    Button searchButton;
    /**
     * Shared by display and parsing, so parsed dates fall at midnight local time. That keeps the
     * day difference below a whole number of days for most ranges.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Set only by the two-argument constructor. Android-created instances return null from getName
     * and getDescription.
     */
    private String name;
    private String description;
    private Toolbar toolbar;

    /**
     * Android creates activities through this public no-argument constructor.
     */
    public ReportProfitChart() {
    }

    void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The menu is inflated into the toolbar here and again by onCreateOptionsMenu once the
        // toolbar serves as the action bar.
        this.toolbar.inflateMenu(R.menu.report_profit_chart_menu);
        this.toolbar.setTitle(R.string.overview_graph_title);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(this.toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.ad_container));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public Intent createIntent(Context context) {
        // getClass makes the intent open the runtime class of this descriptor.
        return new Intent(context, this.getClass());
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.report_profit_chart);

        setupToolbar();

        fromDateEdit = (EditText) findViewById(R.id.fromDate);
        toDateEdit = (EditText) findViewById(R.id.toDate);

        fromButton = (ImageButton) findViewById(R.id.btn_fromDate);
        toButton = (ImageButton) findViewById(R.id.btn_toDate);

        searchButton = (Button) findViewById(R.id.btn_view);

        Date currentDt = new Date();

        // Both fields start at today, giving a zero-length range, which passes both range checks.
        toDateEdit.setText(dateFormat.format(currentDt));
        fromDateEdit.setText(dateFormat.format(currentDt));

        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If the field text cannot be parsed, the picker opens on the current moment and
                // the field is rewritten with today's date.
                Date startDate = new Date();

                try {
                    startDate = dateFormat.parse(fromDateEdit.getText().toString());
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "failed parsing from date: " + fromDateEdit.getText().toString());
                    fromDateEdit.setText(dateFormat.format(startDate));
                }

                // This tag comes back in onDateSelected and must match the string checked there.
                DatePickerFragment dialog = new DatePickerFragment(startDate);
                dialog.show(ReportProfitChart.this.getFragmentManager(), "fromDate");
            }
        });

        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Date endDate = new Date();

                try {
                    endDate = dateFormat.parse(toDateEdit.getText().toString());
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "failed parsing from date: " + toDateEdit.getText().toString());
                    toDateEdit.setText(dateFormat.format(endDate));
                }

                DatePickerFragment dialog = new DatePickerFragment(endDate);
                dialog.show(ReportProfitChart.this.getFragmentManager(), "toDate");
            }
        });


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Date fromDate, toDate;

                // Each field is parsed on its own; the first failure marks that field with an
                // error and stops before any range check.
                try {
                    fromDate = dateFormat.parse(fromDateEdit.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportProfitChart.this,"Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateEdit.setError("Invalid date format");
                    return;
                }

                try {
                    toDate = dateFormat.parse(toDateEdit.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportProfitChart.this,"Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateEdit.setError("Invalid date format");
                    return;
                }

                // Whole days are counted by integer division, so partial days are dropped. From
                // the 1st to the 31st of a month gives 30 and is allowed, while the 1st to the
                // 32nd day gives 31 and is rejected. A "to" date before "from" is rejected before
                // this check.
                long diff = toDate.getTime() - fromDate.getTime();
                // The error is placed on the "to" field, and equal dates give zero and pass.
                if(diff < 0) {
                    Toast.makeText(ReportProfitChart.this, "Invalid date range", Toast.LENGTH_SHORT).show();
                    toDateEdit.setError("Invalid date range");
                    return;
                }
                // 24*60*60*1000 is 86,400,000, which fits in an int; dividing the long diff by it
                // yields a long.
                long days =  diff / (24 * 60 * 60 * 1000);
                // A limit of 30 whole days allows up to 31 calendar dates counted inclusively.
                if(days > 30) {
                    Toast.makeText(ReportProfitChart.this, R.string.max_days, Toast.LENGTH_LONG).show();
                    return;
                }

                // Only ranges that parsed, are in order and are within the day limit reach the
                // chart screen.
                Intent intent = new Intent(ReportProfitChart.this, ReportProfitChartResult.class);

                // Date is Serializable, so the range is passed as Serializable extras under "from"
                // and "to".
                intent.putExtra("from", fromDate);
                intent.putExtra("to", toDate);

                startActivity(intent);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_profit_chart_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_view_printer_settings:

                // Returning true marks the printer settings item as handled, so it is not passed
                // to the superclass.
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSelected(Date date, String tag) {

        // A tag that matches neither string leaves both fields unchanged.
        if("fromDate".equals(tag)) {
            fromDateEdit.setText(dateFormat.format(date));
        }

        if("toDate".equals(tag)) {
            toDateEdit.setText(dateFormat.format(date));
        }

    }

    /**
     * Descriptor constructor: it touches no views and only supplies the LaunchableItem name and
     * description.
     */
    public ReportProfitChart(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
