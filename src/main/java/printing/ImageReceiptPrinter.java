/*
 * Builds a 32-column plain-text receipt for one sale and writes it to a Bluetooth printer through
 * BluetoothConnector, optionally starting with the store logo as an image. print connects, writes
 * the logo framed by centre and left alignment commands, and collects every text line in one
 * StringBuilder. It then writes the builder's bytes, feeds four lines and closes the connection.
 * The sections match the Epson receipt printer at a 32-character width. The duplicate flag and
 * logo are set through setters before print.
 */
package printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.utils.BluetoothConnector;

import java.text.DecimalFormat;
import java.util.Date;

public class ImageReceiptPrinter {
	private boolean duplicate = false;

	private Sales sales;

	private iReapApplication app;

	private Context context;

	private Bitmap logo;

	private DecimalFormat amountFormat = new DecimalFormat("##.##");

	float textSize = 24;

	public ImageReceiptPrinter(Context context, Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
		this.context = context;
	}

	public void print() {
		try {
			// If connect returns false, print returns without writing anything and without
			// throwing.
			if  (BluetoothConnector.connect(context, app)) {
				// The logo prints only when enabled and set. It is recycled and cleared right
				// after being written, so a second print on this instance has no logo unless
				// setLogo is called again.
				if (app.isPrintLogo() && logo != null) {
					BluetoothConnector.write(com.rallalin.ireap.utils.PrinterCommands.alignCenter());
					BluetoothConnector.write(com.rallalin.ireap.utils.PrinterCommands.printImage(logo));
					BluetoothConnector.write(com.rallalin.ireap.utils.PrinterCommands.alignLeft());
					if (!logo.isRecycled()) {
						logo.recycle();
					}
					logo = null;
				}
				StringBuilder sb = new StringBuilder();
				// The header rules match the Epson version: an empty title is skipped, and each
				// address part appears only when it is neither null nor empty.
				if (!"".equals(app.getReceiptTitle())) {
					sb.append(app.getReceiptTitle()).append("\n");
				}
				sb.append(app.getStoreName()).append("\n");
				if (app.isPrintStoreAddress()) {
					if (app.getStoreStreet()!= null && !"".equals(app.getStoreStreet())) {
						sb.append(app.getStoreStreet()).append("\n");
					}
					if (app.getStoreCity()!= null && !"".equals(app.getStoreCity())) {
						sb.append(app.getStoreCity()).append("\n");
					}
					if (app.getStoreState()!= null && !"".equals(app.getStoreState())) {
						sb.append(app.getStoreState()).append("\n");
					}
					if (app.getStoreCountry()!= null && !"".equals(app.getStoreCountry())) {
						sb.append(app.getStoreCountry()).append("\n");
					}
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						sb.append(app.getStorePhone()).append("\n");
					}
				}
				// The separator is exactly 32 characters, the width used by every padding and
				// wrapping calculation below.
				sb.append("================================").append("\n");
				if (app.isPrintStoreTax()) {
					sb.append(app.getResources().getString(R.string.epPrint_strUnat)).append(": ").append(app.getStoreTax()).append("\n");
				}
				sb.append(app.getResources().getString(R.string.epPrint_strDate)).append(": ").append(app.getDateFormat().format(sales.getDocDate())).append("\n");
				if (app.isPrintedDate()) {
					sb.append(app.getResources().getString(R.string.epPrint_strPrintDate)).append(": ").append(app.getDateTimeFormat().format(new Date())).append("\n");
				}
				sb.append(app.getResources().getString(R.string.epPrint_strInvoiceNo)).append(": ").append(sales.getDocNum()).append("\n");
				if (sales.getPartner() != null) {
					sb.append(app.getResources().getString(R.string.epPrint_strCust)).append(": ").append(sales.getPartner().getName()).append("\n");
				
					if (app.isPrintCustomerAddress()) {
						if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
							sb.append(sales.getPartner().getAddress()).append("\n");
						}
						if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
							sb.append(sales.getPartner().getCity()).append("\n");
						}
						if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
							sb.append(sales.getPartner().getState()).append("\n");
						}
						if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
							sb.append(sales.getPartner().getCountry()).append("\n");
						}
						if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
							sb.append(sales.getPartner().getPostal()).append("\n");
						}
					}
				}

				sb.append("================================").append("\n");
				if (duplicate) {
					// The duplicate banner is centred with (32 - banner length) / 2 leading
					// spaces. Example: a 9-character word makes a 21-character banner, which gets
					// 5 spaces.
					sb.append(repeat(" ", (32 - (("* * * " + app.getResources().getString(R.string.epPrint_strDuplicated) + " * * *").length())) / 2))
					.append("* * * ").append(app.getResources().getString(R.string.epPrint_strDuplicated)).append(" * * *").append("\n");
					sb.append("================================").append("\n");
				}
				for (Sales.Line line : sales.getLines()) {
					if (app.isPrintItemCode()) {
						sb.append(line.getArticle().getItemCode()).append("\n");
					}
					String text = line.getArticle().getDescription();
					String leftover = "";
					// Splits the description into 32-character lines. The equal-length and shorter
					// cases append the same way, and clearing leftover ends the loop after the
					// last chunk. Example: 70 characters give lines of 32, 32 and 6.
					while (text.length() > 0) {
						if (text.length() > 32) {
							leftover = text.substring(32);
							text = text.substring(0, 32);
							sb.append(text).append("\n");
						} else if (text.length() == 32) {
							sb.append(text).append("\n");
						} else {
							sb.append(text).append("\n");
						}
						text = leftover;
						leftover = "";
					}
					// Item row: the amount is right-aligned to column 32. Example: a 20-character
					// left part leaves x = 12, so a 6-character amount gets 6 spaces. Rows longer
					// than 32 get no padding because repeat returns empty for counts of zero or
					// less.
					text = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom()
							+ " x " + app.getAmountFormat().format(line.getPrice());
					int x = 32 - text.length();
					String s = app.getAmountFormat().format(line.getGrossAmount());
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");
					// discount
					if (line.getDiscount() != 0.0) {
						sb.append(app.getResources().getString(R.string.epPrint_strDiscount)).append(" (").append(app.getAmountFormat().format(line.getDiscount())).append(")");
						sb.append("\n");
					}
					// tax
					if (line.getTax() != 0.0) {
						sb.append(app.getResources().getString(R.string.epPrint_strTax)).append(": ").append(app.getAmountFormat().format(line.getTax()));
						sb.append("\n");
					}

					if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						String note = "*) " + line.getNote();
						// The note, including its "*) " prefix, is wrapped at 32 characters.
						// Example: a 40-character note becomes 43 characters and prints as 32 then
						// 11.
						while (note.length() > 0) {
							if (note.length() > 32) {
								String rest = note.substring(32);
								note = note.substring(0, 32);
								sb.append(note).append("\n");
								note = rest;
							} else {
								sb.append(note).append("\n");
								note = "";
							}
						}
					}
				}
				sb.append("================================").append("\n");
				// sub total
				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
					String text = app.getResources().getString(R.string.epPrint_strSubtotal) + ": ";
					int x = 32 - text.length();
					String s = app.getAmountFormat().format(sales.getGrossAmount());
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");
				}
				// discount
				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
					String text = app.getResources().getString(R.string.epPrint_strDiscount) + ": ";
					int x = 32 - text.length();
					String s = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");
				}
				// tax
				if (Math.abs(sales.getTax()) >= 0.0001) {
					String text = app.getResources().getString(R.string.epPrint_strTax) + ": ";
					int x = 32 - text.length();
					String s = app.getAmountFormat().format(sales.getTax());
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");
				}
				// net amount
				String text = app.getResources().getString(R.string.epPrint_strNetAmount) + ": ";
				int x = 32 - text.length();
				String currency = app.getCurrency();
				// The net amount is always printed, and the currency and a space count toward the
				// right-aligned width.
				String s = currency + " " + app.getAmountFormat().format(sales.getTotalAmount());
				sb.append(text + repeat(" ", x - s.length()) + s);
				sb.append("\n");
				// total quantity
				String quantityLabel = app.getResources().getString(R.string.epPrint_strNetItemQty) + ": ";
				quantityLabel.length();
				s = app.getQuantityFormat().format(sales.getTotalQuantity());
				sb.append(quantityLabel + repeat(" ", 1) + s);
				sb.append("\n");
				
				Payment payment = sales.getPayment();
				// "CASH" prints the paid and change rows; any other payment type prints the card
				// rows.
				if ("CASH".equals(payment.getType())) {
					text = app.getResources().getString(R.string.epPrint_strPaidAmount) + ": ";
					x = 32 - text.length();
					s = currency + " " + app.getAmountFormat().format(payment.getPaid());
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");

					text = app.getResources().getString(R.string.epPrint_strChanges) + ": ";
					x = 32 - text.length();
					s = currency + " " + app.getAmountFormat().format(payment.getChanges());
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");
				} else {

					text = app.getResources().getString(R.string.epPrint_strCardPaidAmount) + ": ";
					x = 32 - text.length();
					s = currency + " " + app.getAmountFormat().format(payment.getPaid());
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");

					text = app.getResources().getString(R.string.epPrint_strCardName) + ": ";
					x = 32 - text.length();
					s = payment.getCardname();
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");

					text = app.getResources().getString(R.string.epPrint_strCardNo) + ": ";
					x = 32 - text.length();
					// Keeps at most four leading characters of the card number before the fixed
					// mask. Example: "123456789" becomes "1234-xxxx-xxxx-xxxx".
					int prefixLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
					s = payment.getCardno().substring(0, prefixLength) + "-xxxx-xxxx-xxxx";
					sb.append(text + repeat(" ", x - s.length()) + s);
					sb.append("\n");
				}

				// Thank message
				text = sb.
				append("\n").
				append(repeat(" ", (32 - app.getResources().getString(R.string.epPrint_strTnQMessage1).length())/2)).
				append(app.getResources().getString(R.string.epPrint_strTnQMessage1)).	
				append("\n").
				append(repeat(" ", (32 - app.getResources().getString(R.string.epPrint_strTnQMessage2).length())/2)).
				append(app.getResources().getString(R.string.epPrint_strTnQMessage2)).toString();

				// text holds the whole receipt ending with the two centred thank-you lines, with
				// half the spare width before each. getBytes() encodes with the platform default
				// charset. The text goes out in one write, then four lines are fed and the
				// connection is closed.
				BluetoothConnector.write(text.getBytes());
				BluetoothConnector.write(com.rallalin.ireap.utils.PrinterCommands.feedLines(4));
				
				BluetoothConnector.close(context);
			}
		} catch (Exception e) {
			// Exceptions are logged and rethrown unchecked, so a calling task sees the failure.
			// String.valueOf turns a null message into "null".
			Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
			// close is also called on this path, so it runs whether the write finished or an
			// exception was thrown.
			BluetoothConnector.close(context);
			throw new RuntimeException(e);
		}
		return;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	/**
	 * Set this before print, which writes the bitmap, recycles it and clears this field.
	 */
	public void setLogo(Bitmap bitmap) {
		this.logo = bitmap;
	}

	/**
	 * Appends pat the given number of times; a count of zero or less yields an empty string.
	 */
	public String repeat(String pat, int times) {
		StringBuffer str = new StringBuffer();
		for (int i = 1; i <= times; i++) {
			str.append(pat);
		}
		return str.toString();
	}

}
