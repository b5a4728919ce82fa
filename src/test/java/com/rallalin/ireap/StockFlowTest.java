/*
 * Drives the goods issue and goods receipt screens under Robolectric the way a user would, then
 * checks the resulting database rows and article stock. The screens pass documents through the
 * application object: a list screen puts a new or chosen document into the app's selected issue or
 * receipt, and the add and view screens work on that selection. Assertions on getSelectedObroVo
 * and getSelectedGoodReceipt therefore follow what each screen did. Navigation is followed by
 * reading the next started intent and building that activity by hand in next and backTo, idling
 * the main looper around each step so posted work runs. Document numbers seen here are a letter,
 * the report date as yyyyMMdd, and a three-digit sequence, which is why setUp sets the report date
 * and formats today the same way.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalin.ireap.issue.ObroVoActivity;
import com.rallalin.ireap.issue.ObroVoAddActivity;
import com.rallalin.ireap.issue.ObroVoLineAddActivity;
import com.rallalin.ireap.issue.ObroVoViewActivity;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.partner.SupplierActivity;
import com.rallalin.ireap.receipt.GoodReceiptActivity;
import com.rallalin.ireap.receipt.GoodReceiptAddActivity;
import com.rallalin.ireap.receipt.GoodReceiptLineAddActivity;
import com.rallalin.ireap.receipt.GoodReceiptViewActivity;
import com.rallalin.ireap.report.ReportDailyPurchasePerItemResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Goods issue and goods receipt, driven from their list screens the way a user goes: list, new
 * document, line entry, finish, view and cancel; checked against the GI/GR tables, INVTRANS,
 * INVBAL and the article's stock and cost.
 */
@RunWith(RobolectricTestRunner.class)
public class StockFlowTest {

    private iReapApplication app;
    private AppDatabase db;
    private String today;

