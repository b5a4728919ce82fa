/*
 * Formats one sale as a text receipt 31 characters wide and streams it over a Bluetooth printer
 * connection. Call setShowHeader and setLogo before print. print connects, then writes the logo,
 * store block, document data, customer, item lines, totals, payment and footer in that order, and
 * flushes. Label-and-amount rows are padded with repeat so the label sits on the left and the
 * value ends at column 31. Rows of exactly 31 characters go through write and shorter ones through
 * printLine. A background thread closes the connection five seconds later.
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

import btprinter.PrinterCommands;
import btprinter.PrinterConnection;

public class ReceiptPrinter4 {
	
	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	/**
	 * The disconnect thread sets this to null, so one instance serves a single print call.
	 */
	private PrinterConnection printer;
	private Bitmap logo;
	/**
	 * When true, a centred title framed by asterisks, followed by a rule, is printed before the
	 * item lines.
	 */
	private boolean showHeader = false;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	
	public ReceiptPrinter4(BluetoothDevice device, Sales sales, iReapApplication application){
		this.device = device;
		this.sales = sales;
		this.app = application;
		this.printer = new PrinterConnection();
		
	}

	/**
	 * Connects, writes the receipt from top to bottom, then closes the connection on a separate
	 * thread. A failed connect is only logged. A write error is logged and, after the disconnect
	 * thread has been started, rethrown unchecked.
	 */
	public void print(){
		
		
		if(printer.connect(device)){
			RuntimeException failure = null;
			try{
				
				
				printer.initPrinter();
				printer.printLine("");
				
				if(app.isPrintLogo() && logo!= null){
					
					printer.sendCommand(PrinterCommands.BEFORE_LOGO);
					printer.printBitmap(logo);
					printer.sendCommand(PrinterCommands.AFTER_LOGO);
					printer.sendCommand(PrinterCommands.RESET_AFTER_LOGO);
					
					// Once sent, the bitmap is recycled and the field is cleared, which frees its
					// memory; a second print would therefore skip the logo.
					if(!logo.isRecycled()){
						logo.recycle();
					}
					logo = null;
				}
				
				// The title is skipped when it equals the empty string. The store name on the next
				// line is printed in every case.
				if(!"".equals(app.getReceiptTitle())){
					printer.printLine(app.getReceiptTitle());
				}
				
				printer.printLine(app.getStoreName());
				
				// Each address part gets its own line only when it is non-null and non-empty, so a
				// missing part leaves no blank line.
				if(app.isPrintStoreAddress()){
				
					if(app.getStoreStreet()!= null && !"".equals((app.getStoreStreet()))){
						printer.printLine(app.getStoreStreet());
					}
					
					if(app.getStoreCity()!= null && !"".equals((app.getStoreCity()))){
						printer.printLine(app.getStoreCity());
					}
					
					if(app.getStoreState()!= null && !"".equals((app.getStoreState()))){
						printer.printLine(app.getStoreState());
					}
					
					if(app.getStoreCountry()!= null && !"".equals((app.getStoreCountry()))){
						printer.printLine(app.getStoreCountry());
					}
					
					if(app.getStorePhone()!= null && !"".equals((app.getStorePhone()))){
						printer.printLine(app.getStorePhone());
					}
				
				}
				
				printer.write("===============================".getBytes());
				
				if(app.isPrintPos()){
					printer.printLine(app.getResources().getString(R.string.activity_invoice_sales_pos) + ": "  + app.getPosName());
				}
				
				printer.printLine(app.getResources().getString(R.string.activity_invoice_sales_docdate) + ": " + app.getDateFormat().format(sales.getDocDate()));
				if(app.isPrintedDate()){
					printer.printLine(app.getResources().getString(R.string.activity_invoice_sales_posdate) + ": " + app.getDateTimeFormat().format(new Date()));
				}
				
				printer.printLine(app.getResources().getString(R.string.activity_invoice_sales_docno) + ": " + sales.getDocNum());
				
				// A sale without a partner has no customer block at all. The address lines also
				// need the customer-address setting.
				if(sales.getPartner() != null){
					printer.printLine(app.getResources().getString(R.string.activity_invoice_sales_customer_name) + ": " +  sales.getPartner().getName());
					if(app.isPrintCustomerAddress()){					
						if(sales.getPartner().getAddress()!=null && !sales.getPartner().getAddress().isEmpty()){
							printer.printLine(sales.getPartner().getAddress());
						}
						
						if(sales.getPartner().getCity()!=null && !sales.getPartner().getCity().isEmpty()){
							printer.printLine(sales.getPartner().getCity());
						}
						
						if(sales.getPartner().getState()!=null && !sales.getPartner().getState().isEmpty()){
							printer.printLine(sales.getPartner().getState());
						}
						
						if(sales.getPartner().getCountry()!=null && !sales.getPartner().getCountry().isEmpty()){
							printer.printLine(sales.getPartner().getCountry());							
						}
						
						if(sales.getPartner().getPostal()!=null && !sales.getPartner().getPostal().isEmpty()){
							printer.printLine(sales.getPartner().getPostal());						
						}
												
					}
				}
				
				printer.write("===============================".getBytes());
				
				if(showHeader){
					// Centring uses half the free columns, rounded down: a 21-character title gets
					// (31-21)/2 = 5 spaces. A title longer than 31 gets none, because repeat
					// returns an empty string for a negative count.
					String title = "* * * " + app.getResources().getString(R.string.activity_invoice_sales_title) + " * * *";
					String ptitle = repeat(" ", (31-title.length())/2) + title;
					printer.printLine(ptitle);
					printer.write("===============================".getBytes());
				}
				
				for(Sales.Line line : sales.getLines()){
					
					if(app.isPrintItemCode()){
						printer.printLine(line.getArticle().getItemCode());
					}
					
					String desc = line.getArticle().getDescription();
					
					// Wrap the description at the paper width
					while(desc.length()>0){
						// Chunks of 31 characters go through write and the shorter remainder
						// through printLine. A 70-character description prints as 31, 31 and 8
						// characters, and an empty description prints nothing.
						if(desc.length()> 31){
							String line1 = desc.substring(0, 31);
							desc = desc.substring(31);
							printer.write(line1.getBytes());
						} else if(desc.length()==31){
							printer.write(desc.getBytes());
							desc= "";
						} else {
							printer.printLine(desc);
							desc= "";
						}
					}
					
					// Example: "  2 pcs x 5.00" is 14 characters, which leaves 17. The gross
					// "10.00" takes 5, so 12 spaces are inserted and the row is exactly 31. If the
					// quantity, unit and price already overflow the width, the count is negative
					// and the gross is appended with no gap.
					String lineBuf = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
					int spacesGross = 31 - lineBuf.length(); 
					String gross = app.getAmountFormat().format(line.getGrossAmount());
					lineBuf += repeat(" ", spacesGross-gross.length()) + gross;
					printer.write(lineBuf.getBytes());
					
					
					// Per-line discount and tax print for any non-zero value, whereas the totals
					// below use a 0.0001 threshold.
					if(line.getDiscount() != 0){
						String discount = app.getResources().getString(R.string.result_discount_amount) + " (" + app.getAmountFormat().format(line.getDiscount()) +  ")"; 
						printer.printLine(discount);
					}
					
					if(line.getTax() != 0){
						String tax = app.getResources().getString(R.string.result_tax_amount) + ": " + app.getAmountFormat().format(line.getTax());
						printer.printLine(tax);
					}
					
					// A note needs the note setting and non-empty text, and is prefixed with "*)
					// ".
					if(app.isPrintNote() && line.getNote()!=null && !line.getNote().isEmpty()){
						String note = "*) " + line.getNote();
						printer.printLine(note);
					}
				}
				
				printer.write("===============================".getBytes());
							
				// The discount is computed as gross minus net. Gross is shown only when a discount
				// or tax row follows it, so a sale with neither goes straight to the total.
				if (Math.abs(sales.getGrossAmount()-sales.getNetAmount())>=0.0001 ||
						Math.abs(sales.getTax())>= 0.0001){
					String gross = app.getResources().getString(R.string.result_gross_amount) + ": ";
					// spacesBuf only measures the room after the label; the value is preceded by
					// that room minus its own length. Example: "Gross: " (7) leaves 24, and
					// "12.50" (5) gets 19 spaces, for a row of 31.
					String spacesBuf = repeat(" ", 31-gross.length()); 
					String sgrossAmount = app.getAmountFormat().format(sales.getGrossAmount());
					String spacesStr = repeat(" ", spacesBuf.length()-sgrossAmount.length());
					gross +=  spacesStr + sgrossAmount;
					printer.write(gross.getBytes());
				}
				
				if(Math.abs(sales.getGrossAmount()-sales.getNetAmount())>=0.0001){
					String discount = app.getResources().getString(R.string.result_discount_amount) + ": ";
					String spacesBuf = repeat(" ", 31-discount.length()); 
					String sdiscountAmount = app.getAmountFormat().format(sales.getGrossAmount()-sales.getNetAmount());
					String spacesStr = repeat(" ", spacesBuf.length()-sdiscountAmount.length());
					discount +=  spacesStr + sdiscountAmount;
					printer.write(discount.getBytes());
				}
				
				if(Math.abs(sales.getTax())>=0.0001){
					String tax = app.getResources().getString(R.string.result_tax_amount)+ ": ";
					String spacesBuf = repeat(" ", 31-tax.length()); 
					String staxAmount = app.getAmountFormat().format(sales.getTax());
					String spacesStr = repeat(" ", spacesBuf.length()-staxAmount.length());
					tax += spacesStr + staxAmount;
					printer.write(tax.getBytes());
				}
				
				
				String total = app.getResources().getString(R.string.result_total) + ": ";
				String spacesBuf = repeat(" ", 31-total.length());
				String stotalAmount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				String spacesStr = repeat(" ", spacesBuf.length()-stotalAmount.length());
				total += spacesStr + stotalAmount;
				printer.write(total.getBytes());
				// Total quantity is not right-aligned; it follows its label after a single space.
				String totalqty = app.getResources().getString(R.string.result_total_qty) + ": ";				
				String stotalqty = app.getQuantityFormat().format(sales.getTotalQuantity());
				spacesStr = repeat(" ", 1); 
				totalqty +=  spacesStr + stotalqty;
				printer.printLine(totalqty);
				
				// A null payment throws NullPointerException here, which the catch below turns
				// into the rethrown failure. Any type other than "CASH", null included, takes the
				// card branch.
				Payment payment = sales.getPayment();				
				if("CASH".equals(payment.getType())){
					
					String paidAmount = app.getResources().getString(R.string.result_payment_paid)+ ": ";
					spacesBuf = repeat(" ", 31 - paidAmount.length());
					String txtpaidAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
					spacesStr = repeat(" ", spacesBuf.length()-txtpaidAmount.length());
					paidAmount += spacesStr + txtpaidAmount;
					printer.write(paidAmount.getBytes());
					
					String changeAmount = app.getResources().getString(R.string.result_payment_change)+ ": ";
					spacesBuf = repeat(" ", 31 - changeAmount.length());
					String txtchangeAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
					spacesStr = repeat(" ", spacesBuf.length()-txtchangeAmount.length()); 
					changeAmount +=  spacesStr + txtchangeAmount;
					printer.write(changeAmount.getBytes());
					
				}else{
					
					String paidAmount = app.getResources().getString(R.string.payment_amount_title) + ": ";
					spacesBuf = repeat(" ", 31 - paidAmount.length());
					String spamount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
					spacesStr = repeat(" ", spacesBuf.length()-spamount.length());
					paidAmount += spacesStr + spamount;
					printer.write(paidAmount.getBytes());
					
					String cardName = app.getResources().getString(R.string.payment_cardname_title) + ": ";
					spacesBuf = repeat(" ", 31 - cardName.length());
					String spcardname = payment.getCardname() != null ? payment.getCardname() : "";
					spacesStr = repeat(" ", spacesBuf.length()-spcardname.length());
					cardName += spacesStr + spcardname;
					printer.write(cardName.getBytes());
					
					// Only the first four digits of the card number are printed
					String cardNo = app.getResources().getString(R.string.payment_cardno_title) + ": ";
					spacesBuf = repeat(" ", 31 - cardNo.length());
					String scardno = payment.getCardno() != null ? payment.getCardno() : "";
					// Example: "1234567812345678" prints as "1234-xxxx-xxxx-xxxx". A number
					// shorter than four characters keeps all of them, and a null number becomes
					// "-xxxx-xxxx-xxxx".
					int start = scardno.length()<4?scardno.length():4;
					String spcardno = scardno.substring(0, start) + "-xxxx-xxxx-xxxx";
					spacesStr = repeat(" ", spacesBuf.length()-spcardno.length());
					cardNo += spacesStr + spcardno;
					printer.write(cardNo.getBytes());
				
				}	
				
				// A full-width row of spaces separates the payment rows from the footers, which
				// are centred the same way as the header title.
				printer.write(repeat(" ", 31).getBytes());				
				String footerMsg1 = repeat(" ", (31-app.getResources().getString(R.string.activity_invoice_sales_footer1).length())/2) + app.getResources().getString(R.string.activity_invoice_sales_footer1);
				printer.printLine(footerMsg1);
				String footerMsg2 = repeat(" ", (31-app.getResources().getString(R.string.activity_invoice_sales_footer2).length())/2) + app.getResources().getString(R.string.activity_invoice_sales_footer2);
				printer.printLine(footerMsg2);
				printer.printLine("");
				printer.printLine("");
				
				printer.flush();
				
			}catch(Exception e){
				
				// The exception is logged and, after the disconnect below has been started,
				// rethrown unchecked so the calling task reports the failure.
				Log.e(getClass().getName(), String.valueOf(e.getMessage()));
				failure = new RuntimeException(e);
				
			}
			
			// Give the printer time to finish before disconnecting
			new Thread(new Runnable(){
				@Override
				public void run(){
					
					try{
						// The thread starts whether or not writing failed. An interrupted sleep is
						// ignored and the disconnect still runs.
						Thread.sleep(5 * 1000L);
					}catch(Exception e){ }
					
					printer.disconnect();
					// print dereferences this field at its start, so clearing it ends this
					// instance's use.
					printer = null;
				}
			}).start();
			if (failure != null) throw failure;
			
		}else{
			Log.e(getClass().getName(), "cannot connect to printer");
		}
	}
	
	public void setShowHeader(boolean showHeader){
		this.showHeader = showHeader;
	}
	
	public void setLogo(Bitmap logo){
		this.logo = logo;
	}
	
	/**
	 * Returns c concatenated repeat times. A count of zero or less yields an empty string, and the
	 * padding code relies on this when a value is wider than its space.
	 */
	public String repeat(String c, int repeat) {
	    StringBuffer buf = new StringBuffer();
	    for (int i = 1; i <= repeat; i++) buf.append(c);
	    return buf.toString();
	}
}
