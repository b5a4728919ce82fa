/*
 * Runs one Bluetooth receipt print off the UI thread with ImageReceiptPrinter and reports failure
 * with a toast. The constructor reads the logo path from the default shared preferences, using an
 * empty string when it is unset. doInBackground builds the printer, passes the duplicate flag and
 * the loaded logo, and prints.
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

public class ImageReceiptPrintTask extends AsyncTask<Void, Void, Integer> {
	private boolean duplicate = false;

	private Sales sales;

	 private iReapApplication app;

	 private Context context;

	private String logoPath;

	public ImageReceiptPrintTask(Context context, Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
		this.context = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		logoPath = prefs.getString("pathLogo", "");
	}

	@Override
	protected Integer doInBackground(Void... params) {
		 // 0 means print returned normally; any exception, including the RuntimeException print
		 // throws, becomes 1.
		 int result = 0;
		try {
			ImageReceiptPrinter printer = new ImageReceiptPrinter(context, sales, app);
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
        // A subclass can override this to react differently. The base version only shows a toast
        // when the result is nonzero.
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
    }

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}
}