    @Before
    public void setUp() {
        CoreTestDatabase.reset();
        // This is the application object the activities use, so values set on it here (report
        // date, negative-stock rule, password) reach the screens.
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
        // New document numbers take their date from the report date;
        // backdatedIssueAsksBeforeStarting moves it ten days back.
        app.setReportDate(new Date());
        today = new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /** Job 1: the list shows the day's issues, numbers the next one and opens a row in the view. */
    @Test
    public void issueListNumbersNewIssueAndOpensRow() {
        Article tea = newArticle("A1", 10, 5000);
        // Saved as I<today>001, so today's list has one row and the next number handed out is 002.
        saveIssue(tea, 2);

        ObroVoActivity list = Robolectric.buildActivity(ObroVoActivity.class).setup().get();
        ListView rows = list.findViewById(R.id.issue_list);
        assertEquals(1, rows.getAdapter().getCount());

        list.findViewById(R.id.fab_plus).performClick();
        assertNotNull(next(list, ObroVoAddActivity.class));
        assertEquals("I" + today + "002", app.getSelectedObroVo().getDocNum());
        assertTrue(app.getSelectedObroVo().getLines().isEmpty());

        // Clicking the row replaces the selection prepared by fab_plus with saved issue 001 and
        // opens the view with origin GI.
        clickRow(rows, 0);
        Intent view = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(ObroVoViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("GI", view.getStringExtra("origin"));
        assertEquals("I" + today + "001", app.getSelectedObroVo().getDocNum());
    }

    /** A date more than a week back asks first (the notice); the issue starts only on yes. */
    @Test
    public void backdatedIssueAsksBeforeStarting() {
        // Ten days back is past the week that brings up the notice.
        app.setReportDate(daysAgo(10));
        ObroVoActivity list = Robolectric.buildActivity(ObroVoActivity.class).setup().get();

        list.findViewById(R.id.fab_plus).performClick();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.backdate_notice), Shadows.shadowOf(notice).getMessage().toString());
        // Nothing starts until the notice is answered.
        assertNull(Shadows.shadowOf(list).getNextStartedActivity());

        click(notice, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(next(list, ObroVoAddActivity.class));
        String tenDaysAgo = new SimpleDateFormat("yyyyMMdd").format(daysAgo(10));
        // The number uses the backdated day, and no issue exists on that day, so the sequence
        // starts at 001.
        assertEquals("I" + tenDaysAgo + "001", app.getSelectedObroVo().getDocNum());
    }

    /**
     * Job 2: lines by typed code (an unknown code is refused), the same article merges, a line is
     * removed, quantity and note edited, and finish saves GI, GILINE, INVTRANS, INVBAL and stock.
     */
    @Test
    public void issueEntrySavesLinesAndTakesStock() {
        newArticle("A1", 10, 5000);
        newArticle("B1", 4, 2000);
        newArticle("C1", 4, 1000);
        ObroVoActivity list = Robolectric.buildActivity(ObroVoActivity.class).setup().get();
        list.findViewById(R.id.fab_plus).performClick();
        ObroVoAddActivity add = next(list, ObroVoAddActivity.class);

        // ZZ matches no article, so the line screen starts nothing and backTo hands back the same
        // add screen.
        add = addIssueLine(add, "ZZ", "1");
        assertTrue(app.getSelectedObroVo().getLines().isEmpty());
        add = addIssueLine(add, "A1", "2");
        add = addIssueLine(add, "B1", "1");
        // A second A1 merges into the first line instead of adding a new one, giving three lines:
        // A1 with 2 + 1 = 3, B1 with 1, and C1 with 1.
        add = addIssueLine(add, "A1", "1");
        add = addIssueLine(add, "C1", "1");
        ListView lines = add.findViewById(R.id.add_issue_line_list);
        assertEquals(3, lines.getAdapter().getCount());
        assertEquals(3, app.getSelectedObroVo().getLines().get(0).getQuantity(), 0);

        // Long-pressing position 2 and confirming removes C1, leaving A1 and B1.
        lines.getOnItemLongClickListener().onItemLongClick(lines, null, 2, 2);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // B1 becomes 2 with the note gift. Cost is null because issue lines are not given a cost,
        // so the total quantity is 3 + 2 = 5.
        editQuantity(lines, 1, "2", null, "gift");
        assertEquals(5, app.getSelectedObroVo().getTotalQuantity(), 0);

        add.findViewById(R.id.lay_good_issue_finish).performClick();
        assertNotNull(next(add, ObroVoActivity.class));

        assertEquals(1, count("SELECT * FROM GI WHERE docnum = ?", "I" + today + "001"));
        assertEquals(1, count("SELECT * FROM GILINE WHERE article_id = ? AND quantity = 3", id("A1")));
        assertEquals(1, count("SELECT * FROM GILINE WHERE article_id = ? AND quantity = 2 AND note = 'gift'", id("B1")));
        assertEquals(2, count("SELECT * FROM GILINE", new String[0]));
        // The ISSUE movement is negative and priced at A1's stock cost of 5000.
        assertEquals(1, count("SELECT * FROM INVTRANS WHERE transtype = 'ISSUE' AND article_id = ? AND quantity = -3 AND cost = 5000", id("A1")));
        // B1's INVBAL row reads -2, the movement recorded, while its article stock reads 4 - 2 =
        // 2.
        assertEquals(1, count("SELECT * FROM INVBAL WHERE article_id = ? AND quantity = -2", id("B1")));
        assertEquals(7, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
        assertEquals(2, db.articleDao.findArticleByItemCode("B1").getQuantity(), 0);
        // C1 was removed before finishing, so its stock is untouched at 4.
        assertEquals(4, db.articleDao.findArticleByItemCode("C1").getQuantity(), 0);
        // Finishing an issue sets the make_a_gi preference.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("make_a_gi", false));
    }

    /** Under the "Block" negative-stock setting, an issue above the stock is shown and not saved. */
    @Test
    public void blockedNegativeStockSavesNothing() {
        newArticle("A1", 1, 5000);
        // Under Block, issuing 3 of A1 against a stock of 1 must be refused at finish.
        app.setNegativeStock("Block");
        ObroVoActivity list = Robolectric.buildActivity(ObroVoActivity.class).setup().get();
        list.findViewById(R.id.fab_plus).performClick();
        ObroVoAddActivity add = addIssueLine(next(list, ObroVoAddActivity.class), "A1", "3");

        add.findViewById(R.id.lay_good_issue_finish).performClick();

        // The refusal appears as a PaymentTypeDialog, and neither a GI row nor a stock change
        // follows.
        assertTrue(ShadowDialog.getLatestDialog() instanceof PaymentTypeDialog);
        assertEquals(0, count("SELECT * FROM GI", new String[0]));
        assertEquals(1, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
    }

    /** Job 3: an issue opened from the list is cancelled and its stock comes back. */
    @Test
    public void issueViewCancelGivesStockBack() {
        Article tea = newArticle("A1", 10, 5000);
        Article cake = newArticle("B1", 4, 2000);
        ObroVo gi = newIssue();
        gi.addLine(tea, 3, 6000, 5000, "");
        gi.addLine(cake, 1, 2500, 2000, "");
        // The issue is inserted through the DAO so that only the view and cancel path is driven by
        // screens; A1 drops to 10 - 3 = 7.
        db.goodsIssueDao.insert(gi);
        assertEquals(7, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);

        ObroVoActivity list = Robolectric.buildActivity(ObroVoActivity.class).setup().get();
        clickRow(list.findViewById(R.id.issue_list), 0);
        ObroVoViewActivity view = next(list, ObroVoViewActivity.class);
        assertEquals(2, ((ListView) view.findViewById(R.id.fragment_gi_view_lines_list)).getAdapter().getCount());

        // Delete from the view menu asks for confirmation before cancelling.
        Shadows.shadowOf(view).clickMenuItem(R.id.menu_gi_view_lines_delete);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(next(view, ObroVoActivity.class));

        assertEquals(0, count("SELECT * FROM GI", new String[0]));
        assertEquals(0, count("SELECT * FROM GILINE", new String[0]));
        assertEquals(0, count("SELECT * FROM INVTRANS", new String[0]));
        // The INVTRANS rows are removed, but A1's INVBAL row stays with quantity 0: -3 from the
        // issue plus +3 from the cancel.
        assertEquals(1, count("SELECT * FROM INVBAL WHERE article_id = ? AND quantity = 0", id("A1")));
        assertEquals(10, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
        assertEquals(4, db.articleDao.findArticleByItemCode("B1").getQuantity(), 0);
        // Cancelling an issue leaves A1's cost at 5000.
        assertEquals(5000, db.articleDao.findArticleByItemCode("A1").getCost(), 0.001);
    }

    /**
     * Job 4, list and entry: finishing with no line is refused, lines come with their purchase
     * cost, one is edited in the quantity/cost dialog, the supplier comes by lookup, and finish
     * raises stock and the moving-average cost.
     */
    @Test
    public void receiptEntrySavesLinesAndRaisesStockAndCost() {
        newArticle("A1", 10, 5000);
        newArticle("B1", 0, 0);
        GoodReceiptActivity list = Robolectric.buildActivity(GoodReceiptActivity.class).setup().get();
        list.findViewById(R.id.fab_plus).performClick();
        GoodReceiptAddActivity add = next(list, GoodReceiptAddActivity.class);
        assertEquals("G" + today + "001", app.getSelectedGoodReceipt().getDocNum());

        // With no lines, finish shows msg_one_line_gr and starts no screen.
        add.findViewById(R.id.lay_good_receipt_finish).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.msg_one_line_gr), Shadows.shadowOf(refused).getMessage().toString());
        assertNull(Shadows.shadowOf(add).getNextStartedActivity());

        add = addReceiptLine(add, "A1", "5", "8000");
        add = addReceiptLine(add, "B1", "1", "3000");
        ListView lines = add.findViewById(R.id.add_receipt_line_list);
        assertEquals(2, lines.getAdapter().getCount());
        // B1 at position 1 goes from 1 at 3000 to 2 at 3500, using the cost field that receipt
        // lines pass.
        editQuantity(lines, 1, "2", "3500", "");

        // the supplier lookup returns the partner id
        Partner supplier = new Partner();
        supplier.setName("Sumber");
        supplier.setType("SUPPLIER");
        db.partnerDao.savePartner(supplier);
        add.findViewById(R.id.supplier_layout).performClick();
        // Tapping the supplier starts SupplierActivity for a result, flagged as a lookup. The
        // result is then delivered by hand, carrying the saved partner's id.
        Intent lookup = Shadows.shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(SupplierActivity.class.getName(), lookup.getComponent().getClassName());
        assertTrue(lookup.getBooleanExtra("lookup", false));
        Shadows.shadowOf(add).receiveResult(lookup, Activity.RESULT_OK,
                new Intent().putExtra("id", db.partnerDao.findPartner("Sumber", "SUPPLIER").getId()));

        add.findViewById(R.id.lay_good_receipt_finish).performClick();
        GoodReceiptActivity back = next(add, GoodReceiptActivity.class);
        assertEquals(1, ((ListView) back.findViewById(R.id.receipt_list)).getAdapter().getCount());

        // totalquantity 7 is A1's 5 plus B1's edited 2, and partner_id is the supplier picked
        // through the lookup.
        assertEquals(1, count("SELECT * FROM GR WHERE docnum = ? AND totalquantity = 7 AND partner_id = ?", "G" + today + "001",
                String.valueOf(db.partnerDao.findPartner("Sumber", "SUPPLIER").getId())));
        assertEquals(1, count("SELECT * FROM GRLINE WHERE article_id = ? AND quantity = 5 AND cost = 8000", id("A1")));
        assertEquals(1, count("SELECT * FROM GRLINE WHERE article_id = ? AND quantity = 2 AND cost = 3500", id("B1")));
        // The RECEIPT movement records 5 at the line cost of 8000 with cmethod V.
        assertEquals(1, count("SELECT * FROM INVTRANS WHERE transtype = 'RECEIPT' AND article_id = ? AND quantity = 5 AND cmethod = 'V' AND cost = 8000", id("A1")));
        assertEquals(1, count("SELECT * FROM INVBAL WHERE article_id = ? AND quantity = 2", id("B1")));
        Article a1 = db.articleDao.findArticleByItemCode("A1");
        assertEquals(15, a1.getQuantity(), 0);
        // Moving average: (10 × 5000 + 5 × 8000) / (10 + 5) = 90000 / 15 = 6000.
        assertEquals(6000, a1.getCost(), 0.001);
        // B1 had no stock, so its cost is just the received 3500.
        assertEquals(3500, db.articleDao.findArticleByItemCode("B1").getCost(), 0.001);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("make_a_gr", false));
    }

    /** Job 4, view and cancel: behind the password, cancelling a receipt takes its stock back out. */
    @Test
    public void receiptViewCancelBehindPasswordTakesStockBack() {
        Article tea = newArticle("A1", 10, 5000);
        Article cake = newArticle("B1", 0, 0);
        GoodReceipt gr = newReceipt();
        gr.addLine(tea, 5, 6000, 8000, "");
        gr.addLine(cake, 2, 2500, 3000, "");
        db.goodsReceiptDao.saveReceipt(gr);
        // The cancel path asks for this password, and the test types the same value below.
        app.setDiscountPassword("1234");

        GoodReceiptActivity list = Robolectric.buildActivity(GoodReceiptActivity.class).setup().get();
        clickRow(list.findViewById(R.id.receipt_list), 0);
        GoodReceiptViewActivity view = next(list, GoodReceiptViewActivity.class);
        assertEquals(2, ((ListView) view.findViewById(R.id.fragment_gr_view_lines_list)).getAdapter().getCount());

        Shadows.shadowOf(view).clickMenuItem(R.id.menu_gr_view_lines_delete);
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.passworddialogtxtPassword)).setText("1234");
        password.findViewById(R.id.passworddialogbtOK).performClick();
        // After the password is accepted, the confirm dialog appears, and yes cancels the receipt.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(next(view, GoodReceiptActivity.class));

