/*
 * Stand-in for the Xprinter SDK's ESC/POS command helpers, because that SDK can't be had here.
 */
package escpos;

import android.graphics.Bitmap;
import android.graphics.Color;

public class EscPosCommands {

    /** ESC @ */
    public static byte[] initialize() {
        return new byte[]{0x1B, 0x40};
    }

    /** GS V 1: partial cut. */
    public static byte[] cutPaper() {
        return new byte[]{0x1D, 0x56, 0x01};
    }

    /** GS V m n: with m = 66, feeds n lines and cuts. */
    public static byte[] feedPaper(int m, int n) {
        return new byte[]{0x1D, 0x56, (byte) m, (byte) n};
    }

    /**
     * The bitmap as a GS v 0 raster image in the given mode (0 normal), centred, scaled down to
     * the page width in dots when wider; alignment goes back to left after it.
     */
    public static byte[] printImage(int mode, Bitmap bitmap, PrintOptions.ImageMode imageMode,
                                    PrintOptions.Alignment alignment, int pageWidth) {
        Bitmap image = bitmap;
        if (bitmap.getWidth() > pageWidth) {
            int height = Math.max(1, bitmap.getHeight() * pageWidth / bitmap.getWidth());
            image = Bitmap.createScaledBitmap(bitmap, pageWidth, height, false);
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[3 + 8 + bytesPerRow * height + 3];
        data[0] = 0x1B;
        data[1] = 0x61;
        data[2] = 0x01;
        data[3] = 0x1D;
        data[4] = 0x76;
        data[5] = 0x30;
        data[6] = (byte) mode;
        data[7] = (byte) bytesPerRow;
        data[8] = (byte) (bytesPerRow >> 8);
        data[9] = (byte) height;
        data[10] = (byte) (height >> 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int p = row[x];
                int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                if (Color.alpha(p) > 127 && luminance < 128) {
                    data[11 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        int end = data.length - 3;
        data[end] = 0x1B;
        data[end + 1] = 0x61;
        data[end + 2] = 0x00;
        return data;
    }
}
