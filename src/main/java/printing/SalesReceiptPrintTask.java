/*
 * Runs one sales receipt print off the main thread. The constructor reads the saved logo path.
 * doInBackground builds a SalesReceiptPrinterAlt, gives it the title flag and the loaded logo, and
 * prints. onPostExecute then turns a nonzero result into a toast. Call setShowTitle before
 * execute() for it to take effect.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

public class SalesReceiptPrintTask extends AsyncTask<Void, Void, Integer> {

    private BluetoothDevice device;
    private boolean showTitle = false;
    private Sales sales;
    private iReapApplication app;
    private Context context;
    /**
     * Read from default preferences under "pathLogo" and falls back to an empty path when the key
     * is absent.
     */
    private String logoPath;

    public SalesReceiptPrintTask(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // The path is read once here, so a preference change after construction does not reach
        // this task.
        this.logoPath = sharedPref.getString("pathLogo", "");
    }



    /**
     * Print receipt.
     * 0 - succeed
     * 1 - fail
     */
    @Override
    protected Integer doInBackground(Void... params) {
        // Returns 1 only if building the printer, loading the logo or print() throws. print() only
        // logs a connection failure, so 0 does not prove a receipt came out.
        try{
            SalesReceiptPrinterAlt printer = new SalesReceiptPrinterAlt(device, sales, app, context);
            printer.setShowTitle(this.showTitle);
            printer.setLogo(FileUtils.loadBitmap(context, logoPath));
            printer.print();
            return 0;
        }catch (Exception ex){
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
            return 1;
        }

    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread after doInBackground, where a Toast can be shown. A result of 0
        // shows nothing, and any other value gets the same connection-loss message.
        if(result != 0){
            Toast.makeText(context, "Print failed connection loss",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Read only inside doInBackground, so a call after the task has started may not be seen.
     */
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
