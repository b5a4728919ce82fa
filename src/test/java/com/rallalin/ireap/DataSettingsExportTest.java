/*
 * Tests the export screen, which writes eleven pipe-separated CSV tables into a zip under
 * Downloads/ireap, and the content provider through which the Pro app reads tables and settings.
 * The export helper taps the button, polls toasts until the finished message and returns the zip
 * path. The lines helper reads one entry back as UTF-8 lines. One test seeds 10 000 stock
 * transactions to switch the export to rebuilding stock as receipt and issue documents. Another
 * queues the AsyncTask work so the export runs after the screen is destroyed, and one calls the
 * document-number builders directly.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Export for migration to the Pro app and the migration content provider.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsExportTest {

    private iReapApplication app;
    private AppDatabase db;

    /**
     * The singleton is reset before getInstance so this test gets its own database, then seeded
     * with A1, A2 and two customers.
     */
    @Before
    public void setUp() throws Exception {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        CoreTestDatabase.reset();
        db = AppDatabase.getInstance(app);
        DataTestData.articlesAndCustomers(db);
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /** The eleven CSV files are zipped into Downloads/ireap/ireap.zip; the screen's links and (empty) video list. */
    @Test
    public void exportZipsTheElevenFiles() throws Exception {
        // Adds the documents numbered S001, G001 and I001 checked below; invtrans.csv then holds a
        // header and three rows.
        DataTestData.movements(db);
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class).setup().get();
        // With this data the label is hidden and the video list adapter holds no items.
        assertEquals(View.GONE, activity.findViewById(R.id.umkm_label).getVisibility());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.videos_recycle_view)).getAdapter().getItemCount());

        File zipFile = export(activity);
        // The ireap folder must contain only the zip, so no CSV files are left beside it.
        assertEquals(Collections.singletonList("ireap.zip"), Arrays.asList(zipFile.getParentFile().list()));
        try (ZipFile zip = new ZipFile(zipFile)) {
            List<String> names = new ArrayList<>();
            for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                names.add(e.nextElement().getName());
            }
            // Entry order is asserted too, not just the set of names.
            assertEquals(Arrays.asList("category.csv", "article.csv", "partner.csv", "sales.csv", "salesline.csv",
                    "gr.csv", "grline.csv", "gi.csv", "giline.csv", "invtrans.csv", "invbalance.csv"), names);

            List<String> articles = lines(zip, "article.csv");
            assertEquals("id|category_id|itemcode|description|normalprice|promoprice|wholesaleprice|wholesalepromoprice|cost|uom|currency|quantity|tax|note|nonstock",
                    articles.get(0));
            assertEquals(3, articles.size());
            assertTrue(articles.get(2).startsWith(db.articleDao.findArticleByItemCode("A2").getId() + "|"));
            assertTrue(articles.get(2).contains("|A2|Coffee|8000.0|"));

            List<String> partners = lines(zip, "partner.csv");
            assertEquals("id|email|name|type|address|city|state|country|postal|phone|fax", partners.get(0));
            assertTrue(partners.get(1).contains("|budi@example.com|Budi|CUSTOMER||Bandung|"));
            // split with limit -1 keeps trailing empty fields, so the count of 11 shows empty
            // columns such as the blank address are still written.
            assertEquals(11, partners.get(1).split("\\|", -1).length);

            assertTrue(lines(zip, "sales.csv").get(1).contains("|S001|"));
            assertTrue(lines(zip, "gr.csv").get(1).contains("|G001|"));
            assertTrue(lines(zip, "gi.csv").get(1).contains("|I001|"));
            assertEquals(4, lines(zip, "invtrans.csv").size());
        }

        // The open-app button must open the Pro app's store page; the website button must start
        // ACTION_VIEW on an https address.
        activity.findViewById(R.id.open_app_button).performClick();
        assertEquals(Uri.parse("market://details?id=com.rallalin.ireappro"), shadowOf(activity).getNextStartedActivity().getData());
        activity.findViewById(R.id.website_button).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https", web.getData().getScheme());
    }

    /**
     * From 10 000 stock transactions on, stock moves over as receipts and issues rebuilt from the
     * article quantities: fractional quantities count, and a non-stock last article loses nothing.
     */
    @Test
    public void manyTransactionsExportStockAsRebuiltDocuments() throws Exception {
        // A recursive CTE inserts 10 000 sales lines, x running from 1 to 10000, each taking one
        // unit of article id 1; that count reaches the point where stock is exported as rebuilt
        // documents instead of transactions.
        db.getWritableDatabase().execSQL("WITH RECURSIVE n(x) AS (SELECT 1 UNION ALL SELECT x + 1 FROM n WHERE x < 10000) "
                + "INSERT INTO INVTRANS (transtype, docdate, docnum, lineno, article_id, quantity, createtime) "
                + "SELECT 'SALES', '2024-01-01', 'S' || x, 1, 1, -1, '2024-01-01 00:00:00' FROM n");
        // A negative fractional stock on A2 must come out as an issue line of 0.5.
        db.getWritableDatabase().execSQL("UPDATE ARTICLE SET quantity = -0.5 WHERE itemcode = 'A2'");
        // A3 is the last article, non-stock with quantity 3; the receipt and issue files each hold
        // only a header and one line, so it adds no line of its own.
        com.rallalin.ireap.model.Article milk = new com.rallalin.ireap.model.Article("A3", "Milk", "IDR", 7000);
        milk.setCategory(db.articleDao.findArticleByItemCode("A1").getCategory());
        milk.setNonStock(true);
        milk.setQuantity(3);
        db.articleDao.insertArticle(milk);

        try (ZipFile zip = new ZipFile(export(Robolectric.buildActivity(ExportActivity.class).setup().get()))) {
            // In this mode no sales.csv entry is written.
            assertEquals(null, zip.getEntry("sales.csv"));
            List<String> receiptLines = lines(zip, "grline.csv");
            assertEquals(2, receiptLines.size());
            assertTrue(receiptLines.get(1).startsWith("G" + new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()) + "001|1|A1|10.0|"));
            List<String> issueLines = lines(zip, "giline.csv");
            assertEquals(2, issueLines.size());
            assertTrue(issueLines.get(1).contains("|A2|0.5|"));
            // invtrans.csv holds the header plus one row for each rebuilt line, three lines in
            // all.
            assertEquals(3, lines(zip, "invtrans.csv").size());
        }
    }

    /** The export runs on to its file when the screen is left, or turned, while it works. */
    @Test
    public void exportFinishesAfterTheScreenIsLeft() {
        // AsyncTask work is collected in the list instead of run, so the screen can be paused,
        // stopped and destroyed before the export body executes.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<ExportActivity> screen = Robolectric.buildActivity(ExportActivity.class).setup();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        screen.get().findViewById(R.id.export_button).performClick();
        screen.pause().stop().destroy();
        // Running the queued export after destroy must still write the zip without throwing.
        tasks.get(0).run();
        assertTrue(new File(new File(downloads, "ireap"), "ireap.zip").exists());
    }

    /** Taps Export and waits for the finished message; returns Downloads/ireap/ireap.zip. */
    private static File export(ExportActivity activity) throws InterruptedException {
        // Downloads is created first so the export has a parent folder for its ireap subfolder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        ShadowToast.reset();
        activity.findViewById(R.id.export_button).performClick();
        String finished = activity.getString(R.string.export_data_finished);
        // Same 30-second poll as waitForToast in the backup test, idling the main looper between
        // sleeps.
        for (int i = 0; i < 3000 && !finished.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(finished, ShadowToast.getTextOfLatestToast());
        return new File(new File(downloads, "ireap"), "ireap.zip");
    }

    /** Rebuilt receipts and issues (10 000 stock transactions or more) are numbered 001, 002, ... of the day. */
    @Test
    public void rebuiltDocumentsAreNumberedInSequence() throws Exception {
        ExportFragment fragment = new ExportFragment();
        java.util.Date day = new SimpleDateFormat("yyyy-MM-dd").parse("2025-01-31");
        assertEquals("G20250131001", fragment.buildGoodReceiptDocNo(day, 0));
        assertEquals("G20250131011", fragment.buildGoodReceiptDocNo(day, 10));
        assertEquals("I20250131002", fragment.buildObroVoDocNo(day, 1));
    }

    /** The Pro app reads every table and MIGRATION_INFO through the provider and can insert an article. */
    @Test
    public void migrationProviderServesTablesAndSettings() {
        // The store name and a tax rate of 10.5 are stored as settings; the provider later reports
        // the rate as value_int 10.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("storeName", "Toko Budi").putString("taxRate", "10.5").apply();
        android.content.ContentResolver resolver = app.getContentResolver();
        Uri base = Uri.parse("content://com.rallalin.ireap.migration");

        // The table name is the path segment; a null projection returns all columns.
        try (Cursor c = resolver.query(Uri.withAppendedPath(base, "ARTICLE"), null, null, null, "itemcode")) {
            assertEquals(2, c.getCount());
        }
        // limit and offset are passed as query parameters: sorted by itemcode, offset 1 skips A1
        // and limit 1 returns A2 alone.
        try (Cursor c = resolver.query(Uri.parse(base + "/ARTICLE?limit=1&offset=1"), new String[] {"itemcode"}, null, null, "itemcode")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("A2", c.getString(0));
        }
        // Selection and its arguments are applied as given, so both seeded customers match.
        try (Cursor c = resolver.query(Uri.withAppendedPath(base, "PARTNER"), null, "type=?", new String[] {"CUSTOMER"}, null)) {
            assertEquals(2, c.getCount());
        }

        try (Cursor c = resolver.query(Uri.withAppendedPath(base, "MIGRATION_INFO"), null, null, null, null)) {
            // The test expects 42 MIGRATION_INFO rows; the ARTICLE key reports the article count 2
            // in value_int.
            assertEquals(42, c.getCount());
        }
        assertEquals("Toko Budi", migrationValue(resolver, base, "STORE_NAME", "value_string"));
        assertEquals("10", migrationValue(resolver, base, "STORE_TAX_RATE", "value_int"));
        assertEquals("2", migrationValue(resolver, base, "ARTICLE", "value_int"));

        // An insert through the provider must land in the same database the DAO reads, and the
        // returned URI must address only the new row.
        ContentValues tea = new ContentValues();
        tea.put("itemcode", "A3");
        tea.put("description", "Milk");
        tea.put("category_id", db.articleDao.findArticleByItemCode("A1").getCategory().getId());
        tea.put("currency", "IDR");
        tea.put("normalprice", 7000);
        tea.put("promoprice", 0);
        Uri milk = resolver.insert(Uri.withAppendedPath(base, "ARTICLE"), tea);
        assertEquals("Milk", db.articleDao.findArticleByItemCode("A3").getDescription());
        try (Cursor c = resolver.query(milk, new String[] {"itemcode"}, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("A3", c.getString(0));
        }
    }

    /**
     * Reads one column of the MIGRATION_INFO row whose key_report matches; a missing key fails
     * with the key as the message.
     */
    private static String migrationValue(android.content.ContentResolver resolver, Uri base, String key, String column) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(base, "MIGRATION_INFO"), new String[] {column},
                "key_report=?", new String[] {key}, null)) {
            assertTrue(key, c.moveToFirst());
            return c.getString(0);
        }
    }

    /**
     * getEntry returns null for an absent name, and getInputStream then throws, so asking for a
     * missing file fails the test.
     */
    private static List<String> lines(ZipFile zip, String name) throws Exception {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(zip.getInputStream(zip.getEntry(name)), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null; ) {
                lines.add(line);
            }
        }
        return lines;
    }
}
