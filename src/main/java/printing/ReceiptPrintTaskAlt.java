/*
 * Prints a receipt off the main thread with AsyncTask. The Bluetooth device, sale and application
 * go to a BluetoothReceiptPrinter, together with the copy flag and a logo loaded from the path
 * saved under the pathLogo preference. The background step reports 0 on success, or 1 after it
 * logs an exception. The result step, back on the main thread, shows a long toast for any nonzero
 * result. setCopyMode only takes effect if it is called before execute.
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

public class ReceiptPrintTaskAlt extends AsyncTask<Void, Void, Integer> {

    private final BluetoothDevice device;

    private final Sales sales;
    private final iReapApplication app;
    private boolean copyMode = false;
    private final String logoPath;

    private final Context context;

    public ReceiptPrintTaskAlt(BluetoothDevice newDevice, Context context,Sales sales, iReapApplication app) {
        this.device = newDevice;
        this.sales = sales;
        this.app = app;
        this.context = context;
        logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
    }

    protected Integer printReceipt(Void... params) {
        Integer result = 0;
        try {
            BluetoothReceiptPrinter printer = new BluetoothReceiptPrinter(device, sales, app);
            // The copy flag reaches this printer through setShowHeader.
            printer.setShowHeader(copyMode);
            printer.setLogo(FileUtils.loadBitmap(context, logoPath));
            printer.print();
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            // Any exception from loading the logo or printing maps to 1. String.valueOf turns a
            // null message into the text null so the log call still gets a string.
            result = 1;
        }
        return result;
    }

    protected void showResult(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
    }

    public void setCopyMode(boolean copy) {
        this.copyMode = copy;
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
