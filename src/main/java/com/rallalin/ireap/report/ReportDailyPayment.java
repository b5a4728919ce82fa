/*
 * Collects a from-day and a to-day for the payment report and opens ReportDailyPaymentResult with
 * both as Date extras. Each calendar button parses its text field (falling back to today) to seed
 * a DatePickerFragment; onDateSelected then writes the picked day back into whichever field
 * matches the fragment tag. The search button parses both fields and stops at the first one that
 * fails. The class also serves as a LaunchableItem carrying a name and description and building an
 * intent for its own class.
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

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.R;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDailyPayment extends androidx.appcompat.app.AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener {
	private Toolbar toolbar;
	/**
	 * name and description are set only by the two-argument constructor; the no-argument
	 * constructor leaves them null.
	 */
	private String name;
	private String description;

	void setupToolbar() {
		toolbar = findViewById(R.id.my_toolbar);
		toolbar.setTitle(R.string.report_daily_payment_name);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		View rootView = findViewById(R.id.root_view);
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		InsetsPaddingHelper.applyTopInsetPadding(toolbar);
		InsetsPaddingHelper.applyBottomInsetPadding(rootView);

		getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
	}

	@Override
	public Intent createIntent(Context context) {
		// getClass() targets the runtime class of this object, so an instance made with the
		// two-argument constructor can launch the activity itself.
		return new Intent(context, this.getClass());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.report_daily_payment);

		setupToolbar();

		repository = AppDatabase.getInstance(this);

		fromDateInput = findViewById(R.id.fromDate);
		toDateInput = findViewById(R.id.toDate);
		fromDateButton = findViewById(R.id.fromDateButton);
		toDateButton = findViewById(R.id.toDateButton);
		searchButton = findViewById(R.id.searchButton);

		// Both fields start at today, so a search with no changes covers a single day.
		Date today = new Date();
		toDateInput.setText(dateFormat.format(today));
		fromDateInput.setText(dateFormat.format(today));
		fromDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = new Date();
				// If the field text does not parse, date keeps today and the field is reset to
				// today, so the picker and the field show the same day.
				try {
					date = dateFormat.parse(fromDateInput.getText().toString());
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed parsing from date: " + fromDateInput.getText().toString());
					fromDateInput.setText(dateFormat.format(date));
				}
				// The "fromDate" tag is what onDateSelected uses to send the picked day back to
				// this field.
				new DatePickerFragment(date).show(getFragmentManager(), "fromDate");
			}
		});

		toDateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Date date = new Date();
				try {
					date = dateFormat.parse(toDateInput.getText().toString());
				} catch (Exception e) {
					Log.e(getClass().getName(), "failed parsing from date: " + toDateInput.getText().toString());
					toDateInput.setText(dateFormat.format(date));
				}
				// The "toDate" tag routes the picked day into the to-field.
				new DatePickerFragment(date).show(getFragmentManager(), "toDate");
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each parse failure marks its own field with an error and returns, so the result
				// screen is never started with a missing bound.
				Date fromDate = null;
				Date toDate = null;
				try {
					fromDate = dateFormat.parse(fromDateInput.getText().toString());
				} catch (Exception e) {
					Toast.makeText(ReportDailyPayment.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateInput.setError("Invalid date format");
					return;
				}
				try {
					toDate = dateFormat.parse(toDateInput.getText().toString());
				} catch (Exception e) {
					Toast.makeText(ReportDailyPayment.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateInput.setError("Invalid date format");
					return;
				}
				Intent intent = new Intent(ReportDailyPayment.this, ReportDailyPaymentResult.class);
				// The result screen reads these back by the keys "from" and "to"; it loads nothing
				// unless both are present.
				intent.putExtra("from", fromDate);
				intent.putExtra("to", toDate);
				startActivity(intent);
			}
		});

	}

	public ReportDailyPayment(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public ReportDailyPayment() {
	}

	public String getDescription() {
		return this.description;
	}

	public String getName() {
		return this.name;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	EditText fromDateInput;
	EditText toDateInput;
	ImageButton fromDateButton;
	ImageButton toDateButton;
	Button searchButton;
	AppDatabase repository;
	/**
	 * SimpleDateFormat parses leniently by default, so an out-of-range value rolls over, e.g.
	 * month 13 becomes the first month of the next year; parse also accepts trailing text after
	 * the pattern.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onDateSelected(Date date, String tag) {
        // Comparing against the literal first means a null tag matches neither branch, and any
        // unknown tag leaves both fields unchanged.
        if ("fromDate".equals(tag)) {
            fromDateInput.setText(dateFormat.format(date));
        }
        if ("toDate".equals(tag)) {
            toDateInput.setText(dateFormat.format(date));
        }
    }
}
