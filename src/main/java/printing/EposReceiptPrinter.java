/*
 * Builds a 48-column text receipt for one sale and sends it to an Epson printer through
 * PrinterSettings, one addText call followed by addFeed(4) per printed line. The caller passes the
 * printer, the sale and the application settings to the constructor, may call setDuplicate, then
 * calls printIfConnected, which connects, runs printReceipt and calls finish in a finally block.
 * printReceipt takes its layout switches and store data from the application object and its
 * amounts from the sale. It right-aligns amounts by padding with spaces from repeat and turns any
 * EposException into an IllegalStateException.
 */
package printing;

import com.epson.eposprint.EposException;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

import epos.PrinterSettings;

public class EposReceiptPrinter {
	/**
	 * When true, printReceipt adds a banner between the header and the item lines; it takes effect
	 * only if set through setDuplicate before printing.
	 */
	private boolean duplicate = false;

	private Sales sales;
	
    private iReapApplication app;
    
	private PrinterSettings printer;
	
	/**
	 * Command bytes handed to addCommand; the three arrays differ only in their last byte.
	 * printReceipt sends alignLeft once, before the first text, and centres lines by padding them
	 * with spaces.
	 */
	byte[] alignLeft   = {0x1b, 0x61, 0x00};
	byte[] alignCenter = {0x1b, 0x61, 0x01};
	byte[] alignRight  = {0x1b, 0x61, 0x02};

	private DecimalFormat amountFormat = new DecimalFormat("##.##"); 
	
	/**
	 * Only stores the three references; no connection is made until printIfConnected runs.
	 */
	public EposReceiptPrinter (PrinterSettings printer, Sales sales, iReapApplication app) {
		this.printer = printer;
		this.sales = sales;
		this.app = app;
	}

	/**
	 * Returns 0 after a successful connect and 1 otherwise. finish() runs only after connecting.
	 * If building the receipt hits an EposException, printReceipt rethrows it wrapped in an
	 * IllegalStateException, which propagates after finish() has run.
	 */
	public int printIfConnected() {
		if (printer.connect() == 0) {
			try {
				printReceipt();
			} finally {
				printer.finish();
			}
			return 0;
		}
        return 1;
	}

