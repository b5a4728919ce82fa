/*
 * Exposes the app's SQLite tables through a content provider under the authority
 * com.rallalin.ireap.migration. A static UriMatcher turns each path into an integer code, and
 * getType, insert and query switch on that code; unmatched URIs throw IllegalArgumentException.
 * Querying MIGRATION_INFO is the special path: it makes sure that table exists, empties it, then
 * refills it with one row per stored preference setting and one row per table record count, and
 * finally reads it back. onCreate sets the shared database helper and preferences, and every other
 * method relies on them. delete and update change nothing and return 0.
 */
package com.rallalin.ireap.utils;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.model.MigrationInfo;

public class MyContentProvider extends ContentProvider
{
    /**
     * Returns NO_MATCH for any URI not registered in the static block below, which sends getType,
     * insert and query to their throwing default branch.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Match codes serve only as switch labels in getType, insert and query, so they only need to
     * be distinct from one another and from NO_MATCH.
     */
    private static final int ARTICLE = 1;
    private static final int CATEGORY = 2;
    private static final int SALES = 3;
    private static final int SALESLINE = 4;
    private static final int PAYMENT = 5;
    private static final int GR = 6;
    private static final int GRLINE = 7;
    private static final int GI = 8;
    private static final int GILINE = 9;
    private static final int INVTRANS = 10;
    private static final int INVBAL = 11;
    private static final int PARTNER = 12;
    private static final int MIGRATION_INFO = 13;
    private static final int ARTICLE_ID = 14;

    /**
     * Runs once when the class loads, before any provider call. The path text must match what
     * callers use, in this upper case. The "#" wildcard accepts only digits, so ARTICLE/abc gets
     * NO_MATCH rather than ARTICLE_ID.
     */
    static
    {
        uriMatcher.addURI("com.rallalin.ireap.migration", "ARTICLE", ARTICLE);
        uriMatcher.addURI("com.rallalin.ireap.migration", "ARTICLE/#", ARTICLE_ID);
        uriMatcher.addURI("com.rallalin.ireap.migration", "CATEGORY", CATEGORY);
        uriMatcher.addURI("com.rallalin.ireap.migration", "SALES", SALES);
        uriMatcher.addURI("com.rallalin.ireap.migration", "SALESLINE", SALESLINE);
        uriMatcher.addURI("com.rallalin.ireap.migration", "PAYMENT", PAYMENT);
        uriMatcher.addURI("com.rallalin.ireap.migration", "GR", GR);
        uriMatcher.addURI("com.rallalin.ireap.migration", "GRLINE", GRLINE);
        uriMatcher.addURI("com.rallalin.ireap.migration", "GI", GI);
        uriMatcher.addURI("com.rallalin.ireap.migration", "GILINE", GILINE);
        uriMatcher.addURI("com.rallalin.ireap.migration", "INVTRANS", INVTRANS);
        uriMatcher.addURI("com.rallalin.ireap.migration", "INVBAL", INVBAL);
        uriMatcher.addURI("com.rallalin.ireap.migration", "PARTNER", PARTNER);
        uriMatcher.addURI("com.rallalin.ireap.migration", "MIGRATION_INFO", MIGRATION_INFO);
    }

    /**
     * Set in onCreate and used by every migrate step and by query and insert, for both readable
     * and writable handles.
     */
    private AppDatabase databaseHelper;
    /**
     * Default shared preferences, set in onCreate; the source of every setting copied into
     * MIGRATION_INFO.
     */
    private SharedPreferences preferences;

