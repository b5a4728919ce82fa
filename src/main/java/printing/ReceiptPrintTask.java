/*
 * Runs one receipt print on a background thread through AsyncTask. The constructor reads the saved
 * logo path from the default shared preferences. doInBackground builds a ReceiptPrinterWithFeed,
 * passes it the copy flag and the loaded logo, and prints. onPostExecute shows a toast on the main
 * thread when the result is nonzero. setCopyMode must be called before execute for the flag to
 * reach the printer.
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

public class ReceiptPrintTask extends AsyncTask<Void, Void, Integer> {

    private BluetoothDevice device;
    private Sales sales;
    private iReapApplication app;
    private boolean copyMode = false;
    private String logoPath;
    private Context context;

    public ReceiptPrintTask(BluetoothDevice newDevice, Context context,Sales sales, iReapApplication app) {
        this.device = newDevice;
        this.sales = sales;
        this.app = app;
        this.context = context;
        // A missing pathLogo preference gives an empty path, which is handed unchanged to
        // FileUtils.loadBitmap.
        logoPath = PreferenceManager.getDefaultSharedPreferences(context).getString("pathLogo", "");
    }

    protected Integer printReceipt(Void... params) {
        // Zero means print returned normally and 1 means it threw. A printer that cannot connect
        // only logs inside print, so that case also yields 0 and no toast.
        Integer result = 0;
        try {
            ReceiptPrinterWithFeed printer = new ReceiptPrinterWithFeed(device, sales, app);
            printer.setCopyMode(copyMode);
            printer.setLogo(FileUtils.loadBitmap(context, logoPath));
            printer.print();
            return result;
        } catch (Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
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
