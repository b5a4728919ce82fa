/*
 * Tests the application's data layer on Robolectric against the real application object and
 * AppDatabase.getInstance, with CoreTestDatabase.reset called before and after every test. The
 * tests cover startup settings, schema creation and upgrade, saving a sale with its stock moves
 * and rollback, holds, partners, categories, accounts and monthly report summaries. The helpers
 * newArticle, newPartner and newSale build fixtures through the same DAOs under test, so a fault
 * in those DAOs can fail several tests at once.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.reflect.TypeToken;
import com.rallalin.ireap.model.Account;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.CurrencyExchangeRate;
import com.rallalin.ireap.model.Hold;
import com.rallalin.ireap.model.InvTrans;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.ReportSummary;
import com.rallalin.ireap.model.Sales;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreDataTest {

    private iReapApplication app;

    @Before
    public void setUp() {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        // Called in both setUp and tearDown, so every test starts and ends with a reset.
        CoreTestDatabase.reset();
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /** onCreate ran whole: formats, settings from the (default) preferences, report files, Gson, Remote Config defaults. */
    @Test
    public void appStartSetsFormatsSettingsAndGson() {
        assertEquals("yyyy-MM-dd", app.getDateFormat().toPattern());
        // 1234.4 prints as "1,234": the default amount format groups thousands and drops the
        // fraction.
        assertEquals("1,234", app.getAmountFormat().format(1234.4));
        assertEquals("IDR", app.getCurrency());
        assertEquals("Store", app.getStoreName());
        assertEquals("Moving Average", MovingAverageSettings.getInstance().getCostingMethod());
        assertTrue(new File(app.getFilesDir(), "salesreport.csv").exists());

        // The Remote Config default is a JSON array, parsed with the app's Gson into
        // CurrencyExchangeRate objects; the first entry is USD at 16000.
        List<CurrencyExchangeRate> rates = app.getGson().fromJson(
                FirebaseRemoteConfig.getInstance().getString("currency_exchange_rate"),
                new TypeToken<List<CurrencyExchangeRate>>() {}.getType());
        assertEquals("USD", rates.get(0).getCurrency());
        assertEquals(16000, rates.get(0).getValue(), 0);
    }

    @Test
    public void databaseIsCreatedAtCurrentVersion() {
        AppDatabase db = AppDatabase.getInstance(app);

        assertTrue(db.isDatabaseOpen());
        // 29 is the version a new database is created at.
        assertEquals(29, db.getReadableDatabase().getVersion());
        assertTrue(tableExists(db.getReadableDatabase(), "MIGRATION_INFO"));
        assertFalse(db.articleDao.hasArticles());
    }

    /** A version 14 file (before HOLD, PARTNER, ACCOUNT, ...) is upgraded on open and keeps its rows. */
    @Test
    public void databaseIsUpgradedFromVersion14() {
        // The old file is written at the path AppDatabase opens, before getInstance runs, so
        // opening it has to upgrade it from version 14.
        File file = app.getDatabasePath("IREAP");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE ARTICLE (id INTEGER PRIMARY KEY, itemcode TEXT UNIQUE NOT NULL, description TEXT NOT NULL, "
                + "category_id INTEGER NOT NULL, currency TEXT NOT NULL, normalprice REAL NOT NULL, promoprice REAL NOT NULL, "
                + "note TEXT, tax REAL, quantity REAL)");
        old.execSQL("CREATE TABLE CATEGORY (id INTEGER PRIMARY KEY, name TEXT UNIQUE NOT NULL)");
        old.execSQL("CREATE TABLE SALES (id INTEGER PRIMARY KEY, type TEXT NOT NULL, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, "
                + "note TEXT, totalquantity REAL NOT NULL, grossamount REAL NOT NULL, netamount REAL NOT NULL, tax REAL NOT NULL, "
                + "totalamount REAL NOT NULL, createtime TEXT NOT NULL)");
        old.execSQL("CREATE TABLE SALESLINE (id INTEGER PRIMARY KEY, sales_id INTEGER NOT NULL, lineno INTEGER NOT NULL, "
                + "article_id INTEGER NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL, discount REAL NOT NULL, tax REAL NOT NULL, "
                + "amount REAL NOT NULL, note TEXT)");
        old.execSQL("CREATE TABLE PAYMENT (id INTEGER PRIMARY KEY, sales_id INTEGER NOT NULL, type TEXT, cardno TEXT, cardname TEXT, "
                + "amount REAL NOT NULL, changes REAL NOT NULL, paid REAL NOT NULL)");
        for (String t : new String[] { "GR", "GI" }) {
            old.execSQL("CREATE TABLE " + t + " (id INTEGER PRIMARY KEY, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, note TEXT, "
                    + "totalquantity REAL NOT NULL, totalamount REAL NOT NULL, createtime TEXT NOT NULL)");
        }
        old.execSQL("CREATE TABLE GRLINE (id INTEGER PRIMARY KEY, gr_id INTEGER NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, "
                + "quantity REAL NOT NULL, price REAL NOT NULL, amount REAL NOT NULL, note TEXT)");
        old.execSQL("CREATE TABLE GILINE (id INTEGER PRIMARY KEY, gi_id INTEGER NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, "
                + "quantity REAL NOT NULL, price REAL NOT NULL, amount REAL NOT NULL, note TEXT)");
        old.execSQL("CREATE TABLE INVTRANS (id INTEGER PRIMARY KEY, transtype TEXT NOT NULL, docdate TEXT NOT NULL, docnum TEXT NOT NULL, "
                + "lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, createtime TEXT NOT NULL)");
        old.execSQL("CREATE TABLE INVBAL (id INTEGER PRIMARY KEY, mon INT NOT NULL, year INT NOT NULL, article_id INTEGER NOT NULL, "
                + "quantity REAL NOT NULL, docdate TEXT NOT NULL, createtime TEXT NOT NULL)");
        old.execSQL("INSERT INTO CATEGORY (id, name) VALUES (1, 'Drinks')");
        old.execSQL("INSERT INTO ARTICLE (id, itemcode, description, category_id, currency, normalprice, promoprice, quantity) "
                + "VALUES (1, 'A1', 'Tea', 1, 'IDR', 5000, 0, 4)");
        // Marks the file as the old schema; closing it lets AppDatabase open it afresh.
        old.setVersion(14);
        old.close();

        AppDatabase db = AppDatabase.getInstance(app);

        assertEquals(29, db.getReadableDatabase().getVersion());
        // Each of these tables is missing from the version 14 file, so each must have been created
        // by the upgrade.
        for (String t : new String[] { "HOLD", "HOLDLINE", "PARTNER", "ACCOUNT", "ACCTRANS", "REPORT_SUMMARY", "MIGRATION_INFO" }) {
            assertTrue(t, tableExists(db.getReadableDatabase(), t));
        }
        Article tea = db.articleDao.findArticleById(1);
        assertEquals("Tea", tea.getDescription());
        assertEquals(4, tea.getQuantity(), 0);
        // The version 14 ARTICLE table had no unit of measure, so the upgraded row reads back as
        // an empty uom and as a stock-kept article.
        assertEquals("", tea.getUom());
        assertFalse(tea.isNonStock());
    }

    /** A cash sale saved by SalesDao lowers the article's stock and writes INVTRANS and INVBAL. */
    @Test
    public void savedSaleMovesStock() throws Exception {
        AppDatabase db = AppDatabase.getInstance(app);
        Article tea = newArticle(db, "A1", 10);
        Partner customer = newPartner(db, "Budi", "CUSTOMER");

        // Today's date is used because the balance check below looks up the current month.
        Date today = new Date();
        Sales sale = newSale(tea, 3, "S001", today);
        sale.setPartner(customer);
        // Tax is set on the line after it exists, to check that it survives the round trip through
        // the database.
        sale.getLines().get(0).setTax(2);
        db.salesDao.saveSales(sale);

        // 10 in stock minus 3 sold leaves 7.
        assertEquals(7, db.articleDao.findArticleById(tea.getId()).getQuantity(), 0);
        List<InvTrans> trans = db.invTransDao.findAll();
        assertEquals(1, trans.size());
        assertEquals("SALES", trans.get(0).getTransType());
        assertEquals(-3, trans.get(0).getQuantity(), 0);
        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 month that findBalance
        // takes. The month's INVBAL row holds only the -3 movement, not the 10 on hand.
        assertEquals(-3, db.invBalanceDao.findBalance(tea, cal.get(Calendar.MONTH) + 1, cal.get(Calendar.YEAR)).getQuantity(), 0);

        Sales read = db.salesDao.getSalesByDocNum("S001");
        assertEquals("Budi", read.getPartner().getName());
        assertEquals(3, read.getLines().get(0).getQuantity(), 0);
        assertEquals(2, read.getLines().get(0).getTax(), 0);
        // Being linked to a sale puts the partner in use, unlike the partner in
        // partnerIsSavedUpdatedAndListedByType that no sale refers to.
        assertTrue(db.partnerDao.isPartnerInUse(customer));
    }

    /** A sale that fails half way (no payment) is rolled back whole: no stock move, no INVTRANS, no SALES row. */
    @Test
    public void failedSaleLeavesStockAndTablesUntouched() {
        AppDatabase db = AppDatabase.getInstance(app);
        Article tea = newArticle(db, "A1", 10);
        Sales sale = newSale(tea, 3, "S001", new Date());
        // Without a payment saveSales fails, and the assertions below show that nothing written
        // before the failure remains.
        sale.setPayment(null);

        try {
            db.salesDao.saveSales(sale);
            fail("a sale without payment must not be saved");
        } catch (Exception expected) {
        }

        assertEquals(10, db.articleDao.findArticleById(tea.getId()).getQuantity(), 0);
        assertEquals(0, db.invTransDao.count2());
        assertFalse(db.salesDao.hasSales());
    }

    @Test
    public void holdIsSavedAndFoundAgain() throws Exception {
        AppDatabase db = AppDatabase.getInstance(app);
        Article tea = newArticle(db, "A1", 10);
        // A fixed date, so that exists and findByDocNumAndDate match it exactly.
        Date today = new SimpleDateFormat("yyyy-MM-dd").parse("2024-05-02");
        Sales sale = newSale(tea, 2, "S001", today);

        Hold hold = new Hold();
        hold.setDocNum("H1");
        hold.setDocDate(today);
        hold.setCreateTime(new Date());
        hold.setType(sale.getType());
        hold.setNote("");
        hold.getLines().add(new Hold.Line(hold, sale.getLines().get(0)));
        // recalculate runs after the line is added, so the totals are set before save: 2 teas at
        // 5000 give 10000.
        hold.recalculate();
        db.holdRepository.save(hold);

        assertTrue(db.holdRepository.exists("H1", today));
        Hold found = db.holdRepository.findByDocNumAndDate(today, "H1");
        assertEquals(1, found.getLines().size());
        assertEquals("A1", found.getLines().get(0).getArticle().getItemCode());
        assertEquals(10000, found.getTotalAmount(), 0);
        // No partner was set on the hold, so none is read back.
        assertNull(found.getPartner());

        db.holdRepository.deleteHold(found);
        // Deleting the only hold of that date leaves the list for that date empty.
        assertTrue(db.holdRepository.listByDate(today).isEmpty());
    }

    @Test
    public void partnerIsSavedUpdatedAndListedByType() {
        AppDatabase db = AppDatabase.getInstance(app);
        Partner customer = newPartner(db, "Budi", "CUSTOMER");
        newPartner(db, "Agus", "SUPPLIER");

        customer.setCity("Bandung");
        // Saving a partner that already has an id updates it rather than adding a second customer,
        // as the count of one below shows.
        db.partnerDao.savePartner(customer);

        List<Partner> customers = db.partnerDao.getPartnersByType("CUSTOMER");
        assertEquals(1, customers.size());
        assertEquals("Bandung", db.partnerDao.findPartnerById(customer.getId()).getCity());
        assertEquals("Agus", db.partnerDao.findPartner("Agus", "SUPPLIER").getName());
        assertTrue(db.partnerDao.hasSupplier());
        assertFalse(db.partnerDao.isPartnerInUse(customer));
    }

    /** Articles find their category by name through ArticleDao.saveArticle; a used category cannot be deleted. */
    @Test
    public void categoryIsCreatedWithArticleAndGuardedWhileUsed() {
        AppDatabase db = AppDatabase.getInstance(app);
        Article tea = new Article("A1", "Tea", "IDR", 5000);
        Category drinks = new Category();
        drinks.setName("Drinks");
        tea.setCategory(drinks);
        // Drinks has no id when passed in, yet afterwards exactly one CATEGORY row exists and the
        // article points to it.
        db.articleDao.saveArticle(tea);

        Category stored = db.categoryDao.findByName("Drinks");
        assertEquals(stored.getId(), db.articleDao.findArticleById(tea.getId()).getCategory().getId());
        assertEquals(1, db.categoryDao.findAll().size());
        // The stored article refers to this category, so canDelete refuses.
        assertFalse(db.categoryDao.canDelete(stored));
    }

    @Test
    public void accountsAreInsertedAndDefaultsKnown() {
        AppDatabase db = AppDatabase.getInstance(app);
        Account cash = new Account();
        cash.setName("Cash");
        // Only the cash account is flagged as a default; the bank account keeps the Account
        // defaults.
        cash.setCashDef(1);
        db.accountDao.insert(cash);
        Account bank = new Account();
        bank.setName("Bank");
        bank.setNo("B0001");
        db.accountDao.insert(bank);

        assertTrue(db.accountDao.hasAccounts());
        assertEquals(2, db.accountDao.getAll().size());
        assertTrue(db.accountDao.isDefault(cash));
        assertFalse(db.accountDao.isDefault(bank));
    }

    /** The month's sales aggregates feed a REPORT_SUMMARY row that stays pending until uploaded. */
    @Test
    public void reportSummaryReadsMonthlySalesAndKeepsPendingRows() throws Exception {
        AppDatabase db = AppDatabase.getInstance(app);
        Article tea = newArticle(db, "A1", 10);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        // The dates sit on the month edges: 31 and 1 March fall inside March's "-01" to "-31" text
        // bounds, and 1 April does not.
        db.salesDao.saveSales(newSale(tea, 1, "S001", f.parse("2024-03-31")));
        db.salesDao.saveSales(newSale(tea, 2, "S002", f.parse("2024-03-01")));
        db.salesDao.saveSales(newSale(tea, 4, "S003", f.parse("2024-04-01")));

        // 1 plus 2 teas at 5000 give 15000; the April sale is left out.
        assertEquals(15000, db.reportSummaryDao.getSalesSummary(3, 2024).getAmount(), 0);
        assertEquals(2, db.reportSummaryDao.countSalesTransactions(3, 2024));
        // February has no sales, so the result is null rather than a zero amount.
        assertNull(db.reportSummaryDao.getSalesSummary(2, 2024));

        ReportSummary amount = new ReportSummary();
        amount.setKeyReport("AMOUNT");
        amount.setValueReportNumber(15000);
        amount.setMon(3);
        amount.setYear(2024);
        // The new row is not marked synced, so getPendingSummaries lists it.
        db.reportSummaryDao.insertReportSummary(amount);

        // findReportSummary takes the year before the month, the reverse of the sales methods
        // above.
        assertEquals(15000, db.reportSummaryDao.findReportSummary("AMOUNT", 2024, 3).getValueReportNumber());
        assertEquals(1, db.reportSummaryDao.getPendingSummaries().size());
        db.reportSummaryDao.deleteById(amount.getId());
        assertTrue(db.reportSummaryDao.getPendingSummaries().isEmpty());
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        // sqlite_master has one row per table, so any matching row means the table exists.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    private static Article newArticle(AppDatabase db, String code, double quantity) {
        Category drinks = new Category();
        drinks.setName("Drinks");
        // Inserts a new Drinks category on every call; each test here calls it at most once.
        db.categoryDao.insert(drinks);
        Article a = new Article(code, "Tea", "IDR", 5000);
        a.setCategory(drinks);
        a.setQuantity(quantity);
        db.articleDao.insertArticle(a);
        // Read back from the database, so the caller gets the article as stored, with its new id.
        return db.articleDao.findArticleById(a.getId());
    }

    private static Partner newPartner(AppDatabase db, String name, String type) {
        Partner p = new Partner();
        p.setName(name);
        p.setType(type);
        db.partnerDao.savePartner(p);
        return p;
    }

    private static Sales newSale(Article article, double qty, String docNum, Date date) {
        Sales sale = new Sales();
        sale.setDocNum(docNum);
        sale.setDocDate(date);
        sale.setCreateTime(new Date());
        // One line at the normal price with no discount; the cash payment covers the total
        // exactly, so no change is due.
        sale.addLine(article, qty, article.getNormalPrice(), 0, "");
        Payment cash = new Payment();
        // Set after addLine, so getTotalAmount already includes the line.
        cash.setAmount(sale.getTotalAmount());
        cash.setPaid(sale.getTotalAmount());
        sale.setPayment(cash);
        return sale;
    }
}
