/*
 * Fills the database through the DAOs with the articles, partners, receipts, sales and issues from
 * which ReportsTest's expected figures are computed, and provides the screen steps those tests
 * use. The steps share one pattern: act on a view, idle the main looper, then take the intent
 * Robolectric recorded and build its activity. Each call to next, openView or nextIntent takes one
 * started screen off that record. export follows the share chooser to the FileProvider URI and
 * reads the CSV back from the external cache.
 */
package com.rallalin.ireap.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Test support for ReportsTest: the documents the reports run on, made through the DAOs, and the
 * steps a user takes on the report screens.
 *
 * Articles C1 Coffee (Drinks, price 10, cost 6) and B1 Bread (Food, price 5, cost 3); customers
 * Alice and Bob; suppliers Supplier One and Supplier Two.
 * 2024-03-04: GR001 (Supplier One) 10 Coffee, GR002 (Supplier Two) 5 Bread, sale SA001 (Alice,
 * cash) 2 Coffee + 1 Bread = 25.
 * 2024-03-05: sale SA002 (Bob, card) 1 Coffee = 10, sale SA003 (no customer, cash) 3 Bread = 15,
 * issue GI001 (Supplier Two) 1 Coffee.
 * 2024-03-06: GR003 (Supplier One) 4 Bread, issue GI002 (Supplier One) 2 Bread.
 */
final class ReportsTestData {

    /**
     * The three document days, in the yyyy-MM-dd form that date parses and that the report forms
     * accept.
     */
    static final String D1 = "2024-03-04";
    static final String D2 = "2024-03-05";
    static final String D3 = "2024-03-06";

    private ReportsTestData() {
    }

    static void create(AppDatabase db) throws Exception {
        Article coffee = article(db, "C1", "Coffee", "Drinks", 10, 6);
        Article bread = article(db, "B1", "Bread", "Food", 5, 3);
        Partner alice = partner(db, "Alice", "CUSTOMER");
        Partner bob = partner(db, "Bob", "CUSTOMER");
        Partner one = partner(db, "Supplier One", "SUPPLIER");
        Partner two = partner(db, "Supplier Two", "SUPPLIER");

        receipt(db, "GR001", D1, one, coffee, 10, 10, 6);
        receipt(db, "GR002", D1, two, bread, 5, 5, 3);

        // Each line takes the article as read afresh from the DAO by id, not the object returned
        // by article above.
        Sales sa1 = sale("SA001", D1, alice, Payment.TYPE_CASH);
        sa1.addLine(db.articleDao.findArticleById(coffee.getId()), 2, 10, 0, "");
        sa1.addLine(db.articleDao.findArticleById(bread.getId()), 1, 5, 0, "");
        // pay must come after the lines are added, because it takes the payment amount from the
        // sale's line total.
        pay(db, sa1);
        Sales sa2 = sale("SA002", D2, bob, Payment.TYPE_CARD);
        sa2.addLine(db.articleDao.findArticleById(coffee.getId()), 1, 10, 0, "");
        pay(db, sa2);
        // A null partner makes SA003 a sale without a customer, which the customer report lists as
        // NONE.
        Sales sa3 = sale("SA003", D2, null, Payment.TYPE_CASH);
        sa3.addLine(db.articleDao.findArticleById(bread.getId()), 3, 5, 0, "");
        pay(db, sa3);

        issue(db, "GI001", D2, two, db.articleDao.findArticleById(coffee.getId()), 1);
        receipt(db, "GR003", D3, one, db.articleDao.findArticleById(bread.getId()), 4, 5, 3);
        issue(db, "GI002", D3, one, db.articleDao.findArticleById(bread.getId()), 2);

        // Coffee is 10 received − 2 − 1 sold − 1 issued = 6; Bread is 5 + 4 received − 1 − 3 sold
        // − 2 issued = 3.
        assertEquals(6, db.articleDao.findArticleByItemCode("C1").getQuantity(), 0);
        assertEquals(3, db.articleDao.findArticleByItemCode("B1").getQuantity(), 0);
    }

    static Date date(String text) throws Exception {
        // The text is parsed to midnight in the default time zone, with a new formatter on each
        // call.
        return new SimpleDateFormat("yyyy-MM-dd").parse(text);
    }

    /**
     * Each call inserts a new category with the given name, so the data holds exactly two
     * categories, Drinks and Food.
     */
    private static Article article(AppDatabase db, String code, String name, String category, double price, double cost) {
        Category c = new Category();
        c.setName(category);
        db.categoryDao.insert(c);
        Article a = new Article(code, name, "IDR", price);
        a.setCategory(c);
        a.setCost(cost);
        db.articleDao.insertArticle(a);
        // The article is read back by id after the insert, which relies on insertArticle having
        // set the id on a.
        return db.articleDao.findArticleById(a.getId());
    }

    private static Partner partner(AppDatabase db, String name, String type) {
        Partner p = new Partner();
        p.setName(name);
        p.setType(type);
        db.partnerDao.savePartner(p);
        return p;
    }

