/*
 * Runs one receipt print per start command against an Epson ePOS2 printer, on a background thread,
 * and reports progress and errors to the app through local broadcasts. The worker in
 * onStartCommand takes a single-permit lock and, for the Bluetooth model, picks the bonded device.
 * It then calls initPrinter, printReceipt (which only fills the command buffer) and sendPrintData
 * (connect, check status, send). The printer, isCopy and bluetoothDevice fields pass state between
 * these steps and are guarded only by that lock. On failure the worker releases the printer and
 * the lock itself; on success the lock stays held until onPtrReceive closes the printer and
 * releases it.
 */
package com.rallalin.ireap.printing;

import printing.PrinterErrors;
import printing.EpsonReceiptPrinter2;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.AppDatabase;

import java.util.Map;
import java.util.concurrent.Semaphore;

@SuppressWarnings("deprecation")
public class EpsonPrintService extends Service implements ReceiveListener {
    private static final String TAG = EpsonPrintService.class.getSimpleName();
    private iReapApplication app;
    private AppDatabase appDatabase;
    private LocalBinder binder = new LocalBinder();
    /**
     * Created by initPrinter and set back to null by releasePrinter; the helpers return early when
     * it is null.
     */
    private Printer printer;
    // Held from the start of a print job until it ends, so only one job uses the printer fields.
    private final Semaphore printLock = new Semaphore(1);
    /**
     * Copy flag of the job that holds the lock; the worker sets it again from its captured value
     * after acquiring the lock.
     */
    private boolean isCopy;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Set only for the Bluetooth model, before connectPrinter reads its address.
     */
    private BluetoothDevice bluetoothDevice = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (iReapApplication) getApplication();
        appDatabase = AppDatabase.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the target from the model: "BT:" plus the chosen bonded device's address for the P20
     * Bluetooth model, otherwise "TCP:" plus the configured printer address. A connect failure
     * broadcasts a generic message, not the library error. If beginTransaction fails, it
     * disconnects so no connection is left open, and returns false either way.
     */
    private boolean connectPrinter() {
        if (printer == null)
            return false;
        try {
            String target;

            if ("EPSON P20 Bluetooth".equals(app.getPrinterModel()))
                target = "BT:" + this.bluetoothDevice.getAddress();
            else
                target = "TCP:" + app.getPrinterAddress();

            printer.connect(target, Printer.PARAM_DEFAULT);
        } catch (Exception ex) {
            broadcastMessage(getResources().getString(R.string.msg_device_cannot_connect));
            return false;
        }
        try {
            printer.beginTransaction();
        } catch (Exception ex) {
            broadcastMessage(PrinterErrors.getErrorMessage(ex, "beginTransaction", this));
            try {
                printer.disconnect();
            } catch (Epos2Exception ex2) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Only writes the receipt into the printer's command buffer; sendPrintData sends it later. The
     * logo comes from the path saved under "pathLogo" and is loaded only when logo printing is on.
     */
    private boolean printReceipt() {
        if (printer == null)
            return false;
        EpsonReceiptPrinter2 receiptPrinter = new EpsonReceiptPrinter2(printer, app);
        if (app.isPrintLogo()) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            String path = sharedPref.getString("pathLogo", "");
            Bitmap bitmap = FileUtils.loadBitmap(this, path);
            receiptPrinter.setLogo(bitmap);
        }
        receiptPrinter.setCopy(isCopy);
        return receiptPrinter.print();
    }

    /**
     * Each step has its own try, so a failing endTransaction still lets disconnect and
     * releasePrinter run.
     */
    private void closePrinter() {
        if (printer == null)
            return;

        try {
            printer.endTransaction();
        } catch (final Exception ex) {
            this.broadcastMessage(PrinterErrors.getErrorMessage(ex, "endTransaction", this));
        }
        try {
            printer.disconnect();
        } catch (final Exception ex) {
            this.broadcastMessage(PrinterErrors.getErrorMessage(ex, "disconnect", this));
        }

        releasePrinter();
    }

    /**
     * Clears the buffered commands and detaches this listener, so the dropped Printer can no
     * longer call onPtrReceive.
     */
    private void releasePrinter() {
        if (printer == null) {
            return;
        }
        printer.clearCommandBuffer();
        printer.setReceiveEventListener(null);
        printer = null;
    }

    private boolean initPrinter() {
        try {
            Map<String, Integer> models = AppUtils.getPrinterModels();
            // If the model name is not in the map, the null Integer cannot unbox to int, and the
            // exception is reported as an initializeObject error.
            printer = new Printer(models.get(app.getPrinterModel()), 0, this);
        } catch (Exception ex) {
            broadcastMessage(PrinterErrors.getErrorMessage(ex, "initializeObject", this));
            return false;
        }
        printer.setReceiveEventListener(this);
        return true;
    }

    /**
     * Ready means a status was returned and neither its connection flag nor its online flag equals
     * Printer.FALSE.
     */
    private boolean isPrinterReady(PrinterStatusInfo status) {
        if (status == null)
            return false;

        if (status.getConnection() == Printer.FALSE)
            return false;
        return status.getOnline() != Printer.FALSE;
    }

    private boolean sendPrintData() {
        if (printer == null)
            return false;
        if (!connectPrinter()) {
            return false;
        }
        PrinterStatusInfo status = printer.getStatus();

        // The paper status is broadcast even when the printer turns out not to be ready.
        broadcastMessage(PrinterErrors.getPaperStatus(status, this));

        // The failure paths here only disconnect; the caller still calls releasePrinter and
        // releases the lock.
        if (!isPrinterReady(status)) {
            broadcastMessage(PrinterErrors.getPrinterStatus(status, this));
            try {
                printer.disconnect();
            } catch (Exception ex) {
                // Do nothing
            }
            return false;
        }

        try {
            printer.sendData(Printer.PARAM_DEFAULT);
        } catch (Exception ex) {
            broadcastMessage(PrinterErrors.getErrorMessage(ex, "sendData", this));
            try {
                printer.disconnect();
            } catch (Exception exx) {
                // Do nothing
            }
            return false;
        }
        return true;
    }

    @Override
    public void onPtrReceive(final Printer printerObj, final int code, final PrinterStatusInfo status, final String printJobId) {
        broadcastMessage(PrinterErrors.getPrinterStatus(status, this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                closePrinter();
                printLock.release();
                stopSelf();
            }
        }).start();
    }

