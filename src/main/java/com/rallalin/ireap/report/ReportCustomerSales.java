/*
 * Plays two roles. Built with a name and description, it is a report-menu entry whose createIntent
 * opens this class. Started as an activity, it collects a date range and a customer choice.
 * onCreate fills both date fields with today, loads customers into a spinner under an "all
 * customers" row, and wires each date button to a DatePickerFragment whose pick comes back through
 * onDateSelected by tag. Search parses both dates. For a chosen customer it fetches a sales
 * summary and opens the detail screen; for "all customers" it opens the result screen with just
 * the range.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.R;
import com.rallalin.ireap.model.CustomerSalesSummary;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportCustomerSales extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener {

    EditText fromDateInput;
    EditText toDateInput;
    ImageButton fromDateButton;
    ImageButton toDateButton;
    Button searchButton;
    Spinner partnerSpinner;
    /**
     * A single yyyy-MM-dd pattern both writes the date fields and parses them back, so text typed
     * in another layout fails to parse.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    AppDatabase dataRepository;
    /**
     * name and description are set only by the two-argument constructor; the instance Android
     * creates to run the screen leaves them null.
     */
    private String name;
    private String description;
    private Toolbar toolbar;

    /**
     * Android creates the activity through this public no-argument constructor when the Intent
     * from createIntent is started.
     */
    public ReportCustomerSales() {
    }

    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.sales_customer_report);
        toolbar.setTitle(R.string.sales_by_customer);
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

    /**
     * Used to build a menu entry that carries the display name and description; this instance is
     * not the one shown on screen.
     */
    public ReportCustomerSales(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        // getClass() makes the Intent open this same activity class, which Android instantiates
        // anew through the no-argument constructor.
        return new Intent(context, this.getClass());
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
        setContentView(R.layout.report_sales_customer);
        setupToolbar();

        dataRepository = AppDatabase.getInstance(this);

        fromDateInput = findViewById(R.id.from_date_text);
        toDateInput = findViewById(R.id.to_date_text);
        fromDateButton = findViewById(R.id.from_date_button);
        toDateButton = findViewById(R.id.to_date_button);
        searchButton = findViewById(R.id.search_button);
        partnerSpinner = findViewById(R.id.customer_spinner);

        // Both fields start at today, so an immediate search covers a single day.
        Date today = new Date();
        toDateInput.setText(dateFormat.format(today));
        fromDateInput.setText(dateFormat.format(today));

        // Partner at index i appears at spinner position i + 1, because row 0 is the "all
        // customers" label added below.
        List partners = dataRepository.partnerDao.getPartnersByType("CUSTOMER");

        List customers = new ArrayList();
        customers.add(getResources().getString(R.string.all_customers));
        for (Partner p : (List<Partner>) partners) {
            customers.add(p.getName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, customers);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        partnerSpinner.setAdapter(adapter);

        fromDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to now. If the field text cannot be parsed, the field is reset to
                // today and the picker opens on today.
                Date dateFrom = new Date();
                try {
                    dateFrom = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: " + fromDateInput.getText().toString());
                    fromDateInput.setText(dateFormat.format(dateFrom));
                }
                // The "fromDate" tag is what onDateSelected compares to decide which field
                // receives the picked date.
                new DatePickerFragment(dateFrom).show(getFragmentManager(), "fromDate");
            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same fallback as the from-date button: unparsable text is replaced with today
                // before the picker opens.
                Date dateTo = new Date();
                try {
                    dateTo = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), "failed parsing from date: " + toDateInput.getText().toString());
                    toDateInput.setText(dateFormat.format(dateTo));
                }
                // The "toDate" tag routes the picked date to the to-date field in onDateSelected.
                new DatePickerFragment(dateTo).show(getFragmentManager(), "toDate");
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0 is the "all customers" row; any higher position names one partner.
                int customerIx = partnerSpinner.getSelectedItemPosition();
                // Each parse failure marks its field and returns before any query runs, so no
                // screen opens with a bad date.
                Date dateFrom = null;
                try {
                    dateFrom = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportCustomerSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateInput.setError("Invalid date format");
                    return;
                }

                Date dateTo = null;
                try {
                    dateTo = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportCustomerSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateInput.setError("Invalid date format");
                    return;
                }

                // Removes the header row's offset. For example, spinner position 3 maps to
                // partners.get(2).
                if (customerIx > 0) {
                    customerIx = customerIx - 1;
                    // The summary can be null, and then the else branch builds the same five
                    // extras from the partner and the parsed dates, with a zero total, so the
                    // detail screen still opens.
                    CustomerSalesSummary summary = dataRepository.salesDao.getCustomerSalesSummary(dateFrom,dateTo,((Partner)partners.get(customerIx)).getId());
                    Intent detailIntent = new Intent(ReportCustomerSales.this, ReportCustomerSalesDetail.class);
                    if (summary != null) {
                        detailIntent.putExtra("name", summary.getName());
                        detailIntent.putExtra("total", summary.getAmount());
                        detailIntent.putExtra("partner_id", summary.getPartner_id());
                        detailIntent.putExtra("start", summary.getStartDate());
                        detailIntent.putExtra("end", summary.getEndDate());
                    } else {
                        detailIntent.putExtra("name", ((Partner)partners.get(customerIx)).getName());
                        detailIntent.putExtra("total", 0);
                        detailIntent.putExtra("partner_id", ((Partner)partners.get(customerIx)).getId());
                        // Dates travel as Serializable extras; the detail screen reads them back
                        // with get and casts them to Date.
                        detailIntent.putExtra("start", dateFrom);
                        detailIntent.putExtra("end", dateTo);
                    }

                    startActivity(detailIntent);

                } else {
                    // The all-customers path passes only the two dates, under the keys "from" and
                    // "to".
                    Intent resultIntent = new Intent(ReportCustomerSales.this, ReportCustomerSalesResult.class);
                    resultIntent.putExtra("from", dateFrom);
                    resultIntent.putExtra("to", dateTo);

                    startActivity(resultIntent);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.sales_customer_report, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_settings) {
            // Returning true marks the settings item as handled, though nothing else happens.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDateSelected(Date date, String tag) {
        // The tags match those given to show() by the two date buttons; any other tag changes
        // neither field.
        if ("fromDate".equals(tag)) {
            fromDateInput.setText(dateFormat.format(date));
        }
        if ("toDate".equals(tag)) {
            toDateInput.setText(dateFormat.format(date));
        }
    }
}
