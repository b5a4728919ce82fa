/*
 * Saves and reads issue documents, keeping stock figures in step with them. The header goes in
 * table GI and its lines in GILINE. insert writes both in one transaction and, for each stock
 * line, records a negative inventory transaction and lowers the monthly balance and the article
 * quantity; deleteByDocNum reverses those steps and removes the rows. The finders build headers
 * from GI rows, get the partner through PartnerDao and fill lines through loadLines, which gets
 * each article through ArticleDao. The constructor sets only the database, so the collaborator
 * setters must be called before any method that uses them.
 */
package app.obrovo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.inventory.InvBalanceRepository;
import app.inventory.db.InvTransDao;
import app.article.ArticleDao;
import app.partner.PartnerDao;
import com.rallalin.ireap.MovingAverageSettings;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.InvBalance;
import com.rallalin.ireap.model.InvTrans;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Data access for issue documents; every method runs its SQL on the one SQLiteDatabase passed to
 * the constructor.
 */
public class ObroVoDao {

    /**
     * Database on which every query, insert, delete and transaction of this class runs.
     */
    public SQLiteDatabase db;
    /**
     * Used by insert to write the issue transaction and by deleteByDocNum to find and remove it;
     * null until setInvTransDao is called.
     */
    private InvTransDao invTransDao;
    /**
     * Monthly per-article balances, read and written by insert and deleteByDocNum.
     */
    private InvBalanceRepository balanceDao;
    /**
     * Looks up articles for line loading and writes back the changed quantity and cost after an
     * insert or delete.
     */
    private ArticleDao articleDao;
    /**
     * Resolves the partner_id column for every finder; a finder called before setPartnerDao is set
     * fails on this null field.
     */
    private PartnerDao partnerDao;
    /**
     * Shared by all finders and by the query parameters, so stored docdate text must match this
     * pattern for the date filters to hit; calls on one instance must not overlap across threads,
     * as SimpleDateFormat keeps parse state.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parses the createtime column; a value in another layout is only logged and leaves createTime
	 * unset.
	 */
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Takes only the database; the four collaborator DAOs come in through setters.
     */
    public ObroVoDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void setInvTransDao(InvTransDao invTransDao) {
        this.invTransDao = invTransDao;
    }

    public void setBalanceDao(InvBalanceRepository balanceDao) {
        this.balanceDao = balanceDao;
    }

    public void setArticleDao(ArticleDao articleDao) {
        this.articleDao = articleDao;
    }

    public void setPartnerDao(PartnerDao partnerDao) {
        this.partnerDao = partnerDao;
    }

    /**
     * On success the header's id becomes the new GI row id; on any exception the transaction is
     * not marked successful, so endTransaction rolls back, and the old id is put back so the
     * caller can tell the save failed.
     */
    public void insert(ObroVo header) {
        // Kept so a failed save leaves the header as it was before the call.
        int oldId = header.getId();
        db.beginTransaction();
        try {
            ContentValues values = header.getValue();
            // insertOrThrow raises on a constraint failure, which jumps to the catch and leaves
            // the whole document unsaved.
            long rowId = db.insertOrThrow("GI", null, values);
            Log.v(getClass().getName(), "Good Issue row inserted, last ID: " + rowId);
            // Set before the lines are written so the header in memory already carries the key
            // used as gi_id.
            header.setId((int)rowId);
            Calendar cal = Calendar.getInstance();
            cal.setTime(header.getDocDate());
            // Calendar.MONTH counts from zero, so a March doc date gives 2 here and month 3;
            // balances are keyed on this month and the year of the doc date, not of today.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            for (ObroVo.Line line : header.getLines()) {
                values = line.getValue();
                // Links each line row to the header row just inserted.
                values.put("gi_id", rowId);
                db.insertOrThrow("GILINE", null, values);
                Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");
                // Non-stock articles get a line row but no transaction, balance or quantity
                // change; deleteByDocNum skips them the same way.
                if (line.getArticle().isNonStock())
                    continue;
                // Quantity is negated because an issue removes stock: issuing 4 units records -4.
                // Document number, line number and type "ISSUE" are the key deleteByDocNum later
                // uses to find this row.
                InvTrans trans = new InvTrans("ISSUE", header.getDocDate(), header.getDocNum(), line.getLineNo(), line.getArticle(), line.getQuantity() * -1);
                trans.setCreateTime(new Date());
                // Method code is "S" when the configured costing method is "Standard" and "V" for
                // anything else; the cost is taken from the article on the line.
                if ("Standard".equals(MovingAverageSettings.getInstance().getCostingMethod())) {
                    trans.setMethod("S");
                    trans.setCost(line.getArticle().getCost());
                }
                else {
                    // moving average costing
                    trans.setMethod("V");
                    trans.setCost(line.getArticle().getCost());
                }
                invTransDao.insert(trans);
                Log.v(getClass().getName(), "inv trans inserted successfully");
                // Either creates the month's balance starting at the negated quantity or subtracts
                // from the existing one.
                InvBalance balance = balanceDao.findBalance(line.getArticle(), month, year);
                if (balance == null) {
                    balance = new InvBalance(line.getArticle(), month, year, header.getDocDate(), (line.getQuantity() * -1));
                    balance.setCreateTime(new Date());
                    balanceDao.insert(balance);
                }
                else {
                    // BigDecimal.valueOf uses each double's shortest decimal form, so 0.3 minus
                    // 0.1 gives exactly 0.2 instead of the 0.19999999999999998 plain double
                    // subtraction yields.
                    balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                    balanceDao.update(balance);
                }
                // update article master quantity
                Article article = articleDao.findArticleById(line.getArticle().getId());
                article.setQuantity(BigDecimal.valueOf(article.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                articleDao.updateArticle(article);
                Log.v(getClass().getName(), "article " + article.getItemCode() + " updated successfully");
            }
            Log.v(getClass().getName(), "GR No: " + header.getDocNum() + " saved successfully");
            // Reached only when every line succeeded; any earlier exception skips it and the
            // transaction rolls back.
            db.setTransactionSuccessful();
        }
        catch (Exception e) {
            Log.v(getClass().getName(), "failed saving GI object, " + e.getMessage());
            header.setId(oldId);
        }
        finally {
            // Always ends the transaction, committing only if it was marked successful above.
            db.endTransaction();
        }
    }

    /**
     * Returns every GI header ordered by docnum, each with partner and lines loaded; each header
     * costs one partner lookup and one line query, and an empty table gives an empty list.
     */
    public List findAll() {
        List result = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM GI s ORDER BY s.docnum", null);
            int count = cursor.getCount();
            // The loop is bounded by the row count, so with no rows moveToFirst failing does no
            // harm.
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                ObroVo s = new ObroVo();
                s.setId(cursor.getInt(cursor.getColumnIndex("id")));
                s.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                s.setNote(cursor.getString(cursor.getColumnIndex("note")));
                s.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                s.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));

