/*
 * Prints one sale's receipt through a BluetoothImageReceiptPrinter off the UI thread and shows a
 * long toast when the run reports failure. The constructor reads the logo path from the default
 * shared preferences under "pathLogo"; each run loads that bitmap and hands it to the printer,
 * which recycles it once printed. doInBackground returns 1 when anything throws, including the
 * exception that printer rethrows for a print error, and onPostExecute passes the code to
 * showResult on the UI thread. setCopyMode must be called before the task is executed to affect
 * the receipt.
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

public class BluetoothReceiptTask extends AsyncTask<Void, Void, Integer> {
    private final BluetoothDevice device;
    private final Context context;
    private final Sales sales;
    private final iReapApplication app;
    private boolean copyMode = false;
    private final String logoPath;

    public BluetoothReceiptTask(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        logoPath = prefs.getString("pathLogo", "");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            // A result of 0 only means print() returned without throwing. That printer logs its
            // own connect errors instead of throwing them; print errors are rethrown.
            BluetoothImageReceiptPrinter printer = new BluetoothImageReceiptPrinter(device, sales, app);
            printer.setCopyMode(copyMode);
            printer.setLogo(FileUtils.loadBitmap(context, logoPath));
            printer.print();
            return 0;
        } catch(Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
        }
        return 1;
    }

    @Override
    protected void onPostExecute(Integer value) {
        showResult(value);
    }

    protected void showResult(Integer value) {
        // Success shows nothing; only a nonzero code shows the toast.
        if (value != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
    }

    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }
}