    /**
     * Builds a one-line receipt with quantity, selling price and purchase cost, saves it, and
     * checks that it can be found by docNum.
     */
    private static void receipt(AppDatabase db, String docNum, String day, Partner supplier, Article article,
                                double quantity, double price, double cost) throws Exception {
        GoodReceipt gr = new GoodReceipt();
        gr.setDocNum(docNum);
        gr.setDocDate(date(day));
        gr.setCreateTime(new Date());
        gr.setNote("");
        gr.setPartner(supplier);
        gr.addLine(article, quantity, price, cost, "");
        db.goodsReceiptDao.saveReceipt(gr);
        assertNotNull(db.goodsReceiptDao.findByDocNum(docNum));
    }

    /**
     * Builds a one-line issue priced at the article's normal price and cost, as read when the
     * article was passed in.
     */
    private static void issue(AppDatabase db, String docNum, String day, Partner partner, Article article,
                              double quantity) throws Exception {
        ObroVo gi = new ObroVo();
        gi.setDocNum(docNum);
        gi.setDocDate(date(day));
        gi.setCreateTime(new Date());
        gi.setNote("");
        gi.setPartner(partner);
        gi.addLine(article, quantity, article.getNormalPrice(), article.getCost(), "");
        db.goodsIssueDao.insert(gi);
        assertNotNull(db.goodsIssueDao.findByDocNum(docNum));
    }

    /**
     * Returns an unsaved sale carrying an empty payment of the given type; the caller adds lines
     * and then calls pay.
     */
    private static Sales sale(String docNum, String day, Partner customer, String paymentType) throws Exception {
        Sales sale = new Sales();
        sale.setDocNum(docNum);
        sale.setDocDate(date(day));
        sale.setCreateTime(new Date());
        sale.setPartner(customer);
        Payment payment = new Payment();
        payment.setType(paymentType);
        sale.setPayment(payment);
        return sale;
    }

    private static void pay(AppDatabase db, Sales sale) throws Exception {
        // Amount and paid are both set to the line total, so the sale is paid exactly with no
        // change.
        sale.getPayment().setAmount(sale.getTotalAmount());
        sale.getPayment().setPaid(sale.getTotalAmount());
        db.salesDao.saveSales(sale);
    }

    // ---- screen steps ----

    /** Starts ReportActivity and taps the report at position, as listed. */
    static Activity openReport(int position) {
        // setup runs create, start and resume, so the list is filled before the tap.
        ReportActivity list = Robolectric.buildActivity(ReportActivity.class).setup().get();
        tapRow(list, android.R.id.list, position);
        return next(list);
    }

    /** Taps a row of the ListView id and returns that row's view. */
    static View tapRow(Activity activity, int listId, int position) {
        ListView listView = activity.findViewById(listId);
        View row = row(listView, position);
        // The row view built by getView is passed as the clicked view, and the row id comes from
        // the adapter.
        listView.performItemClick(row, position, listView.getItemIdAtPosition(position));
        // Runs any work the click posted to the main looper before returning.
        ShadowLooper.idleMainLooper();
        return row;
    }

    static View row(ListView listView, int position) {
        // Passing a null convertView makes the adapter build a new view on each call, even for a
        // row the list has not laid out.
        return listView.getAdapter().getView(position, null, listView);
    }

    static int rows(Activity activity) {
        ListView listView = activity.findViewById(android.R.id.list);
        // A list without an adapter counts as empty.
        return listView.getAdapter() == null ? 0 : listView.getAdapter().getCount();
    }

    static String text(View parent, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Builds and shows the screen that the given screen started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        // getNextStartedActivity takes the intent off Robolectric's record, so each started screen
        // is consumed by one call.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        try {
            // The class comes from the intent's component; the cast to T is unchecked, so a wrong
            // T fails only where the caller uses the result.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the document view the given screen started and checks that it shows the document number. */
    static Intent openView(Activity from, String docNum) {
        Intent intent = nextIntent(from);
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity view = Robolectric.buildActivity(cls, intent).setup().get();
            ShadowLooper.idleMainLooper();
            // Fails unless some TextView in the view's window shows docNum exactly.
            assertTrue(cls.getSimpleName() + " does not show " + docNum, shows(view.getWindow().getDecorView(), docNum));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return intent;
    }

    private static boolean shows(View view, String text) {
        // Searches depth-first: a TextView with exactly that text ends the search, and a group
        // searches its children in order.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static Intent nextIntent(Activity from) {
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        return intent;
    }

    /**
     * Picks the export menu item, then follows the share chooser to the file it hands on (a
     * FileProvider content URI) and reads that file. Returns the lines of the CSV.
     */
    static List<String> export(Activity activity, int menuItemId, String fileName) throws Exception {
        // The menu click must start the chooser. If it does not, the failure message includes the
        // latest toast, which may hold the screen's error.
        Shadows.shadowOf(activity).clickMenuItem(menuItemId);
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("no share chooser: " + ShadowToast.getTextOfLatestToast(), chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // This flag is what grants the receiving app read access to the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider path and file name must match exactly. The file is then read from the
        // activity's external cache folder, the folder that URI points into.
        assertEquals("content://com.rallalin.ireap.provider/external_cache/" + fileName, uri.toString());
        File file = new File(activity.getExternalCacheDir(), fileName);
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }
}
