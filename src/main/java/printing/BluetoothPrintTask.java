/*
 * Prints one sale to a Bluetooth printer off the UI thread. The constructor reads the logo path
 * from the default shared preferences under "pathLogo". doInBackground hands the device, the sale,
 * the reprint flag and the loaded logo to a BluetoothReceiptPrinter2. onPostExecute shows a long
 * toast when the result is nonzero. The reprint flag is read in the background step, so setReprint
 * must be called before execute.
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

public class BluetoothPrintTask extends AsyncTask<Void, Void, Integer> {
    
    private BluetoothDevice device;
    private iReapApplication app;
    private Context context;
    private Sales sales;
    private boolean reprint = false;
    private String logoPath;
    
    public BluetoothPrintTask(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
        this.logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
    }
    
    /**
     * Returns 0 once printReceipt comes back normally, and 1 when building the printer, loading
     * the logo or printing throws. String.valueOf turns a null exception message into the text
     * "null" for the log.
     */
    protected Integer print(Void... params) {
        try {
            BluetoothReceiptPrinter2 printer = new BluetoothReceiptPrinter2(device, sales,app);
            printer.setReprint(reprint);
            printer.setLogo(FileUtils.loadBitmap(context, logoPath));
            printer.printReceipt();
            return 0;
        } catch (Exception ex) {
            Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
            return 1;
        }
    }
    
    protected void reportResult(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss",
                    Toast.LENGTH_LONG).show();
        }
    }
    
    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }
    
    @Override
    protected Integer doInBackground(Void[] params) {
        return print(params);
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        reportResult(result.intValue());
    }
}
