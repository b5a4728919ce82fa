/*
 * Opens the app's single SQLite database, named IREAP, at schema version 29. It builds one of each
 * data-access object on a shared writable handle and then wires their cross references.
 * getInstance creates the object once, and the constructor opens the handle before any DAO is
 * built, because each DAO receives that handle. The inner helper creates every table on a fresh
 * install. On upgrade it adds missing tables and columns step by step, each behind an existence
 * check, so a step can run again without error. dropAllTables and upgradeDatabase call the same
 * helper methods by hand on the cached handle.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import account.AccountDao;
import app.article.ArticleDao;
import app.category.CategoryDao;
import app.obrovo.ObroVoDao;
import app.hold.HoldRepository;
import app.inventory.InvBalanceRepository;
import app.inventory.db.InvTransDao;
import app.partner.PartnerDao;
import app.receipt.GoodReceiptDao;
import report.ReportSummaryDao;
import app.sales.SalesDao;

import java.text.SimpleDateFormat;

public class AppDatabase {

    /**
     * Each DAO field is assigned once in the constructor, and all of them are built on the same
     * SQLiteDatabase object. Callers read these fields directly instead of going through getters.
     */
    public AccountDao accountDao;
    public ArticleDao articleDao;
    public CategoryDao categoryDao;
    public ObroVoDao goodsIssueDao;
    public GoodReceiptDao goodsReceiptDao;
    public HoldRepository holdRepository;
    public InvBalanceRepository invBalanceDao;
    public InvTransDao invTransDao;
    public PartnerDao partnerDao;
    public SalesDao salesDao;
    public ReportSummaryDao reportSummaryDao;

    /**
     * Null until the first getInstance call. After that, the same object is returned for the life
     * of the process.
     */
    private static AppDatabase instance;

    private final DatabaseHelper dbHelper;

    /**
     * The writable handle cached by openWritableDatabase. Each DAO keeps the reference it was
     * given at construction, so assigning a new value here later does not change the handle the
     * DAOs use.
     */
    private SQLiteDatabase database;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private AppDatabase(Context context) {

        // Uses the application context, so the long-lived helper holds no reference to the
        // caller's activity or other short-lived context.
        dbHelper = new DatabaseHelper(context.getApplicationContext());

        // Must run before the DAOs below are built. Each DAO constructor receives the database
        // field, which is still null until this call caches the handle.
        openWritableDatabase();

        // At this point every DAO gets the handle, but none has its collaborators yet. DAOs should
        // not be used until the setter calls below have run.
        accountDao = new AccountDao(database);
        articleDao = new ArticleDao(database);
        categoryDao = new CategoryDao(database);
        goodsIssueDao = new ObroVoDao(database);
        goodsReceiptDao = new GoodReceiptDao(database);
        holdRepository = new HoldRepository(database);
        invTransDao = new InvTransDao(database);
        invBalanceDao = new InvBalanceRepository(database);
        partnerDao = new PartnerDao(database);
        salesDao = new SalesDao(database);
        reportSummaryDao = new ReportSummaryDao(database);

        // Cross references are set only after every DAO exists, so any DAO can be passed to
        // another no matter which was constructed first. The goods issue DAO needs article,
        // balance, transaction and partner access.
        goodsIssueDao.setArticleDao(articleDao);
        goodsIssueDao.setBalanceDao(invBalanceDao);
        goodsIssueDao.setInvTransDao(invTransDao);
        goodsIssueDao.setPartnerDao(partnerDao);

        // The goods receipt DAO gets the same four collaborators as the goods issue DAO.
        goodsReceiptDao.setArticleDao(articleDao);
        goodsReceiptDao.setInvBalanceDao(invBalanceDao);
        goodsReceiptDao.setInvTransDao(invTransDao);
        goodsReceiptDao.setPartnerDao(partnerDao);

        // The hold repository only looks up articles and partners.
        holdRepository.setArticleRepository(articleDao);
        holdRepository.setPartnerRepository(partnerDao);

        invBalanceDao.setArticleRepository(articleDao);
        invTransDao.setArticleLookup(articleDao);
        // The sales DAO receives the most collaborators here, including the hold repository and
        // both inventory objects.
        salesDao.setArticleDao(articleDao);
        salesDao.setHoldRepository(holdRepository);
        salesDao.setInvTransDao(invTransDao);
        salesDao.setInvBalanceDao(invBalanceDao);
        salesDao.setPartnerDao(partnerDao);

        // articleDao's only dependency is the category DAO, set last.
        articleDao.setCategoryDao(categoryDao);

    }

    /**
     * Fetches the writable handle only when none is cached yet, so repeated calls reuse the first
     * one. The first getWritableDatabase call on the helper creates or upgrades the file through
     * onCreate or onUpgrade, so schema work happens here, inside the constructor.
     */
    private void openWritableDatabase() {

        if (database == null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * The first call builds the instance with the given context. Every later call returns that
     * same instance and does not use its context argument.
     */
    public static AppDatabase getInstance(Context context) {

        if (instance == null) {
            instance = new AppDatabase(context);
        }

        return instance;
    }

    /**
     * Goes to the helper, not the cached field. If the helper already has a writable database
     * open, SQLiteOpenHelper returns that same object here.
     */
    public SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    public SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Reports only whether a handle was ever cached. It does not ask SQLite whether that handle is
     * still open.
     */
    public boolean isDatabaseOpen() {
        return database != null;
    }

    /**
     * Refreshes the cached handle only when one was cached before, so a null field stays null.
     * DAOs keep the handle they were constructed with.
     */
    public void reopenWritableDatabase() {

        if (database != null) {
            database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * Drops the same 18 tables that onCreate makes, then recreates them empty, which removes all
     * stored data. IF EXISTS lets this run on a database that lacks some of the tables. The schema
     * version stored in the file is not changed.
     */
    public void dropAllTables() {

        database.execSQL("DROP TABLE IF EXISTS ARTICLE");
        database.execSQL("DROP TABLE IF EXISTS CATEGORY");

        database.execSQL("DROP TABLE IF EXISTS PAYMENT");
        database.execSQL("DROP TABLE IF EXISTS SALESLINE");
        database.execSQL("DROP TABLE IF EXISTS SALES");
        database.execSQL("DROP TABLE IF EXISTS GRLINE");
        database.execSQL("DROP TABLE IF EXISTS GR");
        database.execSQL("DROP TABLE IF EXISTS GILINE");
        database.execSQL("DROP TABLE IF EXISTS GI");

        database.execSQL("DROP TABLE IF EXISTS INVTRANS");
        database.execSQL("DROP TABLE IF EXISTS INVBAL");
        database.execSQL("DROP TABLE IF EXISTS HOLD");
        database.execSQL("DROP TABLE IF EXISTS HOLDLINE");
        database.execSQL("DROP TABLE IF EXISTS PARTNER");

        database.execSQL("DROP TABLE IF EXISTS ACCOUNT");
        database.execSQL("DROP TABLE IF EXISTS ACCTRANS");

        database.execSQL("DROP TABLE IF EXISTS REPORT_SUMMARY");
        database.execSQL("DROP TABLE IF EXISTS MIGRATION_INFO");

        // onCreate catches SQLException itself. A failing CREATE is therefore only logged: the
        // tables after it are not created, and no exception reaches the caller of dropAllTables.
        dbHelper.onCreate(database);

    }

    /**
     * Runs the upgrade path as if going from version 0 to 29 on the cached handle. Each step tests
     * only newVersion, so all of them run, and the existence checks make already-applied steps do
     * nothing. Calling onUpgrade directly does not update the stored schema version.
     */
    public void upgradeDatabase() {
        dbHelper.onUpgrade(database, 0, 29);
    }

    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {

            // The name IREAP and version 29 are fixed here. SQLiteOpenHelper compares the file's
            // stored version with 29 and calls onCreate for a new file or onUpgrade when the
            // stored version is lower.
            super(context, "IREAP", null, 29);

        }

        public boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {

            Cursor cursor = null;
            boolean isPresent = false;

            try {

                cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);

                int rowCount = cursor.getCount();

                // moveToFirst, then one moveToNext per pass, keeps the cursor on row i. With zero
                // rows the loop body never runs.
                cursor.moveToFirst();

                for (int i = 0; i < rowCount; i++) {
                    cursor.getString(cursor.getColumnIndex("name"));
                    if (columnName.equals(cursor.getString(cursor.getColumnIndex("name")))) {
                        isPresent = true;
                        break;
                    }
                    cursor.moveToNext();
                }

            } finally {
                // Runs even when the query or a read throws, so the cursor is released on every
                // path.
                if (cursor != null) cursor.close();
            }

            return isPresent;
        }

        /**
         * Creates all 18 tables at the latest schema in one pass, for a brand-new file. Columns
         * that onUpgrade adds are already in these definitions, so a new install needs no upgrade
         * step. A SQLException is logged and not rethrown, and the statements after the failing
         * one do not run.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            try {

                // itemcode is UNIQUE, so inserting a second article with the same code fails.
                // category_id refers to CATEGORY by value only, since no foreign key is declared
                // in any table here.
                db.execSQL("CREATE TABLE ARTICLE (id INTEGER PRIMARY KEY, itemcode TEXT UNIQUE NOT NULL, description TEXT NOT NULL, " +
                        "category_id INTEGER NOT NULL, currency TEXT NOT NULL, normalprice REAL NOT NULL, promoprice REAL NOT NULL, " +
                        "wholesaleprice REAL NOT NULL DEFAULT 0, wholesalepromoprice REAL NOT NULL DEFAULT 0, " +
                        "cost REAL NOT NULL DEFAULT 0, uom TEXT NOT NULL DEFAULT '', " +
                        "note TEXT, tax REAL, quantity REAL, nonstock INT NOT NULL DEFAULT 0, update_time TEXT)");

                db.execSQL("CREATE TABLE CATEGORY (id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)");

                // docnum is UNIQUE across all SALES rows. The line table SALESLINE points back to
                // its header through sales_id, and PAYMENT points back the same way.
                db.execSQL("CREATE TABLE SALES (id INTEGER PRIMARY KEY, partner_id INTEGER, type TEXT NOT NULL, docnum TEXT UNIQUE NOT NULL, " +
                        "docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, grossamount REAL NOT NULL, netamount REAL NOT NULL, " +
                        "tax REAL NOT NULL, totalamount REAL NOT NULL, totalcost REAL NOT NULL DEFAULT 0, createtime TEXT NOT NULL, reference TEXT)");

                db.execSQL("CREATE TABLE SALESLINE (id INTEGER PRIMARY KEY, sales_id INTEGER NOT NULL, lineno INTEGER NOT NULL, " +
                        "article_id INTEGER NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL, cost REAL NOT NULL DEFAULT 0, " +
                        "discount REAL NOT NULL, pricetype INTEGER NOT NULL DEFAULT 0, tax REAL NOT NULL, amount REAL NOT NULL, note TEXT)");

                db.execSQL("CREATE TABLE PAYMENT (id INTEGER PRIMARY KEY, sales_id INTEGER NOT NULL, " +
                        "type TEXT, cardno TEXT, cardname TEXT, amount REAL NOT NULL, changes REAL NOT NULL, paid REAL NOT NULL)");

                // GR and GI have identical layouts. Their line tables use gr_id and gi_id to point
                // back to their headers.
                db.execSQL("CREATE TABLE GR (id INTEGER PRIMARY KEY, partner_id INTEGER, docnum TEXT UNIQUE NOT NULL, " +
                        "docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, totalamount REAL NOT NULL, createtime TEXT NOT NULL)");

                db.execSQL("CREATE TABLE GRLINE (id INTEGER PRIMARY KEY, gr_id INTEGER NOT NULL, lineno INTEGER NOT NULL, " +
                        "article_id INTEGER NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL, " +
                        "cost REAL NOT NULL DEFAULT 0, amount REAL NOT NULL, note TEXT)");

                db.execSQL("CREATE TABLE GI (id INTEGER PRIMARY KEY, partner_id INTEGER, docnum TEXT UNIQUE NOT NULL, " +
                        "docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, totalamount REAL NOT NULL, createtime TEXT NOT NULL)");

                db.execSQL("CREATE TABLE GILINE (id INTEGER PRIMARY KEY, gi_id INTEGER NOT NULL, lineno INTEGER NOT NULL, " +
                        "article_id INTEGER NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL, " +
                        "cost REAL NOT NULL DEFAULT 0, amount REAL NOT NULL, note TEXT)");

                // One row per stock movement, keyed by transtype, document number and line number.
                // cmethod defaults to 'S', the same default the version 16 upgrade step uses.
                db.execSQL("CREATE TABLE INVTRANS (id INTEGER PRIMARY KEY, transtype TEXT NOT NULL, docdate TEXT NOT NULL, " +
                        "docnum TEXT NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, " +
                        "cost REAL NOT NULL DEFAULT 0, cmethod TEXT NOT NULL DEFAULT 'S', createtime TEXT NOT NULL)");

                // Balances are stored per article per mon and year. There is no uniqueness
                // constraint on that combination.
                db.execSQL("CREATE TABLE INVBAL (id INTEGER PRIMARY KEY, mon INT NOT NULL, year INT NOT NULL, " +
                        "article_id INTEGER NOT NULL, quantity REAL NOT NULL, docdate TEXT NOT NULL, createtime TEXT NOT NULL)");

                // HOLD has the same shape as SALES except that docnum is not UNIQUE, and it has no
                // totalcost or reference column.
                db.execSQL("CREATE TABLE HOLD (id INTEGER PRIMARY KEY, partner_id INTEGER, type TEXT NOT NULL, docnum TEXT NOT NULL, " +
                        "docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, grossamount REAL NOT NULL, netamount REAL NOT NULL, " +
                        "tax REAL NOT NULL, totalamount REAL NOT NULL, createtime TEXT NOT NULL)");

                db.execSQL("CREATE TABLE HOLDLINE (id INTEGER PRIMARY KEY, hold_id INTEGER NOT NULL, lineno INTEGER NOT NULL, " +
                        "article_id INTEGER NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL, discount REAL NOT NULL, " +
                        "pricetype INTEGER NOT NULL DEFAULT 0, tax REAL NOT NULL, amount REAL NOT NULL, note TEXT)");

                db.execSQL("CREATE TABLE PARTNER (id INTEGER PRIMARY KEY, email TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, " +
                        "address TEXT, city TEXT, state TEXT, country TEXT, postal TEXT, phone TEXT, fax TEXT)");

                db.execSQL("CREATE TABLE ACCOUNT (id INTEGER PRIMARY KEY, name TEXT NOT NULL, no TEXT NOT NULL, " +
                        "cashdef INTEGER NOT NULL DEFAULT 0, carddef INTEGER NOT NULL DEFAULT 0, balance REAL NOT NULL)");

                db.execSQL("CREATE TABLE ACCTRANS (id INTEGER PRIMARY KEY, transdate TEXT NOT NULL, reference TEXT NOT NULL, " +
                        "transtype TEXT NOT NULL, account_id INTEGER NOT NULL, amount REAL NOT NULL, createtime TEXT NOT NULL)");

                // Every column except id and last_sync_date has a default or is key_report. An
                // insert therefore needs only key_report.
                db.execSQL("CREATE TABLE REPORT_SUMMARY (id INTEGER PRIMARY KEY, key_report TEXT NOT NULL, value_report_string TEXT NOT NULL DEFAULT '', " +
                        "value_report_number INTEGER NOT NULL DEFAULT 0, mon INT NOT NULL DEFAULT 0, year INT NOT NULL DEFAULT 0, " +
                        "last_sync_date TEXT, is_synced INT NOT NULL DEFAULT 0 )");

                db.execSQL("CREATE TABLE MIGRATION_INFO (id INTEGER PRIMARY KEY, key_report TEXT NOT NULL, " +
                        "value_string TEXT NOT NULL DEFAULT '', value_int INTEGER NOT NULL DEFAULT 0 )");

            } catch (SQLException e) {
                Log.e(AppDatabase.class.getName(), "Failed executing create db query", e);
            }

        }

        @Override
        public void onOpen(SQLiteDatabase db) {

            // The parent onOpen runs first. Write-ahead logging is then disabled on API 28
            // (Android 9) and later.
            super.onOpen(db);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                db.disableWriteAheadLogging();
            }
        }

        /**
         * Steps are keyed on newVersion alone, not oldVersion. Any upgrade to 29 therefore runs
         * every step in order, from 15 through 29. For example, coming from version 20 reruns the
         * 15, 16, 19 and 20 steps, and each finds its table or column present and skips it. Steps
         * are cumulative, so a new step must stay guarded the same way.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            try {

                if (newVersion >= 15) {

                    // A row from sqlite_master means the table exists, and a count of zero
                    // triggers the CREATE. The CREATE text matches onCreate's definition of the
                    // table.
                    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='HOLD'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE HOLD (id INTEGER PRIMARY KEY, partner_id INTEGER, type TEXT NOT NULL, docnum TEXT NOT NULL, " +
                                "docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, grossamount REAL NOT NULL, netamount REAL NOT NULL, " +
                                "tax REAL NOT NULL, totalamount REAL NOT NULL, createtime TEXT NOT NULL)");

                    }

                    cursor.close();

                    cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='HOLDLINE'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE HOLDLINE (id INTEGER PRIMARY KEY, hold_id INTEGER NOT NULL, lineno INTEGER NOT NULL, " +
                                "article_id INTEGER NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL, discount REAL NOT NULL, " +
                                "pricetype INTEGER NOT NULL DEFAULT 0, tax REAL NOT NULL, amount REAL NOT NULL, note TEXT)");

                    }

                    cursor.close();

                }

                if (newVersion >= 16) {

                    // SQLite accepts ADD COLUMN with NOT NULL only when a non-null DEFAULT is
                    // given. That default also fills existing rows, so older articles and lines
                    // get cost 0.
                    if (!columnExists(db, "ARTICLE", "cost")) {
                        db.execSQL("ALTER TABLE ARTICLE ADD COLUMN cost REAL NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "SALES", "totalcost")) {
                        db.execSQL("ALTER TABLE SALES ADD COLUMN totalcost REAL NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "SALESLINE", "cost")) {
                        db.execSQL("ALTER TABLE SALESLINE ADD COLUMN cost REAL NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "GRLINE", "cost")) {
                        db.execSQL("ALTER TABLE GRLINE ADD COLUMN cost REAL NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "GILINE", "cost")) {
                        db.execSQL("ALTER TABLE GILINE ADD COLUMN cost REAL NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "INVTRANS", "cost")) {
                        db.execSQL("ALTER TABLE INVTRANS ADD COLUMN cost REAL NOT NULL DEFAULT 0");
                    }

                    // Existing inventory rows get cmethod 'S', the same value onCreate uses as the
                    // default.
                    if (!columnExists(db, "INVTRANS", "cmethod")) {
                        db.execSQL("ALTER TABLE INVTRANS ADD COLUMN cmethod TEXT NOT NULL DEFAULT 'S'");
                    }

                }

                if (newVersion >= 19) {

                    // Creates PARTNER if it is absent, then adds a nullable partner_id to SALES,
                    // GR and HOLD. Rows that already exist get null there.
                    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='PARTNER'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE PARTNER (id INTEGER PRIMARY KEY, email TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, " +
                                "address TEXT, city TEXT, state TEXT, country TEXT, postal TEXT, phone TEXT, fax TEXT)");

                    }

                    cursor.close();

                    if (!columnExists(db, "SALES", "partner_id")) {
                        db.execSQL("ALTER TABLE SALES ADD COLUMN partner_id INTEGER");
                    }

                    if (!columnExists(db, "GR", "partner_id")) {
                        db.execSQL("ALTER TABLE GR ADD COLUMN partner_id INTEGER");
                    }

                    if (!columnExists(db, "HOLD", "partner_id")) {
                        db.execSQL("ALTER TABLE HOLD ADD COLUMN partner_id INTEGER");
                    }

                }

                if (newVersion >= 20) {

                    // Existing articles get an empty uom string.
                    if (!columnExists(db, "ARTICLE", "uom")) {
                        db.execSQL("ALTER TABLE ARTICLE ADD COLUMN uom TEXT NOT NULL DEFAULT ''");
                    }

                }

                if (newVersion >= 22) {

                    if (!columnExists(db, "ARTICLE", "wholesaleprice")) {
                        db.execSQL("ALTER TABLE ARTICLE ADD COLUMN wholesaleprice REAL NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "ARTICLE", "wholesalepromoprice")) {
                        db.execSQL("ALTER TABLE ARTICLE ADD COLUMN wholesalepromoprice REAL NOT NULL DEFAULT 0");
                    }

                    // Existing sales and hold lines get pricetype 0, the same default that
                    // onCreate declares.
                    if (!columnExists(db, "SALESLINE", "pricetype")) {
                        db.execSQL("ALTER TABLE SALESLINE ADD COLUMN pricetype INTEGER NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "HOLDLINE", "pricetype")) {
                        db.execSQL("ALTER TABLE HOLDLINE ADD COLUMN pricetype INTEGER NOT NULL DEFAULT 0");
                    }

                }

                if (newVersion >= 23) {

                    // ACCOUNT and ACCTRANS are created independently. A database that has one of
                    // them keeps it and gets only the other.
                    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='ACCOUNT'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE ACCOUNT (id INTEGER PRIMARY KEY, name TEXT NOT NULL, no TEXT NOT NULL, " +
                                "cashdef INTEGER NOT NULL DEFAULT 0, carddef INTEGER NOT NULL DEFAULT 0, balance REAL NOT NULL)");

                    }

                    cursor.close();

                    cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='ACCTRANS'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE ACCTRANS (id INTEGER PRIMARY KEY, transdate TEXT NOT NULL, reference TEXT NOT NULL, " +
                                "transtype TEXT NOT NULL, account_id INTEGER NOT NULL, amount REAL NOT NULL, createtime TEXT NOT NULL)");

                    }

                    cursor.close();

                }

                if (newVersion >= 24) {

                    // nonstock is filled with 0 for older articles. SALES.reference is nullable,
                    // so existing sales get null there.
                    if (!columnExists(db, "ARTICLE", "nonstock")) {
                        db.execSQL("ALTER TABLE ARTICLE ADD COLUMN nonstock INT NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(db, "SALES", "reference")) {
                        db.execSQL("ALTER TABLE SALES ADD COLUMN reference TEXT");
                    }

                }

                if (newVersion >= 25) {

                    // Repeats the PARTNER check from the version 19 step, which finds the table
                    // already present once that step has run. It then adds partner_id to GI.
                    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='PARTNER'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE PARTNER (id INTEGER PRIMARY KEY, email TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, " +
                                "address TEXT, city TEXT, state TEXT, country TEXT, postal TEXT, phone TEXT, fax TEXT)");

                    }

                    cursor.close();

                    if (!columnExists(db, "GI", "partner_id")) {
                        db.execSQL("ALTER TABLE GI ADD COLUMN partner_id INTEGER");
                    }

                }

                if (newVersion >= 26) {

                    // Creates REPORT_SUMMARY with the same definition as onCreate when the table
                    // is absent.
                    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='REPORT_SUMMARY'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE REPORT_SUMMARY (id INTEGER PRIMARY KEY, key_report TEXT NOT NULL, value_report_string TEXT NOT NULL DEFAULT '', " +
                                "value_report_number INTEGER NOT NULL DEFAULT 0, mon INT NOT NULL DEFAULT 0, year INT NOT NULL DEFAULT 0, " +
                                "last_sync_date TEXT, is_synced INT NOT NULL DEFAULT 0 )");

                    }

                    cursor.close();

                }

                if (newVersion >= 27) {

                    // update_time has no default, so existing articles get null there.
                    if (!columnExists(db, "ARTICLE", "update_time")) {
                        db.execSQL("ALTER TABLE ARTICLE ADD COLUMN update_time TEXT");
                    }

                }

                if (newVersion >= 29) {

                    // The last step creates MIGRATION_INFO when it is absent, matching the table
                    // that onCreate makes.
                    Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='MIGRATION_INFO'", null);

                    if (!(cursor.getCount() > 0)) {

                        db.execSQL("CREATE TABLE MIGRATION_INFO (id INTEGER PRIMARY KEY, key_report TEXT NOT NULL, " +
                                "value_string TEXT NOT NULL DEFAULT '', value_int INTEGER NOT NULL DEFAULT 0 )");

                    }

                    cursor.close();

                }

            } catch (SQLException e) {
                // One failed statement skips every later step. The error is logged and rethrown,
                // so the helper does not record the new version.
                Log.e(AppDatabase.class.getName(), "Failed executing drop table sql command", e);
                throw e;
            }

        }

    }

}
