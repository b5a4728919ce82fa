/*
 * Writes fixed rows into the app database through its DAOs for the data-area tests, and counts
 * table rows with raw SQL. articlesAndCustomers must run first, because movements looks up the
 * articles by item codes A1 and A2 and fails without them. movements then records a sale, a goods
 * receipt and a goods issue, each built in memory and saved through its own DAO.
 */
package com.rallalin.ireap;

import android.database.Cursor;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.util.Date;

/** Test data of the data-area tests: two articles, two customers and one of each stock movement. */
final class DataTestData {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private DataTestData() {
    }

    /** Tea (A1, 10 in stock) and Coffee (A2, 4 in stock) in "Drinks"; customers Budi and Sari. */
    static void articlesAndCustomers(AppDatabase db) {
        Category drinks = new Category();
        drinks.setName("Drinks");
        // The category is inserted before the articles that point to it through setCategory.
        db.categoryDao.insert(drinks);
        article(db, drinks, "A1", "Tea", 5000, 10);
        article(db, drinks, "A2", "Coffee", 8000, 4);
        customer(db, "Budi", "budi@example.com", "Bandung");
        customer(db, "Sari", "sari@example.com", "Bogor");
    }

    /** A cash sale of 2 Tea, a receipt of 5 Coffee and an issue of 1 Tea. */
    static void movements(AppDatabase db) throws Exception {
        // Returns what the DAO finds for the codes inserted by articlesAndCustomers. A null here
        // would fail on the first line that uses it.
        Article tea = db.articleDao.findArticleByItemCode("A1");
        Article coffee = db.articleDao.findArticleByItemCode("A2");

        Sales sale = new Sales();
        sale.setDocNum("S001");
        sale.setDocDate(new Date());
        sale.setCreateTime(new Date());
        sale.addLine(tea, 2, tea.getNormalPrice(), 0, "");
        Payment cash = new Payment();
        // Amount and paid both equal the sale total, so the cash payment exactly covers two Tea at
        // normal price.
        cash.setAmount(sale.getTotalAmount());
        cash.setPaid(sale.getTotalAmount());
        sale.setPayment(cash);
        db.salesDao.saveSales(sale);

        GoodReceipt receipt = new GoodReceipt();
        receipt.setDocNum("G001");
        receipt.setDocDate(new Date());
        receipt.setCreateTime(new Date());
        receipt.setNote("");
        receipt.addLine(coffee, 5, 6000, 6000, "");
        db.goodsReceiptDao.saveReceipt(receipt);

        ObroVo issue = new ObroVo();
        issue.setDocNum("I001");
        issue.setDocDate(new Date());
        issue.setCreateTime(new Date());
        issue.setNote("");
        issue.addLine(tea, 1, tea.getNormalPrice(), 0, "");
        // The issue is stored through insert, where the sale and receipt use their DAO's save
        // methods.
        db.goodsIssueDao.insert(issue);
    }

    static int count(AppDatabase db, String table) {
        // The table name is concatenated into the SQL, so callers pass literal table names.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT count(*) FROM " + table, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            // Closed in finally, so a failing read does not leave the cursor open.
            c.close();
        }
    }

    private static void article(AppDatabase db, Category category, String code, String name, double price, double quantity) {
        Article a = new Article(code, name, "IDR", price);
        a.setCategory(category);
        a.setQuantity(quantity);
        a.setUom("pcs");
        db.articleDao.insertArticle(a);
    }

    private static void customer(AppDatabase db, String name, String email, String city) {
        Partner p = new Partner();
        p.setName(name);
        p.setEmail(email);
        p.setCity(city);
        // The type string CUSTOMER marks these partners as customers.
        p.setType("CUSTOMER");
        db.partnerDao.savePartner(p);
    }
}
