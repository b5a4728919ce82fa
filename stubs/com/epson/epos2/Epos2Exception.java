/*
 * Stand-in for the Epson ePOS2 SDK's exception, because that SDK can't be had here.
 * Error codes as PrinterErrors names them: 1 ERR_PARAM, 2 ERR_CONNECT, 5 ERR_ILLEGAL.
 */
package com.epson.epos2;

public class Epos2Exception extends Exception {

    private final int errorStatus;

    public Epos2Exception(int errorStatus) {
        super("Epos2 error " + errorStatus);
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
