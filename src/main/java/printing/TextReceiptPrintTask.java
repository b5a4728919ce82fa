/*
 * Runs a receipt print off the UI thread through LogoReceiptPrinter and shows a toast when it
 * fails. The constructor reads the logo path from the default shared preferences, using an empty
 * string as the default. doInBackground creates the printer, passes the duplicate flag and the
 * loaded logo, then calls print.
 */
package printing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

public class TextReceiptPrintTask extends AsyncTask<Void, Void, Integer> {
	private boolean duplicate = false;

	private Sales sales;

	 private iReapApplication app;

	 private Context context;
	
	private String logoPath;

	public TextReceiptPrintTask(Context context, Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		logoPath = prefs.getString("pathLogo", "");
	}

	@Override
	protected Integer doInBackground(Void... params) {
		 // Stays 0 only if every step returns normally; any exception is logged by message and
		 // turned into 1.
		 int result = 0;
		try {
			LogoReceiptPrinter printer = new LogoReceiptPrinter(context, sales, app);
			printer.setDuplicate(duplicate);
			printer.setLogo(FileUtils.loadBitmap(context, logoPath));
			printer.print();
		} catch (Exception e) {
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
			result = 1;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Integer result) {
		onPrintResult(result);
	}

	protected void onPrintResult(Integer result) {
        // Only a nonzero result shows the toast. A subclass can override this method to handle the
        // result differently.
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
    }

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
}
