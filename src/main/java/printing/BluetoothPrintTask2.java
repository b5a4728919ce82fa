/*
 * Prints one sale receipt over Bluetooth off the UI thread and shows a toast if it fails. The
 * constructor reads the stored logo path from the default shared preferences. doInBackground
 * builds a LogoReceiptPrinter2 for the device, passes it the duplicate flag and the loaded logo
 * bitmap, and prints, turning any exception into result 1. onPostExecute passes that result to
 * showResult on the UI thread.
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

public class BluetoothPrintTask2 extends AsyncTask<Void, Void, Integer> {

    private BluetoothDevice device;
    private iReapApplication app;
    private Sales sales;
    private boolean duplicate = false;
    private Context context;
    private String logoPath;


    public BluetoothPrintTask2(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // An unset preference yields an empty path, which is passed to FileUtils.loadBitmap
        // unchanged.
        logoPath = shared.getString("pathLogo", "");
    }

    @Override
    protected Integer doInBackground(Void... args) {

        try {
            LogoReceiptPrinter2 printer = new LogoReceiptPrinter2(device, sales, app);
            // The flag is read here on the background thread, so setDuplicate must be called
            // before execute() to take effect.
            printer.setEmphasized(duplicate);
            printer.setLogo(FileUtils.loadBitmap(context, logoPath));
            printer.printReceipt();
        } catch(Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            return 1;
        }

        return 0;

    }

    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    protected void showResult(Integer result) {
        // Only a non-zero result shows the toast; success gives no feedback.
        if(result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }


}
