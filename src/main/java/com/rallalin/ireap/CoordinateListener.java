package com.rallalin.ireap;

/**
 * Receives a pair of values from a dialog. SalesDiscountDialog passes the discount amount and 0.
 */
public interface CoordinateListener {
    void onCoordinatesChanged(double first, double second);
}
