/*
 * Prints a sale in the background with an EposReceiptPrinter set up for the T9 printer model and
 * for the Bluetooth printer name from the app settings. The reprint flag is passed on as
 * setDuplicate. The value from printIfConnected becomes the task result, and 1 stands for a thrown
 * exception. onPostExecute shows a short toast for any nonzero result.
 */
package printing;

import static epos.PrinterSettings.PrinterModel.T9;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

import epos.PrinterSettings;

public class InvoicePrintTask extends AsyncTask<Void, Void, Integer> {

    private iReapApplication app;
    private Context context;
    private Sales sales;
    private boolean reprint = false;

    public InvoicePrintTask(iReapApplication app, Context context, Sales sales) {
        this.app = app;
        this.sales = sales;
        this.context = context;
    }

    protected Integer print(Void... params) {
        try {
            PrinterSettings printerSettings = new PrinterSettings(app.getPrinterBTName());
            printerSettings.setPrinterModel(T9);

            EposReceiptPrinter printer = new EposReceiptPrinter(printerSettings, sales, app);
            printer.setDuplicate(reprint);
            return printer.printIfConnected();
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), "printing failed", ex);
        }
        // Reached only when the try block threw, since the try block otherwise returns the
        // printer's own result.
        return 1;
    }

    protected void reportResult(Integer result) {
        if (result != 0) {
            Toast.makeText(context, "Printing failed, connection loss",
                           Toast.LENGTH_SHORT).show();
        }
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    @Override
    protected Integer doInBackground(Void[] params) {
        return this.print(params);
    }

    @Override
    protected void onPostExecute(Integer result) {
        reportResult(result);
    }
}
