/*
 * Shows daily profit for the date range given in the "from" and "to" Date extras, and can export
 * it as CSV. onCreate loads the days through salesDao.getDailySales into the summaries field,
 * binds them to the list and writes the summed profit into the total label. A row tap opens
 * ReportProfitResultPerDay. The SEND menu item writes the same summaries to a cache file and
 * offers it through a share chooser, so without the date extras it finds nothing to export.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import app.inventory.ui.DailySalesProfitAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailySalesSummary;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportProfitSummaryResult extends AppCompatActivity {

	private Toolbar toolbar;
	private ListView listView;
	private Date fromDate, toDate;
	private TextView totalLabel, periodLabel;
	private iReapApplication app;
	private AppDatabase database;
	/**
	 * Raw list of DailySalesSummary, assigned once in onCreate and read by the row click listener
	 * and the export; it stays null when the date extras were missing.
	 */
	private List summaries;

	/**
	 * Scans for the largest quantity starting from 0, so an empty list yields 0; quantities 3, 7,
	 * 5 give 7.
	 */
	private double maxQuantity(List summaries) {
		double num = 0;
		Iterator itr = summaries.iterator();
		while (itr.hasNext()) {
			DailySalesSummary summary = (DailySalesSummary) itr.next();
			if (num < summary.getQuantity())
				num = summary.getQuantity();
		}
		return num;
	}

	private double maxAmount(List summaries) {
		double num = 0;
		Iterator itr = summaries.iterator();
		while (itr.hasNext()) {
			DailySalesSummary summary = (DailySalesSummary) itr.next();
			if (num < summary.getAmount())
				num = summary.getAmount();
		}
		return num;
	}

	/**
	 * Draws edge to edge: once the window stops fitting system windows, inset padding keeps the
	 * toolbar and content wrapper clear of the transparent bars. It looks up views, so it must run
	 * after setContentView.
	 */
	void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.export_menu);
		toolbar.setTitle(R.string.report_profitdaily);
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(com.rallalin.ireap.R.layout.report_profit_summary_result);

		database = AppDatabase.getInstance(this);
		app = (iReapApplication) this.getApplication();

		setupToolbar();

		periodLabel = (TextView) this.findViewById(R.id.period_label);
		totalLabel = (TextView) findViewById(R.id.total_label);

		listView = (ListView) findViewById(android.R.id.list);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				DailySalesSummary summary = (DailySalesSummary) summaries.get(position);

				Intent i = new Intent(ReportProfitSummaryResult.this, ReportProfitResultPerDay.class);
				i.putExtra("date", summary.getDate());
				i.putExtra("total", summary.getProfit());
				startActivity(i);
			}
		});

		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			// Both keys are required; otherwise the list stays empty and neither label is set.
			if (extra.containsKey("from") && extra.containsKey("to")) {
				fromDate = (Date) extra.get("from");
				toDate = (Date) extra.get("to");

				periodLabel.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));

				summaries = database.salesDao.getDailySales(fromDate, toDate);
				// No days in range: clear the list, show a zero total and return before the
				// adapter and the summing loop run.
				if (summaries == null || summaries.isEmpty()) {
					listView.setAdapter(null);
					totalLabel.setText(app.getCurrency() + " 0");
					return;
				}

				double maxQuantity = maxQuantity(summaries);
				DailySalesSummary summary;
				double maxAmount = maxAmount(summaries);
				listView.setAdapter(new DailySalesProfitAdapter(this, this.app, summaries));

				// Profit is summed as net amount minus cost for each day, not taken from
				// getProfit; days with net 100 and cost 60, and net 50 and cost 20, give 40 + 30 =
				// 70.
				double total = 0;
				for (Object object : summaries) {
					summary = (DailySalesSummary) object;
					total += (summary.getNetAmount() - summary.getCost());
				}

				totalLabel.setText(app.getCurrency() + " " + app.getAmountFormat().format(total));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.export_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.SEND:
			File file = new File(getExternalCacheDir(), "profitreport.csv");
			if (summaries != null && !summaries.isEmpty()) {
				FileOutputStream fOut = null;
				PrintWriter writer = null;
				try {

					Log.v(getClass().getName(), file.getAbsolutePath());
					file.setReadable(true, false);
					fOut = new FileOutputStream(file);

					writer = new PrintWriter(fOut);
					// The header order must match the row fields below; only the date goes through
					// the app's date format.
					writer.write("Date,TotalAmount,NetAmount,TotalCost,Profit,NumOfTransaction\n");
					for (Object object : summaries) {
						DailySalesSummary summary = (DailySalesSummary) object;
						writer.write(app.getDateFormat().format(summary.getDate()) + "," + summary.getAmount() + ","
								+ summary.getNetAmount() + "," + summary.getCost() + "," + summary.getProfit() + ","
								+ summary.getNumOfTrans() + "\n");
					}

					// PrintWriter swallows IOExceptions, so checkError after flush is the only
					// sign of a failed write; rethrowing routes it to the toast.
					writer.flush();
					if (writer.checkError()) {
						throw new IOException("Write error");
					}

				} catch (Exception e) {
					Toast.makeText(this, "Failed preparing profit report " + e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
					// Returning here skips the share step, so a failed file is never offered.
					return super.onOptionsItemSelected(item);
				} finally {
					// Closing the writer also closes fOut; the separate tries keep one failed
					// close from skipping the other.
					try {
						if (writer != null)
							writer.close();
					} catch (Exception ex) {
					}
					try {
						if (fOut != null)
							fOut.close();
					} catch (IOException ex) {
					}
				}

				Uri uri;
				try {
					// FileProvider throws when no provider with this package-plus-".provider"
					// authority covers the cache path, and the catch below then shows a toast.
					uri = FileProvider.getUriForFile(this,
							getApplicationContext().getPackageName() + ".provider",
							file);

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
					intent.putExtra(Intent.EXTRA_SUBJECT,
							"Profit Summary Report (" + app.getDateFormat().format(fromDate) + " - "
									+ app.getDateFormat().format(toDate) + ")");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.putExtra(Intent.EXTRA_TEXT, "");

					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);

				} catch (Exception ex) {
					Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
					Log.e(this.getClass().getName(), ex.getLocalizedMessage());
				}

			} else {
				Toast.makeText(this, this.getResources().getString(R.string.nothing_to_export), Toast.LENGTH_LONG)
						.show();
			}

			return super.onOptionsItemSelected(item);
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
