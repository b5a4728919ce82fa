/*
 * Reads and writes rows of the ARTICLE table in an Android SQLite database, turning each row,
 * joined with its CATEGORY row, into an Article. Every list and find method runs the same
 * inner-join select and copies columns by name, parsing update_time with the shared dateFormat
 * field. Insert and update stamp update_time with that same format, so stored strings parse back.
 * saveArticle and buildArticle call categoryDao, which is null until setCategoryDao is called, so
 * that setter must run first or those methods throw a NullPointerException.
 */
package app.article;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;

import app.category.CategoryDao;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ArticleDao {

	private final SQLiteDatabase database;
	/**
	 * One pattern serves both writing update_time in insertArticle and updateArticle and parsing
	 * it in every reader, so changing it affects both sides; a stored value in any other layout is
	 * logged as a parse error and leaves the article's update time unset.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Stays null until setCategoryDao is called; only saveArticle and buildArticle use it.
	 */
	private CategoryDao categoryDao;

	/**
	 * The database is used as given; nothing in this class opens or closes it.
	 */
	public ArticleDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Only the id of the article is used; no other field matters. Rows in INVTRANS, HOLDLINE,
	 * SALESLINE, GRLINE or GILINE that reference the article are not touched here; isArticleInUse
	 * reports whether any exist.
	 */
	public void deleteArticle(Article article) {
		database.delete("ARTICLE", "id=?", new String[] { String.valueOf(article.getId()) });
	}

	/**
	 * Because of the inner join, an article whose category_id matches no CATEGORY row never
	 * appears in the result; the list is ordered by item code ignoring case.
	 */
	public List listArticles(boolean excludeNonStock) {
		List articles = new ArrayList();
		// Starting with an always-true term lets each optional condition be appended with a
		// leading AND.
		String where = "(1=1) ";
		
		if (excludeNonStock) {
			where = where + " AND t1.nonstock = 0 ";
		}

		Cursor cursor = null;
		try {
			// Aliasing t2.id as category_id leaves the plain "id" column name to the article's own
			// key, which the getColumnIndex("id") lookup below relies on.
			cursor = database.rawQuery("SELECT t1.*, t2.id as category_id, t2.name FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) WHERE " + where + "ORDER BY t1.itemcode COLLATE NOCASE ASC", null);
			
			// The row count is read first and the loop runs exactly that many times; an empty
			// result gives count 0, the loop is skipped and an empty list is returned.
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i=0; i<count; i++) {
				Article a = new Article();
				a.setId(cursor.getInt(cursor.getColumnIndex("id")));
				a.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				a.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				a.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				a.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				a.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				a.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				a.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				a.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				a.setNote(cursor.getString(cursor.getColumnIndex("note")));
				a.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				
				cursor.getString(cursor.getColumnIndex("uom"));
				
				// Any nonzero nonstock value maps to true, so 1 gives true and 0 gives false.
				a.setNonStock(cursor.getInt(cursor.getColumnIndex("nonstock")) == 0 ? false : true);
				
				Category c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				c.setName(cursor.getString(cursor.getColumnIndex("name")));
				a.setCategory(c);
				a.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				a.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				
				// A null update_time leaves the article's update time unset; an unparsable one is
				// logged and the row is still added to the list.
				String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
				if (updateTime != null) {
					try {
						Date date = dateFormat.parse(updateTime);
						a.setUpdateTime(date);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing update time" + updateTime);
					}
				}
				
				articles.add(a);
				cursor.moveToNext();
			}
		} finally {
			// The cursor is closed here even when a column read throws partway through the loop.
			if (cursor != null) {
				cursor.close();
			}
		}
		return articles;
	}
	
	/**
	 * Returns articles whose quantity is strictly below qty, so qty 5 excludes an article holding
	 * exactly 5. The value is bound as a parameter; String.valueOf(5.0) passes "5.0".
	 */
	public List listArticlesBelowQuantity(double qty, boolean excludeNonStock) {
		List articles = new ArrayList();
		// No always-true prefix is needed because the quantity condition always comes first.
		String where = " t1.quantity < ?";

		if (excludeNonStock) {
			where = where + " AND t1.nonstock = 0 ";
		}

		Cursor cursor = null;
		try {
			// Unlike listArticles this ORDER BY has no NOCASE, so item codes sort case-sensitively
			// and "Zed" comes before "apple".
			cursor = database.rawQuery("SELECT t1.*, t2.id as category_id, t2.name FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) WHERE " + where + " ORDER BY t1.itemcode", new String[] { String.valueOf(qty) });
			
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i=0; i<count; i++) {
				Article a = new Article();
				a.setId(cursor.getInt(cursor.getColumnIndex("id")));
				a.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				a.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				a.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				a.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				a.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				a.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				a.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				a.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				a.setNote(cursor.getString(cursor.getColumnIndex("note")));
				a.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				Category c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				c.setName(cursor.getString(cursor.getColumnIndex("name")));
				a.setCategory(c);
				a.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				a.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				a.setNonStock(cursor.getInt(cursor.getColumnIndex("nonstock")) == 0 ? false : true);
				
				String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
				if (updateTime != null) {
					try {
						Date date = dateFormat.parse(updateTime);
						a.setUpdateTime(date);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing update time" + updateTime);
					}
				}
				
				articles.add(a);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return articles;
	}

	/**
	 * The category is matched by its name, not its id, and without COLLATE NOCASE, unlike the item
	 * code and description lookups below.
	 */
	public List findArticlesByCategory(String category, boolean excludeNonStock) {
		List articles = new ArrayList();
		String where = "(1=1) ";
		where = where + " AND t2.name = ? ";

		if (excludeNonStock) {
			where = where + " AND t1.nonstock = 0 ";
		}
		
		Cursor cursor = null;
		try {
			// The single bound argument fills the one "?" in the name condition; the nonstock
			// filter adds no parameter.
			cursor = database.rawQuery("SELECT t1.*, t2.id as category_id, t2.name FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id)  WHERE " + where + " ORDER BY t1.itemcode COLLATE NOCASE ASC", new String[] { category });
			
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i=0; i<count; i++) {
				Article a = new Article();
				a.setId(cursor.getInt(cursor.getColumnIndex("id")));
				a.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				a.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				a.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				a.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				a.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				a.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				a.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				a.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				a.setNote(cursor.getString(cursor.getColumnIndex("note")));
				a.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				Category c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				c.setName(cursor.getString(cursor.getColumnIndex("name")));
				a.setCategory(c);
				a.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				a.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				a.setNonStock(cursor.getInt(cursor.getColumnIndex("nonstock")) == 0 ? false : true);
				
				String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
				if (updateTime != null) {
					try {
						Date date = dateFormat.parse(updateTime);
						a.setUpdateTime(date);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing update time" + updateTime);
					}
				}
				
				articles.add(a);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return articles;
	}
	
	/**
	 * Combines the category-name filter with the strict below-quantity filter; both must hold for
	 * a row to be returned.
	 */
	public List findArticlesByCategoryBelowQuantity(String category, double qty, boolean excludeNonStock) {
		List articles = new ArrayList();
		String where = "(1=1) ";
		
		where = where + " AND t2.name = ? and t1.quantity < ? ";

		if (excludeNonStock) {
			where = where + " AND t1.nonstock = 0 ";
		}
		
		Cursor cursor = null;
		try {
			// Arguments are bound in the order the placeholders appear in the where clause:
			// category name first, then quantity.
			cursor = database.rawQuery("SELECT t1.*, t2.id as category_id, t2.name FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id)  WHERE " + where + " ORDER BY t1.itemcode", new String[] { category, String.valueOf(qty) });
			
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i=0; i<count; i++) {
				Article a = new Article();
				a.setId(cursor.getInt(cursor.getColumnIndex("id")));
				a.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				a.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				a.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				a.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				a.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				a.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				a.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				a.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				a.setNote(cursor.getString(cursor.getColumnIndex("note")));
				a.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				Category c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				c.setName(cursor.getString(cursor.getColumnIndex("name")));
				a.setCategory(c);
				a.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				a.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				a.setNonStock(cursor.getInt(cursor.getColumnIndex("nonstock")) == 0 ? false : true);
				
				String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
				if (updateTime != null) {
					try {
						Date date = dateFormat.parse(updateTime);
						a.setUpdateTime(date);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing update time" + updateTime);
					}
				}
				
				articles.add(a);
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return articles;
	}

	/**
	 * Returns null when no article has this id, or when its category row is missing, because of
	 * the inner join.
	 */
	public Article findArticleById(int id) {
		Log.v(this.getClass().getName(), "find article by id: " + id);
		Article article = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT t1.*, t2.id as category_id, t2.name FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) WHERE t1.id = ? ORDER BY t1.itemcode", new String[] { String.valueOf(id) });
			// Checking the count before moveToFirst keeps an empty result from being read; article
			// then stays null.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				article = new Article();
				article.setId(cursor.getInt(cursor.getColumnIndex("id")));
				article.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				article.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				article.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				article.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				article.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				article.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				article.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				article.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				article.setNote(cursor.getString(cursor.getColumnIndex("note")));
				article.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				Category c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				c.setName(cursor.getString(cursor.getColumnIndex("name")));
				article.setCategory(c);
				article.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				article.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				article.setNonStock(cursor.getInt(cursor.getColumnIndex("nonstock")) == 0 ? false : true);
				
				String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
				if (updateTime != null) {
					try {
						Date date = dateFormat.parse(updateTime);
						article.setUpdateTime(date);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing update time " + updateTime);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return article;
	}

	/**
	 * Matches the item code ignoring case, so "ab01" finds "AB01"; when several rows match that
	 * way, the first in item code order is returned, or null when none match.
	 */
	public Article findArticleByItemCode(String itemCode) {
		Log.v(this.getClass().getName(), "find article by itemcode: " + itemCode);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT t1.*, t2.id as category_id, t2.name FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) WHERE t1.itemcode = ? COLLATE NOCASE ORDER BY t1.itemcode", new String[] { itemCode });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				Article article = new Article();
				article.setId(cursor.getInt(cursor.getColumnIndex("id")));
				article.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				article.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				article.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				article.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				article.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				article.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				article.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				article.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				article.setNote(cursor.getString(cursor.getColumnIndex("note")));
				article.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				Category c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				c.setName(cursor.getString(cursor.getColumnIndex("name")));
				article.setCategory(c);
				article.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				article.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				article.setNonStock(cursor.getInt(cursor.getColumnIndex("nonstock")) == 0 ? false : true);
				
				String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
				if (updateTime != null) {
					try {
						Date date = dateFormat.parse(updateTime);
						article.setUpdateTime(date);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing update time " + updateTime);
					}
				}
				
				// Returning from inside the try still runs the finally block, so the cursor is
				// closed on this path too.
				return article;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
	
	/**
	 * Matches against the article's description, not the category name, ignoring case; returns the
	 * first match by item code or null.
	 */
	public Article findArticleByName(String name) {
		Log.v(this.getClass().getName(), "find article by name: " + name);
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT t1.*, t2.id as category_id, t2.name FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) WHERE t1.description = ? COLLATE NOCASE ORDER BY t1.itemcode", new String[] { name });
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				Article article = new Article();
				article.setId(cursor.getInt(cursor.getColumnIndex("id")));
				article.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				article.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				article.setCurrency(cursor.getString(cursor.getColumnIndex("currency")));
				article.setNormalPrice(cursor.getDouble(cursor.getColumnIndex("normalprice")));
				article.setPromoPrice(cursor.getDouble(cursor.getColumnIndex("promoprice")));
				article.setWholesalePrice(cursor.getDouble(cursor.getColumnIndex("wholesaleprice")));
				article.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndex("wholesalepromoprice")));
				article.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				article.setNote(cursor.getString(cursor.getColumnIndex("note")));
				article.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				Category c = new Category();
				c.setId(cursor.getInt(cursor.getColumnIndex("category_id")));
				c.setName(cursor.getString(cursor.getColumnIndex("name")));
				article.setCategory(c);
				article.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				article.setUom(cursor.getString(cursor.getColumnIndex("uom")));
				article.setNonStock(cursor.getInt(cursor.getColumnIndex("nonstock")) == 0 ? false : true);
				
				String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
				if (updateTime != null) {
					try {
						Date date = dateFormat.parse(updateTime);
						article.setUpdateTime(date);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "error parsing update time" + updateTime);
					}
				}
				
				return article;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Builds a five-digit, zero-padded code by starting one past the current row count and
	 * stepping up until no article uses the code. With 42 rows it tries "00043", then "00044" if
	 * that is taken. An empty table gives "00001".
	 */
	public String generateItemCode() {
		int counter = 0;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT count(*) as num FROM ARTICLE", null);
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				// The count can be lower than the highest code in use when rows have been deleted,
				// which is why the probe loop below checks each candidate.
				counter = cursor.getInt(cursor.getColumnIndex("num"));
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		counter++;
		
		NumberFormat formatter = NumberFormat.getIntegerInstance();
		// Minimum and maximum both set to 5 force exactly five digits: 7 formats as "00007", and
		// 123456 loses its high-order digit and formats as "23456".
		formatter.setMaximumIntegerDigits(5);
		formatter.setMinimumIntegerDigits(5);
		formatter.setMaximumFractionDigits(0);
		formatter.setMinimumFractionDigits(0);
		// Without disabling grouping a locale could insert separators, and the code would no
		// longer be plain digits.
		formatter.setGroupingUsed(false);

		// try successive zero-padded codes until one is not yet used
		while (true) {
			String result = formatter.format(counter);
			
			cursor = null;
			try {
				cursor = database.rawQuery("SELECT id FROM ARTICLE WHERE itemcode = ?", new String[] { result });
				// A taken code advances the counter; continue still passes through the finally
				// block, so each probe's cursor is closed before the next query.
				if (cursor.getCount() > 0) {
					counter++;
					continue;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return result;
		}
	}

	/**
	 * A null or empty item code is replaced by a generated one before the row is written. The id
	 * returned by SQLiteDatabase.insert is stored back on the article; that call returns -1 when
	 * the insert fails, so the article's id then becomes -1.
	 */
	public void insertArticle(Article a) {
		if (a.getItemCode() == null || "".equals(a.getItemCode())) {
			a.setItemCode(generateItemCode());
		}
		ContentValues cv = a.getValue();
		// update_time is added on top of the article's own values, using the same pattern the
		// readers parse.
		cv.put("update_time", dateFormat.format(new Date()));
		int id = (int) database.insert("ARTICLE", null, cv);
		a.setId(id);
	}

	/**
	 * The article must carry a category with a name, or the lookup throws. A stored category with
	 * that name replaces the article's copy, so its id is the one saved; otherwise the article's
	 * category is inserted through categoryDao. An id of 0 is treated as a new article and
	 * inserted, any other id as an update.
	 */
	public void saveArticle(Article a) {
		Category cat = categoryDao.findByName(a.getCategory().getName());
		if (cat == null) {
			categoryDao.insert(a.getCategory());
		} else {
			a.setCategory(cat);
		}
		if (a.getId() == 0) {
			String itemCode = a.getItemCode();
			// Both branches end in insertArticle; an empty item code is given a generated value
			// before the call.
			if (itemCode != null && !itemCode.isEmpty()) {
				insertArticle(a);
			} else {
				a.setItemCode(generateItemCode());
				insertArticle(a);
			}
		} else {
			updateArticle(a);
		}
	}

	public boolean hasArticles() {
		Cursor cursor = null;
		try {
			// LIMIT 1 stops at the first row, so the answer does not depend on table size.
			cursor = database.rawQuery("SELECT id from ARTICLE LIMIT 1", null);
			if (cursor.getCount() > 0) {
				return true;
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return false;
	}
	
	/**
	 * Returns true when any of the five tables INVTRANS, HOLDLINE, SALESLINE, GRLINE or GILINE has
	 * a row whose article_id equals this article's id. All five queries always run, even after an
	 * earlier one finds a match.
	 */
	public boolean isArticleInUse(Article a) {
		Cursor invTransCursor = null;
		Cursor holdLineCursor = null;
		Cursor salesLineCursor = null;
		Cursor grLineCursor = null;
		Cursor giLineCursor = null;
		
		int matchWithInvTrans = 0;
		int matchWithHoldLine = 0;
		int matchWithSalesLine = 0;
		int matchWithGrLine = 0;
		int matchWithGiLine = 0;
		
		try {
			invTransCursor = database.rawQuery("SELECT id from INVTRANS WHERE article_id = ?", new String[]{ String.valueOf(a.getId()) });
			matchWithInvTrans = invTransCursor.getCount();
			
			holdLineCursor = database.rawQuery("SELECT id FROM HOLDLINE WHERE article_id = ?", new String[]{ String.valueOf(a.getId()) });
			matchWithHoldLine = holdLineCursor.getCount();	
			
			salesLineCursor = database.rawQuery("SELECT id from SALESLINE WHERE article_id = ?", new String[]{ String.valueOf(a.getId()) });
			matchWithSalesLine = salesLineCursor.getCount();	
			
			grLineCursor = database.rawQuery("SELECT id from GRLINE WHERE article_id = ?", new String[]{ String.valueOf(a.getId()) });
			matchWithGrLine = grLineCursor.getCount();	
			
			giLineCursor = database.rawQuery("SELECT id from GILINE WHERE article_id = ?", new String[]{ String.valueOf(a.getId()) });
			matchWithGiLine = giLineCursor.getCount();	
		} finally {
			// Each cursor is checked for null separately, so any that opened before a later query
			// threw are still closed.
			if (invTransCursor != null) {
				invTransCursor.close();
			}
			if (holdLineCursor != null) {
				holdLineCursor.close();
			}
			if (salesLineCursor != null) {
				salesLineCursor.close();
			}
			if (grLineCursor != null) {
				grLineCursor.close();
			}
			if (giLineCursor !=null) {
				giLineCursor.close();
			}
		}
		
		if (matchWithInvTrans > 0 
				|| matchWithHoldLine > 0 
				|| matchWithSalesLine > 0
				|| matchWithGrLine > 0
				|| matchWithGiLine > 0
				) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when at least one stored item code is longer than 30 characters: a 31-character code
	 * counts, one of exactly 30 does not.
	 */
	public boolean hasLongItemCodes() {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT id from ARTICLE where length(itemcode) > 30 LIMIT 1", null);
			if (cursor.getCount() > 0) {
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Prepares an Article from imported values without writing anything. An empty item code makes
	 * the lookup go by description, any other value by item code. A match is reused with its
	 * category and normal price replaced; otherwise a new Article with no id is returned.
	 */
	public Article buildArticle(String category, String itemCode, String name, String currency, double price) {
		Category cat = categoryDao.findByName(category);
		
		Article result = null;
		
		if ("".equals(itemCode)) {
			result = findArticleByName(name);
		} else {
			result = findArticleByItemCode(itemCode);
		}

		if (result == null) {
			Article article = new Article();
			article.setDescription(name);
			article.setItemCode(itemCode);
			// A category not yet stored becomes a new Category carrying only its name; saveArticle
			// inserts it later.
			if (cat == null) {
				cat = new Category();
				cat.setName(category);
				article.setCategory(cat);
			} else {
				article.setCategory(cat);
			}
			article.setNormalPrice(price);
			// Currency is set only on a new article; a matched article keeps its stored currency.
			article.setCurrency(currency);
			return article;
		} else {
			if (cat == null) {
				cat = new Category();
				cat.setName(category);
				result.setCategory(cat);
			} else {
				result.setCategory(cat);
			}
			
			// The description is overwritten only when the match was made by item code; a match by
			// name already has that description, ignoring case.
			if (itemCode != null && !itemCode.isEmpty()) {
				result.setDescription(name);
			}
			
			result.setNormalPrice(price);
			return result;
		}
	}

	/**
	 * Must be called before saveArticle or buildArticle, which call the category dao without a
	 * null check.
	 */
	public void setCategoryDao(CategoryDao categoryDao) {
		this.categoryDao = categoryDao;
	}

	/**
	 * The row is chosen by id alone and all values from getValue are written, along with a fresh
	 * update_time. An id that matches no row changes nothing, and the resulting count of 0 is only
	 * logged.
	 */
	public void updateArticle(Article a) {
		ContentValues cv = a.getValue();
		cv.put("update_time", dateFormat.format(new Date()));
		int affectedRows = database.update("ARTICLE", cv, "id=?", new String[] {String.valueOf(a.getId())});
		Log.v(this.getClass().getName(), "num of row affected: " + affectedRows);
	}
}
