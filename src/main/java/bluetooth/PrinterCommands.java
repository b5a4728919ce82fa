package bluetooth;

/**
 * ESC/POS commands.
 */
public class PrinterCommands {
    public static final byte[] INIT = {0x1B, 0x40};
    /** Prints and feeds three lines. */
    public static final byte[] FEED = {0x1B, 0x64, 0x03};
    /** Partial cut. */
    public static final byte[] CUT = {0x1D, 0x56, 0x01};
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    /** Normal print mode: font A, not emphasized, single size. */
    public static final byte[] FONT_NORMAL = {0x1B, 0x21, 0x00};
}
