/*
 * Prints a sale's receipt on a Bluetooth printer away from the UI thread and shows a toast when
 * printing fails. doInBackground calls printReceipt, which builds a WideReceiptPrinter for the
 * device, sale and application and applies the copy flag. onPostExecute then hands the 0 or 1
 * result to showResult.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

public class SmallReceiptPrintTask extends AsyncTask<Void, Integer, Integer> {
	
	private BluetoothDevice device;
	private Sales sales;
	private boolean copy = false;
	private iReapApplication app;
	private Context context;
	
	public SmallReceiptPrintTask( BluetoothDevice device, Context context, Sales sales, iReapApplication app ){
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
	}
	
	/**
	 * Any exception thrown by print becomes result 1. A connection that cannot be opened is only
	 * logged inside WideReceiptPrinter, so that case still returns 0.
	 */
	protected Integer printReceipt( Void... params ) {
		try {
			WideReceiptPrinter printer = new WideReceiptPrinter( device, sales, app );
			printer.setCopy( copy );
			printer.print();
			return 0;
		} catch( Exception e ){
			Log.e( getClass().getName(), String.valueOf(e.getMessage()));
			return 1;
		}
	}
	protected void showResult( Integer result ) {
        if( result != 0 ){
        	Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Call this before execute, because the flag is read when printReceipt runs in the background.
	 */
	public void setCopy( boolean copy ) {
		this.copy = copy;
	}

	@Override
	protected Integer doInBackground( Void... params ) {
		return printReceipt( params );
	}

	@Override
	protected void onPostExecute( Integer result ) {
		showResult( result );
	}
}
