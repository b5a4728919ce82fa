/*
 * Collects a date range and a choice between quantity and amount, then launches
 * ReportSalesByCategoryResult with "from", "to" and "sumby" extras. Both date fields start at
 * today as yyyy-MM-dd text. Each calendar button opens a DatePickerFragment seeded from its field
 * and tagged "fromDate" or "toDate", and onDateSelected writes the picked date back into the field
 * whose tag matches. As a LaunchableItem, an instance built with a name and description reports
 * them and builds an intent for this activity.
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
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.R;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportSalesByCategory extends AppCompatActivity
		implements LaunchableItem, DatePickerFragment.DateSelectedListener {

	private Toolbar toolbar;
	EditText fromDateInput, toDateInput;
	ImageButton fromDateButton, toDateButton;
	Button searchButton;
	RadioButton quantityRadio, amountRadio;
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Set only by the two-argument constructor; an instance the system creates through the
	 * no-argument constructor leaves both null.
	 */
	private String name, description;
	AppDatabase database;

	void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.report_salesbycategory);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		InsetsPaddingHelper.applyTopInsetPadding(toolbar);
		InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.content_wrapper));
		getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
	}

	public ReportSalesByCategory() {
	}

	public ReportSalesByCategory(String name, String description) {
		this.name = name;
		this.description = description;

	}

	@Override
	public Intent createIntent(Context context) {
		// Uses getClass() rather than a fixed class, so the intent targets the runtime class of
		// this instance.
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

		setContentView(com.rallalin.ireap.R.layout.report_salesbycategory);

		setupToolbar();

		database = AppDatabase.getInstance(this);

		fromDateInput = (EditText) findViewById(R.id.from_date_input);
		toDateInput = (EditText) findViewById(R.id.to_date_input);
		fromDateButton = (ImageButton) findViewById(R.id.from_date_button);
		toDateButton = (ImageButton) findViewById(R.id.to_date_button);
		searchButton = (Button) findViewById(R.id.search_button);
		quantityRadio = (RadioButton) findViewById(R.id.quantity);
		amountRadio = (RadioButton) findViewById(R.id.amount);

		// Both fields default to the same day, which gives a one-day range until the user changes
		// one.
		Date now = new Date();
		toDateInput.setText(dateFormat.format(now));
		fromDateInput.setText(dateFormat.format(now));

		fromDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Date now = new Date();
				// If the field text does not parse, the picker opens at the current time and the
				// field is reset to that date, replacing the bad text.
				try {
					now = dateFormat.parse(fromDateInput.getText().toString());
				} catch (Exception ex) {
					Log.e(this.getClass().getName(), "failed parsing from date: " + fromDateInput.getText().toString());
					fromDateInput.setText(dateFormat.format(now));
				}

				DatePickerFragment dateFragment = new DatePickerFragment(now);
				// This tag is the string onDateSelected compares against.
				dateFragment.show(getFragmentManager(), "fromDate");
			}
		});

		toDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Date now = new Date();
				try {
					now = dateFormat.parse(toDateInput.getText().toString());
				} catch (Exception ex) {
					Log.e(this.getClass().getName(), "failed parsing from date: " + toDateInput.getText().toString());
					toDateInput.setText(dateFormat.format(now));
				}

				DatePickerFragment dateFragment = new DatePickerFragment(now);
				dateFragment.show(getFragmentManager(), "toDate");
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Date from, to;

				// A field that fails to parse is flagged with an error, and the search stops
				// without launching the result screen.
				try {
					from = dateFormat.parse(fromDateInput.getText().toString());
				} catch (Exception ex) {
					Toast.makeText(ReportSalesByCategory.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateInput.setError("Invalid date format");
					return;
				}

				try {
					to = dateFormat.parse(toDateInput.getText().toString());
				} catch (Exception ex) {
					Toast.makeText(ReportSalesByCategory.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateInput.setError("Invalid date format");
					return;
				}

				// 1 selects quantity; 2 covers the amount radio and also the case where neither
				// radio is checked.
				int sumby = quantityRadio.isChecked() ? 1 : 2;

				Intent intent = new Intent(ReportSalesByCategory.this, ReportSalesByCategoryResult.class);
				// Dates travel as Serializable extras; the result screen reads them back with
				// Bundle.get and a cast.
				intent.putExtra("from", from);
				intent.putExtra("to", to);
				intent.putExtra("sumby", sumby);

				startActivity(intent);
			}
		});

	}

	@Override
	public void onDateSelected(Date date, String tag) {
		// Two independent checks: an unknown tag leaves both fields unchanged.
		if ("fromDate".equals(tag))
			fromDateInput.setText(dateFormat.format(date));

		if ("toDate".equals(tag))
			toDateInput.setText(dateFormat.format(date));

	}

}
