/*
 * Stand-in for the Epson ePOSPrint SDK's exception, because that SDK can't be had here.
 * Unchecked: EpsonReceiptPrinter catches it around code that calls no SDK method.
 */
package com.epson.eposprint;

public class EposException extends RuntimeException {

    public EposException(String message) {
        super(message);
    }
}
