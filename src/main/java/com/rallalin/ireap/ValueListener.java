package com.rallalin.ireap;

/**
 * Receives the result of QuantityEditDialog for the line at position. onRangeChanged is called
 * instead of onValueChanged when the dialog shows its price row.
 */
public interface ValueListener {
    void onValueChanged(int position, double value, String note);
    void onRangeChanged(int position, double quantity, double price, String note);
}
