package com.rallalin.ireap.sales;

import android.view.KeyEvent;
import android.view.View;

/**
 * Detects hardware scanner input from key timing. Keys less than 50 ms apart form a burst: keys at
 * 0, 20 and 40 ms give a 3-character burst, with the first key starting the buffer. The listener
 * returns false so keys still reach the field.
 */
class BarcodeKeyListener implements View.OnKeyListener {
    final ReturnAddActivity.ReturnAddFragment fragment;

    BarcodeKeyListener(ReturnAddActivity.ReturnAddFragment fragment) {
        this.fragment = fragment;
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - fragment.lastKeyTime;
            fragment.lastKeyTime = currentTime;

            char c = (char) event.getUnicodeChar();
            if (Character.isLetterOrDigit(c)) {
                // Accept only if keystroke rate is consistent with a scanner
                if (diff < 50) {
                    fragment.scanBuffer.append(c);
                    fragment.scanning = true;
                } else {
                    // Reset if the keystrokes are too slow to be from a scanner
                    fragment.scanBuffer.setLength(0);
                    fragment.scanBuffer.append(c);
                    fragment.scanning = false;
                }

                // Reset delay timer
                fragment.handler.removeCallbacks(fragment.pendingScan);

                // If scanner is still sending rapid chars, wait a bit more
                if (fragment.scanning) {
                    fragment.pendingScan = () -> {
                        // Submitted 300 ms after the last burst key, and only if at least 4
                        // characters arrived.
                        if (fragment.scanBuffer.length() >= 4) {
                            fragment.barcodeEdit.setText(fragment.scanBuffer.toString());
                            fragment.barcodeEdit.setSelection(fragment.barcodeEdit.length());
                            fragment.addScannedArticle();
                            fragment.scanBuffer.setLength(0); // clear
                            fragment.scanning = false;
                        }
                    };
                    fragment.handler.postDelayed(fragment.pendingScan, 300); // 300ms delay after idle
                }
            }

            // ENTER
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                // ENTER submits the field's text at once and cancels any pending burst.
                fragment.addScannedArticle();
                fragment.handler.removeCallbacks(fragment.pendingScan);
                fragment.scanBuffer.setLength(0);
                fragment.scanning = false;
                return true;
            }
        }

        return false;
    }
}
