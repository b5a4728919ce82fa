/*
 * Lists the top-selling entries for a date range, using the range, count and ranking type passed
 * in by the top-sales form. onCreate reads the four extras, shows the period, asks
 * salesDao.getTopSales for the rows and binds them through a TopSalesAdapter.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.TopSalesAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.util.Date;
import java.util.List;

public class ReportTopSalesResult extends AppCompatActivity {

	private ListView listView;
	private List topSales;
	private AppDatabase dataManager;
	private iReapApplication application;
	private Date fromDate;
	private Date toDate;
	private TextView dateText;
	private int sumType;
	private int topCount;
	private Toolbar toolbar;

	void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.report_top_10_sales_result);
		toolbar.setTitle(R.string.top_10_sales_result_report);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		// Drawing behind the system bars relies on these paddings to keep the toolbar and list
		// frame clear of the bar areas.
		InsetsPaddingHelper.applyTopInsetPadding(toolbar);
		InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.content_frame));
		getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		dataManager = AppDatabase.getInstance(ReportTopSalesResult.this);
		application = (iReapApplication) getApplication();
		setContentView(R.layout.report_top_10_sales_result);
		setupToolbar();

		listView = (ListView) findViewById(android.R.id.list);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);
		dateText = (TextView) findViewById(R.id.period_text);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// All four keys must be present; if any is missing, the list stays empty and the
			// period text stays blank.
			if (extras.containsKey("from") && extras.containsKey("to") && extras.containsKey("topcount") && extras.containsKey("sumtype")) {
				fromDate = (Date) extras.get("from");
				toDate = (Date) extras.get("to");
				// getInt would return 0 for an absent key, but presence is already checked above,
				// so these are the values the form sent.
				topCount = extras.getInt("topcount");
				sumType = extras.getInt("sumtype");

				dateText.setText(application.getDateFormat().format(fromDate) + " - " +
						application.getDateFormat().format(toDate));

				// sumType is TopSales.SUM_BY_QUANTITY or SUM_BY_AMOUNT as chosen on the form, and
				// topCount is passed through exactly as it was typed.
				topSales = dataManager.salesDao.getTopSales(fromDate, toDate, sumType, topCount);

				// A null or empty result clears the adapter instead of binding an empty list.
				if(topSales != null && !topSales.isEmpty()){
					listView.setAdapter(new TopSalesAdapter(ReportTopSalesResult.this, application, topSales));
				}
				else
					listView.setAdapter(null);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_top_10_sales_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// No item is handled here, so every selection goes to the superclass.
		switch (item.getItemId()){
		}
		return super.onOptionsItemSelected(item);
	}

    
}
