/*
 * Shows customer sales totals for a date range passed in by the launching intent: one row per
 * customer plus a grand total, a per-customer detail screen on tap, and a CSV export shared
 * through a send chooser. onCreate loads the summaries into the summaries field, and both the row
 * click handler and the export menu read it. Nothing is loaded unless both range extras were
 * present. The export writes into the external cache directory, then exposes the file through a
 * FileProvider URI with read permission granted to the receiving app.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.CustomerSalesAdapter;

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

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.CustomerSalesSummary;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportCustomerSalesResult extends AppCompatActivity{
	
	/**
	 * Raw list of CustomerSalesSummary rows from the DAO; it stays null when the launching intent
	 * lacks "from" or "to", a case the export branch checks for before writing anything.
	 */
	private List summaries;
	private AppDatabase dataManager;
	private iReapApplication app;
	private android.widget.ListView listView;
	private TextView rangeText, totalText;
	private Date fromDate, toDate;
    private Toolbar toolbar;

	/**
	 * Drawing edge to edge means the content extends under the system bars, so the inset helper
	 * pads the toolbar top and the main layout bottom to keep them clear while the bars themselves
	 * are made transparent.
	 */
	void setupToolbar(){
		toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.report_generic_menu);
        toolbar.setTitle(R.string.reports_customer_sales);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Apply window inset handling
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.main));


        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));


	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_result_generic);
		
		dataManager = AppDatabase.getInstance(this);
		app = (iReapApplication)getApplication();
		
		setupToolbar();

		rangeText = (TextView)this.findViewById(R.id.txtRange);
		totalText = (TextView)this.findViewById(R.id.txtTotal);

		listView  = (ListView)this.findViewById(android.R.id.list);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {

				// pos indexes summaries directly because the adapter was built from this same list
				// in the same order.
				CustomerSalesSummary summary = (CustomerSalesSummary)summaries.get(pos);	
				
				Intent intent = new Intent(ReportCustomerSalesResult.this,ReportCustomerSalesDetail.class);
				
				intent.putExtra("name", summary.getName());
				intent.putExtra("total", summary.getAmount());
				intent.putExtra("partner_id", summary.getPartner_id());
				// The start and end dates come from the row itself rather than from fromDate and
				// toDate, so the detail screen uses whatever range the summary carries.
				intent.putExtra("start", summary.getStartDate());
				intent.putExtra("end", summary.getEndDate());
				
				startActivity(intent);

			}
		});
		
		Bundle b = getIntent().getExtras();
		// Both extras are required; if either is missing, no query runs, the labels keep their
		// layout text and summaries stays null.
		if ( b != null && b.containsKey("from") && b.containsKey("to")){
			this.fromDate = (Date) b.get("from");
			this.toDate = (Date) b.get("to");
			
			rangeText.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
		
			summaries = dataManager.salesDao.getCustomerSalesSummaries(fromDate,toDate);
			
			// An empty or null result clears the adapter and shows a zero total after the currency
			// symbol.
			if ( summaries == null || summaries.isEmpty() ){
				listView.setAdapter(null);
				totalText.setText(app.getCurrency() + " 0");

			}else{
				
				listView.setAdapter(new CustomerSalesAdapter(this,app,summaries));
				
				// Sums getAmount over every row as a double, e.g. amounts 12.5 and 7.5 give 20.0,
				// which is then shown through the app's amount format.
				double total = 0;
				
				for ( Object obj : summaries ){
					
					CustomerSalesSummary summary = (CustomerSalesSummary) obj;
					
					total += summary.getAmount();
				}
				
				totalText.setText(app.getCurrency()+ " " + app.getAmountFormat().format(total));
			}
		}
		
	}

	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.report_generic_menu, menu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
    
		if (item.getItemId() == R.id.menu_generic_report_send){
			File outputFile = new File(getExternalCacheDir(),"customersales.csv");
			
			// With no rows the user gets a toast and no file is created or sent.
			if ( summaries == null || summaries.isEmpty() ){
				
				Toast.makeText(this, getResources().getString(R.string.error_messaging_nodata), Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);				
			}
			
			PrintWriter writer = null;
			FileOutputStream out = null;
			
			try{
				//create file
                Log.v(getClass().getName(),outputFile.getAbsolutePath());

                // Set file to be readable by other apps
                outputFile.setReadable(true, false);

                // Opening the stream creates or truncates customersales.csv, so each export
                // replaces the previous file.
                out= new FileOutputStream(outputFile);

				writer = new PrintWriter(out);
				
				writer.write("Customer,Quantity,Amount,Transaction\n");
				
				for ( Object obj : summaries ){
					CustomerSalesSummary summary = (CustomerSalesSummary) obj;
					// Only the name goes through csvField; the numeric columns are written raw, so
					// a customer with quantity 3, amount 45.0 and 2 transactions ends its line
					// with ",3,45.0,2".
					writer.write(AppUtils.csvField(summary.getName()) + "," + summary.getQuantity() + "," + summary.getAmount() + "," + summary.getNumOfTrans() + "\n");
				}
				
				// PrintWriter never throws on write failure, so flush followed by checkError is
				// the only way a failed write surfaces; it is rethrown so the catch shows the
				// failure toast and skips sending.
				writer.flush();
				if ( writer.checkError() )
					throw new IOException("Error writing " + outputFile.getName());
                
                
			}catch(Exception e){
				Toast.makeText(this, "Failed preparing customer sales report " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
				return super.onOptionsItemSelected(item);
			}finally {
				try {
					if ( writer != null )
						writer.close();
				} catch (Exception e2) {
					
				}
				try {
					if ( out != null )
						out.close();
				} catch (IOException e2) {
					
				}
			}
			
			try{
				// The authority is the package name plus ".provider"; if it does not match a
				// FileProvider registered for this app, or the cache path is not among its paths,
				// getUriForFile throws and the catch below reports it.
				Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",outputFile);
                Intent newIntent = new Intent(Intent.ACTION_SEND);
	            newIntent.setType("text/plain");
	            newIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {""});
	            // fromDate and toDate are set here because a non-empty summaries list is only
	            // produced when both range extras were present.
	            newIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Sales by Customer Report " + "(" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")" );
	            newIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
	            newIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                // Without this grant the receiving app could not read the content URI.
                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            startActivityForResult(Intent.createChooser(newIntent,"Sending report"),103);

            
			}catch(Exception e3){
				// Any failure while building or launching the chooser lands here and is reported
				// with the same message.
				Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
				Log.e(getClass().getName(), e3.getLocalizedMessage());
                return super.onOptionsItemSelected(item);
			}
		}
    	
    	// Every item, handled or not, is passed on to the default handling.
    	return super.onOptionsItemSelected(item);
	}

	

	
}
