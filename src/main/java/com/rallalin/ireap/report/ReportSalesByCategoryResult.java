/*
 * Shows category sales for a date range as a pie chart and a list, sized by quantity when the
 * "sumby" extra is 1 and by amount otherwise. onCreate loads rows through
 * salesDao.getCategorySalesSummaries and builds value, label and color arrays indexed like the
 * list. It stores each color on its summary, then adds a PieChartView and a SalesCategoryAdapter.
 * A row tap opens ReportSalesByCategoryResultPerItem for that category. The EXPORT menu item
 * writes the loaded summaries to a CSV in the external cache and shares it through a FileProvider
 * URI.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import app.inventory.ui.SalesCategoryAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.SalesCategorySummary;
import com.rallalin.ireap.utils.InsetsPaddingHelper;
import com.rallalin.ireap.view.PieChartView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class ReportSalesByCategoryResult extends AppCompatActivity {
	private Toolbar toolbar;
	private ListView listView;
	private iReapApplication app;
	private List summaries;
	private AppDatabase database;
	private Date fromDate, toDate;
	private LinearLayout chartContainer;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * 1 means quantity; any other value means amount.
	 */
	private int summaryBy;

	/**
	 * Palette of 20 colors assigned by category position, so the same index always gets the same
	 * color.
	 */
	private static int chartColors[] = { Color.parseColor("#068A9F"), Color.parseColor("#787BC0"),
			Color.parseColor("#FDF1C9"), Color.parseColor("#C0E573"), Color.parseColor("#D0264D"),
			Color.parseColor("#64D374"), Color.parseColor("#FFEB18"), Color.parseColor("#28A980"),
			Color.parseColor("#F85E46"), Color.parseColor("#02B689"), Color.parseColor("#FCDD80"),
			Color.parseColor("#F12639"), Color.parseColor("#FDBCDE"), Color.parseColor("#08C3EC"),
			Color.parseColor("#FB59BE"), Color.parseColor("#B7E8EF"), Color.parseColor("#8C54B9"),
			Color.parseColor("#FFA942"), Color.parseColor("#fCD242"), Color.parseColor("#FcDD80") };

	void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.report_menu);
		toolbar.setTitle(R.string.report_sales_category);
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
		database = AppDatabase.getInstance(this);
		app = (iReapApplication) this.getApplication();

		// Portrait gets one layout and every other orientation gets the tablet one; the view
		// lookups below run against whichever was loaded, so both need these ids.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			setContentView(com.rallalin.ireap.R.layout.report_salesbycategory_result);
		else
			setContentView(com.rallalin.ireap.R.layout.report_salesbycategory_result_stablet);

		setupToolbar();

		listView = (ListView) findViewById(android.R.id.list);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// ListView shows this view whenever its adapter is null or has no rows, which covers the
		// empty-result return below.
		TextView emptyView = (TextView) findViewById(android.R.id.empty);
		listView.setEmptyView(emptyView);
		chartContainer = (LinearLayout) findViewById(R.id.piechart);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				SalesCategorySummary summary = (SalesCategorySummary) summaries.get(position);
				String name = summary.getName();

				Intent i = new Intent(ReportSalesByCategoryResult.this, ReportSalesByCategoryResultPerItem.class);
				i.putExtra("name", summary.getName());
				// Passes the summary's own start and end dates, not this screen's fromDate and
				// toDate.
				i.putExtra("from", summary.getStartDate());
				i.putExtra("to", summary.getEndDate());
				startActivity(i);
			}
		});

		TextView periodLabel = (TextView) findViewById(R.id.period_text);

		Bundle extra = this.getIntent().getExtras();
		if (extra != null) {
			// All three keys are required; without them no query runs and summaries stays null.
			if (extra.containsKey("from") && extra.containsKey("to") && extra.containsKey("sumby")) {
				fromDate = (Date) extra.get("from");
				toDate = (Date) extra.get("to");
				summaryBy = extra.getInt("sumby", 2);// default sum by amount

				periodLabel.setText(dateFormat.format(fromDate) + " - " + dateFormat.format(toDate));

				summaries = database.salesDao.getCategorySalesSummaries(fromDate, toDate);

				// The three arrays share the list's indexes, so slice i and row i describe the
				// same category.
				double[] values = new double[summaries.size()];
				int[] colors = new int[summaries.size()];
				String[] labels = new String[summaries.size()];

				for (int i = 0; i < summaries.size(); i++) {
					SalesCategorySummary sal = (SalesCategorySummary) summaries.get(i);

					// A category with quantity 4 and amount 120 contributes 4 when summaryBy is 1
					// and 120 otherwise.
					if (summaryBy == 1) {
						values[i] = ((SalesCategorySummary) summaries.get(i)).getQuantity();
					} else {
						values[i] = ((SalesCategorySummary) summaries.get(i)).getAmount();
					}

					labels[i] = ((SalesCategorySummary) summaries.get(i)).getName();

					// With 20 palette entries, indexes 0 to 19 use the palette and index 20 onward
					// takes the else branch.
					if (i < chartColors.length) {
						colors[i] = chartColors[i];
					} else {
						// categories beyond the palette all get the same fixed color
						Random rand = new Random();
						int rColor = rand.nextInt(255);
						int gColor = rand.nextInt(255);
						int bColor = rand.nextInt(255);
						colors[i] = Color.rgb(5, 5, 0);
					}

					// Storing the color on the summary lets each list row carry the same color as
					// its slice.
					sal.setColor(colors[i]);
				}

				// With no rows, no chart is added and the adapter is cleared, which leaves the
				// empty view shown.
				if (summaries == null || summaries.isEmpty()) {
					listView.setAdapter(null);
					return;
				}

				PieChartView chart = new PieChartView(this, null, "Report Sales By Category ", values, labels, colors,
						fromDate, toDate);
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				chartContainer.addView(chart, params);
				// The adapter receives summaryBy, the same choice that sized the slices.
				listView.setAdapter(new SalesCategoryAdapter(this, this.app, summaries, summaryBy));

			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.report_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.EXPORT:
			// The file has a fixed name in the external cache directory, so each export overwrites
			// the last one.
			File file = new File(getExternalCacheDir(), "salesreportbycat.csv");
			if (summaries != null && !summaries.isEmpty()) {
				FileOutputStream fOut = null;
				PrintWriter writer = null;
				try {

					Log.v(getClass().getName(), file.getAbsolutePath());
					file.setReadable(true, false);
					fOut = new FileOutputStream(file);

					writer = new PrintWriter(fOut);
					writer.write("CategoryName,Quantity,Amount\n");
					for (Object object : summaries) {
						SalesCategorySummary summary = (SalesCategorySummary) object;
						// Both quantity and amount are written whatever summaryBy is; only the
						// name goes through AppUtils.csvField, and the numbers use Java's default
						// text.
						writer.write(AppUtils.csvField(summary.getName()) + "," + summary.getQuantity() + ","
								+ summary.getAmount() + "\n");
					}

					writer.flush();
					// PrintWriter swallows IOExceptions, so checkError after flush is the only
					// sign of a failed write; rethrowing routes it to the toast.
					if (writer.checkError()) {
						throw new IOException("Write error");
					}

				} catch (Exception e) {
					Toast.makeText(this, "Failed preparing sales by category report " + e.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
					// Returning here skips sharing, so a failed file is never offered.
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
					// The subject uses the app's date format, while the period label above uses
					// the local yyyy-MM-dd format, so the two can differ.
					intent.putExtra(Intent.EXTRA_SUBJECT, "Sales Summary By Category Report ("
							+ app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					intent.putExtra(Intent.EXTRA_TEXT, "");

					// Grants the chosen app read access to the content URI.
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
