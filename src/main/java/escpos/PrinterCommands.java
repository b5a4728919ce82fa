package escpos;

/**
 * ESC/POS commands sent around the logo.
 */
public class PrinterCommands {
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] FEED_LINE = {0x0A};
}
