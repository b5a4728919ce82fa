/*
 * Stand-in for the Xprinter SDK's ESC/POS command helper, because that SDK can't be had here.
 * The name is the one the app's code imports.
 */
package t3;

public class b_2 {
    /** ESC t n: selects character code table n. */
    public static byte[] b(int n) {
        return new byte[]{0x1B, 0x74, (byte) n};
    }
}
