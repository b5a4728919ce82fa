/*
 * Prints a sale receipt in the background through TextReceiptPrinter, passing the duplicate flag
 * to setEmphasized. Any exception is logged and turns the result into 1, and success returns 0. No
 * result handler is defined here, so failures appear only in the log.
 */
package printing;

import android.os.AsyncTask;
import android.util.Log;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

public class ReceiptPrintTask3 extends AsyncTask<Void, Void, Integer> {

    private iReapApplication app;
    private Sales sales;
    private boolean duplicate = false;



    public ReceiptPrintTask3(Sales sales, iReapApplication app) {
        this.app = app;
        this.sales = sales;
    }

    @Override
    protected Integer doInBackground(Void... args) {

        try {
            TextReceiptPrinter printer = new TextReceiptPrinter(sales, app);
            printer.setEmphasized(duplicate);
            printer.printReceipt();
        } catch(Exception e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
            return 1;
        }

        return 0;

    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }


}
