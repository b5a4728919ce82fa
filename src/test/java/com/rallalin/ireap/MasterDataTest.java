/*
 * Drives the master-data jobs from MasterActivity: categories, articles, customers, accounts and
 * CSV imports, plus the quantity dialog and category tabs. Its static helpers openFromMaster,
 * next, clickPositive and type are also imported by the partner test. They chain screens by taking
 * the intent one activity recorded and building the requested activity from it. AsyncTask work is
 * run on the calling thread while results still go through the main looper, so tests idle the
 * looper after each import. Each test starts and ends with a reset database.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.Partner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The master-data jobs, each driven from MasterActivity as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDataTest {

    /**
     * Application used for strings, the cache directory and the parsed import lists the screens
     * leave on it.
     */
    private iReapApplication app;
    /**
     * Database fetched after the reset; tests check the DAOs against what the screens did.
     */
    private AppDatabase db;

    @Before
    public void setUp() {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        CoreTestDatabase.reset();
        db = AppDatabase.getInstance(app);
        // the import tasks run at once on the calling thread; their results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The executor override is global to the shadow, so it is undone here to keep other test
        // classes on the normal AsyncTask behaviour.
        ShadowPausedAsyncTask.reset();
        CoreTestDatabase.reset();
    }

    /** Starts MasterActivity, taps a row and starts the screen it asked for. */
    static <T extends Activity> ActivityController<T> openFromMaster(int row, Class<T> type) {
        // A fresh MasterActivity on each call. The returned controller is already set up, so
        // callers can pause and resume it to refresh the list.
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        master.findViewById(row).performClick();
        Intent next = shadowOf(master).getNextStartedActivity();
        // Fails if the row started a different screen. The recorded intent is reused unchanged, so
        // any extras it carries reach the new activity.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Starts the activity that the given one asked for last. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // The recorded start is consumed here, so asking twice for the same start gets null and
        // fails on getComponent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup();
    }

    /**
     * Idling before lets a dialog shown through posted work appear. Idling after lets the
     * confirmed action and its toast finish before the caller checks.
     */
    static void clickPositive() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * setText notifies the field's text watchers, which is how the search boxes filter here
     * without any key events.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Writes the content as UTF-8 to a file in the cache directory and returns its file URI for
     * the picker result.
     */
    private Uri file(String name, String content) throws Exception {
        File f = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return Uri.fromFile(f);
    }

    /** Taps an import row and answers the document picker with the file. */
    private void pick(MasterActivity master, int row, Uri file) {
        // The row must start an open-document picker. The file URI is then delivered as its
        // result, as if the user chose it, and the looper is idled so the import can post its
        // outcome.
        master.findViewById(row).performClick();
        Intent pick = shadowOf(master).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(master).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Creating MasterActivity starts the account-seeding service. Each of the five rows starts its
     * screen without a lookup extra, and the backup extra makes the activity start settings right
     * away.
     */
    @Test
    public void masterMenuOpensEachScreenAndTheBackup() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        assertEquals("com.rallalin.ireap.account.InitAccountService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        int[] rows = { R.id.master_categories, R.id.master_articles, R.id.master_customers,
                R.id.master_suppliers, R.id.master_accounts };
        String[] screens = { "com.rallalin.ireap.CategoryListActivity", "com.rallalin.ireap.ArticleListActivity",
                "com.rallalin.ireap.partner.CustomerActivity", "com.rallalin.ireap.partner.SupplierActivity",
                "com.rallalin.ireap.account.AccountActivity" };
        for (int i = 0; i < rows.length; i++) {
            master.findViewById(rows[i]).performClick();
            Intent started = shadowOf(master).getNextStartedActivity();
            assertEquals(screens[i], started.getComponent().getClassName());
            // No extras at all, or extras without the lookup key, both mean the list opens for
            // browsing rather than as a picker.
            assertTrue(started.getExtras() == null || !started.getExtras().containsKey("lookup"));
        }

        MasterActivity reminder = Robolectric.buildActivity(MasterActivity.class,
                new Intent(app, MasterActivity.class).putExtra("backup", true)).setup().get();
        assertEquals("com.rallalin.ireap.SettingActivity",
                shadowOf(reminder).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Three CSV files go through the same picker path. A valid article file opens the article
     * preview with its parsed rows left on the application. A file with a repeated item code shows
     * a dialog of messages and no preview. A customer file opens the customer preview with
     * partners typed CUSTOMER.
     */
    @Test
    public void csvImportsHandTheParsedRowsToTheirPreviews() throws Exception {
        // The article rows name their category as Food, which is inserted first.
        Category food = new Category();
        food.setName("Food");
        db.categoryDao.insert(food);
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();

        pick(master, R.id.master_import_articles, file("items.csv",
                "Category,ItemCode,Description,Unit,NormalPrice,PromoPrice,WholesalePrice,WholesalePromoPrice,Cost,Tax,NonStock\n"
                        + "Food,F1,Fried Rice,plate,25000,0,0,0,0,0,false\n"
                        + "Food,F2,Noodle Soup,bowl,20000,18000,0,0,0,10,false\n"));
        ShadowLooper.idleMainLooper();
        assertEquals("com.rallalin.ireap.ImportPreviewActivity",
                shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        // Rows keep the order of the file, so index 1 is the second line; its PromoPrice column
        // gives 18000, compared exactly because the delta is 0.
        List items = app.getItemList();
        assertEquals(2, items.size());
        assertEquals("Noodle Soup", ((Article) items.get(1)).getDescription());
        assertEquals(18000, ((Article) items.get(1)).getPromoPrice(), 0);

        // the same item code twice: the file is refused with its messages, no preview
        pick(master, R.id.master_import_articles, file("twice.csv",
                "Category,ItemCode,Description,Unit,NormalPrice,PromoPrice,WholesalePrice,WholesalePromoPrice,Cost,Tax,NonStock\n"
                        + "Food,F1,Fried Rice,plate,25000,0,0,0,0,0,false\n"
                        + "Food,F1,Fried Egg,plate,5000,0,0,0,0,0,false\n"));
        ShadowLooper.idleMainLooper();
        // No preview is started. The first child of the dialog's container holds the message that
        // code F1 is already used.
        assertNull(shadowOf(master).getNextStartedActivity());
        android.view.ViewGroup notes = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.container);
        assertTrue(((TextView) notes.getChildAt(0)).getText().toString()
                .contains(app.getString(R.string.article_code_s_is_used, "F1")));

        pick(master, R.id.master_import_customers, file("customers.csv",
                "Email,Name,Address,City,State,Country,Postal,Phone,Fax\n"
                        + "ann@example.com,Ann,Main St 1,Springfield,,,,555-1,\n"
                        + "bob@example.com,Bob,Side St 2,Shelbyville,,,,555-2,\n"));
        ShadowLooper.idleMainLooper();
        assertEquals("com.rallalin.ireap.ImportCustomerPreviewActivity",
                shadowOf(master).getNextStartedActivity().getComponent().getClassName());
        // The parsed customers are left on the application; the second row becomes a CUSTOMER
        // partner, taking its name from the second column.
        List partners = app.getImportedPartners();
        assertEquals(2, partners.size());
        assertEquals("Bob", ((Partner) partners.get(1)).getName());
        assertEquals("CUSTOMER", ((Partner) partners.get(1)).getType());
    }

    /**
     * Categories are added with name checks, renamed through the edit screen, and deleted only
     * when no article uses them.
     */
    @Test
    public void categoriesAreAddedEditedAndDeletedWhenUnused() {
        ActivityController<CategoryListActivity> list = openFromMaster(R.id.master_categories, CategoryListActivity.class);
        shadowOf(list.get()).clickMenuItem(R.id.action_add_category);
        CategoryAddActivity add = next(list.get(), CategoryAddActivity.class).get();

        // Names are trimmed before saving: the padded entry is stored as Drinks. So a later Drinks
        // is refused as a duplicate, and a name of only spaces gets a field error.
        type(add, R.id.name, "  Drinks ");
        add.findViewById(R.id.action_button).performClick();
        type(add, R.id.name, "Food");
        add.findViewById(R.id.action_button).performClick();
        type(add, R.id.name, "Drinks");
        add.findViewById(R.id.action_button).performClick();
        assertEquals(app.getString(R.string.duplicate_category_found), ShadowToast.getTextOfLatestToast());
        type(add, R.id.name, "   ");
        add.findViewById(R.id.action_button).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.name)).getError());

        // Drinks is at index 0, which holds by both insert order and name order here.
        List<Category> categories = db.categoryDao.findAll();
        assertEquals(2, categories.size());
        assertEquals("Drinks", categories.get(0).getName());

        list.pause().resume();
        // The list is the standard android list view id; pause and resume reload it after the
        // additions.
        ListView rows = list.get().findViewById(android.R.id.list);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getCount());

        // rename Drinks
        shadowOf(rows).performItemClick(0);
        // Row 0 was Drinks, so the edit screen renames that category.
        CategoryEditActivity edit = next(list.get(), CategoryEditActivity.class).get();
        type(edit, R.id.name, "Beverages");
        shadowOf(edit).clickMenuItem(R.id.action_update);
        assertEquals("Beverages", db.categoryDao.findAll().get(0).getName());

        // Food holds an item and stays; Beverages is empty and goes
        Article rice = db.articleDao.buildArticle("Food", "F1", "Fried Rice", "IDR", 25000);
        // buildArticle takes the category by name; saving it gives Food an article, which blocks
        // its deletion.
        db.articleDao.saveArticle(rice);
        list.pause().resume();
        shadowOf(rows).populateItems();
        // Beverages comes before Food by both insert order and name, so position 1 is Food and its
        // delete is refused.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(1), 1, 1);
        clickPositive();
        assertEquals(app.getString(R.string.category_delete_fail), ShadowToast.getTextOfLatestToast());
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        clickPositive();
        assertEquals(app.getString(R.string.category_delete_success), ShadowToast.getTextOfLatestToast());
        categories = db.categoryDao.findAll();
        assertEquals(1, categories.size());
        assertEquals("Food", categories.get(0).getName());
        // Only Food is left in the adapter after the delete, and its row view shows that name.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Food", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.name_label)).getText().toString());
    }

    @Test
    public void bundledListsImportWithStockBalancesThenFilterSearchAndDelete() {
        // The categories menu loads the bundled sample list, giving four categories.
        ActivityController<CategoryListActivity> categories = openFromMaster(R.id.master_categories, CategoryListActivity.class);
        shadowOf(categories.get()).clickMenuItem(R.id.action_import_categories);
        assertEquals(4, db.categoryDao.findAll().size());

        ActivityController<ArticleListActivity> list = openFromMaster(R.id.master_articles, ArticleListActivity.class);
        // The bundled article list adds six articles, each with its own inventory balance row.
        shadowOf(list.get()).clickMenuItem(R.id.action_import_articles);
        List all = db.articleDao.listArticles(false);
        assertEquals(6, all.size());
        assertEquals(6, db.invBalanceDao.listAll().size());
        Article water = db.articleDao.findArticleByItemCode("B002");
        assertEquals("Beverage", water.getCategory().getName());
        assertEquals(5000, water.getNormalPrice(), 0);

        ListView rows = list.get().findViewById(android.R.id.list);
        assertEquals(6, rows.getAdapter().getCount());
        // categories by name: All, Beverage, Food, Household, Snack
        android.widget.Spinner spinner = list.get().findViewById(R.id.category_spinner);
        // By the order above, index 1 is Beverage, which holds two articles. The search then
        // narrows them, ignoring case, to the one with code B002.
        spinner.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(2, rows.getAdapter().getCount());
        type(list.get(), R.id.searchEditText, "WATER");
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("B002", ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.item_code_label)).getText().toString());

        shadowOf(rows).populateItems();
        // Deleting the single remaining row removes the article from the database and empties the
        // filtered list.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
        clickPositive();
        assertNull(db.articleDao.findArticleByItemCode("B002"));
        assertEquals(0, rows.getAdapter().getCount());
    }

    /**
     * Adds articles through the form, covering a quick category, a scanned code, the unique-code
     * rule and the price rule, then edits one.
     */
    @Test
    public void articlesAreAddedWithScannedCodeAndQuickCategoryThenEdited() {
        ActivityController<ArticleListActivity> list = openFromMaster(R.id.master_articles, ArticleListActivity.class);
        shadowOf(list.get()).clickMenuItem(R.id.action_add_article);
        ArticleAddActivity add = next(list.get(), ArticleAddActivity.class).get();

        // no category yet: quick-add one from the form
        add.findViewById(R.id.btn_category).performClick();
        // The picker's name is trimmed too, so the padded entry is found as Tools.
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.category_picker_name)).setText(" Tools ");
        picker.findViewById(R.id.category_picker_ok).performClick();
        assertNotNull(db.categoryDao.findByName("Tools"));

        // scan the code
        add.findViewById(R.id.btn_startScan).performClick();
        // The scan button starts the custom scanner. Its result carries a trailing carriage return
        // and line feed that the form strips, leaving only the digits.
        Intent scan = shadowOf(add).getNextStartedActivity();
        assertEquals(CustomScannerActivity.class.getName(), scan.getComponent().getClassName());
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, "8991001\r\n"));
        assertEquals("8991001", ((EditText) add.findViewById(R.id.txt_itemCode)).getText().toString());

        type(add, R.id.txt_description, "Hammer");
        type(add, R.id.txt_normal_price, "45000");
        // The first save succeeds and the form is reused. Saving the same code again is refused
        // with the unique-code toast.
        add.findViewById(R.id.btn_save).performClick();
        type(add, R.id.txt_itemCode, "8991001");
        type(add, R.id.txt_description, "Hammer Two");
        type(add, R.id.txt_normal_price, "1");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.error_item_code_unique), ShadowToast.getTextOfLatestToast());
        // An empty item code is accepted, but a price that is only a dot is refused with a toast
        // and nothing is saved.
        type(add, R.id.txt_itemCode, "");
        type(add, R.id.txt_description, "Saw");
        type(add, R.id.txt_normal_price, ".");
        add.findViewById(R.id.btn_save).performClick();
        assertEquals(app.getString(R.string.error_item_price_required), ShadowToast.getTextOfLatestToast());
        assertNull(db.articleDao.findArticleByName("Saw"));
        type(add, R.id.txt_normal_price, "30000");
        add.findViewById(R.id.btn_save).performClick();

        // Two articles are stored: the scanned one and the one without a code.
        List stored = db.articleDao.listArticles(false);
        assertEquals(2, stored.size());
        Article hammer = db.articleDao.findArticleByItemCode("8991001");
        assertEquals("Tools", hammer.getCategory().getName());
        assertEquals(45000, hammer.getNormalPrice(), 0);

        list.pause().resume();
        ListView rows = list.get().findViewById(android.R.id.list);
        shadowOf(rows).populateItems();
        assertEquals(2, rows.getCount());
        // Row order is not assumed: the first child's code label decides whether the scanned
        // article is at 0 or 1.
        int at = "8991001".equals(((TextView) rows.getChildAt(0).findViewById(R.id.item_code_label)).getText().toString()) ? 0 : 1;
        shadowOf(rows).performItemClick(at);
        ArticleEditActivity edit = next(list.get(), ArticleEditActivity.class).get();
        assertEquals("Hammer", ((EditText) edit.findViewById(R.id.txt_description)).getText().toString());
        type(edit, R.id.txt_description, "Claw Hammer");
        edit.findViewById(R.id.btn_save).performClick();
        assertEquals("Claw Hammer", db.articleDao.findArticleByItemCode("8991001").getDescription());
    }

    @Test
    public void accountsAreSeededAddedEditedAndDefaultsKept() {
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        // Runs the seeding service from the intent MasterActivity recorded. handleIntent does its
        // work on this thread, so the three seeded accounts exist right afterwards.
        Robolectric.buildIntentService(com.rallalin.ireap.account.InitAccountService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
        assertEquals(3, db.accountDao.getAll().size());

        master.findViewById(R.id.master_accounts).performClick();
        ActivityController<com.rallalin.ireap.account.AccountActivity> list =
                next(master, com.rallalin.ireap.account.AccountActivity.class);
        ListView rows = list.get().findViewById(R.id.account_items);
        assertEquals(3, rows.getAdapter().getCount());

        list.get().findViewById(R.id.global_button_new).performClick();
        com.rallalin.ireap.account.AccountAddActivity add = next(list.get(), com.rallalin.ireap.account.AccountAddActivity.class).get();
        // A blank name saves nothing; the count stays at three.
        type(add, R.id.account_name, " ");
        shadowOf(add).clickMenuItem(R.id.menu_confirm);
        assertEquals(3, db.accountDao.getAll().size());
        type(add, R.id.account_name, "Petty Cash");
        type(add, R.id.account_no, "P-1");
        type(add, R.id.account_balance, "50000");
        shadowOf(add).clickMenuItem(R.id.menu_confirm);
        assertTrue(add.isFinishing());

        list.pause().resume();
        assertEquals(4, rows.getAdapter().getCount());
        shadowOf(rows).populateItems();
        // Finds the new account's position by name, since its place in the list is not assumed.
        int petty = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Petty Cash".equals(((com.rallalin.ireap.model.Account) rows.getAdapter().getItem(i)).getName())) petty = i;
        }
        shadowOf(rows).performItemClick(petty);
        com.rallalin.ireap.account.AccountEditActivity edit = next(list.get(), com.rallalin.ireap.account.AccountEditActivity.class).get();
        type(edit, R.id.account_balance, "75000");
        // The new balance is checked below, together with the account number typed when it was
        // added.
        shadowOf(edit).clickMenuItem(R.id.menu_save);

        // the default cash account stays; Petty Cash goes
        list.pause().resume();
        // Every account flagged as default cash gets a confirmed delete attempt. Each attempt is
        // refused with a toast, so the count stays at four.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            com.rallalin.ireap.model.Account a = (com.rallalin.ireap.model.Account) rows.getAdapter().getItem(i);
            if (a.getCashDef() == 1) {
                // A null view is passed, so the listener is expected to use only the position.
                rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
                clickPositive();
            }
        }
        assertEquals(app.getString(R.string.account_lbl_default_cannot_delete), ShadowToast.getTextOfLatestToast());
        List<com.rallalin.ireap.model.Account> accounts = db.accountDao.getAll();
        assertEquals(4, accounts.size());
        for (com.rallalin.ireap.model.Account a : accounts) {
            if ("Petty Cash".equals(a.getName())) {
                assertEquals(75000, a.getBalance(), 0);
                assertEquals("P-1", a.getNo());
            }
        }
        // Deletes the added account. The loop breaks at once because positions shift after a
        // delete.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("Petty Cash".equals(((com.rallalin.ireap.model.Account) rows.getAdapter().getItem(i)).getName())) {
                rows.getOnItemLongClickListener().onItemLongClick(rows, null, i, i);
                clickPositive();
                break;
            }
        }
        assertEquals(3, db.accountDao.getAll().size());
        assertEquals(3, rows.getAdapter().getCount());
    }

    @Test
    public void quantityDialogStepsTheQuantityAndRefusesZero() {
        MasterActivity host = Robolectric.buildActivity(MasterActivity.class).setup().get();
        final Object[] result = new Object[3];
        ValueListener listener = new ValueListener() {
            @Override
            public void onValueChanged(int position, double value, String note) {
                result[0] = position;
                result[1] = value;
                result[2] = note;
            }

            @Override
            public void onRangeChanged(int position, double quantity, double price, String note) {
            }
        };
        // Position 3 comes back unchanged in the callback. Starting from 1, two plus taps and one
        // minus tap give 1 + 2 - 1 = 2, and OK passes that with the typed note.
        QuantityEditDialog dialog = new QuantityEditDialog(host, app, 3, "Iced Tea", 1, false, 0, "", listener);
        dialog.show();
        dialog.findViewById(R.id.dialog_button_plus).performClick();
        dialog.findViewById(R.id.dialog_button_plus).performClick();
        dialog.findViewById(R.id.dialog_button_minus).performClick();
        ((EditText) dialog.findViewById(R.id.notes)).setText("less sugar");
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        assertEquals(3, result[0]);
        assertEquals(2.0, (Double) result[1], 0);
        assertEquals("less sugar", result[2]);
        // A valid OK closes the dialog.
        assertTrue(!dialog.isShowing());

        result[0] = null;
        // Typing 0 into the amount field skips the buttons. OK then shows a toast and keeps the
        // dialog open without calling the listener, which the reset result[0] detects.
        QuantityEditDialog zero = new QuantityEditDialog(host, app, 0, "Iced Tea", 1, false, 0, "", listener);
        zero.show();
        ((EditText) zero.findViewById(R.id.amount)).setText("0");
        zero.findViewById(R.id.dialog_button_ok).performClick();
        assertNull(result[0]);
        assertTrue(zero.isShowing());
        assertEquals(app.getString(R.string.wrong_quantity), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryTabsShowTheirArticlesAndHandOnTheAddedOne() {
        // Saving three articles by category name creates the categories Food and Drinks.
        for (String[] row : new String[][] { { "Food", "F1", "Fried Rice" }, { "Food", "F2", "Noodle Soup" }, { "Drinks", "D1", "Iced Tea" } }) {
            db.articleDao.saveArticle(db.articleDao.buildArticle(row[0], row[1], row[2], "IDR", 10000));
        }
        // A plain Activity hosts a ViewPager with a generated id, because a fragment pager adapter
        // needs the container id to manage its pages.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        androidx.viewpager.widget.ViewPager pager = new androidx.viewpager.widget.ViewPager(host);
        pager.setId(android.view.View.generateViewId());
        host.setContentView(pager);
        final Article[] added = new Article[1];
        CategoryPagerAdapter tabs = new CategoryPagerAdapter(host.getFragmentManager(), db.categoryDao.findAll(),
                new com.rallalin.ireap.sales.SalesLineListener() {
                    @Override
                    public void onLineEntered(double quantity, double price, int pricetype, String note) {
                    }

                    @Override
                    public void onArticleSelected(Article article) {
                        added[0] = article;
                    }
                });
        pager.setAdapter(tabs);
        ShadowLooper.idleMainLooper();

        // Two tabs, with Drinks first although Food was created first, so the tabs follow name
        // order.
        assertEquals(2, tabs.getCount());
        assertEquals("Drinks", tabs.getPageTitle(0));
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        android.widget.GridView grid = null;
        // The pager can keep several pages as children, so the Food grid is found as the one
        // holding two articles, not by child index.
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.widget.GridView g = pager.getChildAt(i).findViewById(R.id.article_grid);
            if (g != null && g.getAdapter().getCount() == 2) grid = g;
        }
        assertNotNull(grid);
        // In the Food grid, item 1 is the second article. Its add button hands the article to
        // onArticleSelected.
        android.view.View row = grid.getAdapter().getView(1, null, grid);
        assertEquals("Noodle Soup", ((TextView) row.findViewById(R.id.txt_desc)).getText().toString());
        row.findViewById(R.id.btnAddToCart).performClick();
        assertEquals("F2", added[0].getItemCode());
    }

    /**
     * An existing customer with an old email is imported again, alongside a new one. The result
     * screen counts one new, one updated and none failed, and the stored email changes, so
     * matching is by name and type, not by email.
     */
    @Test
    public void importedCustomersAreSavedAndCountedAsNewOrUpdated() throws Exception {
        Partner ann = new Partner();
        ann.setType("CUSTOMER");
        ann.setName("Ann");
        ann.setEmail("old@example.com");
        db.partnerDao.savePartner(ann);
        MasterActivity master = Robolectric.buildActivity(MasterActivity.class).setup().get();
        pick(master, R.id.master_import_customers, file("customers.csv",
                "Email,Name,Address,City,State,Country,Postal,Phone,Fax\n"
                        + "ann@example.com,Ann,Main St 1,Springfield,,,,555-1,\n"
                        + "bob@example.com,Bob,Side St 2,Shelbyville,,,,555-2,\n"));
        ImportCustomerPreviewActivity preview = next(master, ImportCustomerPreviewActivity.class).get();

        // Confirming needs both the button and the confirmation dialog.
        preview.findViewById(R.id.order_act_confirmbutton).performClick();
        clickPositive();
        Intent result = shadowOf(preview).getNextStartedActivity();
        assertEquals(ImportResultActivity.class.getName(), result.getComponent().getClassName());
        // Each count defaults to -1, so a missing extra fails rather than reading as zero.
        assertEquals(1, result.getIntExtra("counter_new", -1));
        assertEquals(1, result.getIntExtra("counter_update", -1));
        assertEquals(0, result.getIntExtra("counter_failed", -1));

        List<Partner> customers = db.partnerDao.getPartnersByType("CUSTOMER");
        assertEquals(2, customers.size());
        assertEquals("ann@example.com", db.partnerDao.findPartner("Ann", "CUSTOMER").getEmail());
        assertEquals("Shelbyville", db.partnerDao.findPartner("Bob", "CUSTOMER").getCity());
    }
}
