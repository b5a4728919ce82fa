package com.rallalin.ireap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Helpers for the receipt logo file, printer text encoding and simple dialogs.
 */
public class FileUtils {

    private static final String TAG = "FileUtils";

    /**
     * Loads the logo from the "pathLogo" setting: a content:// address picked by the user, or a
     * plain file path. Returns null for an empty path or when the image cannot be read.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        try {
            if (path.startsWith("content://")) {
                InputStream in = context.getContentResolver().openInputStream(Uri.parse(path));
                try {
                    return BitmapFactory.decodeStream(in);
                } finally {
                    if (in != null) {
                        in.close();
                    }
                }
            }
            return BitmapFactory.decodeFile(path);
        } catch (Exception e) {
            Log.e(TAG, "cannot load bitmap: " + path, e);
            return null;
        }
    }

    /**
     * Printer text in the GBK encoding. Falls back to the platform encoding where GBK is missing.
     */
    public static byte[] toGbkBytes(String text) {
        try {
            return text.getBytes("GBK");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }

    /**
     * Yes/No question; each button runs its listener and closes the dialog.
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener yesListener,
                                         DialogInterface.OnClickListener noListener) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, noListener)
                .show();
    }

    public static void showMessageDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showTitledDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

}
