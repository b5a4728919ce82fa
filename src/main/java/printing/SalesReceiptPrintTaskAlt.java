/*
 * Prints one sales receipt in the background through ReceiptPrinter5. The constructor fixes the
 * logo path from default preferences. doInBackground creates the printer, passes this task's title
 * flag as the printer's header setting together with the loaded logo, and prints. onPostExecute
 * shows a toast when the result is not 0.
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

public class SalesReceiptPrintTaskAlt extends AsyncTask<Void, Void, Integer> {

    private BluetoothDevice device;
    private boolean showTitle = false;
    private Sales sales;
    private iReapApplication app;
    private Context context;
    /**
     * Final because it is read once at construction. A later preference change is ignored by this
     * task.
     */
    private final String logoPath;

    public SalesReceiptPrintTaskAlt(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.logoPath = sharedPref.getString("pathLogo", "");
    }



    /**
     * Print receipt.
     * 0 - succeed
     * 1 - fail
     */
    @Override
    protected Integer doInBackground(Void... params) {
        // Any exception from creating the printer, loading the logo or printing becomes result 1.
        // Otherwise 0 is returned.
        try{
            ReceiptPrinter5 printer = new ReceiptPrinter5(device, sales, app, context);
            printer.setShowHeader(this.showTitle);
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
        // Executed on the main thread. Only a nonzero result produces the toast.
        if(result != 0){
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only read in doInBackground, so set it before execute().
     */
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }
}
