/*
 * Reads and writes inventory balance rows in the INVBAL table, keyed by article, month and year.
 * Each read maps the columns onto an InvBalance and resolves its article through the DAO passed to
 * setArticleRepository, which must be set before reading any rows. listAll logs bad rows and keeps
 * going, while findBalance throws on them. getTotalQuantity adds stored quantities across months
 * and earlier years, and insert and update write whatever the balance's getValue supplies.
 */
package app.inventory;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.InvBalance;

import app.article.ArticleDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InvBalanceRepository {

    public SQLiteDatabase database;
    private ArticleDao articleRepository;
    /**
     * docdate is stored as yyyy-MM-dd text and createtime as yyyy-MM-dd HH:mm:ss text; values in
     * any other form fail to parse.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public InvBalanceRepository(SQLiteDatabase database) {
        this.database = database;
    }

    public void setArticleRepository(ArticleDao articleRepository) {
        this.articleRepository = articleRepository;
    }

    /**
     * Returns every INVBAL row in the order SQLite yields them, since the query has no ORDER BY.
     * Unparsable dates are logged and left unset, while rows whose article is missing are logged
     * and left out.
     */
    public List listAll() {

        Cursor cursor = null;

        List list = new ArrayList();
        InvBalance balance;

        try {

            cursor = database.rawQuery("SELECT * FROM INVBAL b", null);
            int count = cursor.getCount();

            cursor.moveToFirst();

            for (int i = 0; i < count; i++) {
                balance = new InvBalance();
                balance.setId(cursor.getInt(cursor.getColumnIndex("id")));
                balance.setMon(cursor.getInt(cursor.getColumnIndex("mon")));
                balance.setYear(cursor.getInt(cursor.getColumnIndex("year")));

                String docdate = cursor.getString(cursor
                        .getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor
                        .getColumnIndex("createtime"));

                try {
                    balance.setDocDate(dateFormat.parse(docdate));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(), "error parsing inv balance date "
                            + docdate);
                }

                try {
                    balance.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(),
                            "error parsing create time: " + createTime);
                }

                balance.setQuantity(cursor.getDouble(cursor
                        .getColumnIndex("quantity")));

                int articleId = cursor.getInt(cursor
                        .getColumnIndex("article_id"));
                Article article = articleRepository.findArticleById(articleId);
                if (article == null) {
                    Log.e(this.getClass().getName(), "article not found, id: " + articleId);
                    cursor.moveToNext();
                    // The cursor is advanced before continue so the next iteration reads the next
                    // row rather than this one again.
                    continue;
                }
                balance.setArticle(article);

                list.add(balance);
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Uses insert rather than insertOrThrow, so a failed insert does not throw and only shows up
     * as -1 in the logged ID. The new ID is not copied back onto balance.
     */
    public void insert(InvBalance balance) {
        ContentValues values = balance.getValue();
        long id = database.insert("INVBAL", null, values);
        Log.v(this.getClass().getName(), "InvBalance row inserted, last ID: "
                + id);
    }

    /**
     * Overwrites the row whose id equals balance.getId() with every value from getValue(). Zero
     * affected rows means no such ID exists, and that is only logged.
     */
    public void update(InvBalance balance) {

        int rowsAffected = 0;

        ContentValues values = balance.getValue();
        rowsAffected = database.update("INVBAL", values, "id=?",
                new String[] { String.valueOf(balance.getId()) });

        Log.v(this.getClass().getName(), "num of row affected: " + rowsAffected);
    }

    /**
     * Returns the balance of one article for one month and year, or null when none exists; with
     * several matches only the first row is read. Unlike listAll, a bad date or a missing article
     * raises an Exception, so any returned balance has both dates and its article set.
     */
    public InvBalance findBalance(Article article, int mon, int year) throws Exception {

        Log.v(this.getClass().getName(), "article id: " + article.getId() + ", mon: " + mon + ", year: " + year);

        InvBalance balance = null;
        Cursor cursor = null;

        try {

            cursor = database
                    .rawQuery(
                            "SELECT * from INVBAL where article_id = ? and mon = ? and year = ?",
                            new String[] {
                                    String.valueOf(article.getId()),
                                    String.valueOf(mon), String.valueOf(year)});

            int count = cursor.getCount();
            if (count > 0) {

                cursor.moveToFirst();

                balance = new InvBalance();
                balance.setId(cursor.getInt(cursor.getColumnIndex("id")));
                balance.setMon(cursor.getInt(cursor.getColumnIndex("mon")));
                balance.setYear(cursor.getInt(cursor.getColumnIndex("year")));

                String docdate = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));

                try {
                    balance.setDocDate(dateFormat.parse(docdate));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(), "error parsing inv balance date "
                            + docdate);
                    throw new Exception("error parsing document date: " + docdate);
                }

                try {
                    balance.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(),
                            "error parsing create time: " + createTime);
                    throw new Exception("error parsing create time: " + createTime);
                }

                balance.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));

                int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
                Article balArticle = articleRepository.findArticleById(articleId);
                if (balArticle == null) {
                    Log.e(this.getClass().getName(), "article not found, id: " + articleId);
                    throw new Exception("article not found, id: " + articleId);
                }
                balance.setArticle(balArticle);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return balance;
    }

    /**
     * Adds two sums: this year's quantities for months up to and including the month of date, and
     * the quantities of all earlier years. Calendar.MONTH is zero-based, so for a date in March
     * month is 2 and rows with mon 0, 1 and 2 of that year count, along with every row whose year
     * is at most year minus 1.
     */
    public double getTotalQuantity(Article article, Date date) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);

        double total = 0.0;
        Cursor cursor = null;

        try {
            cursor = database
                    .rawQuery(
                            "SELECT sum(quantity) as total from INVBAL where article_id = ? and mon <= ? and year = ?",
                            new String[] {
                                    String.valueOf(article.getId()),
                                    String.valueOf(month), String.valueOf(year)});
            // An aggregate query without GROUP BY always yields exactly one row, so this check
            // passes even when no rows match; total is then NULL.
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                total = cursor.getDouble(cursor.getColumnIndex("total"));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // get the total qty for previous years

        double totalPrevYears = 0.0;
        cursor = null;

        try {
            cursor = database
                    .rawQuery(
                            "SELECT sum(quantity) as total from INVBAL where article_id = ? and year <= ?",
                            new String[] {
                                    String.valueOf(article.getId()),
                                    String.valueOf(year - 1)});
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                totalPrevYears = cursor.getDouble(cursor.getColumnIndex("total"));
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Example: 5 from this year's months plus 12 from earlier years returns 17.
        total = total + totalPrevYears;
        return total;
    }

}
