/*
 * Prints a sale with ReceiptPrinter3 on a background thread, passing the reprint flag first. The
 * result is 0 when printReceipt returns and 1 after any exception is logged with its stack trace.
 * No onPostExecute reports the result to the user.
 */
package printing;

import android.os.AsyncTask;
import android.util.Log;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

public class ReceiptPrintTask2 extends AsyncTask<Void, Void, Integer> {

    private iReapApplication app;
    private Sales sales;
    private boolean reprint = false;

    public ReceiptPrintTask2(Sales sales, iReapApplication app) {
        this.app = app;
        this.sales = sales;
    }

    protected Integer print(Void... params) {
        try {
            ReceiptPrinter3 printer = new ReceiptPrinter3(sales, app);
            printer.setReprint(reprint);
            printer.printReceipt();
            return 0;
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()), ex);
        }
        return 1;
    }

    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    @Override
    protected Integer doInBackground(Void[] params) {
        return this.print(params);
    }
}
