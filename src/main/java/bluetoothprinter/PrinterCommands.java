package bluetoothprinter;

/**
 * ESC/POS commands sent around the logo.
 */
public class PrinterCommands {
    public static final byte[] LOGO_START = {0x1B, 0x61, 0x01};
    public static final byte[] LOGO_END = {0x1B, 0x61, 0x00};
    public static final byte[] LOGO_FEED = {0x0A};
}
