/*
 * Keeps good receipts in SQLite, with headers in GR and lines in GRLINE, and keeps stock figures
 * in step with them. saveReceipt writes the header and lines in one transaction. For each stock
 * article it also records a RECEIPT inventory transaction, adds the quantity to that month's
 * balance and to the article, and recomputes the article cost under non-Standard costing.
 * cancelReceipt reverses those quantities and deletes the rows, also in one transaction. The read
 * methods rebuild each receipt column by column, resolve its partner, then fill its lines through
 * loadLines.
 */
package app.receipt;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.MovingAverageSettings;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.GoodReceipt.Line;
import com.rallalin.ireap.model.InvBalance;
import com.rallalin.ireap.model.InvTrans;
import app.inventory.InvBalanceRepository;
import app.inventory.db.InvTransDao;
import app.article.ArticleDao;
import app.partner.PartnerDao;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GoodReceiptDao {
	
	private SQLiteDatabase db;
	/**
	 * The docdate column holds yyyy-MM-dd text, so this format both parses it and builds the
	 * exact-match parameter in listByDate.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * The createtime column holds a full timestamp, parsed with this second format.
	 */
	private SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private PartnerDao partnerDao;
	private ArticleDao articleDao;
	private InvTransDao invTransDao;
	private InvBalanceRepository invBalanceDao;
	
	/**
	 * Only the database is taken here; the four collaborating DAOs arrive through the setters at
	 * the end of the class.
	 */
	public GoodReceiptDao(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Returns false when the docnum is unknown or any step throws. The transaction is only marked
	 * successful at the end, so an early return or an exception rolls back every balance, article
	 * and delete change made so far.
	 */
	public boolean cancelReceipt(String docnum) {
			db.beginTransaction();
			try {
				Calendar c = Calendar.getInstance();
				
				GoodReceipt gr = this.findByDocNum(docnum);
				if (gr == null) {
					Log.e(getClass().getName(), "failed deleting gr, cannot find docnum: " + docnum);
					return false;
				}
				
				c.setTime(gr.getDocDate());
				// Calendar.MONTH is zero-based, so a March docDate gives 2 and the +1 makes it 3,
				// matching the month key saveReceipt used for the balance.
				int month = c.get(Calendar.MONTH) + 1;
				int year = c.get(Calendar.YEAR);
				
				// delete the inventory transactions and update the balance and article quantities
				for (int i = 0; i < gr.getLines().size(); i++) {
					Line l = gr.getLines().get(i);
					// saveReceipt moved no stock for non-stock articles, so there is nothing to reverse.
					if (l.getArticle().isNonStock()) {
						continue;
					}
					// Looks the transaction up by the same article, docnum, "RECEIPT" type and
					// line number that saveReceipt wrote, so each line removes only its own
					// movement.
					InvTrans it = invTransDao.find(l.getArticle(), gr.getDocNum(), "RECEIPT", l.getLineNo());
					if (it != null) {
						invTransDao.delete(it);
					}
					
					// inventory balance
					// update the balance
					InvBalance balance = invBalanceDao.findBalance(l.getArticle(), month, year);
					if (balance != null) {
						// BigDecimal keeps decimal quantities exact: 0.3 minus 0.1 gives 0.2 here,
						// whereas plain double subtraction gives 0.19999999999999998.
						balance.setQuantity(BigDecimal
									.valueOf(balance.getQuantity())
									.subtract(BigDecimal.valueOf(l.getQuantity())).doubleValue());
						invBalanceDao.update(balance);
					}
					
					// article quantity
					Article article = articleDao.findArticleById(l.getArticle().getId());
					article.setQuantity(BigDecimal.valueOf(article.getQuantity()).subtract(BigDecimal.valueOf(l.getQuantity())).doubleValue());
					articleDao.updateArticle(article);
				}
				
				// delete the gr lines
				db.delete("GRLINE", "gr_id=?", new String[] {String.valueOf(gr.getId())});
				// delete the gr
				db.delete("GR", "id=?", new String[] {String.valueOf(gr.getId())});
				db.setTransactionSuccessful();
				Log.i(getClass().getName(), "canceling gr: " + docnum + " completed successfully");
				return true;
			} catch (Exception ex) {
				Log.e(getClass().getName(), "failed deleting gr, docnum: " + docnum, ex);
				return false;
			} finally {
				db.endTransaction();
			}
	}
	
	/**
	 * Retrieves from the database and lists only those good receipts that have all its articles still in the database
	 */
	public List listCompleteReceipts() {
		// The subquery counts the lines whose article_id no longer exists in the article table,
		// and only receipts with a count of zero are kept. A receipt with no lines at all also has
		// a count of zero and is listed.
		List grs = new ArrayList();
		
		Cursor c = null;
		try {
			String sql = "SELECT * FROM GR h where " +
			"(select count(*) from GRLINE where gr_id = h.id and (article_id not in (select id from article))) = 0 " +
					"ORDER BY h.docnum";
			c = db.rawQuery(sql, null);
			int rows = c.getCount();
			// On an empty cursor getCount is 0, so the loop body never runs even though
			// moveToFirst finds no row.
			c.moveToFirst();
			for (int r = 0; r < rows; r++) {
				GoodReceipt gr = new GoodReceipt();
				gr.setId(c.getInt(c.getColumnIndex("id")));
				gr.setDocNum(c.getString(c.getColumnIndex("docnum")));
				gr.setNote(c.getString(c.getColumnIndex("note")));
				gr.setTotalQuantity(c.getDouble(c.getColumnIndex("totalquantity")));
				gr.setTotalAmount(c.getDouble(c.getColumnIndex("totalamount")));
				
				String sdate = c.getString(c.getColumnIndex("docdate"));
				String cdate = c.getString(c.getColumnIndex("createtime"));
				// A parse failure is only logged, so the receipt is still returned with its
				// document date left unset.
				try {
					gr.setDocDate(sdf.parse(sdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good receipt date " + sdate);
				}
				
				try {
					gr.setCreateTime(stf.parse(cdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + cdate);
				}
				
				// Each receipt costs one partner lookup and one line query, plus one article
				// lookup per line inside loadLines.
				int pid = c.getInt(c.getColumnIndex("partner_id"));
				String.valueOf(pid);
				gr.setPartner(partnerDao.findPartnerById(pid));

				loadLines(gr);
				
				// add to list
				grs.add(gr);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return grs;
	}
	
	/**
	 * sdf.format drops the time of day, so every receipt whose stored docdate text equals that
	 * day's yyyy-MM-dd string matches.
	 */
	public List listByDate(Date date) {
		List receipts = new ArrayList();
		
		Cursor c = null;
		try {
			String sql = "SELECT * FROM GR s WHERE s.docdate = ? ORDER BY s.docnum";
			c = db.rawQuery(sql, new String[] {sdf.format(date)});
			int rows = c.getCount();
			c.moveToFirst();
			for (int r = 0; r < rows; r++) {
				GoodReceipt gr = new GoodReceipt();
				gr.setId(c.getInt(c.getColumnIndex("id")));
				gr.setDocNum(c.getString(c.getColumnIndex("docnum")));
				gr.setNote(c.getString(c.getColumnIndex("note")));
				gr.setTotalQuantity(c.getDouble(c.getColumnIndex("totalquantity")));
				gr.setTotalAmount(c.getDouble(c.getColumnIndex("totalamount")));
				
				String sdate = c.getString(c.getColumnIndex("docdate"));
				String cdate = c.getString(c.getColumnIndex("createtime"));
				try {
					gr.setDocDate(sdf.parse(sdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good receipt date " + sdate);
				}
				
				try {
					gr.setCreateTime(stf.parse(cdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + cdate);
				}
				
				int pid = c.getInt(c.getColumnIndex("partner_id"));
				String.valueOf(pid);
				gr.setPartner(partnerDao.findPartnerById(pid));

				loadLines(gr);
				
				// add to list
				receipts.add(gr);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return receipts;
	}
	
	public List listByDateAndPartner(Date date, int partnerId) {
		List receipts = new ArrayList();
		
		Cursor c = null;
		try {
			String sql = "SELECT * FROM GR s WHERE s.docdate = ? and s.partner_id = ? ORDER BY s.docnum";
			// Both values go in as bound string parameters; the partner id is turned into text for
			// the placeholder.
			c = db.rawQuery(sql, new String[] {sdf.format(date), String.valueOf(partnerId)});
			int rows = c.getCount();
			c.moveToFirst();
			for (int r = 0; r < rows; r++) {
				GoodReceipt gr = new GoodReceipt();
				gr.setId(c.getInt(c.getColumnIndex("id")));
				gr.setDocNum(c.getString(c.getColumnIndex("docnum")));
				gr.setNote(c.getString(c.getColumnIndex("note")));
				gr.setTotalQuantity(c.getDouble(c.getColumnIndex("totalquantity")));
				gr.setTotalAmount(c.getDouble(c.getColumnIndex("totalamount")));
				
				String sdate = c.getString(c.getColumnIndex("docdate"));
				String cdate = c.getString(c.getColumnIndex("createtime"));
				try {
					gr.setDocDate(sdf.parse(sdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good receipt date " + sdate);
				}
				
				try {
					gr.setCreateTime(stf.parse(cdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + cdate);
				}
				
				int pid = c.getInt(c.getColumnIndex("partner_id"));
				String.valueOf(pid);
				gr.setPartner(partnerDao.findPartnerById(pid));

				loadLines(gr);
				
				// add to list
				receipts.add(gr);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return receipts;
	}
	
	/**
	 * Retrieves a good receipt r from the db given its doc number d,
	 * returns null if it is not found
	 */
	public GoodReceipt findByDocNum(String d) {
		GoodReceipt gr = null;
		Cursor c = null;
		try {
			String sql = "SELECT * FROM GR s WHERE s.docnum = ?";
			c = db.rawQuery(sql, new String[] {d});
			if (c.getCount() > 0) {
				c.moveToFirst();

				gr = new GoodReceipt();
				gr.setId(c.getInt(c.getColumnIndex("id")));
				gr.setDocNum(c.getString(c.getColumnIndex("docnum")));
				gr.setNote(c.getString(c.getColumnIndex("note")));
				gr.setTotalQuantity(c.getDouble(c.getColumnIndex("totalquantity")));
				gr.setTotalAmount(c.getDouble(c.getColumnIndex("totalamount")));
				
				String sdate = c.getString(c.getColumnIndex("docdate"));
				String cdate = c.getString(c.getColumnIndex("createtime"));
				try {
					gr.setDocDate(sdf.parse(sdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing good receipt date " + sdate);
				}
				
				try {
					gr.setCreateTime(stf.parse(cdate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + cdate);
				}
				
				int pid = c.getInt(c.getColumnIndex("partner_id"));
				String.valueOf(pid);
				gr.setPartner(partnerDao.findPartnerById(pid));

				loadLines(gr);
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return gr;
	}
	
	/**
	 * Persists the given good receipt into the database
	 */
	public void saveReceipt(GoodReceipt gr) {
			// The id is remembered so that, on failure, the id taken from the rolled-back insert
			// is put back on the object.
			int oldId = gr.getId();
			db.beginTransaction();
			try {
					ContentValues values = gr.getValue();
					// insertOrThrow throws on a constraint error instead of returning -1, which
					// sends control to the catch and rolls the transaction back.
					long newid = db.insertOrThrow("GR", null, values);
					Log.v(getClass().getName(), "Good Receipt row inserted, last ID: " + newid);
					gr.setId((int)newid);
					Calendar c = Calendar.getInstance();
					c.setTime(gr.getDocDate());
					int month = c.get(Calendar.MONTH) + 1;
					int year = c.get(Calendar.YEAR);
					
					for (Line l : gr.getLines()) {
						// good receipt line
						ContentValues vals = l.getValue();
						// Each line is tied to the header just inserted, whatever gr_id the line
						// values carried before.
						vals.put("gr_id", newid);
						db.insertOrThrow("GRLINE", null, vals);
						Log.v(getClass().getName(), "line " + l.getLineNo() + " inserted");
						
						// Non-stock lines are still stored as GRLINE rows but create no
						// transaction, balance or article change. cancelReceipt skips the same
						// lines for the same reason.
						if (l.getArticle().isNonStock()) {
							continue;
						}
						
						// inventory transaction
						InvTrans it = new InvTrans("RECEIPT", gr.getDocDate(), gr.getDocNum(), l.getLineNo(), l.getArticle(), l.getQuantity());
						it.setCreateTime(new Date());
						// Under Standard costing the transaction carries the article's current
						// cost with method "S"; otherwise it carries the line's actual cost with
						// method "V".
						if ("Standard".equals(MovingAverageSettings.getInstance().getCostingMethod())) {
							it.setMethod("S");
							it.setCost(l.getArticle().getCost());
						} else {
							it.setMethod("V");
							it.setCost(l.getCost());
						}
						invTransDao.insert(it);
						Log.v(getClass().getName(), "inv trans inserted successfully");
						
						// inventory balance
						// update or insert the inv balance for the receipt's item  
						InvBalance balance = invBalanceDao.findBalance(l.getArticle(), month, year);
						// The first receipt for an article in a given month creates the balance
						// with the line quantity; later receipts in that month add to it.
						if (balance == null) {
							// insert new balance
							balance = new InvBalance(l.getArticle(), month, year, gr.getDocDate(), l.getQuantity());
							balance.setCreateTime(new Date());
							invBalanceDao.insert(balance);
						} else {
							balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).add(
									BigDecimal.valueOf(l.getQuantity())).doubleValue());
							invBalanceDao.update(balance);
						}
						
						// article quantity and cost
						// update the cost using the receipt ACTUAL cost per unit, and the
						// weighted average method
						// cost = [(quantity x cost) + (receipt quantity x receipt cost)] / (quantity + receipt quantity)
						Article article = articleDao.findArticleById(l.getArticle().getId());
						if (!"Standard".equals(MovingAverageSettings.getInstance().getCostingMethod())) {
							// With stock on hand the cost is a weighted average: 10 units at 5
							// plus a receipt of 5 at 8 gives (50 + 40) / 15 = 6. When both
							// quantities are zero the division is 0/0 and yields NaN.
							if (article.getQuantity() >= 0) {
								article.setCost(
									((article.getQuantity() * article.getCost()) + (l.getQuantity() * l.getCost())) /
									(article.getQuantity() + l.getQuantity()));
							} else {
								// if the final quantity will be positive
								if (article.getQuantity() + l.getQuantity() > 0) { 
									article.setCost(l.getCost());
								}
							}
						}
						// The quantity is raised only after the cost step, because the average
						// formula needs the quantity from before the receipt.
						article.setQuantity(BigDecimal.valueOf(article.getQuantity()).add(BigDecimal.valueOf(l.getQuantity())).doubleValue());
						articleDao.updateArticle(article);
						Log.v(getClass().getName(), "article " + article.getItemCode() + " updated successfully");
					}
					Log.v(getClass().getName(), "GR No: " + gr.getDocNum() + " saved successfully");
					db.setTransactionSuccessful();
			} catch (Exception e) {
				// The exception is only logged, so a caller learns of the failure only through the
				// id being restored.
				Log.v(getClass().getName(), "failed saving GR object, " + e.getMessage());
				gr.setId(oldId);
			} finally {
				db.endTransaction();
			}
	}
	
	public boolean hasReceipts() {
		boolean has = false;
		Cursor c = null;
		try {
			// LIMIT 1 lets the query stop at the first header found.
			String sql = "SELECT id from GR LIMIT 1";
			c = db.rawQuery(sql, null);
			has = c.getCount() > 0 ? true : false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return has;
	}
	
	/**
	 * Appends to the receipt's existing line list in lineno order, so calling it twice on the same
	 * object duplicates the lines. It needs the receipt's id to be set first.
	 */
	public void loadLines(GoodReceipt gr) {
		Cursor c = null;
		try {
			String sql = "SELECT * FROM GRLINE WHERE gr_id = ? ORDER BY lineno";
			c = db.rawQuery(sql, new String[] {String.valueOf(gr.getId())});
			int rows = c.getCount();
			Log.v(getClass().getName(), rows + " row(s) retrieved");
			c.moveToFirst();
			for (int i = 0; i < rows; i++) {
				Line line = new Line();
				line.setHeader(gr);
				line.setLineNo(c.getInt(c.getColumnIndex("lineno")));
				int aid = c.getInt(c.getColumnIndex("article_id"));
				line.setArticle(articleDao.findArticleById(aid));
				line.setQuantity(c.getDouble(c.getColumnIndex("quantity")));
				line.setPrice(c.getDouble(c.getColumnIndex("price")));
				line.setCost(c.getDouble(c.getColumnIndex("cost")));
				line.setAmount(c.getDouble(c.getColumnIndex("amount")));
				line.setNote(c.getString(c.getColumnIndex("note")));
				
				gr.getLines().add(line);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * All four setters must run before use. The read methods call partnerDao and articleDao, and a
	 * missing one throws straight to the caller. Save and cancel also use invTransDao and
	 * invBalanceDao, and there a missing one is caught and rolls the work back.
	 */
	public void setArticleDao(ArticleDao articleDao) {
		this.articleDao = articleDao;
	}

	public void setInvBalanceDao(InvBalanceRepository invBalanceDao) {
		this.invBalanceDao = invBalanceDao;
	}

	public void setInvTransDao(InvTransDao invTransDao) {
		this.invTransDao = invTransDao;
	}

	public void setPartnerDao(PartnerDao partnerDao) {
		this.partnerDao = partnerDao;
	}

}