	/**
	 * Adds every receipt line in order: store header, document data, optional customer address,
	 * item lines, totals, payment block and closing message. It does not connect on its own, so
	 * printIfConnected connects first and then calls it.
	 */
	public void printReceipt() {
		try {
			printer.addFeed(4);
			printer.setTextFormat(10, 1);
			printer.addCommand(alignLeft);
			// The title line is skipped only when it equals the empty string; putting the literal
			// first means a null title does not throw here.
			if (!"".equals(app.getReceiptTitle())) {
				printer.addText(app.getReceiptTitle());
				printer.addFeed(4);
			}
			printer.addText(app.getStoreName());
			printer.addFeed(4);
			if (app.isPrintStoreAddress()) {
				// Each address part prints on its own line only when it is neither null nor empty,
				// so missing parts leave no blank lines.
				if (app.getStoreStreet()!= null && !"".equals(app.getStoreStreet())) {
					printer.addText(app.getStoreStreet());
					printer.addFeed(4);
				}
				if (app.getStoreCity()!= null && !"".equals(app.getStoreCity())) {
					printer.addText(app.getStoreCity());
					printer.addFeed(4);
				}
				if (app.getStoreState()!= null && !"".equals(app.getStoreState())) {
					printer.addText(app.getStoreState());
					printer.addFeed(4);
				}
				if (app.getStoreCountry()!= null && !"".equals(app.getStoreCountry())) {
					printer.addText(app.getStoreCountry());
					printer.addFeed(4);
				}
				if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
					printer.addText(app.getStorePhone());
					printer.addFeed(4);
				}
			}

			// The separator is exactly 48 characters, the column width that every padding
			// calculation below is based on.
			printer.addText("================================================");
			printer.addFeed(4);
			if (app.isPrintStoreTax()) {
				printer.addText(app.getResources().getString(R.string.epPrint_strUnat) + ": " + app.getStoreTax());
				printer.addFeed(4);
			}
			printer.addText(app.getResources().getString(R.string.epPrint_strDate) + ": " + app.getDateFormat().format(sales.getDocDate()));
			printer.addFeed(4);
			if (app.isPrintedDate()) {
				// The print date is taken from the clock while the receipt is being built, while
				// the document date above comes from the sale.
				printer.addText(app.getResources().getString(R.string.epPrint_strPrintDate) + ": " + app.getDateTimeFormat().format(new Date()));
				printer.addFeed(4);
			}
			printer.addText(app.getResources().getString(R.string.epPrint_strInvoiceNo) + ": " + sales.getDocNum());
			printer.addFeed(4);
			// The customer block prints only when the sale has a partner, and its address parts
			// follow the same null-or-empty rule as the store address.
			if (sales.getPartner() != null) {
				printer.addText(app.getResources().getString(R.string.epPrint_strCust) + ": " + sales.getPartner().getName());
				printer.addFeed(4);
				if (app.isPrintCustomerAddress()) {
					if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
						printer.addText(sales.getPartner().getAddress());
						printer.addFeed(4);
					}
					if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
						printer.addText(sales.getPartner().getCity());
						printer.addFeed(4);
					}
					if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
						printer.addText(sales.getPartner().getState());
						printer.addFeed(4);
					}
					if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
						printer.addText(sales.getPartner().getCountry());
						printer.addFeed(4);
					}
					if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
						printer.addText(sales.getPartner().getPostal());
						printer.addFeed(4);
					}
				}
			}

			printer.addText("================================================");
			printer.addFeed(4);
			if (duplicate) {
				printer.addText("* * * " + app.getResources().getString(R.string.epPrint_strDuplicated) + " * * *");
				printer.addFeed(4);
				printer.addText("================================================");
				printer.addFeed(4);
			}
			for (Sales.Line line : sales.getLines()) {
				if (app.isPrintItemCode()) {
					printer.addText(line.getArticle().getItemCode());
					printer.addFeed(4);
				}
				String text = line.getArticle().getDescription();
				String leftover = "";
				// Breaks the description into 48-character chunks, one per printed line, with
				// leftover carrying the rest into the next pass. Example: a 100-character
				// description prints as lines of 48, 48 and 4 characters. An empty description
				// prints nothing.
				while (text.length() > 0) {
					if (text.length() > 48) {
						leftover = text.substring(48);
						text = text.substring(0, 48);
					} else {
						leftover = "";
					}
					printer.addText(text);
					printer.addFeed(4);
					text = leftover;
				}
				// Item row: indented quantity, unit and unit price on the left, with the line
				// gross amount right-aligned so the row fills 48 columns. Example: a 20-character
				// left part gives x = 28, so an 8-character amount gets 20 spaces. If the two
				// parts together exceed 48, repeat receives zero or less, adds no spaces, and the
				// row runs past 48.
				text = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom()
						+ " x " + app.getAmountFormat().format(line.getPrice());
				int x = 48 - text.length();
				String s = app.getAmountFormat().format(line.getGrossAmount());
				String b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);

				// discount
				if (line.getDiscount() != 0.0) {
					// This line is printed only when the line discount is not exactly 0.0, with
					// the amount in parentheses.
					text = app.getResources().getString(R.string.epPrint_strDiscount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
					printer.addText(text);
					printer.addFeed(4);
				}
				// tax
				if (line.getTax() != 0.0) {
					text = app.getResources().getString(R.string.epPrint_strTax) + ": " + app.getAmountFormat().format(line.getTax());
					printer.addText(text);
					printer.addFeed(4);
				}

				// The note goes out as a single text prefixed with "*) ", and only when notes are
				// enabled and the note has text.
				if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
					text = "*) " + line.getNote();
					printer.addText(text);
					printer.addFeed(4);
				}
			}
			printer.addText("================================================");
			printer.addFeed(4);

			// sub total
			if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001 ) {
				String text = "  " + app.getResources().getString(R.string.epPrint_strSubtotal) + ": ";
				int x = 48 - text.length();
				String s = app.getAmountFormat().format(sales.getGrossAmount());
				String b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);
			}
			// discount
			if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
				String text = "  " + app.getResources().getString(R.string.epPrint_strDiscount) + ": ";
				int x = 48 - text.length();
				// The total discount is derived as gross minus net instead of being read from the
				// sale.
				String s = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
				String b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);
			}
			// tax
			if (Math.abs(sales.getTax()) >= 0.0001 ) {
				String text = "  " + app.getResources().getString(R.string.epPrint_strTax) + ": ";
				int x = 48 - text.length();
				String s = app.getAmountFormat().format(sales.getTax());
				String b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);
			}

			// The net amount row is always printed. The currency and a space are part of s, so the
			// padding leaves room for them.
			String text = "  " + app.getResources().getString(R.string.epPrint_strNetAmount) + ": ";
			int x = 48 - text.length();

			String currency = app.getCurrency();
			String s = currency + " " + app.getAmountFormat().format(sales.getTotalAmount());
			String b = repeat(" ", x - s.length());
			printer.addText(text + b + s);
			printer.addFeed(4);

			// The quantity row is a label and one space followed by the total quantity, without
			// right alignment.
			String quantityLabel = app.getResources().getString(R.string.epPrint_strNetItemQty) + ": ";
			quantityLabel.length();
			s = app.getQuantityFormat().format(sales.getTotalQuantity());
			b = repeat(" ", 1);
			printer.addText(quantityLabel + b + s);
			printer.addFeed(4);
			Payment payment = sales.getPayment();

			// Payment type "CASH" selects the paid and change rows; any other type, including
			// null, takes the card branch.
			if ("CASH".equals(payment.getType())) {
				text = "  " + app.getResources().getString(R.string.epPrint_strPaidAmount) + ": ";
				x = 48 - text.length();
				s = currency + " " + app.getAmountFormat().format(payment.getPaid());
				b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);

				text = "  " + app.getResources().getString(R.string.epPrint_strChanges) + ": ";
				x = 48 - text.length();
				s = currency + " " + app.getAmountFormat().format(payment.getChanges());
				b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);
			} else {
				text = "  " + app.getResources().getString(R.string.epPrint_strCardPaidAmount) + ": ";
				x = 48 - text.length();
				s = currency + " " + app.getAmountFormat().format(payment.getPaid());
				b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);

				text = "  " + app.getResources().getString(R.string.epPrint_strCardName) + ": ";
				x = 48 - text.length();
				s = payment.getCardname();
				b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);

				text = "  " + app.getResources().getString(R.string.epPrint_strCardNo) + ": ";
				x = 48 - text.length();
				// Keeps at most the first four characters of the card number and appends a fixed
				// mask. Example: "123456789" prints as "1234-xxxx-xxxx-xxxx", and a two-character
				// number keeps both characters.
				int prefixLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
				s = payment.getCardno().substring(0, prefixLength) + "-xxxx-xxxx-xxxx";
				b = repeat(" ", x - s.length());
				printer.addText(text + b + s);
				printer.addFeed(4);
			}
			printer.addFeed(4);
			printer.addText(" ");
			// Each thank-you line is centred with half the spare width in leading spaces, and
			// integer division rounds down. Example: a 21-character message gets (48 - 21) / 2 =
			// 13 spaces.
			text = app.getResources().getString(R.string.epPrint_strTnQMessage1);
			b = repeat(" ", (48 - text.length())/2);
			printer.addFeed(4);
			printer.addText(b + text);
			text = app.getResources().getString(R.string.epPrint_strTnQMessage2);
			b = repeat(" ", (48 - text.length())/2);
			printer.addFeed(4);
			printer.addText(b + text);
			printer.addFeed(4);
			// Five more single-space lines follow the closing message before the method returns.
			printer.addText(" ");
			printer.addFeed(4);
			printer.addText(" ");
			printer.addFeed(4);
			printer.addText(" ");
			printer.addFeed(4);
			printer.addText(" ");
			printer.addFeed(4);
			printer.addText(" ");
		} catch (EposException e) {
			// The stack trace is printed before wrapping, so the failure reaches the log even if a
			// caller discards the IllegalStateException.
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
		return;
	}

	/**
	 * This must be called before printReceipt to affect the receipt.
	 */
	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	/**
	 * Appends pat the given number of times. A count of zero or less returns an empty string, so
	 * overlong rows get no padding and no error.
	 */
	public String repeat(String pat, int times) {
		StringBuffer str = new StringBuffer();
		for (int i = 1; i <= times; i++) {
			str.append(pat);
		}
		return str.toString();
	}

}
