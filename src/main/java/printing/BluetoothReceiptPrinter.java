/*
 * Prints one sale as a plain-text receipt over a Bluetooth connection, laid out for a 48-character
 * line. The constructor only stores the device, sale and application settings and creates the
 * connection object. setShowHeader and setLogo must be called before print() for their values to
 * take effect. print() connects, optionally prints and releases the logo, then writes the store
 * header, document and customer details, one block per sale line, the totals, the payment rows and
 * two centred footer lines. Wide rows are padded with repeat() so the value ends at column 48, and
 * the connection is closed on a separate thread five seconds after writing ends.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import bluetooth.PrinterCommands;
import bluetooth.PrinterConnection;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

public class BluetoothReceiptPrinter {
	
	private final BluetoothDevice device;
	private final Sales sales;
	private final iReapApplication app;
	/**
	 * Not final because the disconnect thread started in print() sets it to null once the
	 * connection is closed.
	 */
	private PrinterConnection printer;	
	/**
	 * When true, print() adds a centred void banner and an extra separator under the customer
	 * block.
	 */
	private boolean showHeader=false;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	/**
	 * Consumed by print(): it is recycled and cleared after being sent, so it must be set again
	 * before another printout with a logo.
	 */
	private Bitmap logo;
	
	public BluetoothReceiptPrinter(BluetoothDevice device,Sales sales,iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app=app;
		printer=new PrinterConnection();
	}
	
	/**
	 * When the connection fails, this only logs an error. Any exception while writing is logged,
	 * wrapped and rethrown only after the disconnect thread has been started, so the connection is
	 * released on both paths.
	 */
	public void print() {

		if(this.printer.connect(device)) {
			
			RuntimeException failure = null;
			try {
			
				// The logo goes out as its own block, with INIT before it and FEED and CUT after
				// it, ahead of any receipt text.
				if(app.isPrintLogo()&&this.logo!=null) {
					
					printer.write(PrinterCommands.INIT);
					
					printer.printImage(logo);
					printer.write(PrinterCommands.FEED); 
					printer.write(PrinterCommands.CUT);
					
					if(!logo.isRecycled()) {
						logo.recycle();
					}
					logo=null;
				}
				
				if(!showHeader) {
					
					try{printer.write(new byte[] {});}catch(Exception e) {e.printStackTrace();}
					try{printer.write(new byte[] {});}catch(Exception e) {e.printStackTrace();}
				}
				
				// An empty title is skipped, while the store name line is written on every
				// receipt.
				if(!"".equals(app.getReceiptTitle())) {
					printer.writeLine(app.getReceiptTitle());
				}
				printer.writeLine(app.getStoreName());
				
				if(app.isPrintStoreAddress()) {
					
					if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())) {
						printer.writeLine(app.getStoreStreet());
					}
					if(app.getStoreCity()!=null & !"".equals(app.getStoreCity())) {
						printer.writeLine(app.getStoreCity());
					}
					if(app.getStoreState()!=null & !"".equals(app.getStoreState())) {
						printer.writeLine(app.getStoreState());
					}
					if(app.getStoreCountry()!=null & !"".equals(app.getStoreCountry())) {
						printer.writeLine(app.getStoreCountry());
					}
					if(app.getStorePhone()!=null & !"".equals(app.getStorePhone())) {
						printer.writeLine(app.getStorePhone());
					}
				}

				// The separator is exactly 48 characters, the receipt width that all padding below
				// is computed against, and it is sent with writeBytes like the other full-width
				// rows.
				printer.writeBytes("================================================".getBytes());
				if(app.isPrintStoreTax())
					printer.writeLine(app.getResources().getString(R.string.lbl_generaltax)+": "+app.getStoreTax());
				printer.writeLine(app.getResources().getString(R.string.lbl_date)+": "+app.getDateFormat().format(sales.getDocDate()));
				if(app.isPrintedDate()) {
					printer.writeLine(app.getResources().getString(R.string.lbl_printed_date)+": "+app.getDateTimeFormat().format(new Date()));
				}
				printer.writeLine(app.getResources().getString(R.string.lbl_docno)+": "+sales.getDocNum());
				if(sales.getPartner()!=null) {
					printer.writeLine(app.getResources().getString(R.string.lbl_customer)+": "+sales.getPartner().getName());
					
					if(app.isPrintCustomerAddress()) {
					
						if(sales.getPartner().getAddress()!=null&&!sales.getPartner().getAddress().isEmpty())
							printer.writeLine(sales.getPartner().getAddress());
						if(sales.getPartner().getCity()!=null&&!sales.getPartner().getCity().isEmpty())
							printer.writeLine(sales.getPartner().getCity());
						if(sales.getPartner().getState()!=null&&!sales.getPartner().getState().isEmpty())
							printer.writeLine(sales.getPartner().getState());
						if(sales.getPartner().getCountry()!=null&&!sales.getPartner().getCountry().isEmpty())
							printer.writeLine(sales.getPartner().getCountry());
						if(sales.getPartner().getPostal()!=null&&!sales.getPartner().getPostal().isEmpty())
							printer.writeLine(sales.getPartner().getPostal());
					}
				}

				printer.writeBytes("================================================".getBytes());
				if(this.showHeader) {
					String header="* * * "+app.getResources().getString(R.string.menu_void)+" * * *";
					// Integer division centres the banner: a 20-character banner gets (48-20)/2 =
					// 14 leading spaces, and a banner longer than 48 gives a negative count, which
					// repeat() turns into no padding.
					int padding=(48 - header.length()) / 2;
					printer.writeLine(repeat(" ", padding) + header);
					printer.writeBytes("================================================".getBytes());
				}
				for(Sales.Line line:sales.getLines()) {
					if(app.isPrintItemCode()) {
						printer.writeLine(line.getArticle().getItemCode());
					}
					String desc=line.getArticle().getDescription();
					// Splits the description into 48-character chunks: a 100-character text goes
					// out as 48 and 48 characters through writeBytes, then the last 4 through
					// writeLine. An empty description prints nothing.
					while(desc.length()>0) {
					
						if(desc.length()>48) {
							
							String strtemp=desc.substring(0,48);
							desc=desc.substring(48);
							printer.writeBytes(strtemp.getBytes());
						}else if(desc.length()==48) {
							printer.writeBytes(desc.getBytes());
							desc="";
						}else {
							printer.writeLine(desc);
							desc="";
						}
					}
					
					// Quantity, unit and price sit on the left and the gross amount is
					// right-aligned to column 48: with a 20-character left part and an amount of
					// "15.00", 48-20-5 = 23 spaces go between them.
					String strline="  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
					int padding=48 - strline.length();
					String strtotal=app.getAmountFormat().format(line.getGrossAmount());
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
					// Discount and tax rows appear only when the line's value is non-zero.
					if(line.getDiscount()!=0) {
						strline=app.getResources().getString(R.string.lbl_discount)+" ("+app.getAmountFormat().format(line.getDiscount())+")";
						printer.writeLine(strline);
					}
					if(line.getTax()!=0) {
						strline=app.getResources().getString(R.string.lbl_tax)+": "+app.getAmountFormat().format(line.getTax());
						printer.writeLine(strline);
					}
					if(app.isPrintNote()&&line.getNote()!=null&&!line.getNote().isEmpty()) {
						String note="*) "+line.getNote();
						printer.writeLine(note);
					}
				}
	
				printer.writeBytes("================================================".getBytes());
				String strline;
				// The subtotal appears only when there is a discount (gross minus net) or a tax;
				// the 0.0001 tolerance keeps tiny floating-point differences from counting as real
				// amounts.
				if(Math.abs(sales.getGrossAmount()-sales.getNetAmount())>=0.0001 || Math.abs(sales.getTax())>=0.0001) {
					strline=app.getResources().getString(R.string.lbl_subtotal)+": ";
					int padding=48 - strline.length();
					String strtotal=app.getAmountFormat().format(sales.getGrossAmount());
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
				}
				if(Math.abs(sales.getGrossAmount()-sales.getNetAmount())>=0.0001) {
					strline=app.getResources().getString(R.string.lbl_discount)+": ";
					int padding=48 - strline.length();
					String strtotal=app.getAmountFormat().format(sales.getGrossAmount()-sales.getNetAmount());
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
				}
				if( Math.abs(sales.getTax())>=0.0001 ) {
					strline=app.getResources().getString(R.string.lbl_tax)+": ";
					int padding=48 - strline.length();
					String strtotal=app.getAmountFormat().format(sales.getTax());
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
				}
				// The total row is printed on every receipt and, unlike the rows above, carries
				// the currency prefix. If label and value together exceed 48 characters, repeat()
				// gets a negative count and the row simply runs longer.
				strline=app.getResources().getString(R.string.lbl_total)+": ";
				int padding=48 - strline.length();
				String strtotal=app.getCurrency()+" "+app.getAmountFormat().format(sales.getTotalAmount());
				strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
				printer.writeBytes(strline.getBytes());
				
				// The quantity follows its label after one space, with no right alignment.
				strline=app.getResources().getString(R.string.lbl_qty)+": ";
				strtotal=app.getQuantityFormat().format(sales.getTotalQuantity());
				strline=strline+repeat(" ", 1)+strtotal;
				printer.writeLine(strline);
				
				Payment payment=sales.getPayment();
				// Any payment type other than "CASH" is printed as a card payment, with paid
				// amount, card name and card number rows.
				if("CASH".equals(payment.getType())) {
				
					strline=app.getResources().getString(R.string.lbl_tendered)+": ";
					padding=48 - strline.length();
					strtotal=app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
					
					strline=app.getResources().getString(R.string.lbl_change)+": ";
					padding=48 - strline.length();
					strtotal=app.getCurrency()+" "+app.getAmountFormat().format(payment.getChanges());
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
				}else {
					
					strline=app.getResources().getString(R.string.lbl_paid)+": ";
					padding=48 - strline.length();
					strtotal=app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
					
					strline=app.getResources().getString(R.string.lbl_card)+": ";
					padding=48 - strline.length();
					strline=strline+repeat(" ", padding-payment.getCardname().length())+payment.getCardname();
					printer.writeBytes(strline.getBytes());
					
					strline=app.getResources().getString(R.string.lbl_cardno)+": ";
					padding=48 - strline.length();
					// Only the first four characters of the card number are printed, or all of
					// them if it is shorter: "123456789" prints as "1234" and "12" as "12".
					strtotal=payment.getCardno().substring(0, payment.getCardno().length()<4?payment.getCardno().length():4)+"";
					strline=strline+repeat(" ", padding-strtotal.length())+strtotal;
					printer.writeBytes(strline.getBytes());
				}
				
				printer.writeBytes(repeat(" ", 48).getBytes());
				// Both footer strings are centred with the same integer-division rule as the void
				// banner.
				strline=repeat(" ", (48 - app.getResources().getString(R.string.lbl_dummy1).length()) / 2);
				printer.writeLine(strline+app.getResources().getString(R.string.lbl_dummy1));
				strline=repeat(" ", (48 - app.getResources().getString(R.string.lbl_dummy2).length()) / 2);
				printer.writeLine(strline+app.getResources().getString(R.string.lbl_dummy2));
				
				printer.writeBytes(repeat(" ", 48).getBytes());
				
				try{printer.write(new byte[] {});}catch(Exception e) {e.printStackTrace();}
				
			} catch (Exception e) {
				Log.e(this.getClass().getName(),String.valueOf(e.getMessage()));
				failure = new RuntimeException(e);
			}
			

			// print() returns without waiting for this thread. Because the connection field is
			// null once the thread finishes, a later receipt needs a new instance.
			new Thread(new Runnable() {
				public void run() {

					try {
						Thread.sleep(5000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					printer.disconnect();
					printer = null;
				}
			}).start();
			if (failure != null) throw failure;
		}else {
			Log.e(this.getClass().getName(), "cannot connect to printer");
		}
	}
		
	public void setShowHeader(boolean showHeader) {
		this.showHeader=showHeader;
	}
	
	public void setLogo(Bitmap logo) {
		this.logo=logo;
	}
	
	/**
	 * Concatenates str the given number of times. A zero or negative count returns an empty
	 * string, which the padding code relies on when a value is wider than its slot.
	 */
	public String repeat(String str,int times) {

		StringBuffer sb=new StringBuffer();
		for(int i=1;i<=times;i++) {
			sb.append(str);
		}
		return sb.toString();
	}

}
