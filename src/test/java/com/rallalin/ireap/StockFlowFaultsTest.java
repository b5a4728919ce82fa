/*
 * Exercises the stock DAOs directly, without screens, in two kinds of case: cancelling a goods
 * receipt or goods issue that holds a non-stock line, and saving a receipt, issue or sale whose
 * document number is already in use. Each test builds articles with newArticle and saves a
 * document. It then reads quantities back through the article DAO and counts rows with raw SQL.
 * The builders give every receipt, issue and sale one fixed number per kind, so saving a second
 * document of the same kind is how a number clash is produced.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/**
 * Faults mended in the stock DAOs: cancelling skips non-stock lines as saving does, and a
 * document whose header cannot be inserted (number taken) moves no stock.
 */
@RunWith(RobolectricTestRunner.class)
public class StockFlowFaultsTest {

    private AppDatabase db;

    @Before
    public void setUp() {
        // Reset runs before each test and again after it; the row counts below assume the tables
        // hold only what the current test saved.
        CoreTestDatabase.reset();
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /** Cancelling a receipt with a non-stock line leaves that article's quantity alone, as saving did. */
    @Test
    public void receiptCancelSkipsNonStockLine() {
        Article service = newArticle("S1", 3, 0);
        // The non-stock flag is set after insertion and written with updateArticle, so the S1 line
        // below is built from a fresh read that carries the flag.
        service.setNonStock(true);
        db.articleDao.updateArticle(service);
        Article tea = newArticle("A1", 0, 0);
        GoodReceipt gr = newReceipt();
        gr.addLine(db.articleDao.findArticleByItemCode("S1"), 2, 100, 100, "");
        gr.addLine(tea, 1, 100, 100, "");
        db.goodsReceiptDao.saveReceipt(gr);

        // S1 starts at 3 and saving left it at 3, so cancelling must also leave 3. A1 goes from 0
        // to 1 on save and back to 0 on cancel.
        db.goodsReceiptDao.cancelReceipt(gr.getDocNum());

        assertEquals(3, db.articleDao.findArticleByItemCode("S1").getQuantity(), 0);
        assertEquals(0, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
        assertEquals(0, count("SELECT * FROM GR"));
    }

    /** Cancelling an issue with a non-stock line gives nothing back to that article. */
    @Test
    public void issueCancelSkipsNonStockLine() {
        Article service = newArticle("S1", 3, 0);
        service.setNonStock(true);
        db.articleDao.updateArticle(service);
        ObroVo gi = newIssue();
        gi.addLine(db.articleDao.findArticleByItemCode("S1"), 2, 100, 0, "");
        db.goodsIssueDao.insert(gi);

        // Issuing 2 of S1 took nothing because it is non-stock; if the cancel gave 2 back, S1
        // would read 5 instead of 3.
        db.goodsIssueDao.deleteByDocNum(gi.getDocNum());

        assertEquals(3, db.articleDao.findArticleByItemCode("S1").getQuantity(), 0);
        assertEquals(0, count("SELECT * FROM GI"));
    }

    /** A receipt whose number is already taken is not saved, and moves no stock. */
    @Test
    public void receiptWithTakenNumberMovesNoStock() {
        Article tea = newArticle("A1", 0, 0);
        GoodReceipt first = newReceipt();
        first.addLine(tea, 1, 100, 100, "");
        db.goodsReceiptDao.saveReceipt(first);

        // newReceipt hands out G00000001 again, so this save clashes with the first one.
        // saveReceipt must return without throwing here, unlike saveSales below.
        GoodReceipt second = newReceipt();
        second.addLine(db.articleDao.findArticleByItemCode("A1"), 4, 100, 100, "");
        db.goodsReceiptDao.saveReceipt(second);

        // Stock stays at 1 from the first receipt rather than 1 + 4 = 5, and the single GRLINE and
        // INVTRANS rows belong to that first receipt.
        assertEquals(1, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
        assertEquals(1, count("SELECT * FROM GRLINE"));
        assertEquals(1, count("SELECT * FROM INVTRANS"));
    }

    /** An issue whose number is already taken is not saved, and takes no stock. */
    @Test
    public void issueWithTakenNumberMovesNoStock() {
        Article tea = newArticle("A1", 10, 0);
        ObroVo first = newIssue();
        first.addLine(tea, 1, 100, 0, "");
        db.goodsIssueDao.insert(first);

        ObroVo second = newIssue();
        second.addLine(db.articleDao.findArticleByItemCode("A1"), 4, 100, 0, "");
        db.goodsIssueDao.insert(second);

        // The first issue takes 10 - 1 = 9; had the second issue moved stock, A1 would read 5.
        assertEquals(9, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
        assertEquals(1, count("SELECT * FROM GILINE"));
    }

    /** A sale whose number is already taken is refused whole: no line, no payment, no stock moved. */
    @Test
    public void saleWithTakenNumberMovesNoStock() throws Exception {
        Article tea = newArticle("A1", 10, 0);
        db.salesDao.saveSales(newSale(tea, 1));

        Sales second = newSale(db.articleDao.findArticleByItemCode("A1"), 4);
        // Unlike the receipt and issue DAOs here, saveSales lets the constraint error reach the
        // caller.
        assertThrows(SQLiteConstraintException.class, () -> db.salesDao.saveSales(second));

        // Stock is still 10 - 1 = 9, and one SALESLINE row and one PAYMENT row remain, both from
        // the first sale.
        assertEquals(9, db.articleDao.findArticleByItemCode("A1").getQuantity(), 0);
        assertEquals(1, count("SELECT * FROM SALESLINE"));
        assertEquals(1, count("SELECT * FROM PAYMENT"));
    }

    private Article newArticle(String code, double quantity, double cost) {
        // A single "Goods" category is created on first use and reused by later articles in the
        // same test.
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
        // The article is read back after insertion so the caller gets the stored row rather than
        // the object built here.
        return db.articleDao.findArticleByItemCode(code);
    }

    private static ObroVo newIssue() {
        ObroVo gi = new ObroVo();
        gi.setDocNum("I00000001");
        gi.setDocDate(new Date());
        gi.setCreateTime(new Date());
        return gi;
    }

    private static Sales newSale(Article article, double quantity) {
        Sales sales = new Sales();
        sales.setDocNum("S00000001");
        sales.setDocDate(new Date());
        sales.setCreateTime(new Date());
        sales.addLine(article, quantity, 100, 0, "");
        Payment payment = new Payment();
        payment.setSales(sales);
        // Amount and paid are both the sale total, read after the line is added so they include
        // it. The payment points back at the sale before being attached to it.
        payment.setAmount(sales.getTotalAmount());
        payment.setPaid(sales.getTotalAmount());
        sales.setPayment(payment);
        return sales;
    }

    private static GoodReceipt newReceipt() {
        GoodReceipt gr = new GoodReceipt();
        gr.setDocNum("G00000001");
        gr.setDocDate(new Date());
        gr.setCreateTime(new Date());
        return gr;
    }

    private int count(String sql) {
        // The cursor is closed in finally even if getCount throws.
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
