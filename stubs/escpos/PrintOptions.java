/*
 * Stand-in for the Xprinter SDK's image options, because that SDK can't be had here.
 */
package escpos;

public class PrintOptions {

    public enum Alignment {
        Center
    }

    /** Threshold: a dot is black when its pixel is darker than mid grey. */
    public enum ImageMode {
        Threshold
    }
}
