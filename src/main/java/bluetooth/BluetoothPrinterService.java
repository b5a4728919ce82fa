package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import com.rallalin.ireap.utils.BluetoothPrinterSocket;
import com.rallalin.ireap.utils.PrinterCommands;

import java.io.IOException;

/**
 * ESC/POS receipt printer with a cutter on a Bluetooth serial link. printLine ends the row.
 */
public class BluetoothPrinterService extends BluetoothPrinterSocket {

    private static final byte[] INIT = {0x1B, 0x40};
    private static final byte[] LF = {0x0A};
    /** GS V 66 0: feed to the cutter, then cut partially. */
    private static final byte[] CUT = {0x1D, 0x56, 0x42, 0x00};

    public boolean connect(BluetoothDevice device) {
        return open(device);
    }

    public void initialize() throws IOException {
        send(INIT);
    }

    public void printLine(String text) throws IOException {
        send(text.getBytes());
        send(LF);
    }

    public void sendCommand(byte[] command) throws IOException {
        send(command);
    }

    public void printImage(Bitmap bitmap) throws IOException {
        send(PrinterCommands.printImage(bitmap));
    }

    public void cutPaper() throws IOException {
        send(CUT);
        sendAll();
    }

    public void disconnect() {
        shut();
    }
}
