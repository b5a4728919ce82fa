/*
 * Callbacks for the document number entry and the hold picker dialogs.
 */
package com.rallalin.ireap.sales;

public interface SalesDialogListener {
    void onNumberEntered(String number);
    void onHoldPicked(String number);
}
