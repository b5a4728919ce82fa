/*
 * Holds one key/value row of the MIGRATION_INFO table, where the KEY_ constants name which record
 * group or store setting a row describes and the row carries a text value, a number, or both. A
 * caller builds an instance with a key and its values, then getValue turns it into ContentValues
 * keyed by the column names key_report, value_string and value_int, ready for an Android database
 * insert or update.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

public class MigrationInfo {
    public static final String TABLE_NAME = "MIGRATION_INFO";

    /**
     * These keys are named after transaction tables and their detail rows, followed by master-data
     * keys. They are stored as written in key_report, so changing a string stops lookups from
     * finding rows already saved under the old text.
     */
    public static final String KEY_GOODS_RECEIPT = "GOODS_RECEIPT";
    public static final String KEY_GOODS_RECEIPT_DETAIL = "GOODS_RECEIPT_DETAIL";
    public static final String KEY_GOODS_ISSUE = "GOODS_ISSUE";
    public static final String KEY_GOODS_ISSUE_DETAIL = "GOODS_ISSUE_DETAIL";
    public static final String KEY_SALES = "SALES";
    public static final String KEY_SALES_DETAIL = "SALES_DETAIL";
    public static final String KEY_SALES_PAYMENT = "SALES_PAYMENT";
    public static final String KEY_INV_TRANS = "INV_TRANS";

    public static final String KEY_ARTICLE = "ARTICLE";
    public static final String KEY_PARTNER = "PARTNER";
    public static final String KEY_CATEGORY = "CATEGORY";
    public static final String KEY_INV_BALANCE = "INV_BALANCE";

    public static final String KEY_NAME = "NAME";

    /**
     * Store profile, printer and receipt settings are kept as separate rows under these keys
     * rather than as columns of their own.
     */
    public static final String KEY_STORE_NAME = "STORE_NAME";
    public static final String KEY_STORE_ADDRESS = "STORE_ADDRESS";
    public static final String KEY_STORE_CITY = "STORE_CITY";
    public static final String KEY_STORE_STATE = "STORE_STATE";
    public static final String KEY_STORE_COUNTRY = "STORE_COUNTRY";
    public static final String KEY_STORE_PHONE = "STORE_PHONE";

    public static final String KEY_STORE_PRINTER_MODEL = "STORE_PRINTER_MODEL";
    public static final String KEY_STORE_PRINTER_ADDRESS = "STORE_PRINTER_ADDRESS";
    public static final String KEY_STORE_PRINTER_BT_NAME = "STORE_PRINTER_BT_NAME";
    public static final String KEY_STORE_PRINTER_BT_ADDRESS = "STORE_PRINTER_BT_ADDRESS";

    public static final String KEY_STORE_SHOW_BARCODE = "STORE_SHOW_BARCODE";
    public static final String KEY_STORE_QTY_POPUP = "STORE_QTY_POPUP";
    public static final String KEY_STORE_NEGATIVE_STOCK = "STORE_NEGATIVE_STOCK";
    public static final String KEY_STORE_TAX = "STORE_TAX";
    public static final String KEY_STORE_COSTING_METHOD = "STORE_COSTING_METHOD";
    public static final String KEY_STORE_CURRENCY = "STORE_CURRENCY";

    public static final String KEY_STORE_PRINT_LOGO = "STORE_PRINT_LOGO";
    public static final String KEY_STORE_PATH_LOGO = "STORE_PATH_LOGO";
    public static final String KEY_STORE_RECEIPT_TITLE = "STORE_RECEIPT_TITLE";
    public static final String KEY_STORE_AUTO_PRINT = "STORE_AUTO_PRINT";

    public static final String KEY_STORE_PRINT_STORE_ADDRESS = "STORE_PRINT_STORE_ADDRESS";
    public static final String KEY_STORE_PRINT_STORE_TAX = "STORE_PRINT_STORE_TAX";
    public static final String KEY_STORE_PRINT_DATE = "STORE_PRINT_DATE";
    public static final String KEY_STORE_PRINT_CUSTOMER_ADDRESS = "STORE_PRINT_CUSTOMER_ADDRESS";
    public static final String KEY_STORE_PRINT_ITEM_CODE = "STORE_PRINT_ITEM_CODE";
    public static final String KEY_STORE_PRINT_NOTE = "STORE_PRINT_NOTE";

    public static final String KEY_STORE_TAX_RATE = "STORE_TAX_RATE";
    /**
     * The stored text has no STORE_ prefix, unlike the other store keys, so these rows are found
     * only by exactly "QTY_DECIMAL_POINT" or "AMOUNT_DECIMAL_POINT".
     */
    public static final String KEY_STORE_QTY_DECIMAL_POINT = "QTY_DECIMAL_POINT";
    public static final String KEY_STORE_AMOUNT_DECIMAL_POINT = "AMOUNT_DECIMAL_POINT";


    /**
     * key_report names the row, and value_string and value_int hold its payload; which of the two
     * a row uses depends on its key.
     */
    private String key_report;
    private String value_string;
    private int value_int;

    /**
     * Leaves value_string null and value_int 0 until the setters run.
     */
    public MigrationInfo() {}

    public MigrationInfo(String key_report, String value_string, int value_int) {
        this.key_report = key_report;
        // A null text value is stored as an empty string, so the value_string column gets ""
        // rather than null. setValue_string does no such replacement, so a null can still reach
        // getValue through it.
        if(value_string == null ) {
            this.value_string = "";
        } else {
            this.value_string = value_string;
        }
        this.value_int = value_int;

    }


    public String getKey_report() {
        return key_report;
    }

    public void setKey_report(String key_report) {
        this.key_report = key_report;
    }

    /**
     * The column names here must match the MIGRATION_INFO table. All three fields are written
     * every time, so an unset value_int is saved as 0.
     */
    public ContentValues getValue(){
        ContentValues value = new ContentValues();
        value.put("key_report", getKey_report());
        value.put("value_string", getValue_string());
        value.put("value_int", getValue_int());

        return value;
    }

    public int getValue_int() {
        return value_int;
    }

    public void setValue_int(int value_int) {
        this.value_int = value_int;
    }

    public String getValue_string() {
        return value_string;
    }

    public void setValue_string(String value_string) {
        this.value_string = value_string;
    }
}
