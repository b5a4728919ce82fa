package com.rallalin.ireap;

/**
 * Receives a pair of values from a dialog. SalesDiscountDialog passes the amount left after the discount and 0.
 */
public interface CoordinateListener {
    void onCoordinatesChanged(double first, double second);
}
