/*
 * Exports the app's stored records to pipe-separated CSV files in a given directory and packs them
 * into ireap.zip, doing the work in an AsyncTask owned by a retained fragment. The hosting
 * activity must implement ExportCallback: onAttach casts it and onDetach clears it, so the task's
 * UI-thread hooks report start, progress, cancellation and result only while an activity is
 * attached. startExport launches a task only from the idle state, and deliverResult or onCancelled
 * set it back to idle. doInBackground recreates the directory, reads a transaction count and then
 * writes categories, articles, partners, sales, receipts, issues, inventory transactions and
 * balances in that order, zips them and deletes everything except the zip. At a count of 10000 or
 * more, receipts and issues are built from article quantities instead of read from storage, and
 * the transaction and balance files come from lists built along the way, so articles must be
 * exported first.
 */
package com.rallalin.ireap;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.InvBalance;
import com.rallalin.ireap.model.InvTrans;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.ProgressMessage;
import com.rallalin.ireap.model.Sales;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ExportFragment extends Fragment {
	/**
	 * Background task that performs the export.
	 */
	private ExportTask exportTask;

	/**
	 * The callback used to deliver messages.
	 */
	private ExportCallback callback;

	/**
	 * Fetched once in onCreate and handed to each new ExportTask, which queries it as its
	 * repository from the background thread.
	 */
	private AppDatabase database;

	/**
	 * Passed to the task so it can load string resources through the application while this
	 * fragment has no activity.
	 */
	private iReapApplication app;

	/**
	 * Instance constants rather than static ones; state only ever holds one of these two values.
	 */
	public final int STATE_RUNNING = 0;
	public final int STATE_IDLE = 1;

	/**
	 * Read and written only by startExport and by the task's UI-thread hooks, so a second export
	 * cannot start until the first one delivers its result or is cancelled.
	 */
	private int state = STATE_IDLE;


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the activity does not implement ExportCallback,
		// so any activity hosting this fragment must implement it.
		this.callback = (ExportCallback) activity;
	}

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of the
	 * export progress and result.
	 */
	public interface ExportCallback {
		/**
		 * Receive a progress message from the export thread.
		 * 
		 * @param message
		 *            The new message.
		 */
		void onProgress(ProgressMessage message);

		/**
		 * Called from the task's onCancelled; after cancellation onFinished is not called for that
		 * run.
		 */
		void onExportCancelled();

		/**
		 * Called from onPreExecute on the UI thread, before any progress message is published.
		 */
		void onExportStarted();

		/**
		 * Notification that the task has finished running.
		 */
		void onFinished(boolean result, List messages);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A retained instance survives configuration changes together with its running task and
		// its state field; onCreate is not run again for it, so database and app keep the values
		// set here.
		setRetainInstance(true);

		// Retrieve database instance
		this.database = AppDatabase.getInstance(getActivity());

		// The cast requires the application class to be iReapApplication; the task reads resources
		// through it.
		this.app = (iReapApplication) getActivity().getApplication();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		
		// Clear the reference to the parent activity.
		this.callback = null;
	}

	/**
	 * Starts the export into the given directory unless an export is already running.
	 */
	public boolean startExport(File exportDir) {
		// mkdir creates only the last path element and its result is not checked; doInBackground
		// deletes and recreates the directory in any case.
		if(!exportDir.exists()){
			exportDir.mkdir();
		}
		
		// A call made while an export is running returns false and leaves the current task alone.
		if (this.state == STATE_IDLE) {
			// A new task per export gives fresh message, receipt, issue, transaction and balance
			// lists, since AsyncTask instances cannot be executed twice.
			this.exportTask = new ExportTask(this.app, this.database);
			this.exportTask.execute(exportDir);
			
			// Set right after execute on the caller's thread; the task resets it from
			// onPostExecute or onCancelled.
			this.state = STATE_RUNNING;
			
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Builds an issue number as "I", the four-digit year, two-digit month and day, and a
	 * zero-padded sequence; the sequence is ObroVo's next number plus offset, so callers pass how
	 * many documents they have already numbered.
	 */
	public String buildObroVoDocNo(Date docDate, int offset) {
		Calendar docDateCal = Calendar.getInstance();
		docDateCal.setTime(docDate);

		int year = docDateCal.get(Calendar.YEAR);
		// Calendar.MONTH counts from zero, so one is added; month index 2 becomes "03" through
		// format2.
		int month = docDateCal.get(Calendar.MONTH)+1;
		int day = docDateCal.get(Calendar.DATE);

		NumberFormat format2 = NumberFormat.getIntegerInstance();
		// Maximum and minimum of two digits give zero-padded two-digit month and day values, for
		// example day 5 becomes "05".
		format2.setMaximumIntegerDigits(2);
		format2.setMinimumIntegerDigits(2);

		ObroVo gi = new ObroVo();
		// Integer.parseInt throws NumberFormatException unless getNextNo returns a numeric string;
		// with next number "7" and offset 2 the sequence is "009", and %03d only pads, so 1000
		// prints as four digits.
		String giNo = String.format("%03d", Integer.parseInt(gi.getNextNo()) + offset);
		if(giNo != null){
			return "I" + String.valueOf(year) + format2.format(month) + format2.format(day) + giNo;
		}
		return null;
	}

	/**
	 * Same scheme as buildObroVoDocNo, with prefix "G" and the sequence taken from GoodReceipt's
	 * next number plus offset.
	 */
	public String buildGoodReceiptDocNo(Date docDate, int offset) {
		Calendar docDateCal = Calendar.getInstance();
		docDateCal.setTime(docDate);

		int year = docDateCal.get(Calendar.YEAR);
		int month = docDateCal.get(Calendar.MONTH)+1;
		int day = docDateCal.get(Calendar.DATE);

		NumberFormat format2= NumberFormat.getIntegerInstance();
		format2.setMaximumIntegerDigits(2);
		format2.setMinimumIntegerDigits(2);

		GoodReceipt gr = new GoodReceipt();

		// With next number "12" and offset 0 the sequence part is "012".
		String grNo = String.format("%03d", Integer.parseInt(gr.getNextNo()) + offset);
		if(grNo != null){
			return "G" + String.valueOf(year) + format2.format(month) + format2.format(day) + grNo;
		}
		else {
			return null;
		}
	}

	/**
	 * Long running background task for the export operation.
	 * 
	 */
	private class ExportTask extends AsyncTask<File, ProgressMessage, Boolean>  {
		/**
		 * Text lines returned to the activity through onFinished: one per value changed by a
		 * sanitize method, per long item code, and the exception message when the export fails.
		 */
		private List messages = new ArrayList();
		/**
		 * Filled only when receipts and issues are synthesized; exportInvTrans writes a copy of it
		 * in that case.
		 */
		private List invTrans = new ArrayList();
		/**
		 * Built alongside invTrans from the synthesized receipt and issue lines and read by
		 * exportInventoryBalances.
		 */
		private List inventoryBalances = new ArrayList();
		/**
		 * Holds either the stored complete receipts or the receipts synthesized from article
		 * quantities, depending on recordCount.
		 */
		private List goodReceipts = new ArrayList();
		/**
		 * Unlike goodReceipts it is not cleared before building; it starts empty because each
		 * export uses a new task.
		 */
		private List goodIssues = new ArrayList();
		/**
		 * Loaded by exportArticles and reused by the synthesized receipt and issue paths, so those
		 * must run after it.
		 */
		private List articles = new ArrayList();
		/**
		 * Set from invTransDao.count2() before any file is written; values below 10000 select
		 * stored data for sales, receipts, issues, transactions and balances.
		 */
		private int recordCount = 0;
		/**
		 * Set when an item code is too long; the files and zip are still produced, but
		 * doInBackground then returns false.
		 */
		private boolean hasErrors = false;

		private iReapApplication app;
		private AppDatabase repository;

		public ExportTask(iReapApplication app, AppDatabase repository) {
			this.app = app;
			this.repository = repository;
		}

		/**
		 * The task reads its strings from the application: the retained fragment is detached from
		 * its activity for a moment when the screen turns or is left, and the task runs on.
		 */
		private Resources getResources() {
			return app.getResources();
		}

		/**
		 * Keeps each partner record on one line and within its pipe-separated columns: line breaks
		 * become "^ " and pipes become "-", for example "A|B\nC" becomes "A-B^ C". Each kind of
		 * change adds one message; null becomes an empty string.
		 */
		private String sanitizePartnerField(Partner p, String fieldValue, String fieldName) {
			if(fieldValue != null){
				if(fieldValue.contains("\n") || fieldValue.contains("\r")) {
					fieldValue = fieldValue.replace("\n", "^ ").replace("\r", "^ ");
					messages.add(p.getName() + ", " + p.getType().toLowerCase() + ": " + fieldName.toLowerCase());
				}

				if(fieldValue.contains("|")) {
					fieldValue = fieldValue.replace("|", "-");

					// Any type other than CUSTOMER, compared ignoring case, is reported with the
					// supplier label.
					if(p.getType().equalsIgnoreCase("CUSTOMER")) {
						messages.add(fieldValue + ", " + getResources().getString(R.string.customer) + ": " + fieldName.toLowerCase() + " " + getResources().getString(2131886552));
					}
					else {
						messages.add(fieldValue + ", " + getResources().getString(R.string.supplier) + ": " + fieldName.toLowerCase() + " " + getResources().getString(2131886552));
					}
				}
			}

			return fieldValue == null ? "" : fieldValue;
		}

		/**
		 * An empty value is returned unchanged. Leading or trailing spaces or any line break
		 * trigger a trim and removal of CR and LF, so "a\nb" becomes "ab"; values of 254
		 * characters or more are cut to 254 and reported even at exactly 254; pipes then become
		 * "-" without changing the length.
		 */
		private String sanitizeCategoryField(Category category, String fieldValue, String fieldName) {
			if(fieldValue != null && !fieldValue.isEmpty()){
				if(fieldValue.substring(0, 1).contains(" ") || fieldValue.substring(fieldValue.length() - 1).contains(" ") || fieldValue.contains("\n") || fieldValue.contains("\r")) {
					// Trimming runs first and strips any leading or trailing whitespace, including
					// edge line breaks; inner breaks are removed by the replacements after it.
					fieldValue = fieldValue.trim();
					fieldValue = fieldValue.replace("\n","");
					fieldValue = fieldValue.replace("\r", "");
					messages.add(fieldValue + ", " + getResources().getString(R.string.category) + ": " + fieldName.toLowerCase());
				}
				
				if(fieldValue.length() >= 254) {
					fieldValue = fieldValue.substring(0, 254);
					messages.add(fieldValue + ", " + getResources().getString(R.string.category) + ": " + fieldName.toLowerCase() + " " + getResources().getString(R.string.cannot_exceed_254_characters));
				}
				
				if(fieldValue.contains("|")) {
					fieldValue = fieldValue.replace("|", "-");
					messages.add(fieldValue + ", " + getResources().getString(R.string.category) + ": " + fieldName.toLowerCase() + " " + getResources().getString(2131886552));
				}
			}

			return fieldValue == null ? "" : fieldValue;
		}

		/**
		 * Applies the same trim, 254-character and pipe rules as sanitizeCategoryField, but keys
		 * each message by the article's trimmed item code, so getItemCode must not return null.
		 */
		private String sanitizeArticleField(Article article, String fieldValue, String fieldName) {
			if(fieldValue != null && !fieldValue.isEmpty()){
				if(fieldValue.substring(0, 1).contains(" ") || fieldValue.substring(fieldValue.length() - 1).contains(" ") || fieldValue.contains("\n") || fieldValue.contains("\r")) {
					fieldValue = fieldValue.trim();
					fieldValue = fieldValue.replace("\n","");
					fieldValue = fieldValue.replace("\r", "");
					messages.add(article.getItemCode().trim() + ", " + getResources().getString(R.string.article) + ": " + fieldName.toLowerCase());
				}
				
				if(fieldValue.length() >= 254) {
					fieldValue = fieldValue.substring(0, 254);
					messages.add(article.getItemCode().trim() + ", " + getResources().getString(R.string.article) + ": " + fieldName.toLowerCase() + " " + getResources().getString(R.string.cannot_exceed_254_characters));
				}
				
				if(fieldValue.contains("|")) {
					fieldValue = fieldValue.replace("|", "-");
					messages.add(article.getItemCode().trim() + ", " + getResources().getString(R.string.article) + ": " + fieldName.toLowerCase() + " " + getResources().getString(2131886552));
				}
			}

			return fieldValue == null ? "" : fieldValue;
		}

		/**
		 * Writes one row per partner to partner.csv; only address, city and state pass through
		 * sanitizePartnerField, while the other text fields are written as stored. No file is
		 * created when there are no partners, and zipFiles then skips it.
		 */
		private void exportPartners(File exportDir) throws FileNotFoundException {
			List partners = this.repository.partnerDao.queryPartners();

			if(partners != null && !partners.isEmpty()) {
				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Customer/Supplier");
				msg.setMax(partners.size());
				msg.setProgress(0);

				// Progress starts at zero out of the list size and is republished after every row,
				// so the activity sees count of max for each section.
				this.publishProgress(msg);

				PrintWriter out = null;
				FileOutputStream fw = null;
				try {
					File file = new File(exportDir, "partner.csv");
					fw = new FileOutputStream(file);
					out = new PrintWriter(fw);

					// Eleven column names; each row must append its values in this order with "|"
					// between them and "\n" at the end.
					out.write("id|email|name|type|address|city|state|country|postal|phone|fax\n");

					int count = 0;
					for (Iterator it = partners.iterator(); it.hasNext(); ) {
						Partner p = (Partner) it.next();
						StringBuilder buf = new StringBuilder();
						buf.append(p.getId());
						buf.append("|");
						buf.append((p.getEmail() == null) ? "" : p.getEmail());
						buf.append("|");
						buf.append((p.getName() == null) ? "" : p.getName());
						buf.append("|");
						buf.append(p.getType());
						buf.append("|");
						buf.append((p.getAddress() == null) ? "" : sanitizePartnerField(p, p.getAddress(), getResources().getString(R.string.address)));
						buf.append("|");
						buf.append((p.getCity() == null) ? "" : sanitizePartnerField(p, p.getCity(), getResources().getString(R.string.city)));
						buf.append("|");
						buf.append((p.getState() == null) ? "" : sanitizePartnerField(p, p.getState(), getResources().getString(R.string.state)));
						buf.append("|");
						buf.append((p.getCountry() == null) ? "" : p.getCountry());
						buf.append("|");
						buf.append((p.getPostal() == null) ? "" : p.getPostal());
						buf.append("|");
						buf.append((p.getPhone() == null) ? "" : p.getPhone());
						buf.append("|");
						buf.append((p.getFax() == null) ? "" : p.getFax());
						buf.append("\n");

						count++;
						out.write(buf.toString());

						msg = new ProgressMessage();
						msg.setMessage("Exporting Customer/Supplier");
						msg.setMax(partners.size());
						msg.setProgress(count);
						this.publishProgress(msg);

						// Cancellation is checked after each row; breaking still flushes and
						// closes the partly written file, and doInBackground goes on to the next
						// section.
						if(this.isCancelled()) {
							break;
						}
					}

					out.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting partner", e);
					// Rethrowing the caught exception compiles against the narrower throws clause
					// because only FileNotFoundException and unchecked exceptions can reach it;
					// doInBackground turns it into a failed result.
					throw e;
				} finally {
					try {
						// Closing the PrintWriter also closes fw; the separate close of fw covers
						// the case where the writer was never created.
						if (out != null) out.close();
					} catch (Exception e) {
					}
					try {
						if (fw != null) fw.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Writes id and sanitized name of every category to category.csv, with the same progress,
		 * cancellation and close handling as exportPartners.
		 */
		private void exportCategories(File exportDir) throws FileNotFoundException {
			List categories = this.repository.categoryDao.findAll();

			if(categories != null && !categories.isEmpty()) {
				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Categories");
				msg.setMax(categories.size());
				msg.setProgress(0);

				this.publishProgress(msg);

				PrintWriter out = null;
				FileOutputStream fw = null;
				try {
					File file = new File(exportDir, "category.csv");
					fw = new FileOutputStream(file);
					out = new PrintWriter(fw);

					out.write("id|name\n");

					int count = 0;
					Category category = null;
					for (Iterator it = categories.iterator(); it.hasNext(); ) {
						category = (Category) it.next();
						StringBuilder buf = new StringBuilder();
						buf.append(category.getId());
						buf.append("|");
						buf.append((category.getName() == null) ? "" : sanitizeCategoryField(category, category.getName(), getResources().getString(R.string.name)));
						buf.append("\n");

						count++;
						out.write(buf.toString());

						msg = new ProgressMessage();
						msg.setMessage("Exporting Categories");
						msg.setMax(categories.size());
						msg.setProgress(count);

						this.publishProgress(msg);

						if(this.isCancelled()) {
							break;
						}
					}

					out.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting category", e);
					throw e;
				} finally {
					try {
						if (out != null) out.close();
					} catch (Exception e) {
					}
					try {
						if (fw != null) fw.close();
					} catch (IOException e) {
					}
				}
			}
		}

		private void exportArticles(File exportDir) throws FileNotFoundException {
			// Kept in the articles field because the synthesized receipts and issues walk this
			// same list later.
			this.articles = this.repository.articleDao.listArticles(false);

			if(articles != null && !articles.isEmpty()) {
				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Article");
				msg.setMax(articles.size());
				msg.setProgress(0);

				this.publishProgress(msg);

				PrintWriter out = null;
				FileOutputStream fw = null;
				try {
					File file = new File(exportDir, "article.csv");
					fw = new FileOutputStream(file);
					out = new PrintWriter(fw);

					// Fifteen columns; the appends below follow this order, and nonstock is
					// written as 1 or 0.
					out.write("id|category_id|itemcode|description|normalprice|promoprice|wholesaleprice|wholesalepromoprice|cost|uom|currency|quantity|tax|note|nonstock\n");

					int count = 0;
					Article a = null;
					for (Iterator it = articles.iterator(); it.hasNext(); ) {
						a = (Article) it.next();

						// Item codes longer than 30 characters mark the export as failed
						if (a.getItemCode().length() > 30) {
							this.hasErrors = true;
							messages.add(a.getItemCode().trim() + ", " + getResources().getString(R.string.article) + ": " + getResources().getString(R.string.item_code) + " " + getResources().getString(2131886554));
						}

						StringBuilder buf = new StringBuilder();
						buf.append(a.getId());
						buf.append("|");
						// Requires every article to have a category; a null category throws and
						// fails the whole export.
						buf.append(a.getCategory().getId());
						buf.append("|");
						buf.append(sanitizeArticleField(a, a.getItemCode(), getResources().getString(R.string.item_code)));
						buf.append("|");
						buf.append(sanitizeArticleField(a, a.getDescription(), getResources().getString(R.string.description)));
						buf.append("|");
						buf.append(a.getNormalPrice());
						buf.append("|");
						buf.append(a.getPromoPrice());
						buf.append("|");
						buf.append(a.getWholesalePrice());
						buf.append("|");
						buf.append(a.getWholesalePromoPrice());
						buf.append("|");
						buf.append(a.getCost());
						buf.append("|");
						buf.append(sanitizeArticleField(a, a.getUom(), getResources().getString(R.string.uom)));
						buf.append("|");
						buf.append(a.getCurrency());
						buf.append("|");
						buf.append(a.getQuantity());
						buf.append("|");
						buf.append(a.getTax());
						buf.append("|");
						buf.append(sanitizeArticleField(a, a.getNote(), getResources().getString(R.string.note)));
						buf.append("|");
						buf.append((a.isNonStock() ? 1 : 0));
						buf.append("\n");

						count++;
						out.write(buf.toString());

						msg = new ProgressMessage();
						msg.setMessage("Exporting Article");
						msg.setMax(articles.size());
						msg.setProgress(count);

						publishProgress(msg);

						if(this.isCancelled()) {
							break;
						}
					}

					out.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting article", e);
					throw e;
				} finally {
					try {
						if (out != null) out.close();
					} catch (Exception e) {
					}
					try {
						if (fw != null) fw.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Writes sales.csv and salesline.csv, putting each sale's line rows into the second file
		 * right after its header row goes to the first. At a recordCount of 10000 or more the list
		 * stays empty and neither file is created.
		 */
		private void exportSales(File exportDir) throws FileNotFoundException {
			List sales = new ArrayList();
			if(this.recordCount < 10000){
				sales = this.repository.salesDao.getValidSales();
			}

			if(sales != null && !sales.isEmpty()) {
				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Sales");
				msg.setMax(sales.size());
				msg.setProgress(0);

				this.publishProgress(msg);

				PrintWriter outSales = null; 
				FileOutputStream fwSales = null;
				PrintWriter outLine = null;
				FileOutputStream fwLine = null;

				try {
					File fileSales = new File(exportDir, "sales.csv");
					File fileLine = new File(exportDir, "salesline.csv");

					fwSales = new FileOutputStream(fileSales);
					fwLine = new FileOutputStream(fileLine);

					outSales = new PrintWriter(fwSales);
					outLine = new PrintWriter(fwLine);

					// Header and row formats are supplied by Sales and Sales.Line, so the column
					// layout is defined there.
					outSales.write(Sales.printCSVHeader());
					outLine.write(Sales.Line.printCSVHeader());

					int count = 0;
					for (Iterator it = sales.iterator(); it.hasNext(); ) {
						Sales s = (Sales) it.next();

						outSales.write(s.printCSVContent());

						for (Iterator it2 = s.getLines().iterator(); it2.hasNext(); ) {
							outLine.write(((Sales.Line) it2.next()).printCSVContent());
						}

						count++;
						msg = new ProgressMessage(); 
						msg.setMessage("Exporting Sales");
						msg.setMax(sales.size());
						msg.setProgress(count);

						this.publishProgress(msg);

						if(this.isCancelled()) {
							break;
						}
					}

					outSales.flush();
					outLine.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting sales", e);
					throw e;
				} finally {
					try {
						if (outSales != null) outSales.close();
					} catch (Exception e) {
					}
					try {
						if (fwSales != null) fwSales.close();
					} catch (IOException e) {
					}
					try {
						if (outLine != null) outLine.close();
					} catch (Exception e) {
					}
					try {
						if (fwLine != null) fwLine.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Produces gr.csv and grline.csv from either the stored complete receipts or receipts
		 * synthesized from positive article quantities, and in the synthesized case also records
		 * one inventory transaction and one balance entry per line.
		 */
		private void exportGoodReceipts(File exportDir) throws FileNotFoundException {
			// Cleared so the synthesized path always appends to an empty list; the stored path
			// replaces it.
			this.goodReceipts.clear();

			GoodReceipt mainRecord = new GoodReceipt();
			Article currentArticle = null;

			// Id of the next receipt to be saved; minus one it is the number of receipts already
			// saved and serves as the document number offset, so the first receipt gets offset 0.
			int currentDocId = 1;

			if(this.recordCount < 10000){
				this.goodReceipts = this.repository.goodsReceiptDao.listCompleteReceipts();
			}
			else {
				// Build receipts of up to 100 lines from the positive article quantities;
				// the last article always passes the filter so the open receipt gets flushed
				int i = 0;
				int lineCounter = 0;
				// Example with articles A qty 5, B qty 0, C qty 3, all stock items: A opens a
				// receipt and becomes line one, B is skipped, C becomes line two and, being last,
				// triggers the save, giving one receipt with id 1 and two lines.
				while(i < this.articles.size()) {
					currentArticle = (Article) this.articles.get(i);

					// Only articles with a positive quantity become receipt lines. The i < size - 1
					// test lets the last article through even when it would be filtered, so i
					// reaches size and the flush check below saves the open receipt.
					if(currentArticle.getQuantity() <= 0 && i < this.articles.size() - 1){
						i++;
						continue;
					}

					// A new receipt is opened on the first usable article after a save; a receipt
					// opened but later saved without lines does not advance currentDocId, so the
					// next one reuses its number.
					if(lineCounter == 0) {
						i++;
						mainRecord = new GoodReceipt();
						mainRecord.setCreateTime(new Date());
						mainRecord.setDocDate(new Date());

						String docNum = buildGoodReceiptDocNo(new Date(), currentDocId-1);
						mainRecord.setDocNum(docNum);

						// A non-stock article that opens a receipt is skipped after opening it;
						// the next usable article becomes that receipt's first line.
						if (currentArticle.isNonStock()) {
							continue;
						}
					}
					else if(lineCounter < 100){
						i++;
						// A non-stock last article still reaches the save check below.
						if (currentArticle.isNonStock() && i < this.articles.size()) {
							continue;
						}
					}

					if(currentArticle.getQuantity() > 0 && !currentArticle.isNonStock()){
						mainRecord.addLine(currentArticle, currentArticle.getQuantity(), currentArticle.getEffectivePrice(), currentArticle.getCost(), "Migrate from iReap Lite");
						lineCounter++;
					}

					// lineCounter returns to zero after each save, so receipts hold at most 100
					// lines and the counter is always below 100 when the next iteration starts.
					if (lineCounter == 100 || i == this.articles.size()) {
						if (mainRecord.getLines().size() > 0) {
							mainRecord.setId(currentDocId++);
							this.goodReceipts.add(mainRecord);

							Calendar docCal = Calendar.getInstance();
							docCal.setTime(mainRecord.getDocDate());
							// Month from Calendar is zero-based, so one is added before building
							// the balance entry for the receipt date.
							int invBalanceMonth = docCal.get(Calendar.MONTH) + 1;
							int invBalanceYear = docCal.get(Calendar.YEAR);

							for (Iterator<GoodReceipt.Line> lit = mainRecord.getLines().iterator(); lit.hasNext(); ) {
								GoodReceipt.Line l = lit.next();
								Log.v(getClass().getName(), "line " + l.getLineNo() + " inserted");

								if (l.getArticle().isNonStock() == false) {
									InvTrans invTrans = new InvTrans("RECEIPT", mainRecord.getDocDate(), mainRecord.getDocNum(),
											l.getLineNo(), l.getArticle(), l.getQuantity());
									invTrans.setCreateTime(new Date());

									// Standard costing takes the article's cost; any other setting
									// records method "V" with the cost stored on the line.
									String method = MovingAverageSettings.getInstance().getCostingMethod();
									if ("Standard".equals(method)) {
										invTrans.setMethod("S");
										invTrans.setCost(l.getArticle().getCost());
									} else {
										invTrans.setMethod("V");
										invTrans.setCost(l.getCost());
									}

									this.invTrans.add(invTrans);

									Log.v(getClass().getName(), "inv trans inserted successfully");

									// inventory balance
									InvBalance invBalance = new InvBalance(l.getArticle(), invBalanceMonth, invBalanceYear, mainRecord.getDocDate(), l.getQuantity());
									invBalance.setCreateTime(new Date());

									this.inventoryBalances.add(invBalance);
								}
							}

							lineCounter = 0;
						}
					}
				}
			}


			// Writing below is the same for stored and synthesized receipts; an empty list writes
			// no files.
			if(this.goodReceipts != null && !this.goodReceipts.isEmpty()) {

				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Good Receipt");
				msg.setMax(this.goodReceipts.size());
				msg.setProgress(0);

				this.publishProgress(msg);

				PrintWriter outGR = null; 
				FileOutputStream fwGR = null;
				PrintWriter outLine = null;
				FileOutputStream fwLine = null;

				try {
					File fileGR = new File(exportDir, "gr.csv");
					File fileLine = new File(exportDir, "grline.csv");

					fwGR = new FileOutputStream(fileGR);
					fwLine = new FileOutputStream(fileLine);

					outGR = new PrintWriter(fwGR);
					outLine = new PrintWriter(fwLine);

					// Header and row formats come from GoodReceipt and GoodReceipt.Line; each
					// receipt's lines follow it in grline.csv.
					outGR.write(GoodReceipt.printCSVHeader());
					outLine.write(GoodReceipt.Line.printCSVHeader());

					int count = 0;
					for (Iterator it = this.goodReceipts.iterator(); it.hasNext(); ) {
						GoodReceipt gr = (GoodReceipt) it.next();

						outGR.write(gr.printCSVContent());

						for (Iterator it2 = gr.getLines().iterator(); it2.hasNext(); ) {
							outLine.write(((GoodReceipt.Line) it2.next()).printCSVContent());
						}

						count++;

						msg = new ProgressMessage(); 
						msg.setMessage("Exporting Good Receipt");
						msg.setMax(this.goodReceipts.size());
						msg.setProgress(count);

						this.publishProgress(msg);

						if(this.isCancelled()) {
							break;
						}
					}

					outGR.flush();
					outLine.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting gr", e);
					throw e;
				} finally {
					try {
						if (outGR != null) outGR.close();
					} catch (Exception e) {
					}
					try {
						if (fwGR != null) fwGR.close();
					} catch (IOException e) {
					}
					try {
						if (outLine != null) outLine.close();
					} catch (Exception e) {
					}
					try {
						if (fwLine != null) fwLine.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Mirrors exportGoodReceipts for issues: stored issues, or issues of up to 100 lines built
		 * from articles with negative quantity, written to gi.csv and giline.csv.
		 */
		private void exportGoodIssues(File exportDir) throws FileNotFoundException {
			ObroVo mainRecord = new ObroVo();
			Article currentArticle = null;

			int currentDocId = 1;

			if(this.recordCount < 10000) {
				this.goodIssues = this.repository.goodsIssueDao.findAll();
			}
			else {
				// Build issues of up to 100 lines from the negative article quantities;
				// the last article always passes the filter so the open issue gets flushed
				int i = 0;
				int lineCounter = 0;
				while(i < this.articles.size()) {
					currentArticle = (Article) this.articles.get(i);

					// Zero and positive quantities are skipped, except the last article, which
					// always passes so the open issue gets saved.
					if(currentArticle.getQuantity() >= 0 && i < this.articles.size() - 1){
						i++;
						continue;
					}

					if(lineCounter == 0) {
						i++;
						mainRecord = new ObroVo();
						mainRecord.setCreateTime(new Date());
						mainRecord.setDocDate(new Date());

						// The offset is the number of issues saved so far, so consecutive issues
						// get consecutive sequence numbers from the same base.
						String docNum = buildObroVoDocNo(new Date(), currentDocId-1);
						mainRecord.setDocNum(docNum);

						if (currentArticle.isNonStock()) {
							continue;
						}
					}
					else if(lineCounter < 100){
						i++;
						// A non-stock last article still reaches the save check below.
						if (currentArticle.isNonStock() && i < this.articles.size()) {
							continue;
						}
					}

					if(currentArticle.getQuantity() < 0 && !currentArticle.isNonStock()){
						// The stored quantity is negative, so it is negated and the line carries a
						// positive amount; qty -4 becomes a line of 4.
						mainRecord.addLine(currentArticle, (currentArticle.getQuantity() * (-1)), currentArticle.getEffectivePrice(), currentArticle.getCost(), "Migrate from iReap Lite");
						lineCounter++;
					}

					// Unlike the receipt path, the size check here counts the record's lines
					// directly; both reach 100 at the same point because lines are added only
					// together with lineCounter.
					if (mainRecord.getLines().size() == 100 || i == this.articles.size()) {
						if (mainRecord.getLines().size() > 0) {
							mainRecord.setId(currentDocId++);
							this.goodIssues.add(mainRecord);

							Calendar docCal = Calendar.getInstance();
							docCal.setTime(mainRecord.getDocDate());
							int invBalanceMonth = docCal.get(Calendar.MONTH) + 1;
							int invBalanceYear = docCal.get(Calendar.YEAR);

							for (Iterator<ObroVo.Line> lit = mainRecord.getLines().iterator(); lit.hasNext(); ) {
								ObroVo.Line l = lit.next();
								Log.v(getClass().getName(), "line " + l.getLineNo() + " inserted");

								if (l.getArticle().isNonStock() == false) {
									InvTrans invTrans = new InvTrans("ISSUE", mainRecord.getDocDate(), mainRecord.getDocNum(),
											l.getLineNo(), l.getArticle(), l.getQuantity() * (-1));
									invTrans.setCreateTime(new Date());

									// Both branches take the article's own cost; only the method
									// letter differs.
									String method = MovingAverageSettings.getInstance().getCostingMethod();
									if ("Standard".equals(method)) {
										invTrans.setMethod("S");
										invTrans.setCost(l.getArticle().getCost());
									} else {
										invTrans.setMethod("V");
										invTrans.setCost(l.getArticle().getCost());
									}

									this.invTrans.add(invTrans);

									Log.v(getClass().getName(), "inv trans inserted successfully");

									// inventory balance
									InvBalance invBalance = new InvBalance(l.getArticle(), invBalanceMonth, invBalanceYear, mainRecord.getDocDate(), -l.getQuantity());
									invBalance.setCreateTime(new Date());

									this.inventoryBalances.add(invBalance);
								}
							}

							lineCounter = 0;
						}
					}
				}
			}

			// Write-out matches the receipt section, with format definitions from ObroVo and
			// ObroVo.Line.
			if(this.goodIssues != null && !this.goodIssues.isEmpty()) {

				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Good Issue");
				msg.setMax(this.goodIssues.size());
				msg.setProgress(0);

				this.publishProgress(msg);

				PrintWriter outGI = null; 
				FileOutputStream fwGI = null;
				PrintWriter outLine = null;
				FileOutputStream fwLine = null;

				try {
					File fileGI = new File(exportDir, "gi.csv");
					File fileLine = new File(exportDir, "giline.csv");

					fwGI = new FileOutputStream(fileGI);
					fwLine = new FileOutputStream(fileLine);

					outGI = new PrintWriter(fwGI);
					outLine = new PrintWriter(fwLine);

					outGI.write(ObroVo.printCSVHeader());
					outLine.write(ObroVo.Line.printCSVHeader());

					int count = 0;
					for (Iterator it = this.goodIssues.iterator(); it.hasNext(); ) {
						ObroVo gi = (ObroVo) it.next();

						outGI.write(gi.printCSVContent());

						for (Iterator it2 = gi.getLines().iterator(); it2.hasNext(); ) {
							outLine.write(((ObroVo.Line) it2.next()).printCSVContent());
						}

						count++;

						msg = new ProgressMessage(); 
						msg.setMessage("Exporting Good Issue");
						msg.setMax(this.goodIssues.size());
						msg.setProgress(count);
						this.publishProgress(msg);

						if(this.isCancelled()) {
							break;
						}
					}

					outGI.flush();
					outLine.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting gi", e);
					throw e;
				} finally {
					try {
						if (outGI != null) outGI.close();
					} catch (Exception e) {
					}
					try {
						if (fwGI != null) fwGI.close();
					} catch (IOException e) {
					}
					try {
						if (outLine != null) outLine.close();
					} catch (Exception e) {
					}
					try {
						if (fwLine != null) fwLine.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Writes invtrans.csv from stored transactions, or, above the threshold, from a copy of
		 * the entries collected while receipts and then issues were synthesized, in that order.
		 */
		private void exportInvTrans(File exportDir) throws FileNotFoundException {
			List invTrans = new ArrayList();
			if(this.recordCount < 10000) {
				invTrans = this.repository.invTransDao.findAll();
			}
			else {
				invTrans = new ArrayList(this.invTrans);
			}

			if(invTrans != null && !invTrans.isEmpty()) {

				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Inventory Transaction");
				msg.setMax(invTrans.size());
				msg.setProgress(0);

				this.publishProgress(msg);

				PrintWriter out = null; 
				FileOutputStream fw = null;
				try {
					File file = new File(exportDir, "invtrans.csv");
					fw = new FileOutputStream(file);
					out = new PrintWriter(fw);

					out.write(InvTrans.printCSVHeader());

					int count = 0;
					for (Iterator it = invTrans.iterator(); it.hasNext(); ) {

						InvTrans trans = (InvTrans) it.next();
						out.write(trans.printCSVContent());


						count++;

						msg = new ProgressMessage(); 
						msg.setMessage("Exporting Inventory Transaction");
						msg.setMax(invTrans.size());
						msg.setProgress(count);
						this.publishProgress(msg);

						if(this.isCancelled()) {
							break;
						}
					}

					out.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting invtrans", e);
					throw e;
				} finally {
					try {
						if (out != null) out.close();
					} catch (Exception e) {
					}
					try {
						if (fw != null) fw.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Writes invbalance.csv from stored balances, or from a copy of the entries built
		 * alongside the synthesized transactions.
		 */
		private void exportInventoryBalances(File exportDir) throws FileNotFoundException {
			List inventoryBalances = new ArrayList();
			if(this.recordCount < 10000) {
				inventoryBalances = this.repository.invBalanceDao.listAll();
			}
			else {
				inventoryBalances = new ArrayList(this.inventoryBalances);
			}

			if(inventoryBalances != null && !inventoryBalances.isEmpty()) {
				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Exporting Inventory Balance");
				msg.setMax(inventoryBalances.size());
				msg.setProgress(0);

				this.publishProgress(msg);

				PrintWriter out = null; 
				FileOutputStream fw = null;
				try {
					File file = new File(exportDir, "invbalance.csv");
					fw = new FileOutputStream(file);
					out = new PrintWriter(fw);

					out.write(InvBalance.printCSVHeader());

					int count = 0;
					for (Iterator it = inventoryBalances.iterator(); it.hasNext(); ) {

						InvBalance balance = (InvBalance) it.next();
						out.write(balance.printCSVContent());
						count++;

						msg = new ProgressMessage(); 
						msg.setMessage("Exporting Inventory Balance");
						msg.setMax(inventoryBalances.size());
						msg.setProgress(count);
						this.publishProgress(msg);

						if(this.isCancelled()) {
							break;
						}
					}

					out.flush();
				} catch (Exception e) {
					Log.e(ExportFragment.class.getSimpleName(), "error exporting invbalance", e);
					throw e;
				} finally {
					try {
						if (out != null) out.close();
					} catch (Exception e) {
					}
					try {
						if (fw != null) fw.close();
					} catch (IOException e) {
					}
				}
			}
		}

		/**
		 * Deletes the directory's direct children and then the directory; File.delete fails
		 * without an exception on a non-empty subdirectory, so such entries and the directory
		 * itself may remain.
		 */
		public void deleteExportFolder(File exportDir){
			ProgressMessage msg = new ProgressMessage();
			msg.setMessage("Removing export folder");
			msg.setMax(1);
			msg.setProgress(1);

			this.publishProgress(msg);
			try
			{
				if(exportDir.exists() && exportDir.isDirectory()){
					String[] children = exportDir.list();
					for (int i = 0; i < children.length; i++)
					{
						File f = new File(exportDir, children[i]);
						if (f.exists()){
							f.delete();
						}
					}
					exportDir.delete();
				}
			}
			catch (Exception e){
				Log.e(ExportFragment.class.getSimpleName(), "failed deleting export directory", e);
			}
		}

		/**
		 * Deletes the CSV files after zipping but keeps any entry whose absolute path contains
		 * ".zip", so ireap.zip survives, and the directory itself is left in place.
		 */
		public void clearExportFolder(File exportDir){
			ProgressMessage msg = new ProgressMessage();
			msg.setMessage("Removing export folder");
			msg.setMax(1);
			msg.setProgress(1);

			this.publishProgress(msg);
			try
			{
				if(exportDir.exists() && exportDir.isDirectory()){
					String[] children = exportDir.list();
					for (int i = 0; i < children.length; i++)
					{
						File f = new File(exportDir, children[i]);
						if (f.exists() && !f.getAbsolutePath().contains(".zip")){
							f.delete();
						}
					}
				}
			}
			catch (Exception e){
				Log.e(ExportFragment.class.getSimpleName(), "failed deleting export directory", e);
			}
		}

		@Override
		protected Boolean doInBackground(File... params) {
			// The single parameter is the directory passed by startExport.
			File exportDir = params[0];
			File zipPath = new File(exportDir, "ireap.zip");
			
			try{
				// Clears the result of any earlier export, including an old ireap.zip, so only
				// files written by this run get zipped.
				deleteExportFolder(exportDir);

				// Covers a zip that the folder cleanup above could not remove.
				if(zipPath.exists()) {
					if(zipPath.delete()) {
						Log.e("export_debug","Berhasil hapus");
					}
					else Log.e("export_debug","Gagal hapus file");
				}

				if(exportDir.exists()){
					exportDir.delete();
				}

				// The directory is recreated empty before any section writes into it.
				if(!exportDir.exists()){
					exportDir.mkdir();
				}

				this.hasErrors = false;

				// Read before any section runs because every section after articles chooses its
				// data source from it.
				this.recordCount = this.repository.invTransDao.count2();
				this.exportCategories(exportDir);
				// Must run before exportGoodReceipts and exportGoodIssues, which walk the article
				// list it stores.
				this.exportArticles(exportDir);
				this.exportPartners(exportDir);
				this.exportSales(exportDir);
				this.exportGoodReceipts(exportDir);
				this.exportGoodIssues(exportDir);
				this.exportInvTrans(exportDir);
				this.exportInventoryBalances(exportDir);
				// Eleven paths in a fixed order; any section that wrote nothing has no file and
				// zipFiles skips it.
				zipFiles(new String[]{
						new File(exportDir, "category.csv").getPath(),
						new File(exportDir, "article.csv").getPath(), 
						new File(exportDir, "partner.csv").getPath(), 
						new File(exportDir, "sales.csv").getPath(), 
						new File(exportDir, "salesline.csv").getPath(), 
						new File(exportDir, "gr.csv").getPath(), 
						new File(exportDir, "grline.csv").getPath(), 
						new File(exportDir, "gi.csv").getPath(), 
						new File(exportDir, "giline.csv").getPath(),
						new File(exportDir, "invtrans.csv").getPath(),
						new File(exportDir, "invbalance.csv").getPath()	}, zipPath);

				// Only runs when zipping succeeded; after an exception the partial CSV files stay
				// in the directory.
				clearExportFolder(exportDir);

				// Long item codes make the result false even though the zip was written; the
				// messages explain why.
				if (this.hasErrors == true) {
					return false;
				}
			}
			catch (Exception e) {
				// Any exception from a section or from zipping ends the export here, adding its
				// message to those returned to the activity.
				messages.add(e.getMessage());
				return false;
			}

			return true;
		}


		/**
		 * Runs on the UI thread via onPostExecute; state is reset even without an attached
		 * activity, so a later startExport can start a new run.
		 */
		protected void deliverResult(Boolean result) {
			if (callback != null) {
				callback.onFinished(result, messages);
			}

			state = STATE_IDLE;
		}

		protected void publishMessage(ProgressMessage... values) {
			// publishProgress is always called with one message, so only the first value is
			// forwarded.
			if (callback != null) {
				callback.onProgress(values[0]);
			}
		}

		/**
		 * When the AsyncTask is cancelled, deliver it to the cancel callbacks.
		 */
		@Override
		protected void onCancelled() {
			// AsyncTask calls this instead of onPostExecute after cancellation, so state must be
			// reset here as well.
			if (callback != null) {
				callback.onExportCancelled();
			} 

			state = STATE_IDLE;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			deliverResult(result);
		}

		@Override
		protected void onPreExecute() {
			if (callback != null) {
				callback.onExportStarted();
			}
		}

		@Override
		protected void onProgressUpdate(ProgressMessage... values) {
			publishMessage(values);
		}

		/**
		 * Writes each existing path as a flat entry named by the text after its last "/", so
		 * ireap.zip holds the CSV names without directories; missing files are skipped. Progress
		 * advances by one per path either way, showing the file name for added files.
		 */
		public void zipFiles(String[] files, File outputZipPath) throws IOException {
			FileOutputStream fos = null;
			ZipOutputStream zos = null;

			try {
				int BUFFER = 2048;

				ProgressMessage msg = new ProgressMessage();
				msg.setMessage("Compressing Files");
				msg.setMax(files.length);
				msg.setProgress(0);
				publishProgress(msg);

				fos = new FileOutputStream(outputZipPath);
				zos = new ZipOutputStream(new BufferedOutputStream(fos));

				BufferedInputStream origin = null;
				byte data[]	= new byte[BUFFER];

				for(int i = 0; i < files.length; i++) {

					File file = new File(files[i]);

					if(file.exists()){
						Log.v("ExportFragment", "Adding: " + files[i]);
						FileInputStream fi = new FileInputStream(files[i]);

						origin = new BufferedInputStream(fi, BUFFER);

						// Entries are named after the last "/" in the path, so CSV files with the
						// same name would collide; the fixed list passed in has no duplicates.
						ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
						zos.putNextEntry(entry);

						int count; 
						// Copies the file in 2048-byte chunks; count is the number of bytes
						// actually read, so a short final chunk writes only those bytes.
						while((count = origin.read(data, 0, BUFFER)) != -1) {
							zos.write(data, 0, count);
							data.toString();
						}

						origin.close();

						msg = new ProgressMessage();
						msg.setMessage(file.getName());
						msg.setMax(files.length);
						msg.setProgress(i + 1);
						publishProgress(msg);
					}
					else {
						Log.v("ExportFragment", "file: " + files[i] + " not found, skip it");
						msg = new ProgressMessage();
						msg.setMessage("Compressing Files");
						msg.setMax(files.length);
						msg.setProgress(i + 1);
						publishProgress(msg);
					}



				}

				// Closing the ZipOutputStream finishes the archive and flushes the buffered stream
				// into fos before the method returns.
				zos.close();
			}
			catch(Exception e) {
				Log.e(ExportFragment.class.getSimpleName(), "compress error", e);
				throw e;
			}
			finally {
				try { 
					// fos and zos may already be closed; errors from repeating the close are
					// ignored. If creating fos failed, zos is still null and the resulting
					// exception is caught by the empty catch.
					if(fos != null) fos.close();
				}
				catch(Exception e1) {
				}

				try {
					zos.close();
				}
				catch(Exception e2){
				}
			}
		}
	}
}
