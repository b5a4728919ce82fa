package com.rallalin.ireap.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;

import java.io.IOException;

/**
 * Keeps one open link to the printer set in Settings (the built-in printer of the handheld
 * models), shared by the payment screen and the print task that follows it.
 */
public class BluetoothConnector {

    private static BluetoothPrinterSocket link;

    /**
     * Opens the link to the bonded device named in Settings; when an address is stored it must
     * match too. True when the link is open, also when it already was. False when no bonded
     * device matches. Throws with a message to show when Bluetooth is off or the device does not
     * answer.
     */
    public static synchronized boolean connect(Context context, iReapApplication app) throws IOException {
        if (link != null && link.isOpen()) {
            return true;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new IOException(context.getString(R.string.msg_bluetooth_adapter_error));
        }
        BluetoothDevice printer = null;
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()
                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                    printer = device;
                    break;
                }
            }
        }
        if (printer == null) {
            return false;
        }
        BluetoothPrinterSocket socket = new BluetoothPrinterSocket();
        if (!socket.open(printer)) {
            throw new IOException(context.getString(R.string.msg_device_cannot_connect));
        }
        link = socket;
        return true;
    }

    public static synchronized void write(byte[] data) throws IOException {
        if (link == null) {
            throw new IOException("printer not connected");
        }
        link.send(data);
    }

    public static synchronized void close(Context context) {
        if (link != null) {
            link.shut();
            link = null;
        }
    }
}
