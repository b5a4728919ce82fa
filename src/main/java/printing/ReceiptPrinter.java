/*
 * Prints a sales receipt to a Bluetooth printer as text lines laid out for 47 columns. print()
 * connects, optionally sends the logo bitmap, then writes the store block, order header, customer
 * block, an optional copy banner, one block per sale line, totals, payment rows and a centered
 * footer. Right-aligned rows are built by placing repeat() spaces between a label and an amount.
 * Whether printing succeeds or fails, a background thread closes the connection five seconds
 * later, and any failure is rethrown to the caller. setCopy and setLogo must be called before
 * print() to have an effect.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptPrinter {
	
	private final iReapApplication app;
	private final Sales sales;
	private final BluetoothDevice device;
	/**
	 * Created in the constructor and set to null by the disconnect thread, so each instance
	 * supports one print() call.
	 */
	private btprinter.PrinterConnection printer;
	/**
	 * Optional; the first print() that draws it also recycles it and clears this field.
	 */
	private Bitmap logo;
	
	private final DecimalFormat numberFormat = new DecimalFormat("##.##");
	
	private boolean copy = false;
	
	public ReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.printer = new btprinter.PrinterConnection();
	}
	
	public void print() {
		// A failed connect is only logged, so print() returns normally without printing anything.
		if (printer.connect(device)) {
		
			// Holds the wrapped failure so it is thrown only after the disconnect thread has
			// started.
			RuntimeException failure = null;
			try {
				printer.init();
				printer.printLine("");
				
				if (app.isPrintLogo()) {
					if (logo != null) {
						// The logo is drawn centered and alignment is then reset to left. The
						// bitmap is recycled and dropped so its pixel memory is freed right after
						// this single use.
						printer.sendCommand(btprinter.PrinterCommands.ALIGN_CENTER);
						printer.printBitmap(logo);
						printer.sendCommand(btprinter.PrinterCommands.ALIGN_LEFT);
						printer.sendCommand(btprinter.PrinterCommands.FEED_LINE);
						if (!logo.isRecycled()) logo.recycle();
						logo = null;
					}
				}
				
				// Title
				if (!"".equals(app.getReceiptTitle())) {
					printer.printLine(app.getReceiptTitle());
				}
				
				// store details
				printer.printLine(app.getStoreName());
				if (app.isPrintStoreAddress()) {
					// Each address part gets its own line and is skipped when null or empty.
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
						printer.printLine(app.getStoreStreet());
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity()))
						printer.printLine(app.getStoreCity());
					if (app.getStoreState() != null && !"".equals(app.getStoreState()))
						printer.printLine(app.getStoreState());
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
						printer.printLine(app.getStoreCountry());
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
						printer.printLine(app.getStorePhone());
				}
				
				// The 47-character separators match the width that every padded row below is
				// aligned to.
				printer.printLine("===============================================");
				if (app.isPrintStoreTax())
					printer.printLine(app.getResources().getString(R.string.tax_number) + ": " + app.getStoreTax());
				
				printer.printLine(app.getResources().getString(R.string.receipt_order_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
				
				if (app.isPrintedDate()) {
					printer.printLine(app.getResources().getString(R.string.printed_date) + ": " + app.getDateTimeFormat().format(new Date()));
				}
				
				printer.printLine(app.getResources().getString(R.string.receipt_order_no) + ": " + sales.getDocNum());
				
				if (sales.getPartner() != null) {
					printer.printLine(app.getResources().getString(R.string.customer_) + ": " + sales.getPartner().getName());
					// Address lines need both a partner on the sale and the customer-address
					// setting.
					if (app.isPrintCustomerAddress()) {
						if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
							printer.printLine(sales.getPartner().getAddress());
						if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
							printer.printLine(sales.getPartner().getCity());
						if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
							printer.printLine(sales.getPartner().getState());
						if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
							printer.printLine(sales.getPartner().getCountry());
						if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
							printer.printLine(sales.getPartner().getPostal());
					}
				}
				
				printer.printLine("===============================================");
				
				if (copy) {
					String str = "* * * " + app.getResources().getString(R.string.copy) + " * * *";
					// Worked example: if the copy text were "Copy", the banner would be 16
					// characters long. That leaves len 31, so 15 leading spaces (31/2) roughly
					// center it.
					int len = 47 - str.length();
					str = repeat(" ", len/2) + str;
					printer.printLine(str);
					printer.printLine("===============================================");
				}
				
				String line;
				for (Sales.Line it: sales.getLines()) {
					if (app.isPrintItemCode())
						printer.printLine(it.getArticle().getItemCode());
					
					line = it.getArticle().getDescription();
					// Wraps the description into 47-character chunks. A 100-character description
					// prints as 47, 47 and 6 characters, and an empty one prints no line.
					while (line.length() > 0) {
						String description = "";
						if (line.length() > 47) {
							description = line.substring(0, 47);
							line = line.substring(47);
						} else {
							description = line;
							line = "";
						}
						printer.printLine(description);
					}
					
					String details = "  " + app.getQuantityFormat().format(it.getQuantity()) + " " + it.getArticle().getUom() + " x " + app.getAmountFormat().format(it.getPrice());
					// Worked example: "  2 pcs x 5.00" has 14 characters, which gives len 33.
					// Amount "10.00" then gets 28 spaces of padding, so the row totals 47. If the
					// text is too long the pad count goes negative, repeat adds nothing, and the
					// row runs past 47.
					int len = 47 - details.length();
					String amount = app.getAmountFormat().format(it.getGrossAmount());
					details = details + repeat(" ", len - amount.length()) + amount;
					printer.printLine(details);
					// Discount and tax lines for a sale line are printed only when that value is
					// nonzero.
					if (it.getDiscount() != 0) {
						details = app.getResources().getString(R.string.discounts) + " (" + app.getAmountFormat().format(it.getDiscount()) + ")";
						printer.printLine(details);
					}
					if (it.getTax() != 0) {
						details = app.getResources().getString(R.string.tax) + ": " + app.getAmountFormat().format(it.getTax());
						printer.printLine(details);
					}
					if (app.isPrintNote() && it.getNote() != null && !it.getNote().isEmpty()) {
						details = "*) " + it.getNote();
						printer.printLine(details);
					}
				}
						
				printer.printLine("===============================================");
				String str;
				int len;
				String amount;
				
				// print Gross
				// print Disc
				// print Tax
				
				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001  || Math.abs(sales.getTax()) >= 0.0001 ) {
					str = app.getResources().getString(R.string.gross) + ": ";
					len = 47 - str.length();
					amount = app.getAmountFormat().format(sales.getGrossAmount());
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
				}
				
				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
					str = app.getResources().getString(R.string.discounts) + ": ";
					len = 47 - str.length();
					// The discount shown is derived as gross minus net, not summed from the lines.
					amount = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
				}
				
				if (Math.abs(sales.getTax()) >= 0.0001) {
					str = app.getResources().getString(R.string.tax) + ": ";
					len = 47 - str.length();
					amount = app.getAmountFormat().format(sales.getTax());
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
				}
				
				// print Total
				str = app.getResources().getString(R.string.net_total) + ": ";
				len = 47 - str.length();
				// The currency prefix and its space count toward the amount's width, so the label
				// padding shrinks by that much.
				amount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				str = str + repeat(" ", len - amount.length()) + amount;
				printer.printLine(str);
				
				str = app.getResources().getString(R.string.total_qty) + ": ";
				len = 47 - str.length();
				amount = app.getQuantityFormat().format(sales.getTotalQuantity());
				// Unlike the other rows, the quantity follows the label after a single space and
				// is not right-aligned.
				str = str + repeat(" ", 1) + amount;
				printer.printLine(str);
				
				Payment payment = sales.getPayment();
				// Any payment type other than the exact text CASH, null included, takes the card
				// branch. The constant-first equals avoids a null check.
				if ("CASH".equals(payment.getType())) {
					str = app.getResources().getString(R.string.payment) + ": ";
					len = 47 - str.length();
					amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
					
					str = app.getResources().getString(R.string.change) + ": ";
					len = 47 - str.length();
					amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
					
				} else {
					str = app.getResources().getString(R.string.credit_card) + ": ";
					len = 47 - str.length();
					amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
					
					str = app.getResources().getString(R.string.credit_card_type) + ": ";
					len = 47 - str.length();
					amount = payment.getCardname();
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
					
					str = app.getResources().getString(R.string.credit_card_no) + ": ";
					len = 47 - str.length();
					// Keeps at most the first four card digits. "1234567890123456" prints as
					// "1234-xxxx-xxxx-xxxx", and a two-digit "12" prints as "12-xxxx-xxxx-xxxx".
					int pos = payment.getCardno().length()<4?payment.getCardno().length():4;
					amount = payment.getCardno().substring(0, pos) + "-xxxx-xxxx-xxxx";
					str = str + repeat(" ", len - amount.length()) + amount;
					printer.printLine(str);
				}
				
				// A row of 47 spaces gives a blank line before the footer.
				str = repeat(" ", 47);
				printer.printLine(str);
				
				// print footer
				str = repeat(" ", (47 - app.getResources().getString(R.string.thanks).length())/2);
				printer.printLine(str + app.getResources().getString(R.string.thanks));
				
				str = repeat(" ", (47 - app.getResources().getString(R.string.come_back).length())/2);
				printer.printLine(str + app.getResources().getString(R.string.come_back));
				
				str = repeat(" ", 47);
				printer.printLine(str);
				printer.printLine(str);
								
				printer.endPrint();
				
			} catch (Exception ex) {
				// Any failure mid-receipt is logged and, after the delayed disconnect below has
				// been scheduled, rethrown unchecked so the calling task reports the failure.
				Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
				failure = new RuntimeException(ex);
			}
			
			// print() does not wait for this thread. An interrupted sleep is only printed, and the
			// disconnect still runs.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					printer.disconnect();
					printer = null;
				}
			});
			t.start();
			if (failure != null) throw failure;
			
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	public void setCopy(boolean b) {
		this.copy = b;
	}
	
	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}
	
	/**
	 * Builds str repeated times times. Zero or a negative count returns the empty string, so
	 * overwide rows get no padding rather than an error.
	 */
	public String repeat(String str, int times) {
		StringBuffer buffer = new StringBuffer();
		for (int x=1; x<=times; x++) {
			buffer.append(str);
		}
		return buffer.toString();
	}

}
