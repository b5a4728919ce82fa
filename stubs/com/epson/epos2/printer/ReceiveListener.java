/*
 * Stand-in for the Epson ePOS2 SDK's job-result callback, because that SDK can't be had here.
 */
package com.epson.epos2.printer;

public interface ReceiveListener {
    void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId);
}
