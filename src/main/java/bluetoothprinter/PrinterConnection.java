/*
 * Each printing call here only hands bytes to the inherited send. A job therefore runs connect,
 * then initialize and the content, then finishPrint, which calls sendAll, and finally disconnect.
 */
package bluetoothprinter;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import com.rallalin.ireap.utils.BluetoothPrinterSocket;
import com.rallalin.ireap.utils.PrinterCommands;

import java.io.IOException;

/**
 * ESC/POS receipt printer on a Bluetooth serial link. printLine ends the row; printBytes sends
 * the bytes as they are.
 */
public class PrinterConnection extends BluetoothPrinterSocket {

    private static final byte[] INIT = {0x1B, 0x40};
    private static final byte[] LF = {0x0A};

    public boolean connect(BluetoothDevice device) {
        return open(device);
    }

    public void initialize() throws IOException {
        send(INIT);
    }

    public void printLine(String text) throws IOException {
        // getBytes encodes the text with the platform's default charset before the line feed is
        // added.
        send(text.getBytes());
        send(LF);
    }

    public void printBytes(byte[] data) throws IOException {
        send(data);
    }

    public void sendCommand(byte[] command) throws IOException {
        send(command);
    }

    public void printImage(Bitmap bitmap) throws IOException {
        send(PrinterCommands.printImage(bitmap));
    }

    public void finishPrint() throws IOException {
        sendAll();
    }

    public void disconnect() {
        shut();
    }
}