    /**
     * Boolean settings all follow this shape: start from a default, read the stored flag only when
     * the key exists, and write it as the text "true" or "false" with 0 as the number. Here an
     * absent printedDate key gives "false".
     */
    private void migratePrintDate()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean printDate = false;
        if (preferences.contains("printedDate"))
            printDate = preferences.getBoolean("printedDate", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINT_DATE", Boolean.toString(printDate), 0);
        // SQLiteDatabase.insert returns -1 instead of throwing when a row can't be written. The
        // result is not checked here, so such a row is simply missing from what query returns.
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Unlike most print flags this one defaults to true, so an absent printItemCode key is
     * reported as "true".
     */
    private void migratePrintItemCode()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean printItemCode = true;
        if (preferences.contains("printItemCode"))
            printItemCode = preferences.getBoolean("printItemCode", true);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINT_ITEM_CODE", Boolean.toString(printItemCode), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * An absent printLogo key is reported as "false".
     */
    private void migratePrintLogo()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean printLogo = false;
        if (preferences.contains("printLogo"))
            printLogo = preferences.getBoolean("printLogo", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINT_LOGO", Boolean.toString(printLogo), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * An absent printNote key is reported as "false".
     */
    private void migratePrintNote()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean printNote = false;
        if (preferences.contains("printNote"))
            printNote = preferences.getBoolean("printNote", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINT_NOTE", Boolean.toString(printNote), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Text settings read with getString default to the empty string when the key is absent.
     * getString throws ClassCastException if the key holds a non-string value, and that exception
     * would leave query.
     */
    private void migrateReceiptTitle()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String receiptTitle = preferences.getString("receiptTitle", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_RECEIPT_TITLE", receiptTitle, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * An absent printStoreAddress key is reported as "false".
     */
    private void migratePrintStoreAddress()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean printStoreAddress = false;
        if (preferences.contains("printStoreAddress"))
            printStoreAddress = preferences.getBoolean("printStoreAddress", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINT_STORE_ADDRESS", Boolean.toString(printStoreAddress), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * An absent printStoreTax key is reported as "false".
     */
    private void migratePrintStoreTax()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean printStoreTax = false;
        if (preferences.contains("printStoreTax"))
            printStoreTax = preferences.getBoolean("printStoreTax", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINT_STORE_TAX", Boolean.toString(printStoreTax), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the printerAddress text as is, or the empty string if the key is absent.
     */
    private void migratePrinterAddress()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String printerAddress = preferences.getString("printerAddress", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINTER_ADDRESS", printerAddress, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * The stored key is spelled printerBTAddress, with a capital BT, so the lookup must keep that
     * case.
     */
    private void migratePrinterBtAddress()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String printerBtAddress = preferences.getString("printerBTAddress", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINTER_BT_ADDRESS", printerBtAddress, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Reads the printerBTName key, again with a capital BT.
     */
    private void migratePrinterBtName()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String printerBtName = preferences.getString("printerBTName", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINTER_BT_NAME", printerBtName, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the printerModel text, or the empty string if it is absent.
     */
    private void migratePrinterModel()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String printerModel = preferences.getString("printerModel", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINTER_MODEL", printerModel, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Defaults to true, so a missing qtyPopUp key is reported as "true".
     */
    private void migrateQtyPopUp()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean qtyPopUp = true;
        if (preferences.contains("qtyPopUp"))
            qtyPopUp = preferences.getBoolean("qtyPopUp", true);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_QTY_POPUP", Boolean.toString(qtyPopUp), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * The preference key ShowBarcode starts with a capital letter, unlike the other keys here.
     */
    private void migrateShowBarcode()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean showBarcode = false;
        if (preferences.contains("ShowBarcode"))
            showBarcode = preferences.getBoolean("ShowBarcode", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_SHOW_BARCODE", Boolean.toString(showBarcode), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the storeState text, or the empty string if it is absent.
     */
    private void migrateStoreState()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String storeState = preferences.getString("storeState", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_STATE", storeState, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the storeTax text as a string; migrateTaxRate handles the numeric rate separately.
     */
    private void migrateStoreTax()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String storeTax = preferences.getString("storeTax", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_TAX", storeTax, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * The rate is stored as text and reported as a whole number. It is parsed as a float and then
     * cast, so "10.5" becomes 10 and "-2.7" becomes -2. Text that doesn't parse, such as "abc",
     * keeps the fallback 0. The row carries the number and passes null as the text.
     */
    private void migrateTaxRate()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String taxRateStr = preferences.getString("taxRate", "0");
        int taxRate = 0;
        try
        {
            taxRate = (int) Float.parseFloat(taxRateStr);
        }
        catch(NumberFormatException ignored)
        {
        }
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_TAX_RATE", null, taxRate);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Parsed with Integer.parseInt, so "2" gives 2, while "2.0" or "" throws NumberFormatException
     * and leaves 0. The value goes in as the number, with null text.
     */
    private void migrateAmountDecimalPoint()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final String amountDecimalPointStr = preferences.getString("amountDecimalPoint", "0");
        int amountDecimalPoint = 0;
        try
        {
            amountDecimalPoint = Integer.parseInt(amountDecimalPointStr);
        }
        catch(NumberFormatException ignored)
        {
        }
        final MigrationInfo migrationInfo = new MigrationInfo("AMOUNT_DECIMAL_POINT", null, amountDecimalPoint);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Record-count steps all follow this shape: run count(*) on one table and store the result as
     * the number, with null text. count(*) always returns exactly one row, so the getCount check
     * holds even for an empty table, which yields 0. If the table doesn't exist, rawQuery throws
     * SQLiteException, and it propagates out of query because the migrate calls are outside its
     * try block.
     */
    private void migrateArticleCount()
    {
        // Both handles come from the same helper: one is used to read the count, the other to
        // write the report row.
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM ARTICLE", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numArticle = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("ARTICLE", null, numArticle);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts CATEGORY rows under the key CATEGORY.
     */
    private void migrateCategoryCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM CATEGORY", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numCategory = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("CATEGORY", null, numCategory);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts rows of the GI table and reports them under the key GOODS_ISSUE.
     */
    private void migrateGoodsIssueCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM GI", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numGI = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("GOODS_ISSUE", null, numGI);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts GILINE rows under the key GOODS_ISSUE_DETAIL.
     */
    private void migrateGoodsIssueDetailCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM GILINE", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numGILine = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("GOODS_ISSUE_DETAIL", null, numGILine);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts GR rows under the key GOODS_RECEIPT.
     */
    private void migrateGoodsReceiptCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM GR", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numGR = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("GOODS_RECEIPT", null, numGR);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts GRLINE rows under the key GOODS_RECEIPT_DETAIL.
     */
    private void migrateGoodsReceiptDetailCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM GRLINE", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numGRLine = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("GOODS_RECEIPT_DETAIL", null, numGRLine);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts INVBAL rows under the key INV_BALANCE.
     */
    private void migrateInvBalanceCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM INVBAL", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numInvBal = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("INV_BALANCE", null, numInvBal);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts INVTRANS rows under the key INV_TRANS.
     */
    private void migrateInvTransCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM INVTRANS", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numInvTrans = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("INV_TRANS", null, numInvTrans);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Writes a fixed name rather than a preference value, so this row has the same text on every
     * query.
     */
    private void migrateName()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final MigrationInfo migrationInfo = new MigrationInfo("NAME", "iReap Lite", 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Counts PARTNER rows under the key PARTNER.
     */
    private void migratePartnerCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM PARTNER", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numPartner = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("PARTNER", null, numPartner);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The preference key is quantityDecimalPoint, while the report key is QTY_DECIMAL_POINT.
     * Parsing works as in migrateAmountDecimalPoint: non-integer text falls back to 0.
     */
    private void migrateQtyDecimalPoint()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String qtyDecimalPointStr = preferences.getString("quantityDecimalPoint", "0");
        int qtyDecimalPoint = 0;
        try
        {
            qtyDecimalPoint = Integer.parseInt(qtyDecimalPointStr);
        }
        catch(NumberFormatException ignored)
        {
        }
        final MigrationInfo migrationInfo = new MigrationInfo("QTY_DECIMAL_POINT", null, qtyDecimalPoint);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Counts SALES rows under the key SALES.
     */
    private void migrateSalesCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();
        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM SALES", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numSales = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("SALES", null, numSales);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts SALESLINE rows under the key SALES_DETAIL.
     */
    private void migrateSalesDetailCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM SALESLINE", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numSalesLine = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("SALES_DETAIL", null, numSalesLine);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Counts PAYMENT rows under the key SALES_PAYMENT.
     */
    private void migrateSalesPaymentCount()
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();
        final SQLiteDatabase migrationDb = databaseHelper.getWritableDatabase();

        Cursor cursor = null;
        try
        {
            cursor = db.rawQuery("SELECT count(*) as num FROM PAYMENT", null);
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                int numPayment = cursor.getInt(cursor.getColumnIndexOrThrow("num"));
                final MigrationInfo migrationInfo = new MigrationInfo("SALES_PAYMENT", null, numPayment);
                migrationDb.insert("MIGRATION_INFO", null, migrationInfo.getValue());
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * The address comes from the storeStreet preference key and is reported as STORE_ADDRESS.
     */
    private void migrateStoreAddress()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String storeAddress = preferences.getString("storeStreet", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_ADDRESS", storeAddress, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * An absent autoPrint key is reported as "false".
     */
    private void migrateAutoPrint()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean autoPrint = false;
        if (preferences.contains("autoPrint"))
            autoPrint = preferences.getBoolean("autoPrint", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_AUTO_PRINT", Boolean.toString(autoPrint), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the storeCity text, or the empty string if it is absent.
     */
    private void migrateStoreCity()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String storeCity = preferences.getString("storeCity", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_CITY", storeCity, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the costingMethod text unchanged; it is not validated.
     */
    private void migrateCostingMethod()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final String costingMethod = preferences.getString("costingMethod", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_COSTING_METHOD", costingMethod, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the storeCountry text, or the empty string if it is absent.
     */
    private void migrateStoreCountry()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String storeCountry = preferences.getString("storeCountry", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_COUNTRY", storeCountry, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the currency text unchanged, or the empty string if it is absent.
     */
    private void migrateCurrency()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final String currency = preferences.getString("currency", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_CURRENCY", currency, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the storeName text, or the empty string if it is absent.
     */
    private void migrateStoreName()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String storeName = preferences.getString("storeName", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_NAME", storeName, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * negativeStock is read with getString and passed through as text, not read as a boolean. If
     * the key held a boolean, getString would throw ClassCastException out of query.
     */
    private void migrateNegativeStock()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        final String isNegativeStock = preferences.getString("negativeStock", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_NEGATIVE_STOCK", isNegativeStock, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the stored logo path text; the file it names is not checked.
     */
    private void migratePathLogo()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String logoPath = preferences.getString("pathLogo", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PATH_LOGO", logoPath, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Copies the storePhone text, or the empty string if it is absent.
     */
    private void migrateStorePhone()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        String storePhone = preferences.getString("storePhone", "");
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PHONE", storePhone, 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * An absent printCustomerAddress key is reported as "false".
     */
    private void migratePrintCustomerAddress()
    {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        boolean printCustomerAddress = false;
        if (preferences.contains("printCustomerAddress"))
            printCustomerAddress = preferences.getBoolean("printCustomerAddress", false);
        final MigrationInfo migrationInfo = new MigrationInfo("STORE_PRINT_CUSTOMER_ADDRESS", Boolean.toString(printCustomerAddress), 0);
        db.insert("MIGRATION_INFO", null, migrationInfo.getValue());
    }

    /**
     * Only ARTICLE_ID maps to an item type; every other registered code maps to a dir type. The
     * MIME strings are fixed literals, returned exactly as written.
     */
    @Nullable
    @Override
    public String getType(Uri uri)
    {
        switch (uriMatcher.match(uri))
        {
            case ARTICLE:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.ARTICLE";
            case ARTICLE_ID:
                return "vnd.android.cursor.item/vnd.com.sterling.ireap.migration.ARTICLE";
            case CATEGORY:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.CATEGORY";
            case SALES:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.SALES";
            case SALESLINE:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.SALESLINE";
            case PAYMENT:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.PAYMENT";
            case GR:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.GR";
            case GRLINE:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.GRLINE";
            case GI:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.GI";
            case GILINE:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.GILINE";
            case INVTRANS:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.INVTRANS";
            case INVBAL:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.INVBAL";
            case PARTNER:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.PARTNER";
            case MIGRATION_INFO:
                return "vnd.android.cursor.dir/vnd.com.sterling.ireap.migration.MIGRATION_INFO";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Accepts only the ARTICLE collection URI. ARTICLE_ID and every other registered path fall to
     * the default branch and throw.
     */
    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long id;

        switch (uriMatcher.match(uri))
        {
            case ARTICLE:
                // values go straight to the ARTICLE table with no checks. If the row can't be
                // written, insert returns -1.
                id = db.insert("ARTICLE", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Builds the new row's URI from the returned id, e.g. id 7 gives .../ARTICLE/7. A failed
        // insert yields .../ARTICLE/-1.
        return ContentUris.withAppendedId(Uri.parse("content://com.rallalin.ireap.migration/ARTICLE"), id);
    }

    /**
     * Must finish before any other provider method runs, since all of them dereference
     * databaseHelper and the migrate steps use preferences.
     */
    @Override
    public boolean onCreate()
    {
        databaseHelper = AppDatabase.getInstance(getContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext()
        );
        // Returning false when no helper was obtained reports that the provider failed to start.
        return databaseHelper != null;
    }

    /**
     * Paging comes from the URI's limit and offset query parameters rather than from the method's
     * arguments. The resulting string is passed as the LIMIT of every table read.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        final SQLiteDatabase db = databaseHelper.getReadableDatabase();


        String limit = null;
        String offset = null;

        // offset is read only when limit is present, so an offset alone is ignored. For
        // ?limit=20&offset=40 the string is "40,20", which SQLite reads as skip 40 and return 20.
        final String qp_limit = uri.getQueryParameter("limit");
        if (qp_limit != null)
        {
            offset = uri.getQueryParameter("offset");
            if (offset != null)
                limit = offset + "," + qp_limit;
            else
                limit = qp_limit;
        }

        switch (uriMatcher.match(uri))
        {
            case ARTICLE:
                return db.query("ARTICLE", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case ARTICLE_ID:
                // The caller's selection and selectionArgs are dropped here. The row is chosen by
                // the id in the last segment, so ARTICLE/42 runs id=? with "42".
                return db.query("ARTICLE", projection, "id=?", new String[] {uri.getLastPathSegment()}, null, null, sortOrder, limit);
            case CATEGORY:
                return db.query("CATEGORY", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case SALES:
                return db.query("SALES", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case SALESLINE:
                return db.query("SALESLINE", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case PAYMENT:
                return db.query("PAYMENT", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case GR:
                return db.query("GR", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case GRLINE:
                return db.query("GRLINE", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case GI:
                return db.query("GI", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case GILINE:
                return db.query("GILINE", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case INVTRANS:
                return db.query("INVTRANS", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case INVBAL:
                return db.query("INVBAL", projection, selection, selectionArgs, null, null, sortOrder, limit);
            case PARTNER:
                return db.query("PARTNER", projection, selection, selectionArgs, null, null, sortOrder, limit);
            // Every query on this URI rebuilds the report before reading it, even a filtered one,
            // so the returned rows always reflect the current preferences and table sizes.
            case MIGRATION_INFO:
                Cursor cursor = null;
                try
                {
                    // Looks in sqlite_master for a table named MIGRATION_INFO, so the report table
                    // is created on demand on first use.
                    cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{"MIGRATION_INFO"});
                    // The created table has a text key, a text value defaulting to '' and an
                    // integer value defaulting to 0, matching the two kinds of rows the migrate
                    // steps write.
                    if (cursor == null || cursor.getCount() == 0)
                        db.execSQL("CREATE TABLE MIGRATION_INFO (id INTEGER PRIMARY KEY, key_report TEXT NOT NULL, value_string TEXT NOT NULL DEFAULT '', value_int INTEGER NOT NULL DEFAULT 0 )");
                    // Emptying the table first means each query returns one fresh set of rows;
                    // without it, rows from earlier queries would pile up alongside the new ones.
                    db.execSQL("DELETE FROM MIGRATION_INFO");
                }
                catch (Exception e)
                {
                    // A failure here is only printed. The migrate steps below still run and may
                    // then fail on their own inserts.
                    e.printStackTrace();
                }
                finally
                {
                    if (cursor != null)
                        cursor.close();
                }

                // 1. name
                // 2. store_name
                // 3. store_tax
                // 4. street
                // 5. city
                // 6. state
                // 7. country
                // 8. phone
                // 9. amount_decimal_point
                // 10. qty_decimal_point
                // 11. currency
                // 12. tax_rate
                // 13. costing_method
                // 14. negative_stock
                // 15. qty_popup
                // 16. printer_address
                // 17. printer_model
                // 18. printer_bt_name
                // 19. printer_bt_address
                // 20. receipt_title
                // 21. print_item_code
                // 22. print_store_tax
                // 23. print_store_address
                // 24. print_note
                // 25. print_customer_address
                // 26. print_date
                // 27. print_logo
                // 28. path_logo
                // 29. auto_print
                // 30. show_barcode

                migrateName();
                // The table was just emptied and has no AUTOINCREMENT, so SQLite numbers these
                // rows from 1 upward in call order. Sorting by id therefore reproduces the
                // numbered order above, as long as each insert succeeds.
                migrateStoreName();
                migrateStoreTax();
                migrateStoreAddress();
                migrateStoreCity();
                migrateStoreState();
                migrateStoreCountry();
                migrateStorePhone();
                migrateAmountDecimalPoint();
                migrateQtyDecimalPoint();
                migrateCurrency();
                migrateTaxRate();
                migrateCostingMethod();
                migrateNegativeStock();
                migrateQtyPopUp();
                migratePrinterAddress();
                migratePrinterModel();
                migratePrinterBtName();
                migratePrinterBtAddress();
                migrateReceiptTitle();
                migratePrintItemCode();
                migratePrintStoreTax();
                migratePrintStoreAddress();
                migratePrintNote();
                migratePrintCustomerAddress();
                migratePrintDate();
                migratePrintLogo();
                migratePathLogo();
                migrateAutoPrint();
                migrateShowBarcode();

                // table record counts
                migrateCategoryCount();
                // Count rows follow the settings rows, so with all 30 settings written the
                // category count takes id 31 and the last count takes id 42.
                migrateArticleCount();
                migratePartnerCount();
                migrateSalesCount();
                migrateSalesDetailCount();
                migrateSalesPaymentCount();
                migrateGoodsReceiptCount();
                migrateGoodsReceiptDetailCount();
                migrateGoodsIssueCount();
                migrateGoodsIssueDetailCount();
                migrateInvBalanceCount();
                migrateInvTransCount();

                // Projection, selection, sortOrder and the paging limit apply only to this final
                // read of the freshly built rows; they do not change what was written.
                return db.query("MIGRATION_INFO", projection, selection, selectionArgs, null, null, sortOrder, limit);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /**
     * Ignores the URI and arguments and deletes nothing. Unlike query and insert, an unknown URI
     * does not throw here.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs)
    {
        return 0;
    }
}
