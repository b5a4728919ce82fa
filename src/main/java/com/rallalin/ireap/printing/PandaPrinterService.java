/*
 * Prints a receipt on a Bluetooth Panda printer through a bound PosprinterService and reports the
 * outcome with local broadcasts. onCreate binds that service, and onStartCommand only stores job
 * options from the intent extras. The print starts in onServiceConnected, which picks the bonded
 * device and calls printViaBinder. printViaBinder chains two callbacks on the shared printerBinder
 * and builds the receipt only when both succeed. onSuccess and onError end the job by broadcasting
 * and stopping the service, and onDestroy disconnects and unbinds.
 */
package com.rallalin.ireap.printing;

import printing.PrintListener;
import printing.EpsonReceiptPrinter;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.AppDatabase;

import net.posprinter.service.PosprinterService;

import s3.b_2;
import s3.d_2;

@SuppressWarnings("ALL")
public class PandaPrinterService extends Service implements PrintListener {
    private static final String TAG = PandaPrinterService.class.getSimpleName();
    /**
     * Static; set when the binding completes and used by printViaBinder and onDestroy.
     */
    public static b_2 printerBinder;
    private iReapApplication app;
    private AppDatabase appDatabase;
    private boolean isCopy;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    private int objType = 0;
    /**
     * Defaults used when no extras arrive; numCopies is passed to print as the copy count.
     */
    private int numCopies = 1;
    private boolean showPrice = true;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only the "Panda PRJ-80AT-BT v2" model is printed; any other model gets the Bluetooth adapter
     * error and the service stops.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Bind successfully and return to the binder for operation
            printerBinder = (b_2) service;
            Log.e("binder", "connected");

            if ("Panda PRJ-80AT-BT v2".equals(app.getPrinterModel())) {
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter == null) {
                    broadcastMessage(getString(R.string.msg_bluetooth_adapter_error));
                    stopSelf();
                    return;
                }

                // Case-insensitive name match; with no stored address the first bonded device with
                // that name is taken, otherwise the address must match too.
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

                if (null == bluetoothDevice) {
                    broadcastMessage(getString(R.string.error_no_bluetooth_devices));
                    stopSelf();
                    return;
                }

                printViaBinder();
            } else {
                broadcastMessage(getString(R.string.msg_bluetooth_adapter_error));
                stopSelf();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Abnormal disconnection
            Log.e("disbinder", "disconnected");
        }
    };

    /**
     * The receipt is built only after the a() branches of both nested callbacks run; either b()
     * branch broadcasts "Error" and stops the service. Unlike the Epson service, the logo is
     * loaded here whatever the logo setting.
     */
    private void printViaBinder() {
        printerBinder.a(bluetoothDevice.getAddress(), new d_2() {
            @Override
            public void a() {
                printerBinder.c(t3.b_2.b(0x1f), new d_2() {
                    @Override
                    public void a() {
                        Log.e("write", "binder write ");

                        EpsonReceiptPrinter receiptPrinter = new EpsonReceiptPrinter(app, PandaPrinterService.this);
                        // The copy flag drives the header, and the ShowPrice extra drives the
                        // footer.
                        receiptPrinter.setShowHeader(isCopy);
                        receiptPrinter.setFooterEnabled(showPrice);

                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(PandaPrinterService.this);
                        String path = sharedPref.getString("pathLogo", "");
                        Bitmap bitmap = FileUtils.loadBitmap(PandaPrinterService.this, path);
                        receiptPrinter.setLogo(bitmap);
                        receiptPrinter.print(printerBinder, numCopies);
                    }

                    @Override
                    public void b() {
                        // Disconnected or connected abnormally
                        broadcastMessage("Error");
                        stopSelf();
                    }
                });
            }

            @Override
            public void b() {
                // Disconnected or connected abnormally
                broadcastMessage("Error");
                stopSelf();
            }
        });
    }

    /**
     * Both outcomes block the calling thread for five seconds before broadcasting and stopping, so
     * the message arrives that long after the result.
     */
    @Override
    public void onSuccess() {
        try {
            Thread.sleep(5 * 1000); // Sleep for 5 seconds
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        broadcastMessage("Print Success");
        stopSelf();
    }

    @Override
    public void onError() {
        try {
            Thread.sleep(5 * 1000); // Sleep for 5 seconds
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        broadcastMessage("Print Failed");
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (iReapApplication) getApplication();
        appDatabase = AppDatabase.getInstance(this);
        bindService(new Intent(this, PosprinterService.class), this.connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each path that calls stopSelf leads here, so the printer is disconnected and the service
        // unbound when the job ends.
        printerBinder.b(new d_2() {
            @Override
            public void a() {
                // Disconnected successfully
                Log.e("disconnect", "binder disconnect ");
            }

            @Override
            public void b() {
                // Disconnected or connected abnormally
                Log.e("disconnect", "binder disconnect failed");
            }
        });
        unbindService(this.connection);
    }

    private void broadcastMessage(final String msg) {
        if (msg == null || msg.isEmpty())
            return;
        Intent intent = new Intent("com.rallalin.ireappro.PrintFilter");
        intent.putExtra("PrintInfo", msg);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Only records the options; they are read when the inner callback builds the receipt, so they
     * apply only if this runs before that point.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                isCopy = bundle.getBoolean("PrintServiceIsCopy", false);
                objType = bundle.getInt("PrintServiceObjType", 0);
                numCopies = bundle.getInt("PrintServiceNumCopy", 1);
                showPrice = bundle.getBoolean("ShowPrice", true);
            }
        }

        return START_NOT_STICKY;
    }
}
