/*
 * Runs a WideReceiptPrinter2 job off the main thread. The constructor reads the logo path from the
 * default shared preferences under "pathLogo". doInBackground creates the printer, passes it the
 * header flag and the bitmap that FileUtils.loadBitmap returns for that path, and calls print. Any
 * exception, including the one print rethrows after a write error, becomes result 1, and
 * onPostExecute then shows a long toast. A failed connect raises no exception in print, so it
 * yields 0 and no toast.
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

public class WideReceiptPrintTask extends AsyncTask<Void, Void, Integer>{
	
	private Context context;
	private BluetoothDevice device;
	private Sales sales;
	private boolean showHeader = false;
	private iReapApplication app;
	private String logoPath;
	
	public WideReceiptPrintTask(BluetoothDevice device, Context context, Sales sales, iReapApplication app){
		
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.context = context;
		logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");			
	}
	
	@Override
	protected Integer doInBackground(Void... params) {		
		
		try{			
			WideReceiptPrinter2 wideReceiptPrinter = new WideReceiptPrinter2(device, sales, app);
			wideReceiptPrinter.setShowHeader(showHeader);
			wideReceiptPrinter.setLogo(FileUtils.loadBitmap(context, logoPath));
			wideReceiptPrinter.print();			
			return 0;
		}catch(Exception e){
			Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
			return 1;
		}
	}

    @Override
    protected void onPostExecute(Integer result) {    	
    	showResult(result);    	
    }
    
    protected void showResult(Integer result){
    	if(result!=0){
    		Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
    	}
    }

    /**
     * Call this before execute, because doInBackground reads the flag once when it builds the
     * printer.
     */
    public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}
}
