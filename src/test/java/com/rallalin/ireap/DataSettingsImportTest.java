/*
 * Runs the CSV imports from the master screen through to the database. pickFile writes the text to
 * a cache file, taps an import row and answers the document picker with its URI; waitForStart then
 * polls until the next screen's intent is started. That intent is built into the preview activity,
 * whose confirm button leads to the result activity, and the database is checked at each step. One
 * test feeds a short row to get the rejection dialog, and one queues the file reader to run after
 * the master screen is destroyed.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Partner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The CSV imports: file chosen from the master menu, parsed, previewed,
 * saved, and the result screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsImportTest {

    private iReapApplication app;
    private AppDatabase db;

    /**
     * Resets the singleton before getInstance so each test has its own database, seeded with A1,
     * A2 and two customers.
     */
    @Before
    public void setUp() {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        CoreTestDatabase.reset();
        db = AppDatabase.getInstance(app);
        DataTestData.articlesAndCustomers(db);
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /** An update of Tea and a new Chips in a new category: preview counts, save, result counts. */
    @Test
    public void articleCsvIsPreviewedSavedAndReported() throws Exception {
        // The text starts with a byte-order mark and its second data row uses semicolons: both
        // must parse, and B1 goes into a new category.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        pickFile(master, R.id.master_import_articles, "\uFEFFCategory,ItemCode,Description,Unit,NormalPrice,PromoPrice,WholesalePrice,WholesalePromoPrice,Cost,Tax,NonStock\n"
                + "Drinks,A1,Green Tea,pcs,5500,0,0,0,3000,0,false\n"
                + "Snacks;B1;Chips;bag;7000;6500;0;0;4000;10;false\n");

        Intent previewIntent = waitForStart(master);
        assertEquals(ImportPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        ImportPreviewActivity preview = Robolectric.buildActivity(ImportPreviewActivity.class, previewIntent).setup().get();
        // The expected summary is formatted with 2, 1 and 1 for this two-row file, where one row
        // updates A1 and one adds B1.
        assertEquals(preview.getString(R.string.import_summary, "2", "1", "1"),
                ((TextView) preview.findViewById(R.id.order_act_summary)).getText().toString());
        assertEquals(2, ((ListView) preview.findViewById(R.id.order_list_items)).getAdapter().getCount());
        // Previewing saves nothing: A1 keeps its old price of 5000 until confirm.
        assertEquals(5000, db.articleDao.findArticleByItemCode("A1").getNormalPrice(), 0);

        // For articles, confirm leads straight to the result screen, with no dialog.
        preview.findViewById(R.id.order_act_confirmbutton).performClick();
        Intent resultIntent = waitForStart(preview);
        ImportResultActivity result = Robolectric.buildActivity(ImportResultActivity.class, resultIntent).setup().get();
        assertEquals("New: 1", ((TextView) result.findViewById(R.id.counter_new)).getText().toString());
        assertEquals("Updated: 1", ((TextView) result.findViewById(R.id.countupdate)).getText().toString());
        assertEquals("Failed: 0", ((TextView) result.findViewById(R.id.countfailed)).getText().toString());

        Article tea = db.articleDao.findArticleByItemCode("A1");
        assertEquals("Green Tea", tea.getDescription());
        assertEquals(5500, tea.getNormalPrice(), 0);
        Article chips = db.articleDao.findArticleByItemCode("B1");
        assertEquals("Snacks", chips.getCategory().getName());
        assertEquals(6500, chips.getPromoPrice(), 0);
        assertEquals("bag", chips.getUom());
        // Three articles: the seeded A1 and A2 plus B1.
        assertEquals(3, DataTestData.count(db, "ARTICLE"));

        // Back must return to the master screen, and the application's item list must be empty
        // afterwards.
        result.findViewById(R.id.result_act_back).performClick();
        Intent back = shadowOf(result).getNextStartedActivity();
        assertEquals(MasterActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(app.getItemList().isEmpty());
    }

    /** A row with too few columns fails the file: the messages are shown and nothing is saved. */
    @Test
    public void articleCsvWithShortRowIsRejected() throws Exception {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // The last row has 5 of the 11 columns.
        pickFile(master, R.id.master_import_articles, "Category,ItemCode,Description,Unit,NormalPrice,PromoPrice,WholesalePrice,WholesalePromoPrice,Cost,Tax,NonStock\n"
                + "Snacks,B1,Chips,bag,7000,0,0,0,4000,0,false\n"
                + "Snacks,B2,Nuts,bag,9000\n");

        // Polls up to 3000 times with 10 ms sleeps for the latest dialog; only a TextListDialog
        // ends the loop.
        android.app.Dialog dialog = null;
        for (int i = 0; i < 3000 && !(dialog instanceof TextListDialog); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog instanceof TextListDialog);
        // Joins the text of each TextView in the container; it must hold the column error and the
        // offending row as written.
        android.view.ViewGroup notes = dialog.findViewById(R.id.container);
        String message = "";
        for (int i = 0; i < notes.getChildCount(); i++) {
            if (notes.getChildAt(i) instanceof TextView) message += ((TextView) notes.getChildAt(i)).getText() + "\n";
        }
        assertTrue(message, message.contains(master.getString(R.string.file_columns_are_different)));
        assertTrue(message, message.contains("Snacks,B2,Nuts,bag,9000"));
        // Any started intent must have no component, so no preview screen was opened.
        for (Intent started; (started = shadowOf(master).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent());
        }
        // B1 came from a valid row but is not saved either, since the short row rejects the whole
        // file.
        assertNull(db.articleDao.findArticleByItemCode("B1"));
    }

    /** Budi is updated and Dewi added; the preview asks first because Budi is already saved. */
    @Test
    public void customerCsvCountsNewAndUpdatedApart() throws Exception {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // The first row carries an existing customer's name with a new email and postal code; the
        // second is new, with several empty fields.
        pickFile(master, R.id.master_import_customers, "Email,Name,Address,City,State,Country,Postal,Phone,Fax\n"
                + "budi@new.example,Budi,Jl. Merdeka 1,Bandung,Jawa Barat,Indonesia,40111,0812,\n"
                + "dewi@example.com,Dewi,,Depok,,Indonesia,,,\n");

        Intent previewIntent = waitForStart(master);
        ImportCustomerPreviewActivity preview = Robolectric.buildActivity(ImportCustomerPreviewActivity.class, previewIntent).setup().get();
        // The expected summary is formatted with 2, 1 and 0.
        assertEquals(preview.getString(R.string.importcustomer_summary, "2", "1", "0"),
                ((TextView) preview.findViewById(R.id.order_act_summary)).getText().toString());

        preview.findViewById(R.id.order_act_confirmbutton).performClick();
        // Confirm opens an alert first; its positive button lets the save go on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent resultIntent = waitForStart(preview);
        ImportResultActivity result = Robolectric.buildActivity(ImportResultActivity.class, resultIntent).setup().get();
        assertEquals("New: 1", ((TextView) result.findViewById(R.id.counter_new)).getText().toString());
        assertEquals("Updated: 1", ((TextView) result.findViewById(R.id.countupdate)).getText().toString());

        // Looked up by name and type: the existing row now has the new email, and there are three
        // customers in all.
        Partner budi = db.partnerDao.findPartner("Budi", "CUSTOMER");
        assertEquals("budi@new.example", budi.getEmail());
        assertEquals("40111", budi.getPostal());
        assertEquals("Depok", db.partnerDao.findPartner("Dewi", "CUSTOMER").getCity());
        assertEquals(3, db.partnerDao.getPartnersByType("CUSTOMER").size());
    }

    /** Leaving the master screen, or turning it, while a file is read does not crash the import. */
    @Test
    public void importsRunOnAfterTheScreenIsLeft() throws Exception {
        // Queued AsyncTask work is collected, not run; each round destroys the master screen
        // before running the reader it queued, and the test passes if nothing throws.
        List<Runnable> tasks = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        for (int row : new int[] { R.id.master_import_articles, R.id.master_import_customers }) {
            ActivityController<MasterActivity> master = Robolectric.buildActivity(MasterActivity.class).setup();
            // A one-column file; its parsing is not checked, only that running the task after
            // destroy does not crash.
            pickFile(master.get(), row, "Name\nBudi\n");
            master.pause().stop().destroy();
            // remove(0) takes this round's task, so the next round starts with an empty list.
            tasks.remove(0).run();
        }
    }

    /** Taps the import row and answers the file picker with a CSV file holding this text. */
    private void pickFile(MasterActivity master, int row, String csv) throws Exception {
        // The same cache file is overwritten on each call.
        File file = new File(app.getCacheDir(), "import.csv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(csv.getBytes(StandardCharsets.UTF_8));
        }
        master.findViewById(row).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(master).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Answers the picker with RESULT_OK and the file's URI as data.
        shadowOf(master).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Polls up to 3000 times with 10 ms sleeps for the next started activity, idling the main
     * looper so work posted back to it can run.
     */
    private static Intent waitForStart(Activity activity) throws InterruptedException {
        Intent started = null;
        for (int i = 0; i < 3000 && started == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        return started;
    }
}