        assertEquals(0, count("SELECT * FROM GR", new String[0]));
        assertEquals(0, count("SELECT * FROM GRLINE", new String[0]));
        assertEquals(0, count("SELECT * FROM INVTRANS", new String[0]));
        // A1 nets +5 then -5, so its INVBAL row reads 0 and its stock goes from 15 back to 10; B1
        // goes from 2 back to 0.
        assertEquals(1, count("SELECT * FROM INVBAL WHERE article_id = ? AND quantity = 0", id("A1")));
        assertEquals(10, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
        assertEquals(0, db.articleDao.findArticleByItemCode("B1").getQuantity(), 0);
    }

    /** Job 4, from the per-article purchase report: the view shows the receipt, and Up returns to that report. */
    @Test
    public void receiptViewFromPurchaseReportGoesBackToIt() {
        Article tea = newArticle("A1", 0, 0);
        GoodReceipt gr = newReceipt();
        gr.addLine(tea, 5, 6000, 8000, "");
        db.goodsReceiptDao.saveReceipt(gr);
        // The view reads the receipt from the application's selection, so the saved row is
        // selected before the screen opens.
        app.setSelectedGoodReceipt(db.goodsReceiptDao.findByDocNum(gr.getDocNum()));
        Date from = daysAgo(3);

        Intent open = new Intent(app, GoodReceiptViewActivity.class);
        open.putExtra("from", from);
        open.putExtra("to", new Date());
        open.putExtra("itemcode", "A1");
        open.putExtra("itemdesc", "Item A1");
        // With REPORTPERITEM, Up leads to the per-article purchase report instead of the receipt
        // list, and the intent carries back at least from and itemcode.
        open.putExtra("origin", "REPORTPERITEM");
        GoodReceiptViewActivity view = Robolectric.buildActivity(GoodReceiptViewActivity.class, open).setup().get();
        assertEquals(1, ((ListView) view.findViewById(R.id.fragment_gr_view_lines_list)).getAdapter().getCount());

        Intent up = view.getParentActivityIntent();
        assertEquals(ReportDailyPurchasePerItemResult.class.getName(), up.getComponent().getClassName());
        assertEquals(from, up.getSerializableExtra("from"));
        assertEquals("A1", up.getStringExtra("itemcode"));
    }

