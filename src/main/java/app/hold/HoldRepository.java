/*
 * Stores held documents in SQLite and rebuilds them as a HOLD header row plus HOLDLINE rows linked
 * through hold_id. save writes the header and its lines inside one transaction. listByDate and
 * findByDocNumAndDate map header columns onto a Hold and then call loadLines to attach its lines.
 * Partner and article lookups go through the DAOs passed to the two setters, so both setters must
 * be called before any read that finds rows, or that read fails with a NullPointerException. Dates
 * are kept as text and parsed with the two shared formats; a value that fails to parse is logged
 * and that field is left unset.
 */
package app.hold;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Hold;

import app.article.ArticleDao;
import app.partner.PartnerDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HoldRepository {

    /**
     * Shared by every query here; this class never opens or closes it.
     */
    private SQLiteDatabase database;
    private PartnerDao partnerRepository;
    private ArticleDao articleRepository;
    /**
     * The same formatter builds query parameters and parses stored docdate values. Formatting
     * drops the time of day, so any time on a given day matches rows stored as that day's
     * yyyy-MM-dd text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    public HoldRepository(SQLiteDatabase database) {
        this.database = database;
    }

    public void setPartnerRepository(PartnerDao partnerRepository) {
        this.partnerRepository = partnerRepository;
    }

    public void setArticleRepository(ArticleDao articleRepository) {
        this.articleRepository = articleRepository;
    }

    /**
     * Inserts the header, then each line with hold_id set to the new header ID, all in one
     * transaction. If any insert throws, setTransactionSuccessful is skipped, endTransaction rolls
     * everything back and the exception reaches the caller.
     */
    public void save(Hold h) {

        database.beginTransaction();
        try {

            ContentValues values = h.getValue();
            // insertOrThrow returns the new row ID and throws on error; that value becomes the
            // hold ID and each line's hold_id.
            long id = database.insertOrThrow("HOLD", null, values);
            Log.v(this.getClass().getName(), "Hold row inserted, last ID: " + id);

            //set the hold id for the hold object
            h.setId((int) id);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(h.getDocDate());
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            for (Hold.Line line : h.getLines()) {
                ContentValues lineValues = line.getValue();
                // Example: a header inserted as row 15 with two lines gives two HOLDLINE rows
                // whose hold_id is 15.
                lineValues.put("hold_id", id);
                database.insertOrThrow("HOLDLINE", null, lineValues);
                Log.v(this.getClass().getName(), "line " + line.getLineNo() + " inserted");
            }

            // Marks the work for commit. Without this call, endTransaction in the finally block
            // would roll back even when every insert succeeded.
            database.setTransactionSuccessful();

            Log.v(this.getClass().getName(), "Hold No: " + h.getDocNum()
                    + " saved successfully");

        } catch (Exception ex) {
            String error = ex.getMessage();
            throw ex;
        } finally {
            // Runs on success and on failure alike, so the transaction begun above is always
            // ended.
            database.endTransaction();
        }
    }

    /**
     * Runs the same docnum and docdate query as findByDocNumAndDate but only counts the rows. True
     * means at least one header matches, and the time part of date is ignored.
     */
    public boolean exists(String docNum, Date date) {

        boolean exists = false;
        Cursor cursor = null;

        try {
            cursor = database
                    .rawQuery(
                            "SELECT * FROM HOLD s WHERE s.docnum = ? and s.docdate = ?",
                            new String[] {docNum,
                                    dateFormat.format(date)});
            int count = cursor.getCount();
            if (count > 0) {
                exists = true;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return exists;
    }

    /**
     * Deletes the lines first and then the header, each matched by the hold's ID. An ID that
     * matches no row leaves both tables unchanged.
     */
    public void deleteHold(Hold hold) {
        database.delete("HOLDLINE", "hold_id=?", new String[] { String.valueOf(hold.getId()) });
        database.delete("HOLD", "id=?", new String[] { String.valueOf(hold.getId()) });
    }

    /**
     * Returns the holds dated on the day of date, sorted by docnum, each with partner and lines
     * loaded; no match gives an empty list. Each row costs one partner lookup plus a HOLDLINE
     * query and one article lookup per line.
     */
    public List listByDate(Date date) {

        List list = new ArrayList();
        Hold hold = null;
        Cursor cursor = null;

        try {
            cursor = database
                    .rawQuery(
                            "SELECT * FROM HOLD s WHERE s.docdate = ? ORDER BY s.docnum",
                            new String[] {dateFormat.format(date)});
            int count = cursor.getCount();
            // moveToFirst here and moveToNext at the end of the loop visit each counted row once;
            // with zero rows the loop body never runs.
            cursor.moveToFirst();

            for (int i = 0; i < count; i++) {

                hold = new Hold();

                hold.setId(cursor.getInt(cursor.getColumnIndex("id")));
                hold.setType(cursor.getString(cursor.getColumnIndex("type")));
                hold.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                hold.setNote(cursor.getString(cursor.getColumnIndex("note")));
                hold.setTotalQuantity(
                        cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                hold.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
                hold.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
                hold.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
                hold.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));

                String docdate = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));

                // A parse failure only logs, so the Hold is still added to the list with its
                // docDate left unset.
                try {
                    hold.setDocDate(dateFormat.parse(docdate));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(),
                            "error parsing hold date " + docdate);
                }
                try {
                    hold.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(),
                            "error parsing create time " + createTime);
                }

                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
                String partnerCode = String.valueOf(partnerId);

                // The partner is resolved by ID through the injected DAO, and whatever it returns
                // is stored unchecked.
                hold.setPartner(partnerRepository.findPartnerById(partnerId));

                loadLines(hold);

                list.add(hold);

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
     * Returns the first matching header with partner and lines loaded, or null when none matches.
     * The query has no ORDER BY, so when several rows match, SQLite decides which one comes first.
     */
    public Hold findByDocNumAndDate(Date date, String docNum) {

        Hold hold = null;
        Cursor cursor = null;

        try {

            cursor = database
                    .rawQuery(
                            "SELECT * FROM HOLD s WHERE s.docnum = ? and s.docdate = ?",
                            new String[] { docNum, dateFormat.format(date) });
            int count = cursor.getCount();
            if (count > 0) {

                cursor.moveToFirst();

                hold = new Hold();

                hold.setId(cursor.getInt(cursor.getColumnIndex("id")));
                hold.setType(cursor.getString(cursor.getColumnIndex("type")));
                hold.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                hold.setNote(cursor.getString(cursor.getColumnIndex("note")));
                hold.setTotalQuantity(
                        cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                hold.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
                hold.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
                hold.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
                hold.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));

                String docdate = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));

                try {
                    hold.setDocDate(dateFormat.parse(docdate));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(), "error parsing sales date " + docdate);
                }

                try {
                    hold.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException ex) {
                    Log.e(this.getClass().getName(),
                            "error parsing create time " + createTime);
                }
                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
                String partnerCode = String.valueOf(partnerId);

                hold.setPartner(partnerRepository.findPartnerById(partnerId));

                loadLines(hold);

            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hold;

    }

    /**
     * Appends the stored lines of h, ordered by lineno, to h.getLines() without clearing the list
     * first, so calling it twice on the same Hold adds every line again. h must already carry its
     * database ID.
     */
    public void loadLines(Hold h) {

        Cursor cursor = null;

        try {
            cursor = database
                    .rawQuery(
                            "SELECT * FROM HOLDLINE WHERE hold_id = ? ORDER BY lineno",
                            new String[] {String.valueOf(h.getId())});

            int count = cursor.getCount();
            Log.v(this.getClass().getName(), count + " row(s) retrieved");

            cursor.moveToFirst();

            for (int i = 0; i < count; i++) {

                Hold.Line line = new Hold.Line();
                // Each loaded line points back to the Hold it is being attached to.
                line.setHeader(h);

                line.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));

                int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
                Article article = articleRepository.findArticleById(articleId);
                if (article == null) {
                    // skip lines whose article can no longer be found
                    cursor.moveToNext();
                    // moveToNext must run before continue; otherwise the next iteration would read
                    // this same row again.
                    continue;
                }
                line.setArticle(article);

                line.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                line.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                line.setPricetype(cursor.getInt(cursor.getColumnIndex("pricetype")));
                line.setDiscount(cursor.getDouble(cursor.getColumnIndex("discount")));
                line.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
                line.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                line.setNote(cursor.getString(cursor.getColumnIndex("note")));

                h.getLines().add(line);
                cursor.moveToNext();
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
