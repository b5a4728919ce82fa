/*
 * Prints one sale's receipt on a background thread through ReceiptWriter and shows a long toast on
 * the UI thread when printing throws. Call setShowHeader before execute so that doInBackground
 * passes the copy flag on. When ReceiptWriter is not connected, its print only logs, so the task
 * returns 0 and shows no toast.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

import java.util.Date;

public class PrintTask3 extends AsyncTask<Void, Void, Integer> {
	private BluetoothDevice device;
	private Sales sales;
	private iReapApplication app;
	private boolean showHeader = false;
	private Context context;

	public PrintTask3(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		try {
			ReceiptWriter rw = new ReceiptWriter(device, sales, app);
			String msg = (new Date()).toString();
			rw.setShowHeader(showHeader);
			try {
				// ReceiptWriter has already opened the connection in its constructor, so this
				// 2.5-second pause falls between connecting and printing. An interrupted sleep is
				// ignored.
				Thread.sleep(2500);
			} catch (Exception e) {
			}
			rw.print();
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
		if (result != 0) {
			Toast t = Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG);
			t.show();
		}
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

}
