package com.rallalin.ireap.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * An RFCOMM serial-port (SPP) link to a bonded Bluetooth receipt printer. The PrinterConnection
 * classes of the printer packages are built on it and name their own calls; the bytes go to the
 * printer as they are given.
 */
public class BluetoothPrinterSocket {

    /** The serial port profile every Bluetooth receipt printer offers. */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream out;

    /**
     * Connects to the device. False when there is no device or the socket cannot be opened; the
     * reason is logged.
     */
    protected boolean open(BluetoothDevice device) {
        if (device == null) {
            return false;
        }
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            out = socket.getOutputStream();
            return true;
        } catch (IOException | SecurityException e) {
            Log.e(getClass().getName(), "cannot open printer socket: " + e.getMessage());
            shut();
            return false;
        }
    }

    protected boolean isOpen() {
        return out != null;
    }

    protected void send(byte[] data) throws IOException {
        if (out == null) {
            throw new IOException("printer not connected");
        }
        out.write(data);
    }

    protected void sendAll() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    /** Flushes and closes the link; a second call does nothing. */
    protected void shut() {
        try {
            if (out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }
        out = null;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        }
        socket = null;
    }
}
