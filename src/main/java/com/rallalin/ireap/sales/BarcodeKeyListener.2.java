package com.rallalin.ireap.sales;

import android.view.KeyEvent;
import android.view.View;

/**
 * Tells a scanner burst from typing by the time between key presses, and submits the burst as a
 * barcode.
 */
class BarcodeKeyListener implements View.OnKeyListener {
    final SalesAddActivity.SalesLineFragment fragment;

    BarcodeKeyListener(SalesAddActivity.SalesLineFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        long now = System.currentTimeMillis();
        long delta = now - fragment.lastKeyTime;
        fragment.lastKeyTime = now;

        char c = (char) event.getUnicodeChar();

        if (Character.isLetterOrDigit(c)) {
            // Keys under 50 ms apart count as scanner input; a slower key restarts the buffer.
            if (delta < 50) {
                // Fast key sequence, likely from a barcode scanner
                fragment.barcodeBuffer.append(c);
                fragment.barcodeReady = true;
            } else {
                fragment.barcodeBuffer.setLength(0);
                fragment.barcodeBuffer.append(c);
                fragment.barcodeReady = false;
            }

            fragment.handler.removeCallbacks(fragment.scanTask);

            if (fragment.barcodeReady) {
                fragment.scanTask = () -> {
                    if (fragment.barcodeBuffer.length() >= 4) {
                        fragment.barcodeInput.setText(fragment.barcodeBuffer.toString());
                        fragment.barcodeInput.setSelection(fragment.barcodeInput.length());
                        fragment.addArticleFromBarcode();

                        fragment.barcodeBuffer.setLength(0);
                        fragment.barcodeReady = false;
                    }
                };

                // Fires 300 ms after the last fast key. Bursts shorter than 4 characters are not
                // submitted.
                fragment.handler.postDelayed(fragment.scanTask, 300); // barcode scan threshold
            }
        }

        // Enter submits the current input and cancels any pending burst.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter submits the input
            fragment.addArticleFromBarcode();
            fragment.handler.removeCallbacks(fragment.scanTask);
            fragment.barcodeBuffer.setLength(0);
            fragment.barcodeReady = false;
            return true;
        }

        return false;
    }
}
