/*
 * Prints one sale's receipt on a background thread through ReceiptTextPrinter. The logo path is
 * read at construction. doInBackground builds the printer with the copy flag and the loaded logo,
 * and prints. onPostExecute shows a toast when printing returned 1. The copy flag must be set
 * before execute, because the background thread reads it.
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

public class ReceiptTextPrintTask extends AsyncTask<Void, Void, Integer> {

    private BluetoothDevice device;
    private Sales sales;
    private iReapApplication app;
    private Context context;
    private boolean copy = false;
    private String logoPath;

    public ReceiptTextPrintTask(BluetoothDevice device, Context context, Sales sales, iReapApplication app){
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.context = context;
        // Read once from the default shared preferences key "pathLogo", so later changes to the
        // setting do not reach this task.
        this.logoPath = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("pathLogo", "");
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return this.print();
    }

    /**
     * Every exception during setup or printing is logged and becomes 1; a normal return gives 0.
     */
    protected Integer print(){
        try {
            ReceiptTextPrinter printer = new ReceiptTextPrinter(device, sales, app);
            printer.setCopy(copy);
            printer.setLogo(FileUtils.loadBitmap(context, logoPath));
            printer.print();
        }catch(Exception e){
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
            return 1;
        }
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        showResult(result);
    }

    protected void showResult(Integer result){
        // The toast appears only for a nonzero result.
        if (result != 0){
            Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
        }
    }

    public void setCopy(boolean copy){
        this.copy = copy;
    }

}
