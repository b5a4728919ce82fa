package com.rallalin.ireap.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * ESC/POS command bytes for receipt printers.
 */
public class PrinterCommands {

    public static byte[] alignLeft() {
        return new byte[]{0x1B, 0x61, 0x00};
    }

    public static byte[] alignCenter() {
        return new byte[]{0x1B, 0x61, 0x01};
    }

    /** ESC d n: prints the buffer and feeds n lines. */
    public static byte[] feedLines(int lines) {
        return new byte[]{0x1B, 0x64, (byte) lines};
    }

    /**
     * GS v 0: the bitmap as a monochrome raster image, one bit per dot, eight dots a byte. A dot
     * is black when the pixel is opaque and darker than mid grey.
     */
    public static byte[] printImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) ((height >> 8) & 0xFF);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                if (Color.alpha(pixel) > 127 && luminance < 128) {
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
