/*
 * Start screen of the daily sales report: two yyyy-MM-dd text fields default to today, each has a
 * button opening a DatePickerFragment, and a search button validates both and opens either the bar
 * chart or the tabular result with the dates as extras. Picker results come back through
 * onDateSelected, where the tag passed to show() ("fromDate" or "toDate") decides which field is
 * filled. As a LaunchableItem, an instance built with a name and description can also produce the
 * intent that opens this screen.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.R;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDailySales extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener {
    /**
     * Set only by the two-argument constructor; an instance created by the system through the
     * no-argument one leaves both null.
     */
    private String name;
    private String description;
    AppDatabase repository;
    private Toolbar toolbar;
    EditText fromDateInput;
    EditText toDateInput;
    ImageButton fromDateButton;
    ImageButton toDateButton;
    Button searchButton;
    RadioButton chartRadio;
    /**
     * SimpleDateFormat is lenient by default, so an out-of-range day or month rolls over instead
     * of failing; only text that does not fit the pattern is rejected.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.report_daily_sales);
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
     * The system needs a public no-argument constructor to instantiate an activity.
     */
    public ReportDailySales() {}

    public ReportDailySales(String name, String description) {
        super();
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // getClass() makes the intent target this activity class.
        return new Intent(context, getClass());
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_daily_sales_screen);

        setupToolbar();
        repository = AppDatabase.getInstance(this);

        fromDateInput = (EditText) findViewById(R.id.report_daily_purchase_result_from_date);
        toDateInput = (EditText) findViewById(R.id.report_daily_purchase_result_to_date);
        fromDateButton = (ImageButton) findViewById(R.id.report_daily_purchase_result_from_date_button);
        toDateButton = (ImageButton) findViewById(R.id.report_daily_purchase_result_to_date_button);
        searchButton = (Button) findViewById(R.id.report_daily_purchase_result_search_button);
        chartRadio = (RadioButton) findViewById(R.id.report_daily_sales_barchart);

        Date today = new Date();

        // Both fields start at today, so searching without changes covers a single day.
        toDateInput.setText(dateFormat.format(today));
        fromDateInput.setText(dateFormat.format(today));

        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to today when the field cannot be parsed, and the field is reset to
                // that date so the text and the picker agree.
                Date selected = new Date();

                try {
                    selected = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: " + fromDateInput.getText().toString());
                    fromDateInput.setText(dateFormat.format(selected));
                }

                DatePickerFragment dateFrgmt = new DatePickerFragment(selected);
                // The tag given here comes back as the flag in onDateSelected.
                dateFrgmt.show(getFragmentManager(), "fromDate");
            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date selected = new Date();

                try {
                    selected = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: " + toDateInput.getText().toString());
                    toDateInput.setText(dateFormat.format(selected));
                }

                DatePickerFragment dateFrgmt = new DatePickerFragment(selected);
                dateFrgmt.show(getFragmentManager(), "toDate");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Date from;
                Date to;

                // Each field is parsed separately so the error mark lands on the one that failed;
                // returning stops any activity from being launched.
                try {
                    from = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportDailySales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateInput.setError("Invalid date format");
                    return;
                }

                try {
                    to = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportDailySales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateInput.setError("Invalid date format");
                    return;
                }

                if (chartRadio.isChecked()) {
                    // whole days between the two dates
                    double dateRange = (to.getTime() - from.getTime()) / DateUtils.DAY_IN_MILLIS;

                    // The long difference is divided before being widened to double, so part days
                    // are dropped; from the 1st to the 31st of a month gives 30 and is allowed (31
                    // bars), one day more gives 31 and is refused.
                    if (dateRange > 30) {
                        Toast.makeText(ReportDailySales.this, R.string.chart_too_many_days, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Date is Serializable, so it can travel as an extra and be read back with get
                    // on the other side.
                    Intent intent = new Intent(ReportDailySales.this, ReportDailySalesBarChart.class);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    startActivity(intent);
                } else {
                    // The tabular result has no range limit.
                    Intent intent = new Intent(ReportDailySales.this, ReportDailySalesResult.class);
                    intent.putExtra("from", from);
                    intent.putExtra("to", to);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDateSelected(Date selected, String flag) {
        // The two checks are independent and any other flag is ignored.
        if ("fromDate".equals(flag)) {
            fromDateInput.setText(dateFormat.format(selected));
        }

        if ("toDate".equals(flag)) {
            toDateInput.setText(dateFormat.format(selected));
        }
    }
}
