/*
 * Stand-in for the Epson ePOS2 SDK's printer status, because that SDK can't be had here.
 * Connection and online come from the stand-in's link; what the link cannot tell (cover, paper,
 * errors, battery) is Printer.PARAM_UNSPECIFIED.
 */
package com.epson.epos2.printer;

public class PrinterStatusInfo {

    private final int connection;
    private final int online;

    PrinterStatusInfo(int connection, int online) {
        this.connection = connection;
        this.online = online;
    }

    public int getConnection() {
        return connection;
    }

    public int getOnline() {
        return online;
    }

    public int getCoverOpen() {
        return Printer.PARAM_UNSPECIFIED;
    }

    public int getPaper() {
        return Printer.PARAM_UNSPECIFIED;
    }

    public int getPaperFeed() {
        return Printer.PARAM_UNSPECIFIED;
    }

    public int getPanelSwitch() {
        return Printer.PARAM_UNSPECIFIED;
    }

    public int getErrorStatus() {
        return Printer.PARAM_UNSPECIFIED;
    }

    public int getAutoRecoverError() {
        return Printer.PARAM_UNSPECIFIED;
    }

    public int getBatteryLevel() {
        return Printer.PARAM_UNSPECIFIED;
    }
}
