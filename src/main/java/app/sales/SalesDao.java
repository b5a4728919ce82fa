/*
 * Stores sales documents and answers the report queries built on them, all through one
 * SQLiteDatabase handle. Saving writes a SALES header, its SALESLINE rows and one PAYMENT row. For
 * each stock line it also posts a negative inventory transaction, lowers the monthly balance and
 * lowers the article's on-hand quantity. Cancelling finds the document by number, reverses those
 * inventory steps and then deletes the rows. The loaders rebuild Sales objects from a header row
 * and fill the partner, lines and payment through the injected DAOs, so the setters must run
 * first. The summary methods run grouped SQL over the SALES, GR and GI tables for a date range,
 * comparing dates as yyyy-MM-dd text.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.article.ArticleDao;
import app.hold.HoldRepository;
import app.inventory.InvBalanceRepository;
import app.inventory.db.InvTransDao;
import app.partner.PartnerDao;
import com.rallalin.ireap.MovingAverageSettings;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.CustomerSalesSummary;
import com.rallalin.ireap.model.DailyIssueSummary;
import com.rallalin.ireap.model.DailyPaymentSummary;
import com.rallalin.ireap.model.DailyPurchaseSummary;
import com.rallalin.ireap.model.DailySalesSummary;
import com.rallalin.ireap.model.InvBalance;
import com.rallalin.ireap.model.InvTrans;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.model.SalesCategoryDetail;
import com.rallalin.ireap.model.SalesCategorySummary;
import com.rallalin.ireap.model.TopSales;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The only state is the collaborators and two shared date formats. SimpleDateFormat keeps parse
 * state, so one instance should not be used from several threads at once.
 */
public class SalesDao {

	/**
	 * Every query, and the transactions of saveSales and cancelSales, run on this handle. It is
	 * passed in and never closed here.
	 */
	private SQLiteDatabase db;
	/**
	 * Document dates are stored and compared as yyyy-MM-dd text. That form sorts in the same order
	 * as the dates, so the range filters below use plain >= and <= on strings, with both ends
	 * inclusive.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Parses the createtime column, which carries seconds as well as the date.
	 */
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * These collaborators are set after construction. articleDao serves saveSales, cancelSales and
	 * loadLinesAndPayment, and partnerDao serves every method that builds a Sales, so calling
	 * those before the setters throws NullPointerException.
	 */
	private ArticleDao articleDao;
	private HoldRepository holdRepository;
	/**
	 * invTransDao and invBalanceDao are used only for stock lines in saveSales and for every line
	 * in cancelSales.
	 */
	private InvTransDao invTransDao;
	private InvBalanceRepository invBalanceDao;
	private PartnerDao partnerDao;

	/**
	 * Only the database is needed to build the object; the other DAOs arrive later through the
	 * setters below.
	 */
	public SalesDao(SQLiteDatabase db) {
		this.db = db;
	}

	public void setArticleDao(ArticleDao articleDao) {
		this.articleDao = articleDao;
	}

