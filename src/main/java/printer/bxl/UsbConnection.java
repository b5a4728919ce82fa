package printer.bxl;

import android.app.Activity;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

/**
 * USB link to a printer: bulk transfers on the first interface of the device with the given id.
 * The device must already have the user's permission.
 */
public class UsbConnection {

    private static final int TIMEOUT_MS = 3000;

    private final UsbManager usbManager;
    private final int deviceId;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint endpointOut;

    public UsbConnection(UsbManager usbManager, Activity activity, Handler handler, byte[] recvBuffer, int deviceId) {
        this.usbManager = usbManager;
        this.deviceId = deviceId;
    }

    /** True when the device is attached, permitted and has a bulk-out endpoint. */
    public boolean open() {
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getDeviceId() != deviceId || device.getInterfaceCount() == 0
                    || !usbManager.hasPermission(device)) {
                continue;
            }
            UsbInterface intf = device.getInterface(0);
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                        && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    endpointOut = endpoint;
                }
            }
            if (endpointOut == null) {
                return false;
            }
            connection = usbManager.openDevice(device);
            if (connection == null || !connection.claimInterface(intf, true)) {
                close();
                return false;
            }
            usbInterface = intf;
            return true;
        }
        return false;
    }

    /** Bytes written, or -1 when the transfer failed or the link is closed. */
    public int write(byte[] data) {
        if (connection == null) {
            return -1;
        }
        return connection.bulkTransfer(endpointOut, data, data.length, TIMEOUT_MS);
    }

    public void close() {
        if (connection != null) {
            if (usbInterface != null) {
                connection.releaseInterface(usbInterface);
            }
            connection.close();
        }
        connection = null;
        usbInterface = null;
        endpointOut = null;
    }
}
