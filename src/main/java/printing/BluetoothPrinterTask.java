/*
 * Prints one sale's receipt off the UI thread on a bonded Bluetooth printer chosen by the app's
 * configured printer name, and shows a short toast on failure. doInBackground needs an existing,
 * enabled default adapter and a bonded device whose name matches that setting, ignoring case. It
 * then opens a PrinterConnection and hands it to a SalesReceiptPrinter, which writes the receipt
 * and disconnects. The task returns 0 once print() returns, and 1 for a missing adapter, no
 * matching device or any exception; onPostExecute passes that code to showResult.
 */
package printing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

import printer.PrinterConnection;

public class BluetoothPrinterTask extends AsyncTask<Void, Void, Integer> {
    private Sales sales;
    private iReapApplication app;
    private Context context;
    private boolean copyMode = false;

    public BluetoothPrinterTask(iReapApplication app, Context context, Sales sales) {
        this.app = app;
        this.sales = sales;
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                String mac = "";
                // The first case-insensitive name match wins; its address only marks that a match
                // exists, since the connection below is opened by name.
                for (BluetoothDevice bluetoothDevice : bluetoothAdapter.getBondedDevices()) {
                    if (app.getPrinterBTName().equalsIgnoreCase(bluetoothDevice.getName())) {
                        mac = bluetoothDevice.getAddress();
                        break;
                    }
                }

                if (mac.isEmpty()) {
                    Log.e(this.getClass().getName(), "selected bluetooth printer not found in device bounded");
                } else {
                    PrinterConnection connection = PrinterConnection.create("BT:" + app.getPrinterBTName(), "", 3000, context);
                    SalesReceiptPrinter printer = new SalesReceiptPrinter(sales, app, connection);
                    printer.setCopyMode(this.copyMode);
                    printer.print();
                    return 0;
                }
            } else {
                Log.e(this.getClass().getName(), "bluetooth adapter not found or not ready");
            }
        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "printing failed", e);
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer value) {
        showResult(value);
    }

    protected void showResult(Integer value) {
        if (value != 0) {
            Toast.makeText(context, "Printing failed, connection loss", Toast.LENGTH_SHORT).show();
        }
    }
}
