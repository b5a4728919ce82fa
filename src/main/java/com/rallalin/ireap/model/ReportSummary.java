/*
 * Holds one monthly report figure, keyed by keyReport for a given month and year, as text and/or a
 * whole number, along with when it was last synced and whether it has been. The @Expose marks let
 * Gson serialise only those fields when Gson is configured to require the annotation, while
 * getValue produces the row for the local database.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportSummary {

    public static final String TABLE_NAME = "REPORT_SUMMARY";

    public static final String KEY_AMOUNT = "AMOUNT";
    public static final String KEY_TRX_SALES = "TRX_SALES";
    public static final String KEY_STORE_NAME = "STORE_NAME";
    public static final String KEY_STORE_CITY = "STORE_CITY";
    public static final String KEY_STORE_BUSINESS = "STORE_BUSINESS";

    @Expose
    private int id;
    @Expose
    private String keyReport;
    @Expose
    private String valueReportString;
    @Expose
    private long valueReportNumber;
    @Expose
    private int mon;
    @Expose
    private int year;
    @Expose
    private Date lastSyncDate;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    private boolean isSynced;


    /**
     * The number arrives as an int and is widened to long. isSynced keeps its default of false.
     */
    public ReportSummary(int id, String keyReport, String valueReportString, int valueReportNumber, int mon, int year, Date lastSyncDate) {
        this.id = id;
        this.keyReport = keyReport;
        this.valueReportString = valueReportString;
        this.valueReportNumber = valueReportNumber;
        this.mon = mon;
        this.year = year;
        this.lastSyncDate = lastSyncDate;
    }

    /**
     * Starts with an empty string and zero, so getValue does not write a null report value unless
     * a setter supplies one.
     */
    public ReportSummary() {
        valueReportString = "";
        valueReportNumber = 0;
        isSynced = false;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getKeyReport() {
        return keyReport;
    }

    public void setKeyReport(String keyReport) {
        this.keyReport = keyReport;
    }

    public Date getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Date lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public int getMon() {
        return mon;
    }

    public void setMon(int mon) {
        this.mon = mon;
    }

    /**
     * The id is not written. last_sync_date is added only when a date is set, so a null date
     * leaves that column out of the row entirely rather than writing null. is_synced is stored as
     * 1 or 0.
     */
    public ContentValues getValue(){
        ContentValues value = new ContentValues();
        value.put("key_report", getKeyReport());
        value.put("value_report_string", getValueReportString());
        value.put("value_report_number", getValueReportNumber());
        value.put("mon", getMon());
        value.put("year", getYear());
        if(getLastSyncDate() != null) {
            value.put("last_sync_date", dateFormat.format(getLastSyncDate()));
        }
        value.put("is_synced", (isSynced?1:0));
        return value;
    }

    public long getValueReportNumber() {
        return valueReportNumber;
    }

    public void setValueReportNumber(long valueReportNumber) {
        this.valueReportNumber = valueReportNumber;
    }

    public String getValueReportString() {
        return valueReportString;
    }

    public void setValueReportString(String valueReportString) {
        this.valueReportString = valueReportString;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }
}
