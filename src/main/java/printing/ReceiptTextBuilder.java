/*
 * Builds the same receipt as a single newline-separated string laid out for 32 columns, and sends
 * it to a BlueBamboo printer. buildText() appends the store block, order header, customer block,
 * an optional copy banner, each sale line, totals, payment rows and a centered footer.
 * Right-aligned rows are padded with repeat(). print() builds the text and sends it only when the
 * shared BlueBamboo manager reports a connection. There is no logo support, and setCopy must be
 * called before buildText() or print().
 */
package printing;

import bluebamboo.BlueBambooPrinter;
import bluebamboo.BlueBambooPrinterManager;

import com.epson.eposprint.EposException;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptTextBuilder {

	private iReapApplication app;
	private Sales sales;
	
	private DecimalFormat numberFormat = new DecimalFormat("##.##");
	
	/**
	 * Adds the copy banner and an extra separator when set.
	 */
	private boolean copy = false;
	
	public ReceiptTextBuilder(Sales sales, iReapApplication app) {
		this.sales = sales;
		this.app = app;
	}
	
	/**
	 * Every appended row ends with "\n", and the text starts with an empty line. Exceptions other
	 * than EposException from the application or sale getters pass straight to the caller.
	 */
	public String buildText()  {
		StringBuffer buffer = new StringBuffer();
		
		try {
			// never runs; keeps the EposException handler valid for the compiler
			if (false) {
				throw (EposException) null;
			}
			
			buffer.append("\n");
			// Title
			if (!"".equals(app.getReceiptTitle())) {
				buffer.append(app.getReceiptTitle());
				buffer.append("\n");
			}
			
			// store details
			buffer.append(app.getStoreName());
			buffer.append("\n");
			if (app.isPrintStoreAddress()) {
				// Each address part is appended on its own line and skipped when null or empty.
				if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
					buffer.append(app.getStoreStreet());
					buffer.append("\n");
				}
				if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
					buffer.append(app.getStoreCity());
					buffer.append("\n");
				}
				if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
					buffer.append(app.getStoreState());
					buffer.append("\n");
				}
				if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
					buffer.append(app.getStoreCountry());
					buffer.append("\n");
				}
				if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
					buffer.append(app.getStorePhone());
					buffer.append("\n");
				}
			}
			
			buffer.append("===============================");
			buffer.append("\n");
			
			if (app.isPrintStoreTax()) {
				buffer.append(app.getResources().getString(R.string.tax_number) + ": " + app.getStoreTax());
				buffer.append("\n");
			}
			
			buffer.append(app.getResources().getString(R.string.receipt_order_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
			buffer.append("\n");
			
			if (app.isPrintedDate()) {
				buffer.append(app.getResources().getString(R.string.printed_date) + ": " + app.getDateTimeFormat().format(new Date()));
				buffer.append("\n");
			}
			
			buffer.append(app.getResources().getString(R.string.receipt_order_no) + ": " + sales.getDocNum());
			buffer.append("\n");
			
			// The customer block needs a partner on the sale; its address lines also need the
			// customer-address setting.
			if (sales.getPartner() != null) {
				buffer.append(app.getResources().getString(R.string.customer_) + ": " + sales.getPartner().getName());
				buffer.append("\n");
				if (app.isPrintCustomerAddress()) {
					if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
						buffer.append(sales.getPartner().getAddress());
						buffer.append("\n");
					}
					if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
						buffer.append(sales.getPartner().getCity());
						buffer.append("\n");
					}
					if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
						buffer.append(sales.getPartner().getState());
						buffer.append("\n");
					}
					if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
						buffer.append(sales.getPartner().getCountry());
						buffer.append("\n");
					}
					if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
						buffer.append(sales.getPartner().getPostal());
						buffer.append("\n");
					}
				}
			}
			
			buffer.append("===============================");
			buffer.append("\n");
			
			if (this.copy) {
				// The banner is appended without centering padding.
				buffer.append("* * * " + app.getResources().getString(R.string.copy) + " * * *");
				buffer.append("\n");
				buffer.append("===============================");
				buffer.append("\n");
			}
			
			String line;
			for (Sales.Line it: sales.getLines()) {
				if (app.isPrintItemCode()) {
					buffer.append(it.getArticle().getItemCode());
					buffer.append("\n");
				}

				line = it.getArticle().getDescription();
				// Wraps the description into 32-character chunks. A 70-character description
				// becomes lines of 32, 32 and 6, and an empty one adds no line.
				while (line.length() > 0) {
					String description = "";
					if (line.length() > 32) {
						description = line.substring(0, 32);
						line = line.substring(32);
					} else {
						description = line;
						line = "";
					}
					buffer.append(description);
					buffer.append("\n");
				}
				
				String details = "  " + app.getQuantityFormat().format(it.getQuantity()) + " " + it.getArticle().getUom() + " x " + app.getAmountFormat().format(it.getPrice());
				// Worked example: "  2 pcs x 5.00" has 14 characters, which gives len 18. Amount
				// "10.00" then gets 13 spaces, so the row is exactly 32. A row already too wide
				// gets no padding and overflows.
				int len = 32 - details.length();
				String amount = app.getAmountFormat().format(it.getGrossAmount());
				details = details + repeat(" ", len - amount.length()) + amount;
				buffer.append(details);
				buffer.append("\n");
				
				// Per-line discount and tax rows are added only when the value is nonzero.
				if (it.getDiscount() != 0) {
					details = app.getResources().getString(R.string.discounts) + " (" + app.getAmountFormat().format(it.getDiscount()) + ")";
					buffer.append(details);
					buffer.append("\n");
				}
				
				if (it.getTax() != 0) {
					details = app.getResources().getString(R.string.tax) + ": " + app.getAmountFormat().format(it.getTax());
					buffer.append(details);
					buffer.append("\n");
				}
				
				if (app.isPrintNote() && it.getNote() != null && !it.getNote().isEmpty()) {
					buffer.append("*) ");
					buffer.append(it.getNote());
					buffer.append("\n");
				}
			}
		
			buffer.append("===============================");
			buffer.append("\n");
			String str;
			int len;
			String amount;

			// print Gross
			// print Disc
			// print Tax

			if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001  || Math.abs(sales.getTax()) >= 0.0001 ) {
				str = app.getResources().getString(R.string.gross) + ": ";
				len = 32 - str.length();
				amount = app.getAmountFormat().format(sales.getGrossAmount());
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");
			}

			if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
				str = app.getResources().getString(R.string.discounts) + ": ";
				len = 32 - str.length();
				// The discount shown is gross minus net, not summed from the lines.
				amount = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");
			}

			if (Math.abs(sales.getTax()) >= 0.0001) {
				str = app.getResources().getString(R.string.tax) + ": ";
				len = 32 - str.length();
				amount = app.getAmountFormat().format(sales.getTax());
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");
			}

			// print Total
			str = app.getResources().getString(R.string.net_total) + ": ";
			len = 32 - str.length();
			// The currency symbol and its space count toward the amount width, which reduces the
			// padding.
			amount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
			str = str + repeat(" ", len - amount.length()) + amount;
			buffer.append(str);
			buffer.append("\n");

			str = app.getResources().getString(R.string.total_qty) + ": ";
			len = 32 - str.length();
			amount = app.getQuantityFormat().format(sales.getTotalQuantity());
			// The quantity follows the label after one space and is not right-aligned.
			str = str + repeat(" ", 1) + amount;
			buffer.append(str);
			buffer.append("\n");

			Payment payment = sales.getPayment();
			// Any type other than the exact text CASH, null included, produces the card rows.
			if ("CASH".equals(payment.getType())) {
				str = app.getResources().getString(R.string.payment) + ": ";
				len = 32 - str.length();
				amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");

				str = app.getResources().getString(R.string.change) + ": ";
				len = 32 - str.length();
				amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");

			} else {
				str = app.getResources().getString(R.string.credit_card) + ": ";
				len = 32 - str.length();
				amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");

				str = app.getResources().getString(R.string.credit_card_type) + ": ";
				len = 32 - str.length();
				amount = payment.getCardname();
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");

				str = app.getResources().getString(R.string.credit_card_no) + ": ";
				len = 32 - str.length();
				// Keeps at most four leading card digits. "1234567890123456" becomes
				// "1234-xxxx-xxxx-xxxx".
				int pos = payment.getCardno().length()<4?payment.getCardno().length():4;
				amount = payment.getCardno().substring(0, pos) + "-xxxx-xxxx-xxxx";
				str = str + repeat(" ", len - amount.length()) + amount;
				buffer.append(str);
				buffer.append("\n");
			}
			
			// An empty line separates the payment rows from the footer.
			buffer.append("\n");

			// print footer
			str = repeat(" ", (32 - app.getResources().getString(R.string.thanks).length())/2);
			buffer.append(str + app.getResources().getString(R.string.thanks));
			buffer.append("\n");

			str = repeat(" ", (32 - app.getResources().getString(R.string.come_back).length())/2);
			buffer.append(str + app.getResources().getString(R.string.come_back));
			buffer.append("\n");
		} catch (EposException ex) {
			ex.printStackTrace();
		}
		
		return buffer.toString();
	}
	
	/**
	 * When no BlueBamboo connection is reported, nothing is built or sent and no error is raised.
	 */
	public void print() {
		if (BlueBambooPrinterManager.getInstance().isConnected()) {
			BlueBambooPrinter print = new BlueBambooPrinter();
			print.printText(buildText());
		}
	}
	
	public void setCopy(boolean b) {
		this.copy = b;
	}
	
	/**
	 * Appends str times times. Zero or negative counts yield the empty string, which keeps
	 * overwide rows from failing.
	 */
	public String repeat(String str, int times) {
		StringBuffer buffer = new StringBuffer();
		for (int x=1; x<=times; x++) {
			buffer.append(str);
		}
		return buffer.toString();
	}
}