    // --- user steps ---

    private ObroVoAddActivity addIssueLine(ObroVoAddActivity add, String code, String qty) {
        add.findViewById(R.id.lay_good_issue_new).performClick();
        ObroVoLineAddActivity line = next(add, ObroVoLineAddActivity.class);
        EditText codeInput = line.findViewById(R.id.sales_add_line_edit_item_code_2);
        EditText qtyInput = line.findViewById(R.id.sales_add_line_edit_item_quantity);
        codeInput.setText(code);
        // Focus moves off the code field before the quantity is typed, as a user's tap would.
        qtyInput.requestFocus();
        qtyInput.setText(qty);
        // A known code returns to the add screen; an unknown one starts nothing, and backTo keeps
        // the current add screen.
        line.findViewById(R.id.invoice_add_line_button_add_2).performClick();
        return backTo(line, add, ObroVoAddActivity.class);
    }

    private GoodReceiptAddActivity addReceiptLine(GoodReceiptAddActivity add, String code, String qty, String cost) {
        add.findViewById(R.id.lay_good_receipt_new).performClick();
        GoodReceiptLineAddActivity line = next(add, GoodReceiptLineAddActivity.class);
        EditText codeInput = line.findViewById(R.id.gr_add_line_edit_item_code);
        EditText qtyInput = line.findViewById(R.id.gr_add_line_edit_item_quantity);
        codeInput.setText(code);
        qtyInput.requestFocus();
        qtyInput.setText(qty);
        ((EditText) line.findViewById(R.id.gr_add_line_edit_item_cost)).setText(cost);
        line.findViewById(R.id.gr_add_line_button_add).performClick();
        return backTo(line, add, GoodReceiptAddActivity.class);
    }

