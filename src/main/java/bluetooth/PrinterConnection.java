package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;

import com.rallalin.ireap.utils.BluetoothPrinterSocket;
import com.rallalin.ireap.utils.PrinterCommands;

import java.io.IOException;

/**
 * ESC/POS receipt printer on a Bluetooth serial link, used two ways. Made with new and connected
 * with connect(device), printText and writeLine end the row. Made with create(device, handler)
 * and opened with open(), printText sends the text as it is and the caller sends its own "\n".
 */
public class PrinterConnection extends BluetoothPrinterSocket {

    private static final byte[] INIT = {0x1B, 0x40};
    private static final byte[] LF = {0x0A};

    private BluetoothDevice device;
    private Handler handler;
    private boolean lineMode = true;
    private boolean autoFlush = false;

    /**
     * A connection in raw-text mode to the device, opened later with open(). The handler, when
     * there is one, gets message 1 when the link opens and 0 when it closes.
     */
    public static PrinterConnection create(BluetoothDevice device, Handler handler) {
        PrinterConnection connection = new PrinterConnection();
        connection.device = device;
        connection.handler = handler;
        connection.lineMode = false;
        return connection;
    }

    public boolean open() {
        boolean opened = open(device);
        if (opened && handler != null) {
            handler.sendEmptyMessage(1);
        }
        return opened;
    }

    public boolean connect(BluetoothDevice device) {
        this.device = device;
        return open(device);
    }

    /** Sends ESC @ when the link is open; does nothing otherwise. */
    public void init() {
        if (isOpen()) {
            try {
                send(INIT);
            } catch (IOException e) {
                close();
            }
        }
    }

    public void initialize() throws IOException {
        send(INIT);
    }

    /**
     * autoFlush pushes every text out at once; resetStyle sets normal print mode (ESC ! 0).
     */
    public void configure(boolean autoFlush, boolean resetStyle) throws IOException {
        this.autoFlush = autoFlush;
        if (resetStyle) {
            send(new byte[]{0x1B, 0x21, 0x00});
        }
    }

    /**
     * Print mode for the text that follows: bold 1 is emphasized; a size above 24 points is
     * double height.
     */
    public void setFormat(int size, int bold) throws IOException {
        int mode = (bold == 1 ? 0x08 : 0) | (size > 24 ? 0x10 : 0);
        send(new byte[]{0x1B, 0x21, (byte) mode});
    }

    public void printText(String text) throws IOException {
        send(text.getBytes());
        if (lineMode) {
            send(LF);
        }
        if (autoFlush) {
            sendAll();
        }
    }

    public void writeLine(String text) throws IOException {
        send(text.getBytes());
        send(LF);
    }

    public void write(byte[] data) throws IOException {
        send(data);
    }

    public void writeBytes(byte[] data) throws IOException {
        send(data);
    }

    public void printImage(Bitmap bitmap) throws IOException {
        send(PrinterCommands.printImage(bitmap));
    }

    public void flush() throws IOException {
        sendAll();
    }

    public void disconnect() {
        close();
    }

    public void close() {
        boolean wasOpen = isOpen();
        shut();
        if (wasOpen && handler != null) {
            handler.sendEmptyMessage(0);
        }
    }
}