	public void setHoldRepository(HoldRepository holdRepository) {
		this.holdRepository = holdRepository;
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

	/**
	 * Writes the whole document inside one database transaction and rethrows any failure after
	 * rolling back. On success the generated row id is written back into the Sales object. Lines
	 * are written in list order, and each stock line changes three records: a new InvTrans, the
	 * balance for the document's month and year, and the article row.
	 */
	public void saveSales(Sales sales) throws Exception {
		// Nothing is committed unless setTransactionSuccessful is reached after the payment
		// insert. A failure on any line or on the payment therefore leaves none of the header,
		// line or payment rows written on this handle.
		db.beginTransaction();
		try {
			ContentValues mainvalues = sales.getValue();
			// insertOrThrow raises SQLException instead of returning -1, which sends control to
			// the catch and rolls back. The returned id becomes the foreign key of every line and
			// of the payment.
			long salesid = db.insertOrThrow("SALES", null, mainvalues);

			Log.v(getClass().getName(), "Sales row inserted, last ID: " + salesid);

			// Set before the lines are written, so the caller's object carries the new id once the
			// method returns. The cast assumes the row id fits in an int.
			sales.setId((int) salesid);

			// insert inventory transaction
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(sales.getDocDate());
			// Calendar.MONTH counts from 0, so adding 1 gives the range 1 to 12; the third month
			// of the year gives 3. The balance lookup below uses this month and year.
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);

			for (Sales.Line line : sales.getLines()) {

				ContentValues values = line.getValue();
				// Ties each line to the header just inserted.
				values.put("sales_id", salesid);
				db.insertOrThrow("SALESLINE", null, values);

				Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");

				// non-stock articles get no inventory recording
				if (line.getArticle().isNonStock()) {
					// The SALESLINE row is already written at this point, so a non-stock line is
					// still saved and only its inventory posting is skipped.
					continue;
				}

				// The header type only picks the label: SALES stays SALES, and any other type, not
				// just RETURN, is posted as RETURN. cancelSales looks transactions up by the same
				// two labels.
				String transType = "SALES";
				if ("SALES".equals(sales.getType()))
					transType = "SALES";
				else
					transType = "RETURN";

				// The quantity is negated, so a line of 3 posts -3 and a line of -2 posts +2. Both
				// document types use the same sign rule.
				InvTrans trans = new InvTrans(transType, sales.getDocDate(), sales.getDocNum(), line.getLineNo(), line.getArticle(), (line.getQuantity() * -1));
				trans.setCreateTime(new Date());
				// The costing method is read per line from the shared settings singleton. Exactly
				// "Standard" gives S; any other value gives V.
				if ("Standard".equals(MovingAverageSettings.getInstance().getCostingMethod()))
					trans.setMethod("S");
				else
					trans.setMethod("V");
				trans.setCost(line.getCost());

				invTransDao.insert(trans);

				// Balances are kept per article per month and year. The first posting in a month
				// creates the row with the negated quantity; later postings subtract from the
				// stored quantity.
				InvBalance balance = invBalanceDao.findBalance(line.getArticle(), month, year);
				if (balance == null) {
					Log.v(getClass().getName(), "balance mon " + month + " not found! Create new one");
					balance = new InvBalance(line.getArticle(), month, year, sales.getDocDate(), (line.getQuantity() * -1));
					balance.setCreateTime(new Date());
					invBalanceDao.insert(balance);
				}
				else {
					Log.v(getClass().getName(), "balance mon " + month + " found! Update existing record");
					// BigDecimal.valueOf keeps the decimal form of each double. So 0.3 minus 0.1
					// gives 0.2, instead of the 0.19999999999999998 that plain double subtraction
					// yields.
					balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
					invBalanceDao.update(balance);
				}

				// The article is re-read from the database rather than taken from the line, so the
				// update starts from the stored quantity. A null result here throws and rolls the
				// whole sale back.
				Article dbArticle = articleDao.findArticleById(line.getArticle().getId());

				if ("RETURN".equals(sales.getType()))
				{
					"Standard".equals(MovingAverageSettings.getInstance().getCostingMethod());
				}
				// On-hand quantity falls by the line quantity for sales and returns alike: 10 on
				// hand and a line of 4 leaves 6.
				dbArticle.setQuantity(BigDecimal.valueOf(dbArticle.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
				articleDao.updateArticle(dbArticle);
				Log.v(getClass().getName(), "article " + dbArticle.getItemCode() + " updated");

			}

			// Exactly one payment row is written per document. A Sales without a payment throws
			// here and rolls back everything above.
			ContentValues payvalues = sales.getPayment().getValue();
			payvalues.put("sales_id", salesid);
			db.insertOrThrow("PAYMENT", null, payvalues);
			
			Log.v(getClass().getName(), "Payment saved successfully");

			// Only marks the transaction for commit; the commit itself happens in endTransaction
			// in the finally block.
			db.setTransactionSuccessful();		
			Log.v(getClass().getName(), "Sales No: " + sales.getDocNum() + " saved successfully");
		} catch (Exception e) {
			String message = e.getMessage();
			// The original exception reaches the caller unchanged, and the finally block still
			// runs. Because the success mark was never set, that block discards the writes.
			throw e;

		} finally {
			// endTransaction commits only if setTransactionSuccessful ran; otherwise every write
			// on this handle since beginTransaction is undone.
			db.endTransaction();
		}

	}
	
	/**
	 * Reverses saveSales for one document number. It deletes the inventory transactions, adds the
	 * quantities back to the monthly balance and the article, and removes the header, lines and
	 * payment in one transaction. Exceptions are logged and not rethrown; the result is true only
	 * when the cancel was committed.
	 */
	public boolean cancelSales(String docnum)
	{
		// START TRANSACTION
		db.beginTransaction();
		try {

			Calendar calendar = Calendar.getInstance();

			// Loads the header, lines and payment through the same loader the screens use. The
			// lines therefore carry the quantities and costs stored when the sale was saved.
			Sales sales = getSalesByDocNum(docnum);

			if (sales == null) {
				Log.e(getClass().getName(), "failed deleting sales, cannot find docnum: " + docnum);
				// Returning inside the try still runs endTransaction. No success mark was set, so
				// nothing is committed.
				return false;
			}

			calendar.setTime(sales.getDocDate());
			// The month and year come from the stored document date, matching the balance
			// saveSales posted to, not the current date.
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);

			for (int i = 0; i < sales.getLines().size(); i++) {
				Sales.Line line = sales.getLines().get(i);
				InvTrans trans;

				// Picks the transaction label with the same SALES/RETURN rule saveSales used. A
				// missing transaction is tolerated and the loop goes on.
				if ("SALES".equals(sales.getType())) {
					trans = invTransDao.find(line.getArticle(), sales.getDocNum(), "SALES", line.getLineNo());
				} else {
					trans = invTransDao.find(line.getArticle(), sales.getDocNum(), "RETURN", line.getLineNo());
				}

				if (trans != null) {
					invTransDao.delete(trans);
					line.getArticle().getItemCode();
				}

				InvBalance balance = invBalanceDao.findBalance(line.getArticle(), month, year);

				// Adding the line quantity undoes the subtraction made on save: a balance of 6
				// after a line of 4 returns to 10. A missing balance row is skipped rather than
				// created.
				if (balance != null) {
					balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).add(BigDecimal.valueOf(line.getQuantity())).doubleValue());
					invBalanceDao.update(balance);
				}

				// Unlike the balance, the article must exist. A null here throws, the catch logs
				// it and the whole cancel rolls back.
				Article dbArticle = articleDao.findArticleById(line.getArticle().getId());

				if ("SALES".equals(sales.getType())) {
					// The cost is blended back in only for SALES documents under a costing method
					// other than Standard.
					if (!"Standard".equals(MovingAverageSettings.getInstance().getCostingMethod())) {
						if (dbArticle.getQuantity() >= 0) {
							// Takes a weighted average of the stock on hand and the line being put
							// back: 10 on hand at 5 plus a line of 2 at 8 gives (50 + 16) / 12 =
							// 5.5. The quantity used is the one before the line is added back.
							dbArticle.setCost((dbArticle.getCost() * dbArticle.getQuantity() + line.getQuantity() * line.getCost()) / (dbArticle.getQuantity() + line.getQuantity()));
						} else {
							// When stock on hand is negative, the old cost is not averaged. If
							// adding the line brings stock above zero, for example -1 plus 3
							// giving 2, the line's cost is taken as is; otherwise the cost stays
							// unchanged.
							if ((dbArticle.getQuantity() + line.getQuantity()) > 0)
								dbArticle.setCost(line.getCost());
						}
					}
				}

				// The quantity is restored only after the cost step, because the cost formula
				// above needs the quantity from before the line is added back.
				dbArticle.setQuantity(BigDecimal.valueOf(dbArticle.getQuantity()).add(BigDecimal.valueOf(line.getQuantity())).doubleValue());
				articleDao.updateArticle(dbArticle);

			}

			// Rows are deleted by the numeric header id loaded above, not by document number.
			// Lines go first, then the header, then the payment, all inside the same transaction.
			db.delete("SALESLINE", "sales_id=?", new String[] { String.valueOf(sales.getId()) });

			db.delete("SALES", "id=?", new String[] { String.valueOf(sales.getId()) });

			db.delete("PAYMENT", "sales_id=?", new String[] { String.valueOf(sales.getId()) });

			db.setTransactionSuccessful();
			Log.i(getClass().getName(), "canceling sales: " + docnum + " completed successfully");
			return true;

		} catch (Exception e) {
			// Any failure, such as a null article or a database error, is logged and reported as
			// false. With no success mark set, endTransaction undoes every update and delete made
			// on this handle.
			Log.e(getClass().getName(), "failed canceling sales no: " + docnum, e);
			return false;
		} finally {
			db.endTransaction();
		}

	}

	/**
	 * Returns every sales document whose lines all point to an existing article, sorted by
	 * document number, each fully loaded with partner, lines and payment. A document with no lines
	 * also passes, because its count of lines with a missing article is zero.
	 */
	public List getValidSales() {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "select * from sales h " +
					"where (select count(*) from salesline where sales_id = h.id " +
					"and (article_id not in (select id from article))) = 0 ORDER BY h.docnum";
			
			cursor = db.rawQuery(query, null);

			int cRecs = cursor.getCount();

			// The row count is taken first and the loop runs that many times. With zero rows,
			// moveToFirst fails and the loop body never runs.
			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				Sales sales = new Sales();
				// Columns are looked up by name on every row. The same header mapping is repeated
				// in each loader below, so a new SALES column has to be added to all of them.
				sales.setId(cursor.getInt(cursor.getColumnIndex("id")));
				sales.setType(cursor.getString(cursor.getColumnIndex("type")));
				sales.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				sales.setNote(cursor.getString(cursor.getColumnIndex("note")));
				sales.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				sales.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
				sales.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
				sales.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				sales.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
				sales.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));
				String datestr = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				
				
				// A date that fails to parse is logged and left unset on the object; the document
				// is still returned.
				try {
					sales.setDocDate(dateFormat.parse(datestr));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + datestr);
				}
				try {
					sales.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				// partner_id is read as an int and resolved through partnerDao. What comes back
				// for an id with no partner row depends on that DAO.
				int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
				sales.setPartner(partnerDao.findPartnerById(partnerId));

				// Each document costs one line query and one payment query, on top of the partner
				// and article lookups.
				loadLinesAndPayment(sales);
				
				result.add(sales);


				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Appends the stored lines, in lineno order, to the list already on the Sales object and then
	 * attaches its payment. Every caller here passes a freshly built Sales; calling this twice on
	 * one object would append the lines a second time.
	 */
	private void loadLinesAndPayment(Sales sales) {
		Cursor subcursor = null;

		try {

			subcursor = db.rawQuery("SELECT * FROM SALESLINE WHERE sales_id = ? ORDER BY lineno",
					new String[] { String.valueOf(sales.getId()) });

			int cSubRecs = subcursor.getCount();

			Log.v(getClass().getName(), cSubRecs + " row(s) retrieved");

			subcursor.moveToFirst();

			for (int j = 0; j < cSubRecs; j++) {

				Sales.Line ln = new Sales.Line();
				// Each line points back to its header, so the Sales and its lines form one linked
				// object graph.
				ln.setHeader(sales);
				ln.setLineNo(subcursor.getInt(subcursor.getColumnIndex("lineno")));

				int articleId = subcursor.getInt(subcursor.getColumnIndex("article_id"));
				// A line whose article row no longer exists keeps a null article. The error is
				// logged and loading continues with the next line.
				Article art = articleDao.findArticleById(articleId);

				if (art == null)
					Log.e(getClass().getName(), "null article with id: " + articleId);
				else
					art.getDescription();

				ln.setArticle(art);
				ln.setQuantity(subcursor.getDouble(subcursor.getColumnIndex("quantity")));
				ln.setPrice(subcursor.getDouble(subcursor.getColumnIndex("price")));
				ln.setCost(subcursor.getDouble(subcursor.getColumnIndex("cost")));
				ln.setDiscount(subcursor.getDouble(subcursor.getColumnIndex("discount")));
				ln.setTax(subcursor.getDouble(subcursor.getColumnIndex("tax")));
				ln.setAmount(subcursor.getDouble(subcursor.getColumnIndex("amount")));
				ln.setNote(subcursor.getString(subcursor.getColumnIndex("note")));
				ln.setPricetype(subcursor.getInt(subcursor.getColumnIndex("pricetype")));

				sales.getLines().add(ln);

				subcursor.moveToNext();

			}

			// The line cursor is closed before the variable is reused for the payment query. The
			// finally block can only close whichever cursor the variable holds last.
			subcursor.close();

			// Retrieve payments
			subcursor = db.rawQuery("SELECT * FROM PAYMENT WHERE sales_id = ?",
					new String[] { String.valueOf(sales.getId()) });

			// Only the first PAYMENT row for the sale is read. When there is none, the payment on
			// the object is left as it was and an error is logged.
			if (subcursor.getCount() > 0) {
				subcursor.moveToFirst();

				Payment pay = new Payment();
				pay.setSales(sales);

				int id = subcursor.getInt(subcursor.getColumnIndex("id"));
				pay.setId(id);
				pay.setCardno(subcursor.getString(subcursor.getColumnIndex("cardno")));
				pay.setCardname(subcursor.getString(subcursor.getColumnIndex("cardname")));
				pay.setType(subcursor.getString(subcursor.getColumnIndex("type")));
				pay.setPaid(subcursor.getDouble(subcursor.getColumnIndex("paid")));
				pay.setChanges(subcursor.getDouble(subcursor.getColumnIndex("changes")));
				pay.setAmount(subcursor.getDouble(subcursor.getColumnIndex("amount")));

				sales.setPayment(pay);

			} else {
				Log.e(getClass().getName(), "unable to retrieve payment for sales_id: " + sales.getId());
			}

		} finally {
			if (subcursor != null)
				subcursor.close();
		}
	}

	/**
	 * LIMIT 1 caps the count at 1, so the probe reads at most one id instead of counting every
	 * SALES row.
	 */
	public boolean hasSales() {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id from SALES WHERE type = ? LIMIT 1", new String[] { "SALES" });
			int cRecs = cursor.getCount();
			cursor.close();
			return cRecs > 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Runs the same single-row probe as hasSales, but for the RETURN type.
	 */
	public boolean hasReturns() {
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT id from SALES WHERE type = ? LIMIT 1", new String[] { "RETURN" });
			int cRecs = cursor.getCount();
			cursor.close();
			return cRecs > 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Matches one calendar day by comparing the stored docdate text with the formatted argument,
	 * so any time part of salesDate is ignored. Results come in id order and are fully loaded.
	 */
	public List getSalesByDate(Date salesDate) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			cursor = db.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id",
					new String[] { dateFormat.format(salesDate) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				Sales sales = new Sales();
				sales.setId(cursor.getInt(cursor.getColumnIndex("id")));
				sales.setType(cursor.getString(cursor.getColumnIndex("type")));
				sales.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				sales.setNote(cursor.getString(cursor.getColumnIndex("note")));
				sales.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				sales.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
				sales.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
				sales.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				sales.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
				sales.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));
				String datestr = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				
				
				try {
					sales.setDocDate(dateFormat.parse(datestr));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + datestr);
				}
				try {
					sales.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
				sales.setPartner(partnerDao.findPartnerById(partnerId));

				loadLinesAndPayment(sales);

				result.add(sales);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Returns null when no header has this document number; if several share it, only the first
	 * row is used. cancelSales relies on this method to find the document it reverses.
	 */
	public Sales getSalesByDocNum(String docnum) {
		Sales sales = null;

		Cursor cursor = null;
		try {

			cursor = db.rawQuery("SELECT * FROM SALES s WHERE s.docnum = ?", new String[] { docnum });

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				sales = new Sales();
				sales.setId(cursor.getInt(cursor.getColumnIndex("id")));
				sales.setType(cursor.getString(cursor.getColumnIndex("type")));
				sales.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				sales.setNote(cursor.getString(cursor.getColumnIndex("note")));
				sales.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				sales.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
				sales.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
				sales.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				sales.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
				sales.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));
				String datestr = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				
				
				try {
					sales.setDocDate(dateFormat.parse(datestr));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + datestr);
				}
				try {
					sales.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
				sales.setPartner(partnerDao.findPartnerById(partnerId));

				loadLinesAndPayment(sales);

			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return sales;
	}
	
	/**
	 * Ranks articles over an inclusive date range, by summed line amount for SUM_BY_AMOUNT and by
	 * summed quantity for any other sumType. It keeps the top numOfRecs, may add an OTHERS row for
	 * the rest, and fills each row's share of the total as a percentage.
	 */
	public List getTopSales(Date startDate, Date endDate, int sumType, int numOfRecs) {
		List result = new ArrayList();

		Cursor cursor = null;
		Cursor othersCursor = null;
		int summationType = 0;
		try {
			String sqlquery = "";
			if (sumType == TopSales.SUM_BY_AMOUNT) {
				// numOfRecs is an int and is joined into the SQL text directly, while the dates go
				// in as bound parameters. Grouping is by article id, and the inner join to ARTICLE
				// drops lines whose article row is gone.
				sqlquery = "SELECT itemcode, description, summary FROM (SELECT a.itemcode, a.description, " +
						"SUM(l.amount) as summary FROM SALES s join SALESLINE l on (l.sales_id = s.id) " +
						"join ARTICLE a on (l.article_id = a.id) WHERE s.docdate >= ? and s.docdate <= ? group by l.article_id) " +
						"ORDER BY summary DESC LIMIT " + String.valueOf(numOfRecs);
				summationType = TopSales.SUM_BY_AMOUNT;
			} else {
				sqlquery = "SELECT itemcode, description, summary FROM (SELECT a.itemcode, a.description, " +
						"SUM(l.quantity) as summary FROM SALES s join SALESLINE l on (l.sales_id = s.id) " +
						"join ARTICLE a on (l.article_id = a.id) WHERE s.docdate >= ? and s.docdate <= ? group by l.article_id) " +
						"ORDER BY summary DESC LIMIT " + String.valueOf(numOfRecs);
				summationType = TopSales.SUM_BY_QUANTITY;
			}

			cursor = db.rawQuery(sqlquery,
					new String[] { dateFormat.format(startDate), dateFormat.format(endDate) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				TopSales s = new TopSales();

				s.setSumtype(summationType);
				s.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				s.setDescription(cursor.getString(cursor.getColumnIndex("description")));
				if (summationType == TopSales.SUM_BY_AMOUNT) {
					s.setAmount(cursor.getDouble(cursor.getColumnIndex("summary")));
				} else {
					s.setQuantity(cursor.getDouble(cursor.getColumnIndex("summary")));
				}
				s.setStartDate(startDate);
				s.setEndDate(endDate);

				result.add(s);

				cursor.moveToNext();
			}
			
			// Add 'others' element
			if (result.size() >= numOfRecs) {
				
				// The OTHERS query repeats the ranking and sums every article after the first
				// numOfRecs. In SQLite, LIMIT -1 means no limit, so OFFSET 5 skips the top five
				// and keeps the rest. With numOfRecs of 0 the top list is empty, 0 >= 0 holds, and
				// OTHERS sums every article.
				if (summationType == TopSales.SUM_BY_AMOUNT) {
					sqlquery = "SELECT SUM(summary) FROM (SELECT itemcode, description, summary FROM (SELECT a.itemcode, a.description, " +
							"SUM(l.amount) as summary FROM SALES s join SALESLINE l on (l.sales_id = s.id) " +
							"join ARTICLE a on (l.article_id = a.id) WHERE s.docdate >= ? and s.docdate <= ? group by l.article_id) " +
							"ORDER BY summary DESC LIMIT -1 OFFSET " + String.valueOf(numOfRecs) + ")";
				} else {
					sqlquery = "SELECT SUM(summary) FROM (SELECT itemcode, description, summary FROM (SELECT a.itemcode, a.description, " +
							"SUM(l.quantity) as summary FROM SALES s join SALESLINE l on (l.sales_id = s.id) " +
							"join ARTICLE a on (l.article_id = a.id) WHERE s.docdate >= ? and s.docdate <= ? group by l.article_id) " +
							"ORDER BY summary DESC LIMIT -1 OFFSET " + String.valueOf(numOfRecs) + ")";
				}


				othersCursor = db.rawQuery(sqlquery,
						new String[] { dateFormat.format(startDate), dateFormat.format(endDate) });
				
				double summary = 0.0;
				
				if (othersCursor.getCount() > 0) {
					othersCursor.moveToFirst();
					summary = othersCursor.getDouble(0);
				}
				
				// An OTHERS row is added only when the remainder sums to a nonzero value.
				if (summary != 0.0) {
					TopSales s = new TopSales();

					s.setSumtype(summationType);
					s.setItemCode("OTHERS");
					s.setDescription("OTHERS");
					if (summationType == TopSales.SUM_BY_AMOUNT) {
						s.setAmount(summary);
					} else {
						s.setQuantity(summary);
					}
					s.setStartDate(startDate);
					s.setEndDate(endDate);

					result.add(s);
				}
				

				
			}

		} finally {
			if (cursor != null)
				cursor.close();
			if (othersCursor != null)
				othersCursor.close();
		}
		
		// populate the percentages
		
		if (result.size() > 0) {

			// Percentages are taken against the sum of all returned rows, OTHERS included, so they
			// add up to 100. Amounts of 60 and 30 plus an OTHERS of 10 give 60, 30 and 10 percent.
			double totalsum = 0;
			
			for (Object o : result) {
				TopSales s = (TopSales) o;
				totalsum += summationType == TopSales.SUM_BY_AMOUNT ? s.getAmount() : s.getQuantity();
			}
			
			for (Object o : result) {
				TopSales s = (TopSales) o;
				if (summationType == TopSales.SUM_BY_AMOUNT) {
					s.setPercentage(s.getAmount() / totalsum * 100);
				} else {
					s.setPercentage(s.getQuantity() / totalsum * 100);
				}
				
			}
				
		}
		
		return result;
	}

	/**
	 * Totals line amount and line quantity per category over the inclusive date range, ordered by
	 * category name. Lines whose article or category row is missing drop out of the inner joins.
	 * There is no type filter, so SALES and RETURN documents are summed together.
	 */
	public List getCategorySalesSummaries(Date startDate, Date endDate) {

		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT c.name, sum(l.amount) as amount, sum(l.quantity) as quantity FROM SALES s JOIN SALESLINE l on (l.sales_id = s.id) " +
					"JOIN ARTICLE a ON (l.article_id = a.id) JOIN CATEGORY c ON (a.category_id = c.id) " +
					"WHERE s.docdate >= ? and s.docdate <= ? GROUP BY c.id ORDER BY c.name";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate),  });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				SalesCategorySummary s = new SalesCategorySummary();

				s.setName(cursor.getString(cursor.getColumnIndex("name")));
				s.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				s.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				s.setStartDate(startDate);
				s.setEndDate(endDate);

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
	 * Breaks one category, matched by name, into per-article totals in article id order. The
	 * category name passed in is copied onto every row rather than read back from the query.
	 */
	public List getCategorySalesDetails(Date startDate, Date endDate, String catName) {

		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT a.id, a.itemcode, a.description, sum(l.quantity) as quantity, sum(l.amount) as amount FROM SALES s JOIN SALESLINE l on (l.sales_id = s.id) " +
					"JOIN ARTICLE a ON (l.article_id = a.id) JOIN CATEGORY c ON (a.category_id = c.id) " +
					"WHERE s.docdate >= ? and s.docdate <= ? and c.name = ?" +
					"GROUP BY a.id ORDER BY a.id";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate), catName  });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				SalesCategoryDetail s = new SalesCategoryDetail();
				
				s.setCategoryName(catName);
				s.setAmount(cursor.getInt(cursor.getColumnIndex("id")));
				s.setItemCode(cursor.getString(cursor.getColumnIndex("itemcode")));
				s.setItemDescription(cursor.getString(cursor.getColumnIndex("description")));
				s.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				s.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));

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
	 * Builds one row per document date from the header totals rather than the lines: transaction
	 * count, total quantity, total amount, net amount and total cost. Days with no documents
	 * produce no row, and with no type filter, return documents count too.
	 */
	public List getDailySales(Date startDate, Date endDate) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount, " +
					"sum(s.netamount) as netamount, sum(s.totalcost) as cost FROM SALES s " +
					"WHERE s.docdate >= ? and s.docdate <= ? GROUP BY s.docdate ORDER BY s.docdate";

			cursor = db.rawQuery(query,
					new String[] { dateFormat.format(startDate), dateFormat.format(endDate) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailySalesSummary ds = new DailySalesSummary();
				
				// A date that fails to parse is logged, and the summary is kept with a null date
				// instead of being dropped.
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				ds.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				ds.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Uses the same day-by-day shape as getDailySales, over GR headers. Cost comes from a
	 * correlated subquery that, for each day, sums cost times quantity over every GRLINE whose
	 * header has that date. Cost is therefore built from lines, while the other totals come from
	 * headers.
	 */
	public List getDailyPurchases(Date startDate, Date endDate) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount, " +
					"(SELECT SUM(dt.cost * dt.quantity) from GRLINE dt JOIN GR hd ON (dt.gr_id = hd.id) where hd.docdate = s.docdate) as cost FROM GR s " +
					"WHERE s.docdate >= ? and s.docdate <= ? GROUP BY s.docdate ORDER BY s.docdate";

			cursor = db.rawQuery(query,
					new String[] { dateFormat.format(startDate), dateFormat.format(endDate) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyPurchaseSummary ds = new DailyPurchaseSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				ds.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				ds.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * The partner filter applies both to the grouped headers and inside the cost subquery. The
	 * cost for a day therefore counts only that partner's GR lines.
	 */
	public List getDailyPurchasesByPartner(Date startDate, Date endDate, int partnerid) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount, " +
					"(SELECT SUM(dt.cost * dt.quantity) from GRLINE dt JOIN GR hd ON (dt.gr_id = hd.id) where hd.docdate = s.docdate and hd.partner_id = s.partner_id) as cost FROM GR s " +
					"WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ? GROUP BY s.docdate ORDER BY s.docdate";
			

			cursor = db.rawQuery(query,
					new String[] { dateFormat.format(startDate), dateFormat.format(endDate), String.valueOf(partnerid) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyPurchaseSummary ds = new DailyPurchaseSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				ds.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				ds.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Not grouped: returns one row per GRLINE of the article, found by item code, in date,
	 * document and line order, with the document number in info. Amount is quantity times price
	 * and cost is quantity times cost, so a line of 4 at price 2.5 gives an amount of 10.
	 */
	public List getDailyPurchasesByArticle(Date startDate, Date endDate, String itemCode) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount, (l.quantity * l.cost) as cost " +
					"FROM GRLINE l JOIN GR h ON (l.gr_id = h.id) " +
					"JOIN ARTICLE a ON (l.article_id = a.id) WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? ORDER BY h.docdate, h.docnum, l.lineno";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate), itemCode });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyPurchaseSummary ds = new DailyPurchaseSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				ds.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Gives the same per-line listing as getDailyPurchasesByArticle, narrowed to one partner id.
	 */
	public List getDailyPurchasesByArticleAndPartner(Date startDate, Date endDate, String itemCode, int partnerId) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount, (l.quantity * l.cost) as cost " +
					"FROM GRLINE l JOIN GR h ON (l.gr_id = h.id) " +
					"JOIN ARTICLE a ON (l.article_id = a.id) WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? and h.partner_id = ?" +
					"ORDER BY h.docdate, h.docnum, l.lineno";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate), itemCode, String.valueOf(partnerId) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyPurchaseSummary ds = new DailyPurchaseSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				ds.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	
	/**
	 * Produces daily totals from GI headers in the same shape as getDailySales, but without net
	 * amount or cost.
	 */
	public List getDailyIssues(Date startDate, Date endDate) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount " +
					"FROM GI s " +
					"WHERE s.docdate >= ? and s.docdate <= ? GROUP BY s.docdate ORDER BY s.docdate";

			cursor = db.rawQuery(query,
					new String[] { dateFormat.format(startDate), dateFormat.format(endDate) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyIssueSummary ds = new DailyIssueSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				ds.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Produces daily GI totals for one partner id; days without that partner's documents are
	 * absent.
	 */
	public List getDailyIssuesByPartner(Date startDate, Date endDate, int partnerid) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount " +
					"FROM GI s " +
					"WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ?" +
					"GROUP BY s.docdate ORDER BY s.docdate";
			

			cursor = db.rawQuery(query,
					new String[] { dateFormat.format(startDate), dateFormat.format(endDate), String.valueOf(partnerid) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyIssueSummary ds = new DailyIssueSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				ds.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Returns one row per GILINE of the article, with the document number in info and amount
	 * computed as quantity times price. No cost is read.
	 */
	public List getDailyIssuesByArticle(Date startDate, Date endDate, String itemCode) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount " +
					"FROM GILINE l JOIN GI h ON (l.gi_id = h.id) " +
					"JOIN ARTICLE a ON (l.article_id = a.id) WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? ORDER BY h.docdate, h.docnum, l.lineno";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate), itemCode });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyIssueSummary ds = new DailyIssueSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * Gives the same per-line GI listing as getDailyIssuesByArticle, narrowed to one partner id.
	 */
	public List getDailyIssuesByArticleAndPartner(Date startDate, Date endDate, String itemCode, int partnerId) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT h.docdate, h.docnum, l.quantity, (l.quantity * l.price) as amount " +
					"FROM GILINE l JOIN GI h ON (l.gi_id = h.id) " +
					"JOIN ARTICLE a ON (l.article_id = a.id) WHERE h.docdate >= ? and h.docdate <= ? and a.itemcode = ? and h.partner_id = ?" +
					"ORDER BY h.docdate, h.docnum, l.lineno";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate), itemCode, String.valueOf(partnerId) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				DailyIssueSummary ds = new DailyIssueSummary();
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				try {
					docdate = dateFormat.parse(docDateStr);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
					docdate = null;
				}
				
				ds.setDate(docdate);
				ds.setInfo(cursor.getString(cursor.getColumnIndex("docnum")));
				ds.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				ds.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));

				result.add(ds);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	
	/**
	 * Folds rows grouped by date and payment type into one DailyPaymentSummary per date. The query
	 * orders by date, so all rows of a day arrive together, and a new summary starts whenever the
	 * date text changes. Rows D1 CASH, D1 CARD and D2 CASH give two summaries, the first holding
	 * both cash and card totals.
	 */
	public List getDailyPaymentSummaries(Date startDate, Date endDate) {
		List result = new ArrayList();
		Cursor cursor = null;
		try {

			String query = "SELECT s.docdate, p.type, sum(p.amount) as amt, count(*) as cnt FROM payment p " +
					"JOIN sales s ON (p.sales_id = s.id) WHERE s.docdate >= ? and s.docdate <= ? GROUP BY s.docdate, p.type ORDER BY s.docdate, p.type";
			
			cursor = db.rawQuery(query,
					new String[] { dateFormat.format(startDate), dateFormat.format(endDate) });
			
			int cRecs = cursor.getCount();

			
			// Holds the date text of the summary being filled; a different date on the next row
			// closes it.
			String prevdate = "";
			
			DailyPaymentSummary ds = null;
			
			cursor.moveToFirst();
			
			for (int i = 0; i < cRecs; i++) {
				
				String docDateStr = cursor.getString(cursor.getColumnIndex("docdate"));
				Date docdate;
				if (!prevdate.equals(docDateStr)) {
					// A finished summary is added only when the next date begins; the last one is
					// added after the loop.
					if (ds != null)
						result.add(ds);
					
					ds = new DailyPaymentSummary();
					try {
						docdate = dateFormat.parse(docDateStr);
					} catch (ParseException e) {
						Log.e(getClass().getName(), "Failed parsing document date: " + docDateStr);
						docdate = null;
					}
					
					ds.setDate(docdate);
					
					prevdate = docDateStr;
					
				}
				
				// CASH fills the cash amount and count; every other payment type is written to the
				// card fields.
				if ("CASH".equals(cursor.getString(cursor.getColumnIndex("type")))) {
					ds.setCashAmount(cursor.getDouble(cursor.getColumnIndex("amt")));
					ds.setCashCount(cursor.getInt(cursor.getColumnIndex("cnt")));
				} else {
					ds.setCardAmount(cursor.getDouble(cursor.getColumnIndex("amt")));
					ds.setCardCount(cursor.getInt(cursor.getColumnIndex("cnt")));
				}

				cursor.moveToNext();
			}
			
			// This final add keeps the last date in range. With no rows, ds stays null and nothing
			// is added.
			if (ds != null)
				result.add(ds);
			

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	
	/**
	 * Totals one partner's sales headers over the date range into a single summary. Returns null
	 * when that partner has no document in range.
	 */
	public CustomerSalesSummary getCustomerSalesSummary(Date startDate, Date endDate, int partnerid) {
		CustomerSalesSummary s = null;
		Cursor cursor = null;
		try {

			String query = "SELECT s.partner_id as id, p.name as name, count(s.id) as numoftrans, " +
					"sum(s.totalquantity) as quantity, sum(s.totalamount) as amount, sum(s.netamount) as netamount, " +
					"sum(s.totalcost) as cost " +
					"FROM SALES s LEFT OUTER JOIN partner p ON s.partner_id = p.id " +
					"WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ?" +
					"GROUP BY s.partner_id ORDER BY s.partner_id";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate), 
					String.valueOf(partnerid) });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			if (cRecs > 0) {
				s = new CustomerSalesSummary();

				s.setPartner_id(cursor.getInt(cursor.getColumnIndex("id")));
				s.setName(cursor.getString(cursor.getColumnIndex("name")));
				// The LEFT OUTER JOIN leaves name null when no partner row matches; a null or
				// empty name is shown as NONE.
				if ("".equals(s.getName()) || s.getName() == null)
					s.setName("NONE");
				s.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				s.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				s.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				s.setStartDate(startDate);
				s.setEndDate(endDate);
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return s;
	}

	/**
	 * Returns one summary per partner id in the range, ordered by id. Headers with a null
	 * partner_id group together and, like a partner without a name, are labelled NONE.
	 */
	public List getCustomerSalesSummaries(Date startDate, Date endDate) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {

			String query = "SELECT s.partner_id as id, p.name as name, count(s.id) as numoftrans, " +
					"sum(s.totalquantity) as quantity, sum(s.totalamount) as amount, sum(s.netamount) as netamount, " +
					"sum(s.totalcost) as cost " +
					"FROM SALES s LEFT OUTER JOIN partner p ON s.partner_id = p.id " +
					"WHERE s.docdate >= ? and s.docdate <= ? " +
					"GROUP BY s.partner_id ORDER BY s.partner_id";

			cursor = db.rawQuery(query, new String[] { dateFormat.format(startDate), dateFormat.format(endDate)  });

			int cRecs = cursor.getCount();

			cursor.moveToFirst();

			for (int i = 0; i < cRecs; i++) {

				CustomerSalesSummary s = new CustomerSalesSummary();

				s.setPartner_id(cursor.getInt(cursor.getColumnIndex("id")));
				s.setName(cursor.getString(cursor.getColumnIndex("name")));
				if ("".equals(s.getName()) || s.getName() == null)
					s.setName("NONE");
				s.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				s.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				s.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				s.setStartDate(startDate);
				s.setEndDate(endDate);

				result.add(s);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	// lines and payment are not loaded here
	public List getSalesByDateSorted(Date salesDate, boolean asc) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {
			// Only the ORDER BY direction differs between the two queries; each row gets its
			// header fields and partner.
			if (asc)
				cursor = db.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id asc",
						new String[] { dateFormat.format(salesDate) });
			else
				cursor = db.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id desc",
					new String[] { dateFormat.format(salesDate) });


			int cRecs = cursor.getCount();

			cursor.moveToFirst();
			
			for (int i = 0; i < cRecs; i++) {

				Sales sales = new Sales();
				sales.setId(cursor.getInt(cursor.getColumnIndex("id")));
				sales.setType(cursor.getString(cursor.getColumnIndex("type")));
				sales.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				sales.setNote(cursor.getString(cursor.getColumnIndex("note")));
				sales.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				sales.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
				sales.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
				sales.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				sales.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
				sales.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));
				String datestr = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				
				
				try {
					sales.setDocDate(dateFormat.parse(datestr));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + datestr);
				}
				try {
					sales.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
				sales.setPartner(partnerDao.findPartnerById(partnerId));

				result.add(sales);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public List getSalesByPartnerAndDateRange(int partnerId, Date startDate, Date endDate) {
		List result = new ArrayList();

		Cursor cursor = null;
		try {
			// A partnerId of 0 selects documents with a null partner_id, not a partner whose id is
			// 0; any other value matches that id. Results come in id order and are fully loaded.
			if (partnerId == 0) {
				cursor = db.rawQuery("SELECT * FROM SALES s WHERE s.partner_id is null and s.docdate >= ? and s.docdate <= ? ORDER BY s.id",
						new String[] { dateFormat.format(startDate), dateFormat.format(endDate) });
			} else {
				cursor = db.rawQuery("SELECT * FROM SALES s WHERE s.partner_id = ? and s.docdate >= ? and s.docdate <= ? ORDER BY s.id",
						new String[] { String.valueOf(partnerId), dateFormat.format(startDate), dateFormat.format(endDate) });
			}


			int cRecs = cursor.getCount();

			cursor.moveToFirst();
			
			for (int i = 0; i < cRecs; i++) {

				Sales sales = new Sales();
				sales.setId(cursor.getInt(cursor.getColumnIndex("id")));
				sales.setType(cursor.getString(cursor.getColumnIndex("type")));
				sales.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				sales.setNote(cursor.getString(cursor.getColumnIndex("note")));
				sales.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				sales.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
				sales.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
				sales.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				sales.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
				sales.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));
				String datestr = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				
				
				try {
					sales.setDocDate(dateFormat.parse(datestr));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + datestr);
				}
				try {
					sales.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				int partnerid = cursor.getInt(cursor.getColumnIndex("partner_id"));
				sales.setPartner(partnerDao.findPartnerById(partnerid));

				loadLinesAndPayment(sales);

				result.add(sales);

				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public Sales getSalesById(int id) {
		Sales sales = null;

		Cursor cursor = null;
		try {

			// Looks a document up by primary key and returns it fully loaded, or null when the id
			// does not exist.
			cursor = db.rawQuery("SELECT * FROM SALES s WHERE s.id = ?", new String[] { String.valueOf(id) });

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				sales = new Sales();
				sales.setId(cursor.getInt(cursor.getColumnIndex("id")));
				sales.setType(cursor.getString(cursor.getColumnIndex("type")));
				sales.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
				sales.setNote(cursor.getString(cursor.getColumnIndex("note")));
				sales.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("totalquantity")));
				sales.setGrossAmount(cursor.getDouble(cursor.getColumnIndex("grossamount")));
				sales.setNetAmount(cursor.getDouble(cursor.getColumnIndex("netamount")));
				sales.setTax(cursor.getDouble(cursor.getColumnIndex("tax")));
				sales.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("totalamount")));
				sales.setTotalCost(cursor.getDouble(cursor.getColumnIndex("totalcost")));
				String datestr = cursor.getString(cursor.getColumnIndex("docdate"));
				String createTime = cursor.getString(cursor.getColumnIndex("createtime"));
				
				
				try {
					sales.setDocDate(dateFormat.parse(datestr));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing sales date " + datestr);
				}
				try {
					sales.setCreateTime(dateTimeFormat.parse(createTime));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time " + createTime);
				}
				int partnerId = cursor.getInt(cursor.getColumnIndex("partner_id"));
				sales.setPartner(partnerDao.findPartnerById(partnerId));

				loadLinesAndPayment(sales);

			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return sales;
	}
	
	public double getTotalSalesAmount(Date startDate, Date endDate) {

		double amount = 0.0;
		Cursor cursor = null;
		try {

			// Sums totalamount of SALES-type headers only, so returns are excluded, over the
			// inclusive range. An aggregate without GROUP BY always yields one row, so the count
			// check passes even when nothing matches.
			String query = "SELECT sum(totalamount) as total FROM SALES s " +
					"WHERE s.type = ? and s.docdate >= ? and s.docdate <= ?";
			cursor = db.rawQuery(query, new String[] { "SALES", dateFormat.format(startDate), dateFormat.format(endDate) });

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();

				amount = cursor.getDouble(cursor.getColumnIndex("total"));
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return amount;
	}
	
}
