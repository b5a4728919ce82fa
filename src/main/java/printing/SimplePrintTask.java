/*
 * Prints one sale on a background thread and reports failure on the UI thread. doInBackground
 * builds the printer with the copy flag, pauses and prints, returning 0 or 1. onPostExecute turns
 * any nonzero result into a long toast.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

/**
 * Same flow as PrintTask3, but it uses BluetoothReceiptPrinter3 and returns 1 only when an exception
 * reaches this method.
 */
public class SimplePrintTask extends AsyncTask<Void, Void, Integer> {
	private BluetoothDevice device;
	private Sales sales;
	private iReapApplication app;
	private boolean showHeader = false;
	private Context context;

	public SimplePrintTask(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		try {
			BluetoothReceiptPrinter3 printer = new BluetoothReceiptPrinter3(device, sales, app);
			// The flag is read only here, when doInBackground runs, so setShowHeader must be
			// called before execute.
			printer.setCopy(showHeader);
			try {
				// Waits 2.5 seconds after creating the printer before printing.
				Thread.sleep(2500);
			} catch (Exception e) {
			}
			printer.print();
			return 0;
		} catch (Exception e) {
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
			return 1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}

	protected void showResult(Integer result) {
		// A result of 0 shows nothing. The toast text is the same for every exception.
		if (result != 0) {
			Toast t = Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG);
			t.show();
		}
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

}
