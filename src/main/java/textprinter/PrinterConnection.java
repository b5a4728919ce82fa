package textprinter;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;

import com.rallalin.ireap.utils.BluetoothPrinterSocket;

import java.io.IOException;

/**
 * Text printer on a Bluetooth serial link. printLine sends the text as it is; the caller ends
 * each row with its own "\n".
 */
public class PrinterConnection extends BluetoothPrinterSocket {

    private static final byte[] INIT = {0x1B, 0x40};

    private Handler handler;

    /**
     * Connects to the device at once; isConnected() tells whether that worked. The handler, when
     * there is one, gets message 1 when the link opens and 0 when it closes.
     */
    public static PrinterConnection open(BluetoothDevice device, Handler handler) {
        PrinterConnection connection = new PrinterConnection();
        connection.handler = handler;
        if (connection.open(device) && handler != null) {
            handler.sendEmptyMessage(1);
        }
        return connection;
    }

    public boolean isConnected() {
        return isOpen();
    }

    /** Sends ESC @ when the link is open; does nothing otherwise. */
    public void begin() {
        if (isOpen()) {
            try {
                send(INIT);
            } catch (IOException e) {
                shut();
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                }
            }
        }
    }

    public void printLine(String text) throws IOException {
        send(text.getBytes());
    }

    /**
     * Print mode for the text that follows: bold 1 is emphasized; a size above 24 points is
     * double height.
     */
    public void setTextStyle(int size, int bold) throws IOException {
        int mode = (bold == 1 ? 0x08 : 0) | (size > 24 ? 0x10 : 0);
        send(new byte[]{0x1B, 0x21, (byte) mode});
    }

    public void disconnect() {
        boolean wasOpen = isOpen();
        shut();
        if (wasOpen && handler != null) {
            handler.sendEmptyMessage(0);
        }
    }
}
