/*
 * Shows the per-item sales lines for one category over a date range, and can export them as a CSV
 * file shared through a send chooser. onCreate reads the category name and the from/to dates from
 * the launching intent's extras, queries the sales DAO, and keeps the result in salesDetails. The
 * send menu item later reads that same field, plus categoryName and the two dates, to write the
 * file and build the subject line. If the extras are absent, salesDetails stays null and the
 * export shows a no-data toast instead of writing anything.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.SalesCategoryAdapter;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.SalesCategoryDetail;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportSalesByCategoryResultPerItem extends AppCompatActivity {

	private ListView listView;
	/**
	 * Raw list whose elements are cast to SalesCategoryDetail in the export loop; it stays null
	 * until onCreate finds all three extras.
	 */
	private List salesDetails;
	private AppDatabase dataManager;
	private iReapApplication application;
	/**
	 * Fixed pattern used only for the on-screen period header, while the email subject uses the
	 * application's date format, so the two texts can differ.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Date fromDate;
	private Date toDate;
	private String categoryName;
	private Toolbar toolbar;

	void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.inflateMenu(R.menu.report_sales_by_category_result);
		toolbar.setTitle(R.string.sales_by_cat_peritem_report);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		// Content is drawn behind the system bars; the inset padding calls below keep the toolbar
		// and content frame clear of them, and the transparent bar colours let the content show
		// through.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		InsetsPaddingHelper.applyTopInsetPadding(toolbar);
		InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.content_frame));
		getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_sales_by_category_peritem_result);
		dataManager =  AppDatabase.getInstance(ReportSalesByCategoryResultPerItem.this);
		application = (iReapApplication) getApplication();
		setupToolbar();
		TextView dateText = (TextView) findViewById(R.id.period_text);
		listView = (ListView) findViewById(android.R.id.list);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(android.widget.ListView.CHOICE_MODE_SINGLE);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// All three keys must be present, or the list is left without an adapter and the
			// fields stay unset.
			if (extras.containsKey("name") && extras.containsKey("from") && extras.containsKey("to")) {
				// extras.get returns Object, so these casts need the caller to have put a Date and
				// a String under these keys.
				fromDate = (Date) extras.get("from");
				toDate = (Date) extras.get("to");
				categoryName = (String) extras.get("name");
				setTitle("Category " +categoryName);
				dateText.setText(dateFormat.format(fromDate) + " - " + dateFormat.format(toDate) );
				salesDetails = dataManager.salesDao.getCategorySalesDetails(fromDate, toDate, categoryName);
				int size = salesDetails.size();
				// An empty result clears the adapter rather than attaching an adapter over an
				// empty list.
				if(salesDetails!=null && !salesDetails.isEmpty()){
					listView.setAdapter(new SalesCategoryAdapter(ReportSalesByCategoryResultPerItem.this, application, salesDetails));
				}
				else
					listView.setAdapter(null);
			}
		}



	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_sales_by_category_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()){
			case R.id.send_button:
				FileOutputStream fileOutputStream = null;
				// Fixed name in the external cache directory, so each export overwrites the
				// previous file.
				File reportFile = new File(getExternalCacheDir(), "salesreportbycatperitem.csv");

				// Nothing is written or sent when there is nothing to report; the item still goes
				// to the superclass.
				if (salesDetails == null || salesDetails.isEmpty()) {
					Toast.makeText(
							ReportSalesByCategoryResultPerItem.this,
							getResources().getString(R.string.no_data_available),
							Toast.LENGTH_LONG).show();
					return super.onOptionsItemSelected(item);
				}
				PrintWriter printWriter= null;
				try {
					Log.v(getClass().getName(), reportFile.getAbsolutePath());
					reportFile.setReadable(true, false);
					fileOutputStream= new FileOutputStream(reportFile)	;
					printWriter = new PrintWriter(fileOutputStream);
					// Header columns match the order of each row below; the three text fields go
					// through AppUtils.csvField, while quantity and amount are appended as their
					// plain string form.
					printWriter.write("CategoryName,ItemCode,Description,Quantity,Amount\n");
					for(int i = 0; i < salesDetails.size(); i++) {
						SalesCategoryDetail cd =  (SalesCategoryDetail)salesDetails.get(i);
						printWriter.write(AppUtils.csvField(cd.getCategoryName()) +
								","+ AppUtils.csvField(cd.getItemCode()) +
								","+ AppUtils.csvField(cd.getItemDescription()) +
								","+ cd.getQuantity() +
								","+ cd.getAmount()+"\n"
						);
					}
					// PrintWriter never throws on write failures, so flushing and then checking
					// checkError is the only way to notice one; turning it into an IOException
					// routes it to the toast below and skips sharing.
					printWriter.flush();
					if (printWriter.checkError()) {
						throw new IOException("Error writing " + reportFile.getName());
					}
				} catch (Exception e) {
					// Any failure while writing stops here, so no half-written file is offered for
					// sending; the finally block still closes the streams.
					Toast.makeText(ReportSalesByCategoryResultPerItem.this, "Failed preparing sales by category peritem report " + e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
					return super.onOptionsItemSelected(item);
				}
				finally {
					// Closing the writer also closes the underlying stream, so the second close
					// has no further effect; failures on close are ignored.
					if (printWriter != null)
					{
						try {
							printWriter.close();
						} catch (Exception ex) {
						}
					}
					if (fileOutputStream != null) {
						try {
							fileOutputStream.close();
						} catch (IOException e) {
                        }
					}
				}
				try {
					// The authority must equal the package name plus ".provider" to match the
					// declared FileProvider, and the cache file must sit under a path that
					// provider exposes, or this call throws and the catch below reports it.
					Uri attachmentUri = FileProvider.getUriForFile(ReportSalesByCategoryResultPerItem.this, getApplicationContext().getPackageName() + ".provider", reportFile);
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
					// For category "Drinks" this gives "Category Drinks Report (from - to)", with
					// both dates in the application's date format.
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Category " + categoryName + " Report (" + application.getDateFormat().format(fromDate) + " - " + application.getDateFormat().format(toDate) + ")");
					sendIntent.putExtra(Intent.EXTRA_STREAM, attachmentUri);
					sendIntent.putExtra(Intent.EXTRA_TEXT,"");
					// Lets the app the user picks read the content URI without holding storage
					// permission itself.
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivityForResult(Intent.createChooser(sendIntent, "Sending report"),103);
				}
				catch (Exception e)
				{
					// Every failure in this block, including a URI the provider rejects, shows
					// this same message.
					Toast.makeText(ReportSalesByCategoryResultPerItem.this, "Cannot send report, no email apps installed",Toast.LENGTH_LONG).show();
					Log.e(getClass().getName(),e.getLocalizedMessage());
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
