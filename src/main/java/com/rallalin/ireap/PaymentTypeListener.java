package com.rallalin.ireap;

/**
 * This is a listener to notify the calling activity about the selection of a payment Type.
 */
public interface PaymentTypeListener {
    /**
     * Receives the paymentType string held by PaymentTypeDialog when its card button is pressed.
     */
    void onPaymentTypeSelected(String paymentType);
}