    /** Taps a line and confirms the quantity dialog with a new quantity, cost (if shown) and note. */
    private void editQuantity(ListView lines, int position, String qty, String cost, String note) {
        clickRow(lines, position);
        // The latest dialog is read right after the tap, so it must be the one opened by the row
        // click.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.amount)).setText(qty);
        // Issue callers pass null because only receipt lines are given a cost here.
        if (cost != null) {
            ((EditText) dialog.findViewById(R.id.priceRange)).setText(cost);
        }
        ((EditText) dialog.findViewById(R.id.notes)).setText(note);
        dialog.findViewById(R.id.dialog_button_ok).performClick();
        // Idling lets work posted by OK run before the caller reads the document.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The line screen returns with CLEAR_TOP: the add screen below is finished and made anew
     * from that intent, as a standard-mode activity is.
     */
    private <T extends Activity> T backTo(Activity line, T add, Class<T> cls) {
        Intent back = Shadows.shadowOf(line).getNextStartedActivity();
        if (back == null) {
            return add; // refused: the line screen stays
        }
        assertEquals(cls.getName(), back.getComponent().getClassName());
        // The flag check pins down how the line screen returns.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // This is a fresh instance, so callers must carry on with the returned screen and not the
        // one they passed in.
        return Robolectric.buildActivity(cls, back).setup().get();
    }

    private <T extends Activity> T next(Activity from, Class<T> cls) {
        // Idle first so work posted by the click has started its activity before the intent is
        // read.
        ShadowLooper.idleMainLooper();
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        // Fails when the step started no activity.
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(cls, intent).setup().get();
        // Idle again so the new screen's posted setup has run before the caller touches it.
        ShadowLooper.idleMainLooper();
        return started;
    }

    private static void clickRow(ListView list, int position) {
        // A row view is built from the adapter and passed in, with the position used as both
        // position and id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    // --- data ---

    private Article newArticle(String code, double quantity, double cost) {
        // One "Goods" category is created on first use and shared by later articles in the test.
        Category c = db.categoryDao.findByName("Goods");
        if (c == null) {
            c = new Category();
            c.setName("Goods");
            db.categoryDao.insert(c);
        }
        Article a = new Article(code, "Item " + code, "IDR", 6000);
        a.setCategory(c);
        a.setQuantity(quantity);
        a.setCost(cost);
        db.articleDao.insertArticle(a);
        // The article is read back after insertion so callers get the stored row.
        return db.articleDao.findArticleByItemCode(code);
    }

    private static ObroVo newIssue() {
        ObroVo gi = new ObroVo();
        // This fixed number does not follow the dated pattern; saveIssue overwrites it where the
        // list's numbering matters.
        gi.setDocNum("I00000001");
        gi.setDocDate(new Date());
        gi.setCreateTime(new Date());
        return gi;
    }

    private static GoodReceipt newReceipt() {
        GoodReceipt gr = new GoodReceipt();
        gr.setDocNum("G00000001");
        gr.setDocDate(new Date());
        gr.setCreateTime(new Date());
        return gr;
    }

    private void saveIssue(Article article, double qty) {
        ObroVo gi = newIssue();
        gi.setDocNum("I" + today + "001");
        // The line uses the article's effective price and its current stock cost.
        gi.addLine(article, qty, article.getEffectivePrice(), article.getCost(), "");
        db.goodsIssueDao.insert(gi);
    }

    private String id(String code) {
        // Ids are turned into strings because rawQuery binds selection arguments as strings.
        return String.valueOf(db.articleDao.findArticleByItemCode(code).getId());
    }

    private int count(String sql, String... args) {
        // Callers without placeholders pass an empty argument array.
        Cursor c = db.getReadableDatabase().rawQuery(sql, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static Date daysAgo(int days) {
        Calendar cal = Calendar.getInstance();
        // Whole calendar days are subtracted, and the current time of day is kept.
        cal.add(Calendar.DAY_OF_MONTH, -days);
        return cal.getTime();
    }
}
