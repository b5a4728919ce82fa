package btprinter;

/**
 * ESC/POS commands sent around the logo.
 */
public class PrinterCommands {
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] FEED_LINE = {0x0A};
    public static final byte[] LINE_FEED = {0x0A};
    public static final byte[] BEFORE_LOGO = ALIGN_CENTER;
    public static final byte[] AFTER_LOGO = ALIGN_LEFT;
    /** Ends the logo's row. */
    public static final byte[] RESET_AFTER_LOGO = {0x0A};
}
