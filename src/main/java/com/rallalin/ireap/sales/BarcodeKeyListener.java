package com.rallalin.ireap.sales;

import android.view.KeyEvent;
import android.view.View;

/**
 * Detects hardware scanner input from key timing. Keys less than 50 ms apart form a burst: keys at
 * 0, 20 and 40 ms give a 3-character burst, with the first key starting the buffer. The listener
 * returns false so keys still reach the field. It serves the return screen's fragment and the
 * sales screen's line fragment; each keeps its own scan state.
 */
class BarcodeKeyListener implements View.OnKeyListener {
    final ReturnAddActivity.ReturnAddFragment fragment;
    final SalesAddActivity.SalesLineFragment salesFragment;

    BarcodeKeyListener(ReturnAddActivity.ReturnAddFragment fragment) {
        this.fragment = fragment;
        this.salesFragment = null;
    }

    BarcodeKeyListener(SalesAddActivity.SalesLineFragment fragment) {
        this.fragment = null;
        this.salesFragment = fragment;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (salesFragment != null) {
            return onSalesLineKey(keyCode, event);
        }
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

    /**
     * Tells a scanner burst from typing by the time between key presses, and submits the burst as
     * a barcode to the sales line fragment.
     */
    private boolean onSalesLineKey(int keyCode, KeyEvent event) {
        final SalesAddActivity.SalesLineFragment fragment = salesFragment;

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
