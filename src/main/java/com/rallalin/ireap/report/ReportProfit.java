/*
 * Collects a from/to date range for the profit report and opens ReportProfitSummaryResult with it.
 * Both fields start at today. Each calendar button parses its field and opens a DatePickerFragment
 * tagged "fromDate" or "toDate". onDateSelected then writes the picked date into the field that
 * matches the tag. The search button parses both fields with the shared yyyy-MM-dd format and
 * passes the two Date values as extras. The class also acts as a LaunchableItem: the two-argument
 * constructor only stores a name and description, and createIntent opens this activity class.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class ReportProfit extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener {

    EditText fromDateEdit;
    EditText toDateEdit;
    ImageButton fromButton;
    ImageButton toButton;

    Button searchButton;
    AppDatabase database;
    /**
     * Used for display and parsing alike, so picked dates and typed text follow one pattern.
     * Parsed values fall at midnight local time.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Set only by the two-argument constructor. An instance created through the no-argument
     * constructor returns null from getName and getDescription.
     */
    private String name;
    private String description;
    private Toolbar toolbar;

    /**
     * Android creates activities through a public no-argument constructor, so this one must stay.
     */
    public ReportProfit() {
    }

    void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.setTitle(R.string.profit_report);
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

        setContentView(R.layout.report_profit);

        setupToolbar();

        database = AppDatabase.getInstance(this);

        fromDateEdit = (EditText) findViewById(R.id.profitReport_fromDate);
        toDateEdit = (EditText) findViewById(R.id.profitReport_toDate);

        fromButton = (ImageButton) findViewById(R.id.dateFromButton);
        toButton = (ImageButton) findViewById(R.id.dateToButton);

        searchButton = (Button) findViewById(R.id.searchDateButton);

        Date currentDt = new Date();

        // Both fields default to today, so a search with no edits covers a single day.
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

                // The tag given to show is the one onDateSelected receives, so it must stay equal
                // to the string checked there.
                DatePickerFragment dialog = new DatePickerFragment(startDate);
                dialog.show(ReportProfit.this.getFragmentManager(), "fromDate");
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
                dialog.show(ReportProfit.this.getFragmentManager(), "toDate");
            }
        });


        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Date fromDate, toDate;

                // Each field is parsed on its own; the first failure marks that field with an
                // error and stops. No ordering or span check is made before launching.
                try {
                     fromDate = dateFormat.parse(fromDateEdit.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportProfit.this,"Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateEdit.setError("Invalid date format");
                    return;
                }

                try {
                    toDate = dateFormat.parse(toDateEdit.getText().toString());
                } catch (Exception ex) {
                    Toast.makeText(ReportProfit.this,"Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateEdit.setError("Invalid date format");
                    return;
                }

                Intent intent = new Intent(ReportProfit.this, ReportProfitSummaryResult.class);

                // Date is Serializable, so these go in as Serializable extras under "from" and
                // "to" for the result screen to read back.
                intent.putExtra("from", fromDate);
                intent.putExtra("to", toDate);

                startActivity(intent);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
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
     * Descriptor constructor: it touches no views and no database and only supplies the
     * LaunchableItem name and description.
     */
    public ReportProfit(String name, String description) {
        this.name = name;
        this.description = description;
    }
}
