/*
 * Formats a sale as a 32-column text receipt and prints it through a textprinter connection to a
 * Bluetooth device. The constructor opens the connection and records whether it succeeded, so the
 * device is contacted as soon as the object exists. Call setShowHeader before print. print emits
 * header, store and customer details, one block per sale line, totals, payment and footers, each
 * row followed by a separate line-feed call. It then disconnects immediately and clears the
 * connection. Amount padding and footer centering use repeat.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

import textprinter.PrinterConnection;

public class ReceiptWriter {

	private BluetoothDevice device;

	private Sales sales;

	private iReapApplication app;

	private boolean showHeader = false;

	/**
	 * Set once in connect from isConnected. When it is false, print only logs.
	 */
	private boolean connected;

	/**
	 * Set to null at the end of print, so an instance serves one print call.
	 */
	public PrinterConnection printer;

	private DecimalFormat amountFormat = new DecimalFormat("##.##");

	public ReceiptWriter(BluetoothDevice device, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		connect(device);
	}
	
	/**
	 * Opens the link with a null second argument and records the connection state. begin is then
	 * called whether or not the link came up.
	 */
	public void connect(BluetoothDevice device) {
		 printer = PrinterConnection.open(device, null);
		 String msg = (new Date()).toString();
		 connected = printer.isConnected();
		 msg = (new Date()).toString();
		 printer.begin();
	}
	
	
	public void print() {
		if (connected) {
			String msg = null;
			RuntimeException failure = null;
			try {
				msg = (new Date()).toString();

				app.isPrintLogo();
				
				if (!"".equals(app.getReceiptTitle())) {
					printer.printLine(app.getReceiptTitle());
					printer.printLine("\n");
				}
				// Style (13, 0) is applied before the store name and stays in effect for the rest
				// of the body. Only the copy banner switches to (13, 1) and back.
				printer.setTextStyle(13, 0);
				printer.printLine(app.getStoreName());
				printer.printLine("\n");
				// Each address field prints only when it is non-null and non-empty, and each is
				// followed by its own line feed.
				if (app.isPrintStoreAddress()) {
				if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
					printer.printLine(app.getStoreStreet());
					printer.printLine("\n");
				}
				if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
					printer.printLine( app.getStoreCity());
					printer.printLine("\n");
				}
				if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
					printer.printLine( app.getStoreState());
					printer.printLine("\n");
				}
				if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
					printer.printLine( app.getStoreCountry());
					printer.printLine("\n");
				}
				if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
					printer.printLine( app.getStorePhone());
					printer.printLine("\n");
				}
				}

				// Separators are 32 characters, matching the column width used for padding below.
				printer.printLine("================================");
				printer.printLine("\n");
				if (app.isPrintStoreTax()) {
					printer.printLine( app.getResources().getString(R.string.storetax) + ": " + 
									app.getStoreTax());
					printer.printLine("\n");
				}

				printer.printLine( app.getResources().getString(R.string.date) + ": " + 
								app.getDateFormat().format(sales.getDocDate()));
				printer.printLine("\n");

				if (app.isPrintedDate()) {
					printer.printLine( app.getResources().getString(R.string.printed_date) + ": "
									+ app.getDateTimeFormat().format(new Date()));
					printer.printLine("\n");
				}
				printer.printLine( app.getResources().getString(R.string.trxno) + ": " + sales.getDocNum());
				printer.printLine("\n");

				if (sales.getPartner() != null) {
					printer.printLine( app.getResources().getString(R.string.customer) + ": "
									+ sales.getPartner().getName());
					printer.printLine("\n");

					if (app.isPrintCustomerAddress()) {
					if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
						printer.printLine(sales.getPartner().getAddress());
						printer.printLine("\n");
					}
					if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
						printer.printLine( sales.getPartner().getCity());
						printer.printLine("\n");
					}
					if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
						printer.printLine( sales.getPartner().getState());
						printer.printLine("\n");
					}
					if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
						printer.printLine( sales.getPartner().getCountry());
						printer.printLine("\n");
					}
					if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
						printer.printLine( sales.getPartner().getPostal());
						printer.printLine("\n");
					}
					}
				}

				printer.printLine("================================");
				printer.printLine("\n");
				// Unlike the 48-column printer, this banner is not centered. It is set apart by
				// the alternate text style and a following separator.
				if (showHeader) {
					printer.setTextStyle(13, 1);
					printer.printLine("* * * " + app.getResources().getString(R.string.copy) + " * * *");
					printer.printLine("\n");
					printer.setTextStyle(13, 0);
					printer.printLine("================================");
					printer.printLine("\n");
				}
				for (Sales.Line line : sales.getLines()) {
					if (app.isPrintItemCode()) {
						printer.printLine( line.getArticle().getItemCode());
						printer.printLine("\n");
					}
					// Description is wrapped into 32-character lines
					String x = line.getArticle().getDescription();
					// A 70-character description prints as rows of 32, 32 and 6 characters. An
					// empty description prints nothing.
					while (x.length() > 0) {
						String s;
						if (x.length() > 32) {
							s = x.substring(0, 32);
							x = x.substring(32);
						} else {
							s = x;
							x = "";
						}
						printer.printLine(s);
						printer.printLine("\n");
					}
					String rowdesc = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
							+ line.getArticle().getUom() + " x "
							+ app.getAmountFormat().format(line.getPrice());
					// Padding example: "  1 pcs x 10.00" is 15 characters, so pad is 17. With an
					// amount of "10.00", 12 spaces are inserted for a 32-character row.
					int pad = 32 - rowdesc.length();
					x = app.getAmountFormat().format(line.getGrossAmount());
					// If the text is wider than 32, repeat gets a count of zero or less and
					// returns an empty string, so the row just runs long.
					String spc = repeat(" ", pad - x.length());
					rowdesc += spc + x;
					printer.printLine(rowdesc);
					printer.printLine("\n");
					if (line.getDiscount() != 0) {
						rowdesc = app.getResources().getString(R.string.discount) + " (" +
								app.getAmountFormat().format(line.getDiscount()) + ")";
						printer.printLine(rowdesc);
						printer.printLine("\n");
					}
					if (line.getTax() != 0) {
						rowdesc = app.getResources().getString(R.string.tax) + ": " +
								app.getAmountFormat().format(line.getTax()) ;
						printer.printLine(rowdesc);
						printer.printLine("\n");
					}
					if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						rowdesc = "*) " + line.getNote();
						printer.printLine( rowdesc);
						printer.printLine("\n");
					}
				}

				printer.printLine("================================");
				printer.printLine("\n");
				// The 0.0001 tolerance treats tiny floating-point differences as zero. The
				// subtotal row shows only when a discount or tax row follows it.
				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 
						|| Math.abs(sales.getTax()) >= 0.0001) {
					String row = app.getResources().getString(R.string.subtotal) + ": ";
					int pad = 32 - row.length();
					String x = app.getAmountFormat().format(sales.getGrossAmount());
					String spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");
				}

				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
					String row = app.getResources().getString(R.string.discount) + ": ";
					int pad = 32 - row.length();
					// The discount is derived as gross minus net. For example, gross 50.00 and net
					// 45.00 print 5.00.
					String x = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
					String spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");
				}

				if (Math.abs(sales.getTax()) >= 0.0001) {
					String row = app.getResources().getString(R.string.tax) + ": ";
					int pad = 32 - row.length();
					String x = app.getAmountFormat().format(sales.getTax());
					String spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");
				}

				String row = app.getResources().getString(R.string.total) + ": ";
				int pad = 32 - row.length();
				// The currency, a space and the amount together form the right-aligned part.
				String x = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				String spc = repeat(" ", pad - x.length());
				row += spc + x;
				printer.printLine( row);
				printer.printLine("\n");

				// The quantity line is not right-aligned: it is the label, one space and the total
				// quantity.
				String qty = app.getResources().getString(R.string.qty) + ": ";
				qty.length();
				spc = repeat(" ", 1);
				qty += spc + app.getQuantityFormat().format(sales.getTotalQuantity());
				printer.printLine(qty);
				printer.printLine("\n");

				Payment payment = sales.getPayment();
				// Only the exact, case-sensitive type CASH prints tendered and change. Any other
				// type, including null, prints the card rows.
				if ("CASH".equals( payment.getType())) {
					row = app.getResources().getString(R.string.cash_tendered) + ": ";
					pad = 32 - row.length();
					x =  app.getCurrency() + " " +
							app.getAmountFormat().format(payment.getPaid());
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");

					row = app.getResources().getString(R.string.cash_change) + ": ";
					pad = 32 - row.length();
					x =  app.getCurrency() + " " +
							app.getAmountFormat().format(payment.getChanges());
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");
				} else {
					row = app.getResources().getString(R.string.cc_amount) + ": ";
					pad = 32 - row.length();
					x =  app.getCurrency() + " " + 
							app.getAmountFormat().format(payment.getPaid());
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");

					row = app.getResources().getString(R.string.cc_name) + ": ";
					pad = 32 - row.length();
					x = payment.getCardname();
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");

					row = app.getResources().getString(R.string.cc_no) + ": ";
					pad = 32 - row.length();
					// Only the first four digits of the card number are printed
					int prefixLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
					// A card number shorter than four characters is kept whole; for example, 12
					// becomes 12-xxxx-xxxx-xxxx.
					x = payment.getCardno().substring(0, prefixLength) + "-xxxx-xxxx-xxxx";
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.printLine( row);
					printer.printLine("\n");
				}
				printer.printLine("\n");
				printer.printLine("\n");
				String s = app.getResources().getString(R.string.footer1);
				// A 20-character footer gets (32 - 20) / 2 = 6 leading spaces, and an odd
				// remainder goes to the right. A footer of 31 or more characters gets no padding
				// because the result is 0 or negative.
				int footerPad = (32 - s.length()) / 2;
				String footerSpc = repeat(" ", footerPad);
				printer.printLine(footerSpc + app.getResources().getString(R.string.footer1));
				printer.printLine("\n");
				s = app.getResources().getString(R.string.footer2);
                footerPad = (32 - s.length()) / 2;
				footerSpc = repeat(" ", footerPad);
				printer.printLine(footerSpc + app.getResources().getString(R.string.footer2));
				// Four line feeds follow the footers.
				printer.printLine("\n");
				printer.printLine("\n");
				printer.printLine("\n");
				printer.printLine("\n");
			} catch (Exception e1) {
				Log.e(getClass().getName(), String.valueOf(e1.getMessage()), e1);
				// The failure is held so the connection below is closed before it is rethrown.
				failure = new RuntimeException(e1);
			}
	    	// The disconnect runs immediately, without the delay used by ReceiptPrinter5, on both
	    	// the success and the failure path.
	    	printer.disconnect();
			printer = null;
			if (failure != null) throw failure;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	/**
	 * Concatenates s t times. A t of zero or less returns an empty string, which keeps overlong
	 * rows from failing.
	 */
	public String repeat(String s, int t) {
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= t; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

}
