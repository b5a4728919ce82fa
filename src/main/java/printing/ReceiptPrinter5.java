/*
 * Formats a sale as a 48-column text receipt and sends it over Bluetooth to a printer driven by
 * posprinter commands. The caller constructs it with the device, sale and application settings,
 * may call setShowHeader and setLogo, then calls print. print connects and writes, in order, the
 * logo, header, store and customer details, one block per sale line, totals, payment and footers.
 * It then closes the connection from a separate thread after a delay. Right-aligned amounts and
 * centered text are padded with repeat.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

import posprinter.PrinterCommands;
import posprinter.PrinterConnection;

public class ReceiptPrinter5 {

	private BluetoothDevice device;

	private Sales sales;

	private iReapApplication app;

	/**
	 * When true, a copy banner and an extra separator follow the customer block.
	 */
	private boolean showHeader = false;

	/**
	 * Printed centered at the top only when the logo setting is on. print recycles the bitmap and
	 * sets this field to null, so the logo appears on one receipt until setLogo is called again.
	 */
	private Bitmap logo;
	
	private Context context;

	/**
	 * Created in the constructor and set to null by the delayed disconnect thread, so each
	 * instance serves one print call.
	 */
	private PrinterConnection printer;

	private DecimalFormat amountFormat = new DecimalFormat("##.##");

	public ReceiptPrinter5(BluetoothDevice device, Sales sales, iReapApplication app, Context context) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		printer = new PrinterConnection();
		this.context = context;
	}

	/**
	 * Builds and sends the whole receipt. If connect fails, nothing is printed and only an error
	 * is logged. An exception during output stops the rest of the receipt; it is logged and,
	 * after the delayed disconnect below has been started, rethrown unchecked.
	 */
	public void print() {
		// connect returning false leads only to the log in the else branch, and no exception
		// reaches the caller.
		if (printer.connect(this.device)) {
			RuntimeException failure = null;
			try {
				printer.reset();
				printer.printLine("");
				
				if (app.isPrintLogo() && this.logo != null) {
					printer.sendCommand(PrinterCommands.ALIGN_CENTER);
					printer.printImage(logo);
					printer.sendCommand(PrinterCommands.LINE_FEED);
					// Alignment goes back to left because all following rows are padded by hand
					// with spaces.
					printer.sendCommand(PrinterCommands.ALIGN_LEFT);
					if (!logo.isRecycled()) logo.recycle();
					logo = null;
				}
				
				// An empty title is skipped. A null title fails this equals test and is passed to
				// printLine.
				if (!"".equals(app.getReceiptTitle())) {
					printer.printLine(app.getReceiptTitle());
				}
	
				printer.printLine(app.getStoreName());
	
				// Each address field gets its own line, and only when it is neither null nor
				// empty.
				if (app.isPrintStoreAddress()) {
					if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
						printer.printLine(app.getStoreStreet());
					}
					if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
						printer.printLine( app.getStoreCity());
					}
					if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
						printer.printLine( app.getStoreState());
					}
					if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
						printer.printLine( app.getStoreCountry());
					}
					if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
						printer.printLine( app.getStorePhone());
					}
				}
	
				// The separator is exactly 48 characters and is written without a line end, like
				// the other full-width rows in this method.
				printer.write("================================================".getBytes());
				if (app.isPrintStoreTax()) {
					printer.printLine( app.getResources().getString(R.string.storetax) + ": " + 
									app.getStoreTax());
				}
	
				printer.printLine( app.getResources().getString(R.string.date) + ": " + 
								app.getDateFormat().format(sales.getDocDate()));
	
				if (app.isPrintedDate()) {
					printer.printLine( app.getResources().getString(R.string.printed_date) + ": "
									+ app.getDateTimeFormat().format(new Date()));
				}
				printer.printLine( app.getResources().getString(R.string.trxno) + ": " + sales.getDocNum());
	
				if (sales.getPartner() != null) {
					printer.printLine( app.getResources().getString(R.string.customer) + ": "
									+ sales.getPartner().getName());
	
					if (app.isPrintCustomerAddress()) {
						if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
							printer.printLine(sales.getPartner().getAddress());
						}
						if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
							printer.printLine(sales.getPartner().getCity());
						}
						if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
							printer.printLine( sales.getPartner().getState());
						}
						if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
							printer.printLine( sales.getPartner().getCountry());
						}
						if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
							printer.printLine( sales.getPartner().getPostal());
						}
					}
				}
	
				printer.write("================================================".getBytes());
				// Centering example: with a 4-character copy string, s is 16 long and pad is 32,
				// so 16 leading spaces are added.
				if (showHeader) {
					String s = "* * * " + app.getResources().getString(R.string.copy) + " * * *";
					int pad = 48 - (s.length());
					String spc = repeat(" ", pad / 2);
					printer.printLine(spc + "* * * " + app.getResources().getString(R.string.copy) + " * * *");
					printer.write("================================================".getBytes());
				}
				for (Sales.Line line : sales.getLines()) {
					if (app.isPrintItemCode()) {
						printer.printLine( line.getArticle().getItemCode());
					}
					// Full 48-character chunks are written raw, the remainder as a line
					String x = line.getArticle().getDescription();
					// A 100-character description is written as two raw 48-character chunks, then
					// printLine with the last 4. An exactly 48-character description ends after
					// one raw write. An empty one prints nothing.
					while (x.length() > 0) {
						if (x.length() > 48) {
							String s = x.substring(0, 48);
							x = x.substring(48);
							printer.write(s.getBytes());
						} else if (x.length() == 48) {
							printer.write(x.getBytes());
							x = "";
						} else {
							printer.printLine( x);
							x = "";
						}
					}
					// Padding example: if the formats give "  2 pcs x 1.50" (14 characters) and an
					// amount of "3.00", then pad is 34 and 30 spaces are inserted. The row comes
					// to exactly 48 characters and is sent with write.
					String rowdesc = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
							+ line.getArticle().getUom() + " x "
							+ app.getAmountFormat().format(line.getPrice());
					int pad = 48 - rowdesc.length();
					x = app.getAmountFormat().format(line.getGrossAmount());
					// When the left part plus the amount exceed 48 characters, repeat gets a count
					// of zero or less and returns an empty string, so the row runs longer than 48.
					String spc = repeat(" ", pad - x.length());
					rowdesc += spc + x;
					printer.write(rowdesc.getBytes());
					// Per-line discount and tax rows appear only when the value is not exactly
					// zero.
					if (line.getDiscount() != 0) {
						rowdesc = app.getResources().getString(R.string.discount) + " (" +
								app.getAmountFormat().format(line.getDiscount()) + ")";
						printer.printLine(rowdesc);
					}
					if (line.getTax() != 0) {
						rowdesc = app.getResources().getString(R.string.tax) + ": " +
								app.getAmountFormat().format(line.getTax()) ;
						printer.printLine(rowdesc);
					}
					if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
						rowdesc = "*) " + line.getNote();
						printer.printLine( rowdesc);
					}
				}
	
				printer.write("================================================".getBytes());
				// The 0.0001 tolerance treats tiny floating-point differences as zero. The
				// subtotal row appears only when a discount or tax row follows it, so a sale with
				// neither goes straight to the total.
				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 
						|| Math.abs(sales.getTax()) >= 0.0001) {
					String row = app.getResources().getString(R.string.subtotal) + ": ";
					int pad = 48 - row.length();
					String x = app.getAmountFormat().format(sales.getGrossAmount());
					String spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
				}
	
				if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
					String row = app.getResources().getString(R.string.discount) + ": ";
					int pad = 48 - row.length();
					// The discount is derived as gross minus net. For example, gross 100.00 and
					// net 90.00 print 10.00.
					String x = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
					String spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
				}
	
				if (Math.abs(sales.getTax()) >= 0.0001) {
					String row = app.getResources().getString(R.string.tax) + ": ";
					int pad = 48 - row.length();
					String x = app.getAmountFormat().format(sales.getTax());
					String spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
				}
	
				String row = app.getResources().getString(R.string.total) + ": ";
				int pad = 48 - row.length();
				// The currency, a space and the amount together form the right-aligned part.
				String x = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				String spc = repeat(" ", pad - x.length());
				row += spc + x;
				printer.write( row.getBytes());
	
				// The quantity line is not right-aligned: it is the label, one space and the total
				// quantity, ended by printLine.
				String qty = app.getResources().getString(R.string.qty) + ": ";
				qty.length();
				spc = repeat(" ", 1);
				qty += spc + app.getQuantityFormat().format(sales.getTotalQuantity());
				printer.printLine(qty);
	
				Payment payment = sales.getPayment();
				// Only the exact, case-sensitive type CASH gets the tendered and change rows. Any
				// other type, including null, gets the card rows.
				if ("CASH".equals( payment.getType())) {
					row = app.getResources().getString(R.string.cash_tendered) + ": ";
					pad = 48 - row.length();
					x =  app.getCurrency() + " " +
							app.getAmountFormat().format(payment.getPaid());
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
	
					row = app.getResources().getString(R.string.cash_change) + ": ";
					pad = 48 - row.length();
					x =  app.getCurrency() + " " +
							app.getAmountFormat().format(payment.getChanges());
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
				} else {
					row = app.getResources().getString(R.string.cc_amount) + ": ";
					pad = 48 - row.length();
					x =  app.getCurrency() + " " + 
							app.getAmountFormat().format(payment.getPaid());
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
	
					row = app.getResources().getString(R.string.cc_name) + ": ";
					pad = 48 - row.length();
					x = payment.getCardname();
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
	
					row = app.getResources().getString(R.string.cc_no) + ": ";
					pad = 48 - row.length();
					// Only the first four digits of the card number are printed
					int prefixLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
					// A card number shorter than four characters is kept whole; for example, 12
					// becomes 12-xxxx-xxxx-xxxx.
					x = payment.getCardno().substring(0, prefixLength) + "-xxxx-xxxx-xxxx";
					spc = repeat(" ", pad - x.length());
					row += spc + x;
					printer.write( row.getBytes());
				}
				// A full-width row of 48 spaces separates the payment block from the footers.
				printer.write(repeat(" ", 48).getBytes());
				
				String s = app.getResources().getString(R.string.footer1);
				// Integer halving puts an odd leftover space on the right. With 47 characters
				// footerPad is 0, and a footer wider than 48 gets no padding.
				int footerPad = (48 - s.length()) / 2;
				String footerSpc = repeat(" ", footerPad);
				printer.printLine(footerSpc + app.getResources().getString(R.string.footer1));
				s = app.getResources().getString(R.string.footer2);
                footerPad = (48 - s.length()) / 2;
				footerSpc = repeat(" ", footerPad);
				printer.printLine(footerSpc + app.getResources().getString(R.string.footer2));
				// Two empty lines follow the footers. flush pushes out buffered output before the
				// disconnect thread is started.
				printer.printLine("");
				printer.printLine("");
				printer.flush();
			} catch (Exception e1) {
				Log.e(getClass().getName(), String.valueOf(e1.getMessage()));
				// The wrapped cause is held so the disconnect thread still starts before it is
				// rethrown.
				failure = new RuntimeException(e1);
			}
			
			// Give the printer time to finish before closing the connection
			new Thread(new Runnable() {
			    public void run() {
			        try {Thread.sleep(5000);} catch (Exception e) { }
	                printer.disconnect();
	    			printer = null;
			    }
			}).start();
			// This throw happens while the disconnect thread is still sleeping, so the caller sees
			// the failure without waiting the 5 seconds.
			if (failure != null) throw failure;
		} else {
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	/**
	 * Concatenates s t times. A t of zero or less yields an empty string, which the padding code
	 * depends on when text is wider than the line.
	 */
	public String repeat(String s, int t) {
		StringBuffer sb = new StringBuffer();
		for (int i = 1; i <= t; i++) {
			sb.append(s);
		}
		return sb.toString();
	}

}