                String date = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
                try {
                    // A docdate in another layout is only logged, leaving the header without a doc
                    // date.
                    s.setDocDate(dateFormat.parse(date));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing good issue date " + date);
                }
                try {
                    s.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing create time " + createTime);
                }
                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
                s.setPartner(partnerDao.findPartnerById(partnerId));
                // Runs a separate GILINE query while this cursor is still open.
                loadLines(s);
                result.add(s);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Matches docdate as text, so only rows stored in the same yyyy-MM-dd form as the argument are
     * found; a time part on the argument is dropped by the formatter.
     */
    public List findByDocDate(Date docdate) {
        List result = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM GI s WHERE s.docdate = ? ORDER BY s.docnum", new String[]{dateFormat.format(docdate)});
            int count = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                ObroVo s = new ObroVo();
                s.setId(cursor.getInt(cursor.getColumnIndex("id")));
                s.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                s.setNote(cursor.getString(cursor.getColumnIndex("note")));
                s.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                s.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));

                String date = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
                try {
                    s.setDocDate(dateFormat.parse(date));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing good issue date " + date);
                }
                try {
                    s.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing create time " + createTime);
                }
                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
                s.setPartner(partnerDao.findPartnerById(partnerId));
                loadLines(s);
                result.add(s);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Same as findByDocDate with the partner id as a second filter; the id is bound as a string
     * parameter.
     */
    public List findByDocDateAndPartner(Date docdate, int partnerId) {
        List result = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM GI s WHERE s.docdate = ? and s.partner_id = ? ORDER BY s.docnum", new String[]{dateFormat.format(docdate), String.valueOf(partnerId)});
            int count = cursor.getCount();
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                ObroVo s = new ObroVo();
                s.setId(cursor.getInt(cursor.getColumnIndex("id")));
                s.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                s.setNote(cursor.getString(cursor.getColumnIndex("note")));
                s.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                s.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));

                String date = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
                try {
                    s.setDocDate(dateFormat.parse(date));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing good issue date " + date);
                }
                try {
                    s.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing create time " + createTime);
                }
                int id = cursor.getInt(cursor.getColumnIndex("partner_id"));
                s.setPartner(partnerDao.findPartnerById(id));
                loadLines(s);
                result.add(s);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Returns null when no GI row has this docnum; if several match, only the first row the cursor
     * returns is used.
     */
    public ObroVo findByDocNum(String docnum) {
        ObroVo s = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM GI s WHERE s.docnum = ?", new String[]{docnum});
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                s = new ObroVo();
                s.setId(cursor.getInt(cursor.getColumnIndex("id")));
                s.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                s.setNote(cursor.getString(cursor.getColumnIndex("note")));
                s.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
                s.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));

                String date = cursor.getString(cursor.getColumnIndex("docdate"));
                String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
                try {
                    s.setDocDate(dateFormat.parse(date));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing good issue date " + date);
                }
                try {
                    s.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing create time " + createTime);
                }
                int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
                s.setPartner(partnerDao.findPartnerById(partnerId));
                loadLines(s);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return s;
    }

    /**
     * Reverses an insert: puts issued quantities back into balance and article, recomputes
     * moving-average cost, then deletes line and header rows. Returns false, with nothing
     * committed, when the docnum is unknown or any step throws.
     */
    public boolean deleteByDocNum(String docnum) {
        db.beginTransaction();
        try {
            Calendar cal = Calendar.getInstance();
            // Read inside the transaction so the lines reversed are the ones stored at this
            // moment.
            ObroVo header = findByDocNum(docnum);
            if (header == null) {
                Log.e(getClass().getName(), "failed deleting gi, cannot find docnum: " + docnum);
                return false;
            }
            cal.setTime(header.getDocDate());
            // The balance month comes from the document's own date, matching the key insert used.
            int month = cal.get(Calendar.MONTH) + 1;
            int year = cal.get(Calendar.YEAR);
            for (int i=0; i<header.getLines().size(); i++) {
                ObroVo.Line line = header.getLines().get(i);
                // insert took no stock for non-stock articles, so there is nothing to give back.
                if (line.getArticle().isNonStock())
                    continue;
                // Looked up by the same article, docnum, "ISSUE" and line number that insert
                // wrote; a missing transaction is skipped rather than treated as an error.
                InvTrans trans = invTransDao.find(line.getArticle(), header.getDocNum(), "ISSUE", line.getLineNo());
                if (trans != null)
                    invTransDao.delete(trans);
                InvBalance balance = balanceDao.findBalance(line.getArticle(), month, year);
                // Adds the line quantity back; if the month's balance row is gone, nothing is
                // changed for it.
                if (balance != null) {
                    balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).add(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                    balanceDao.update(balance);
                }
                Article article = articleDao.findArticleById(line.getArticle().getId());
                // Under any method other than "Standard", the returned stock is blended into the
                // article cost before the quantity is raised.
                if (!"Standard".equals(MovingAverageSettings.getInstance().getCostingMethod())) {
                    // recompute moving average
                    if (article.getQuantity() >= 0) {
                        // Weighted average of stock on hand and the returned stock at the line's
                        // cost: 10 units at 5 plus 4 returned at 6 gives (50 + 24) / 14, about
                        // 5.29.
                        double value = (article.getCost() * article.getQuantity()) + (line.getQuantity() * line.getCost());
                        double quantity = article.getQuantity() + line.getQuantity();
                        article.setCost(value / quantity);
                    }
                    else if ((article.getQuantity() + line.getQuantity()) > 0d) {
                        article.setCost(line.getCost());
                    }
                }
                // Quantity is raised only after the cost step, since that step reads the stock
                // before the return.
                article.setQuantity(BigDecimal.valueOf(article.getQuantity()).add(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                articleDao.updateArticle(article);
            }
            // Lines are removed before the header, both by the header id found above.
            db.delete("GILINE", "gi_id=?", new String[]{String.valueOf(header.getId())});
            db.delete("GI", "id=?", new String[]{String.valueOf(header.getId())});
            db.setTransactionSuccessful();
            Log.i(getClass().getName(), "canceling gi: " + docnum + " completed successfully");
            return true;
        }
        catch (Exception e) {
            Log.e(getClass().getName(), "failed deleting gi, docnum: " + docnum, e);
            return false;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * True when GI holds at least one row; LIMIT 1 keeps the count at 0 or 1.
     */
    public boolean exists() {
        Cursor cursor = null;
        int count = 0;
        try {
            cursor = db.rawQuery("SELECT id from GI LIMIT 1", null);
            count = cursor.getCount();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count > 0;
    }

    /**
     * Appends the lines to the header's existing list, so calling it twice on one header doubles
     * the lines. Each line gets a back reference to the header and an article looked up by id.
     */
    public void loadLines(ObroVo header) {
        Cursor cursor = null;
        try {
            // Lines are ordered by lineno, so the list order follows line numbers whatever the
            // order they were inserted in.
            cursor = db.rawQuery("SELECT * FROM GILINE WHERE gi_id = ? ORDER BY lineno", new String[]{String.valueOf(header.getId())});
            int count = cursor.getCount();
            Log.v(getClass().getName(), count + " row(s) retrieved");
            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {
                ObroVo.Line line = new ObroVo.Line();
                line.setHeader(header);
                line.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));
                int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));
                line.setArticle(articleDao.findArticleById(articleId));
                line.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                line.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
                line.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
                line.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
                line.setNote(cursor.getString(cursor.getColumnIndex("note")));
                header.getLines().add(line);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

}
