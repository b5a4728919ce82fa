/*
 * Collects the input for a top-sales report: a from/to date range, how many entries to show, and
 * whether to rank by quantity or by amount. On search it parses and checks these values and starts
 * ReportTopSalesResult with the extras "from", "to", "sumtype" and "topcount". Each date button
 * opens a DatePickerFragment tagged "fromDate" or "toDate", and onDateSelected writes the picked
 * date back into the matching field by that tag. As a LaunchableItem, an instance built with a
 * name and description gives a label, a description and an intent that launches this class. When
 * the platform starts the activity it uses the no-argument constructor, so both strings are null
 * in that instance.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.TopSales;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportTopSales extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener{

	private EditText fromDateEdit;
	private EditText toDateEdit;
	private ImageButton fromDateButton;
	private ImageButton toDateButton;
	private EditText topCountEdit;
	private RadioButton sumByQuantityRadio;
	private RadioButton sumByAmountRadio;
	private Button searchButton;

	/** The database manager. */
    private AppDatabase dataManager;
    private iReapApplication application;
    private Toolbar toolbar;
    private SimpleDateFormat dateFormat;
	private String reportName;
	private String reportDescription;

	/**
	 * Used to build a launchable entry; the activity the platform starts does not run this
	 * constructor.
	 */
	public ReportTopSales(String reportName, String reportDescription) {
		this.reportName = reportName;
		this.reportDescription = reportDescription;
	}

	@Override
	public Intent createIntent(Context context) {
		// Uses the runtime class, so the intent targets whatever class this instance actually is.
		return new Intent(context, this.getClass());
	}
	void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.report_top_10_sales);
		toolbar.setTitle(R.string.top_10_sales_report);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		InsetsPaddingHelper.applyTopInsetPadding(toolbar);
		InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.content_frame));
		getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
	}

	@Override
	public String getDescription() {
		return this.reportDescription;
	}

	@Override
	public String getName() {
		return this.reportName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_top_10_sales);
		setupToolbar();
		application = (iReapApplication) getApplication();
		
		dataManager =  AppDatabase.getInstance(ReportTopSales.this);
		// One format is used to both fill and parse the date fields, so text typed in any other
		// pattern fails parsing on search.
		dateFormat = application.getDateFormat();

		fromDateEdit = (EditText) findViewById(R.id.from_date_edit);
		toDateEdit = (EditText) findViewById(R.id.to_date_edit);
		fromDateButton = (ImageButton) findViewById(R.id.from_date_button);
		toDateButton = (ImageButton) findViewById(R.id.to_date_button);
		sumByQuantityRadio = (RadioButton) findViewById(R.id.sum_qty_radio);
		sumByAmountRadio = (RadioButton) findViewById(R.id.sum_amount_radio);
		topCountEdit = (EditText) findViewById(R.id.top_count_edit);
		searchButton = (Button) findViewById(R.id.search_button);
		Date date = new Date();
		// Both fields start at today, so an untouched form reports on the current day.
		toDateEdit.setText(dateFormat.format(date));
		fromDateEdit.setText(dateFormat.format(date));

		fromDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Falls back to now: unparseable text is overwritten with today's date and the
				// picker opens on today.
				Date date = new Date();
				try {
					date = dateFormat.parse(fromDateEdit.getText().toString());
				} catch (Exception err) {
					Log.e(getClass().getName(), "failed parsing from date: " + fromDateEdit.getText().toString());
					fromDateEdit.setText(dateFormat.format(date));
				}
				DatePickerFragment newFragment = new DatePickerFragment(date);
				// The tag is what onDateSelected uses to pick which field to fill.
				newFragment.show(getFragmentManager(), "fromDate");
			}
		});

		toDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Date date = new Date();
				try {
					date = dateFormat.parse(toDateEdit.getText().toString());
				} catch (Exception err) {
					Log.e(getClass().getName(), "failed parsing from date: " + toDateEdit.getText().toString());
					toDateEdit.setText(dateFormat.format(date));
				}
				DatePickerFragment newFragment = new DatePickerFragment(date);
				newFragment.show(getFragmentManager(), "toDate");
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Date fromDate = null;
				try {
					// Each parse failure flags its own field and stops, so the result screen is
					// only started with two valid dates.
					fromDate = dateFormat.parse(fromDateEdit.getText().toString());
				}
				catch (Exception e)	{
					Toast.makeText(ReportTopSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateEdit.setError("Invalid date format");
					return;
				}
				Date toDate = null;
				try {
					toDate = dateFormat.parse(toDateEdit.getText().toString());
				}
				catch (Exception e)	{
					Toast.makeText(ReportTopSales.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateEdit.setError("Invalid date format");
					return;
				}

				int sumType = 0;
				// Amount is the fallback whenever the quantity radio is not checked, including
				// when neither radio is checked.
				if (sumByQuantityRadio.isChecked()) {
					sumType = TopSales.SUM_BY_QUANTITY;
				}
				else {
					sumType = TopSales.SUM_BY_AMOUNT;
				}
				// Empty or non-numeric text flags the field and stops, like the dates above.
				int topCount;
				try {
					// Zero and negative numbers such as "0" or "-5" parse without error and are
					// passed on unchanged.
					topCount = Integer.parseInt(topCountEdit.getText().toString());
				} catch (NumberFormatException e) {
					topCountEdit.setError("Invalid number format");
					return;
				}

				// The keys must match the four that ReportTopSalesResult requires; the dates
				// travel as Serializable values.
				Intent intent = new Intent(ReportTopSales.this, ReportTopSalesResult.class);
				intent.putExtra("from", fromDate);
				intent.putExtra("to", toDate);
				intent.putExtra("sumtype", sumType);
				intent.putExtra("topcount", topCount);
				startActivity(intent);

			}
		});
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_top_10_sales, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			// Settings is consumed here without doing anything.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSelected(Date date, String tag) {
		// Tags are checked separately, so an unknown tag changes no field.
		if ("fromDate".equals(tag)) {
			fromDateEdit.setText(dateFormat.format(date));
		}
		if ("toDate".equals(tag)) {
			toDateEdit.setText(dateFormat.format(date));
		}
	}

	/**
	 * Needed so the platform can create the activity.
	 */
	public ReportTopSales() {
	}

}
