package printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;

import com.rallalin.ireap.utils.BluetoothPrinterSocket;
import com.rallalin.ireap.utils.PrinterCommands;

import java.io.IOException;

/**
 * Receipt printer on a Bluetooth serial link, used two ways: as an ESC/POS connection
 * (new PrinterConnection(), connect(device), printLine ...) and as a port opened by name
 * (create("BT:" + name, ...), write(bytes, offset, length), disconnect(port)) that takes the
 * command bytes a builder made.
 */
public class PrinterConnection extends BluetoothPrinterSocket {

    private static final byte[] INIT = {0x1B, 0x40};
    private static final byte[] LF = {0x0A};
    private static final byte[] CUT = {0x1D, 0x56, 0x42, 0x00};

    /**
     * Opens the port "BT:name" to the bonded device of that name. The settings string and the
     * timeout are not used on a serial link, which connects within the platform's own timeout.
     */
    public static PrinterConnection create(String portName, String settings, int timeoutMs, Context context)
            throws PrinterConnectionException {
        if (portName == null || !portName.startsWith("BT:")) {
            throw new PrinterConnectionException("unsupported port: " + portName);
        }
        String name = portName.substring(3);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new PrinterConnectionException("bluetooth adapter not ready");
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (name.equalsIgnoreCase(device.getName())) {
                PrinterConnection port = new PrinterConnection();
                if (!port.open(device)) {
                    throw new PrinterConnectionException("cannot open port " + portName);
                }
                return port;
            }
        }
        throw new PrinterConnectionException("no bonded device for port " + portName);
    }

    public static void disconnect(PrinterConnection port) throws PrinterConnectionException {
        try {
            port.sendAll();
        } catch (IOException e) {
            throw new PrinterConnectionException(e.getMessage());
        } finally {
            port.shut();
        }
    }

    public void write(byte[] data, int offset, int length) throws PrinterConnectionException {
        byte[] part = new byte[length];
        System.arraycopy(data, offset, part, 0, length);
        try {
            send(part);
        } catch (IOException e) {
            throw new PrinterConnectionException(e.getMessage());
        }
    }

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

    public void writeBytes(byte[] data) throws IOException {
        send(data);
    }

    public void sendCommand(byte[] command) throws IOException {
        send(command);
    }

    public void printBitmap(Bitmap bitmap) throws IOException {
        send(PrinterCommands.printImage(bitmap));
    }

    /** Feeds to the cutter and cuts partially. */
    public void cut() throws IOException {
        send(CUT);
    }

    public void disconnect() {
        shut();
    }
}
