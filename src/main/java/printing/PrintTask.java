/*
 * Prints a sales receipt on a worker thread. The constructor reads the logo path from the
 * "pathLogo" default preference. doInBackground then builds a ReceiptPrinter2 with the copy flag
 * and that logo and prints, returning 0 on success or 1 on any exception. onPostExecute runs on
 * the main thread and shows a long toast only for a nonzero result. setCopy must be called before
 * execute() for the flag to reach the printer.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

public class PrintTask extends AsyncTask<Void, Void, Integer> {
	
	private Sales sales;
	private BluetoothDevice device;
	private Context context;
	private iReapApplication app;
	
	private boolean copy = false;
	private String logoPath;
	
	public PrintTask(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
		this.logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
	}
	
	/**
	 * Any exception from building, loading the logo or printing becomes result 1, so the caller
	 * only ever sees 0 or 1.
	 */
	protected Integer printReceipt(Void... params) {
		try {
			ReceiptPrinter2 printer = new ReceiptPrinter2(device, sales, app);
			printer.setCopyMode(copy);
			printer.setLogo(FileUtils.loadBitmap(context, logoPath));
			printer.print();
		} catch (Exception ex) {
			// String.valueOf turns a null exception message into the text "null" before it is
			// logged.
			Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
			return 1;
		}
		return 0;
	}
	
	protected void showResult(final Integer result) {
		if (result != 0) {
			Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
	}
	
	public void setCopy(boolean b) {
		this.copy = b;
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		return printReceipt(params);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		showResult(result);
	}
	
}
