/*
 * Runs one receipt print on an AsyncTask worker thread and shows a toast if it fails.
 * doInBackground builds a SmallReceiptPrinter for the device, sale and settings, passes the copy
 * flag, prints, and turns the outcome into 0 or 1. onPostExecute runs on the main thread and hands
 * that code to showResult.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

/**
 * Print reciept asynchroneously
 */
public class PrintTask2 extends AsyncTask<Void, Void, Integer> {
  private BluetoothDevice device;
  private Sales sales;
  private boolean copy = false;
  private Context context;
  private iReapApplication app;

  public PrintTask2(BluetoothDevice device, Context context, Sales sales, iReapApplication app) {
    this.device = device;
    this.sales = sales;
    this.app = app;
    this.context = context;
  }

  @Override
  protected Integer doInBackground(Void... params) {
    try
    {
      SmallReceiptPrinter printer = new SmallReceiptPrinter(device, sales, app);

      // copy is read here on the worker thread, so setEmphasized has to be called before
      // execute.
      printer.setCopy(copy);
      printer.print();

      // Any exception from construction or printing becomes code 1; 0 means print returned
      // normally.
      return 0;
    } catch (Exception e) {
      Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
      return 1;
    }
  }

  @Override
  protected void onPostExecute(Integer errorCode) {
    showResult(errorCode);
  }

  protected void showResult(Integer errorCode) {
    // Only a non-zero code shows a toast; success is silent.
    if (errorCode != 0) {
      Toast.makeText(context, "Print failed connection loss", Toast.LENGTH_LONG).show();
    }
  }

  public void setEmphasized(boolean copy) {
    this.copy = copy;

  }
}
