/*
 * Reads and writes rows of the INVTRANS table through a SQLiteDatabase given by the caller,
 * mapping columns onto InvTrans objects. The three readers repeat the same column mapping. find
 * and findByArticleAndDateRange attach the Article passed in, while findAll resolves each row's
 * article_id through the ArticleDao set by setArticleLookup, which must be called before findAll.
 * Dates are stored as text in two patterns; a value that fails to parse is logged and its field is
 * left unset. Every query closes its cursor in a finally block.
 */
package app.inventory.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.InvTrans;

import app.article.ArticleDao;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvTransDao {
	/**
	 * Used only by findAll and assigned only through setArticleLookup.
	 */
	private ArticleDao articleLookup;
    public SQLiteDatabase db;
    /**
     * Zero-padded year-month-day text sorts in the same order as the dates themselves. This lets
     * the range query in findByArticleAndDateRange and its ORDER BY compare docdate as plain
     * strings.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    public InvTransDao(SQLiteDatabase db) {
        this.db = db;
    }
    
    public void delete(InvTrans inv) {
        // Matches on id only; an id with no row deletes nothing.
        db.delete("INVTRANS", "id=?", new String[] {String.valueOf(inv.getId())});
    }
    
    public int count2()
    {
    	Cursor cursor = null;
    	int i=0;
    	try
    	{
    		// count(*) always yields one row, so this returns the table's total row count, and 0
    		// for an empty table.
    		cursor = db.rawQuery("SELECT count(*) as num FROM INVTRANS", null);
    		if(cursor.getCount()>0)
    		{
    			cursor.moveToFirst();
    			i = cursor.getInt(cursor.getColumnIndex("num"));
    		}
    	}
    	finally
    	{
    		if (cursor != null) {
                cursor.close();
            }
    	}
    	return i;
    }
    
    /**
     * All four of article id, docnum, tt and lineno must match. Returns null when no row matches,
     * and only the first row when several do. The article_id column is not read, because art is
     * attached directly.
     */
    public InvTrans find(Article art, String docnum, String tt, int lineno) {
    	InvTrans it = null;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM INVTRANS t WHERE t.article_id = ? and t.docnum = ? and t.transtype = ? and t.lineno = ?", new String[] {String.valueOf(art.getId()), docnum, tt, String.valueOf(lineno)});
            if(cursor.getCount()>0) {
                cursor.moveToFirst();
                it = new InvTrans();
                it.setId(cursor.getInt(cursor.getColumnIndex("id")));
                it.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                it.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
                it.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                it.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));
                it.setArticle(art);
                it.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
                it.setMethod(cursor.getString(cursor.getColumnIndex("cmethod")));
                String tmp = cursor.getString(cursor.getColumnIndex("docdate")); 
                try {
					// On a parse failure the exception is logged and swallowed, so the object is
					// still returned without a document date.
					it.setDocDate(dateFormat.parse(tmp));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing document date: " + tmp);
				}
                tmp = cursor.getString(cursor.getColumnIndex("createtime"));
                try {
					it.setCreateTime(dateTimeFormat.parse(tmp));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time: " + tmp);
				}
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return it;
    }
    
    /**
     * Rows whose article_id finds no article are skipped, so the result can be shorter than the
     * table.
     */
    public List findAll() {
        List inventoryTransactions = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM INVTRANS t", null);
            int count = cursor.getCount();
            // On an empty result the count is 0 and the loop never runs, so the return value of
            // moveToFirst is not needed.
            cursor.moveToFirst();
            for(int i=0; i<count; i++) {
            	InvTrans it = new InvTrans();
            	int artid = cursor.getInt(cursor.getColumnIndex("article_id"));
            	Article tmpart = articleLookup.findArticleById(artid);
            	if (tmpart != null) {
            		it.setArticle(tmpart);
                    it.setId(cursor.getInt(cursor.getColumnIndex("id")));
                    it.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                    it.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
                    it.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                    it.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));
                    String tmp = cursor.getString(cursor.getColumnIndex("docdate")); 
                    try {
    					it.setDocDate(dateFormat.parse(tmp));
    				} catch (ParseException e) {
    					Log.e(getClass().getName(), "error parsing document date: " + tmp);
    				}
                    tmp = cursor.getString(cursor.getColumnIndex("createtime"));
                    try {
    					it.setCreateTime(dateTimeFormat.parse(tmp));
    				} catch (ParseException e) {
    					Log.e(getClass().getName(), "error parsing create time: " + tmp);
    				}
                    it.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
                    it.setMethod(cursor.getString(cursor.getColumnIndex("cmethod")));
                    inventoryTransactions.add(it);
                    // Both branches advance the cursor, so each pass of the loop consumes exactly
                    // one row.
                    cursor.moveToNext();
            	} else {
            		cursor.moveToNext();
            	}
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return inventoryTransactions;
    }
    
    /**
     * Both bounds are inclusive, and only the date part of from and to is used. For example, a to
     * value late in the evening is formatted to its day, and every row dated that day matches.
     * Results are in ascending docdate order.
     */
    public List findByArticleAndDateRange(Article ar, Date from, Date to) {
        List invts = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT * FROM INVTRANS t WHERE t.article_id = ? and t.docdate >= ? and t.docdate <= ? ORDER BY t.docdate", new String[] {String.valueOf(ar.getId()), dateFormat.format(from), dateFormat.format(to)});
            int count = cursor.getCount();
            cursor.moveToFirst();
            for(int i=0; i<count; i++) {
            	InvTrans it = new InvTrans();
       			it.setArticle(ar);
                it.setId(cursor.getInt(cursor.getColumnIndex("id")));
                it.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
                it.setTransType(cursor.getString(cursor.getColumnIndex("transtype")));
                it.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
                it.setLineNo(cursor.getInt(cursor.getColumnIndex("lineno")));
                String tmp = cursor.getString(cursor.getColumnIndex("docdate")); 
                try {
					it.setDocDate(dateFormat.parse(tmp));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing document date: " + tmp);
				}
                tmp = cursor.getString(cursor.getColumnIndex("createtime"));
                try {
					it.setCreateTime(dateTimeFormat.parse(tmp));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time: " + tmp);
				}
                it.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
                it.setMethod(cursor.getString(cursor.getColumnIndex("cmethod")));
                invts.add(it);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return invts;
    }
    
    public void insert(InvTrans it) {
        ContentValues cv = it.getValue();
        // db.insert returns -1 on failure; that value is only logged here, not thrown.
        long last = db.insert("INVTRANS", null, cv);
        Log.v(getClass().getName(), "InvTrans row inserted, last ID: "
                + last);
    }
    
    public void setArticleLookup(ArticleDao articleLookup)
    {
    	this.articleLookup = articleLookup;
    }
}