    /**
     * Receivers listen for action "com.rallalin.ireappro.PrintFilter" and read the text from extra
     * "PrintInfo". Null or empty messages are dropped, so callers can pass status texts without
     * checking them.
     */
    private void broadcastMessage(final String msg) {
        if (msg == null || msg.isEmpty())
            return;
        Intent intent = new Intent("com.rallalin.ireappro.PrintFilter");
        intent.putExtra("PrintInfo", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isCopy = bundle.getBoolean("PrintServiceIsCopy", false);
            }
        }

        // Captured before the thread starts, so a later start command that overwrites the field
        // cannot change this job's flag while it waits for the lock.
        final boolean jobIsCopy = isCopy;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Blocks until the previous job releases the permit in onPtrReceive or on a
                // failure path, so jobs run one at a time.
                printLock.acquireUninterruptibly();
                isCopy = jobIsCopy;
                if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter == null) {
                        broadcastMessage(getString(R.string.msg_bluetooth_adapter_error));
                        printLock.release();
                        stopSelf();
                        return;
                    }

                    // The name is matched ignoring case. With no stored address, the first bonded
                    // device with that name wins; with an address stored, it must match as well.
                    for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                        if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                            if (null == app.getPrinterBTAddress() || app.getPrinterBTAddress().isEmpty()) {
                                bluetoothDevice = device;
                                break;
                            }
                            if (app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                                bluetoothDevice = device;
                                break;
                            }
                        }
                    }

                    // Each early exit here and below releases the permit and stops the service, or
                    // the next job would block forever.
                    if (null == bluetoothDevice) {
                        broadcastMessage(getString(R.string.error_no_bluetooth_devices));
                        printLock.release();
                        stopSelf();
                        return;
                    }
                }

                if (!initPrinter()) {
                    printLock.release();
                    stopSelf();
                    return;
                }

                if (!printReceipt()) {
                    releasePrinter();
                    printLock.release();
                    stopSelf();
                    return;
                }

                // On success there is no release here; onPtrReceive does it once the printer
                // reports back.
                if (!sendPrintData()) {
                    releasePrinter();
                    printLock.release();
                    stopSelf();
                    return;
                }
            }
        }).start();

        // The service is not restarted after being killed, so an unfinished job is not run again.
        return START_NOT_STICKY;
    }

    public class LocalBinder extends Binder {
    }
}
