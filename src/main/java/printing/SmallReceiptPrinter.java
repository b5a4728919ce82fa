/*
 * Formats a sale as a 32-column text receipt and sends it line by line to a Bluetooth printer
 * through PrinterConnection. print opens the connection and writes the store header from settings
 * held by the application object. It then writes the item lines, totals, payment details and a
 * centred thank-you, and flushes. Right-hand values are aligned to column 32 by padding built with
 * repeat. The connection is closed on a separate thread after a delay, and a printing failure is
 * rethrown only once that close has been scheduled.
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

import bluetooth.PrinterConnection;

public class SmallReceiptPrinter {
	
	/**
	 * The connection is opened in print and released by the delayed close thread, which then sets
	 * this field to null.
	 */
	private PrinterConnection printer;
	private BluetoothDevice device;
	private Sales sales;
	private DecimalFormat numberFormat = new DecimalFormat("##.##");
	/**
	 * When true, print adds a copy banner under the customer block.
	 */
	private boolean copy = false;
	private iReapApplication app;
	
	public SmallReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
		this.device = device;
		this.sales = sales;
		this.app = app;
		this.printer = new PrinterConnection();
	}
	
	/**
	 * If the connection fails, the method only logs it and returns normally, so callers get no
	 * exception.
	 */
	public void print(){
		
		  if( printer.connect( device )){
			// Holds a failure from the try block so it is thrown only after the close thread has
			// started, which keeps the connection from being left open.
			RuntimeException failure = null;
			try {
				printer.initialize();
				printer.printText( "" );
				if( app.isPrintLogo()){
					printer.write( new byte[] {} );
					printer.write( new byte[] {} );
					printer.write( new byte[] {} );
				}
				// The title is skipped only when it equals the empty string; a null title still
				// passes this check and reaches printText.
				if( !"".equals( app.getReceiptTitle())){
					printer.printText (app.getReceiptTitle() );
				}
				printer.printText( app.getStoreName() );
				if( app.isPrintStoreAddress()){
					// Each address part gets its own line only when it is neither null nor empty,
					// so missing parts leave no blank lines.
					if( app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())){
						printer.printText(app.getStoreStreet());
					}
					if( app.getStoreCity()!=null && !"".equals(app.getStoreCity()))
						printer.printText(app.getStoreCity());
					if( app.getStoreState()!=null && !"".equals(app.getStoreState()))
						printer.printText( app.getStoreState());
					if( app.getStoreCountry()!=null && !"".equals(app.getStoreCountry()))
						printer.printText( app.getStoreCountry());
					if( app.getStorePhone()!=null && !"".equals(app.getStorePhone()))
						printer.printText( app.getStorePhone());
				}
				printer.printText( "================================" );
				if( app.isPrintStoreTax()){
					printer.printText( app.getResources().getString( R.string.label_tax_id ) + ": " + app.getStoreTax() );
				}
				printer.printText( app.getResources().getString( R.string.label_trn_date ) + ": " + app.getDateFormat().format( sales.getDocDate() ) );
				if( app.isPrintedDate() ){
					printer.printText( app.getResources().getString( R.string.label_printed ) + ": " + app.getDateTimeFormat().format( new Date() ) );
				}
				printer.printText( app.getResources().getString( R.string.label_doc_num )+ ": " + sales.getDocNum());
				// The whole customer block is skipped for a sale with no partner, and its address
				// parts follow the same non-empty rule as the store address.
				if( sales.getPartner() != null ){
					printer.printText( app.getResources().getString( R.string.label_customer )+": " + sales.getPartner().getName() );
					if( app.isPrintCustomerAddress()){
						if( sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
							printer.printText( sales.getPartner().getAddress() );
						if( sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
							printer.printText( sales.getPartner().getCity() );
						if( sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
							printer.printText( sales.getPartner().getState() );
						if( sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
							printer.printText( sales.getPartner().getCountry() );
						if( sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
							printer.printText( sales.getPartner().getPostal() );
					}
				}
				printer.printText( "================================" );
				if( copy ){
					printer.printText("* * * " + app.getResources().getString( R.string.label_copy )+ " * * *");
					printer.printText( "================================" );
				}
				for( Sales.Line line : sales.getLines() ){
					if( app.isPrintItemCode()){
						printer.printText( line.getArticle().getItemCode());
					}
					// wrap the description at the line width
					String str = line.getArticle().getDescription();
					// Example: a 70-character description is sent as chunks of 32, 32 and 6
					// characters; an empty description sends no line at all.
					while( str.length() > 0 ){
						String str2 = "";
						if( str.length() > 32 ){
							str2 = str.substring( 0,32 );
							str = str.substring( 32 );
						} else {
							str2 = str;
							str = "";
						}
						printer.printText(str2);
					}
					str = "  " + app.getQuantityFormat().format( line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
					String str2 = app.getAmountFormat().format( line.getGrossAmount());
					// Pads the line so the amount ends at column 32. Example: "  2 pcs x 5.00" is
					// 14 characters and "10.00" is 5, so i is 18 and 13 spaces are added, giving
					// 32. If the two parts together pass 32, repeat gets a negative count, adds
					// nothing, and the line runs longer.
					int i = 32 - str.length();
					str += repeat(" ", i - str2.length());
					str += str2;
					printer.printText( str );
					if( line.getDiscount() != 0.0 ) {
						str2 = app.getResources().getString( R.string.label_discount ) +" (";
						str2 += app.getAmountFormat().format(line.getDiscount());
						str2 += ")";
						printer.printText( str2 );
					}
					if( line.getTax() != 0.0 ){
						str2 = app.getResources().getString( R.string.label_tax );
						str2 += ": " + app.getAmountFormat().format( line.getTax() );
						printer.printText(str2);
					}
					if( app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()){
						str2 = "*) " + line.getNote();
						printer.printText( str2 );
					}
				}
				printer.printText( "================================" );
				String str;
				String str2;
				// The subtotal row appears only when there is a discount or tax to report.
				// Differences under 0.0001 are treated as rounding noise and hidden.
				if(( Math.abs( sales.getGrossAmount() - sales.getNetAmount())>=0.0001 ||( Math.abs( sales.getTax())>= 0.0001 ))){
					str = app.getResources().getString( R.string.label_subtotal ) + ": ";
					str2 = app.getAmountFormat().format( sales.getGrossAmount());
					int w = 32 - str.length();
					str += repeat( " ", w - str2.length());
					str += str2;
					printer.printText( str );
				}
				if( Math.abs( sales.getGrossAmount() - sales.getNetAmount())>=0.0001 ){
					str = app.getResources().getString( R.string.label_discount ) + ": ";
					// The discount shown is gross minus net, derived here rather than read from a
					// field.
					str2 = app.getAmountFormat().format( sales.getGrossAmount() - sales.getNetAmount());
					int w = 32 - str.length();
					str += repeat( " ", w - str2.length());
					str += str2;
					printer.printText( str );
				}
				if( Math.abs( sales.getTax())>=0.0001 ){
					str = app.getResources().getString( R.string.label_tax ) + ": ";
					str2 = app.getAmountFormat().format( sales.getTax());
					int w = 32 - str.length();
					str += repeat( " ", w- str2.length());
					str += str2;
					printer.printText( str );
				}
				str = app.getResources().getString( R.string.label_total)+": ";
				// The currency and its space belong to the right-hand text, so they count toward
				// the padding width.
				str2 = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
				int w = 32 - str.length();
				str += repeat(" ", w - str2.length());
				str += str2;
				printer.printText( str );
				str = app.getResources().getString( R.string.label_items ) + ": ";
				w = 32 - str.length();
				str2 = app.getQuantityFormat().format(sales.getTotalQuantity());
				// The item count follows its label after a single space rather than being
				// right-aligned like the amounts.
				str += repeat( " ", 1 );
				str += str2;
				printer.printText( str );
				Payment payment = sales.getPayment();
				// Only the exact type "CASH" takes the received-and-change branch; every other
				// type, null included, is printed as a card payment.
				if( "CASH".equals( payment.getType())){
					str = app.getResources().getString( R.string.label_received ) + ": ";
					str2 = app.getCurrency() + " " + app.getAmountFormat().format( payment.getPaid());
					w  = 32 - str.length();
					str += repeat(" ", w - str2.length());
					str += str2;
					printer.printText( str );
					str = app.getResources().getString( R.string.label_changes ) + ": ";
					str2 = app.getCurrency() + " " + app.getAmountFormat().format( payment.getChanges());
					w  = 32 - str.length();
					str += repeat(" ", w - str2.length());
					str += str2;
					printer.printText( str );
				} else {
					str = app.getResources().getString( R.string.label_pay ) + ": ";
					str2 = app.getCurrency() + " " + app.getAmountFormat().format( payment.getPaid());
					w  = 32 - str.length();
					str += repeat(" ", w - str2.length());
					str += str2;
					printer.printText( str );
					str = app.getResources().getString( R.string.label_card_name ) + ": ";
					str2 = payment.getCardname();
					w  = 32 - str.length();
					str += repeat(" ", w - str2.length());
					str += str2;
					printer.printText( str );
					str = app.getResources().getString( R.string.label_card_no ) + ": ";
					// Prints at most the first four characters of the card number; a shorter
					// number is printed whole.
					int limit = payment.getCardno().length() <4 ?payment.getCardno().length() : 4;
					str2 = payment.getCardno().substring(0,limit) + "";
					w  = 32 - str.length();
					str += repeat(" ", w - str2.length());
					str += str2;
					printer.printText( str );
				}
				printer.printText( "" );
				// Centres each thank-you string in 32 columns. Example: a 20-character string gets
				// (32 - 20) / 2 = 6 leading spaces, and a string of 32 or more characters gets
				// none.
				str2 = repeat( " ", (32 - app.getResources().getString(R.string.label_thank_you_1).length())/2 );
				printer.printText( str2 + app.getResources().getString(R.string.label_thank_you_1) );
				str2 = repeat( " ", (32 - app.getResources().getString(R.string.label_thank_you_2).length())/2 );
				printer.printText( str2 + app.getResources().getString(R.string.label_thank_you_2) );
				printer.printText("" );
				printer.flush();
			} catch( Exception e ){
				Log.e( getClass().getName(), String.valueOf(e.getMessage()));
				failure = new RuntimeException(e);
			}
			// give the printer time to finish before closing the connection
			Thread thread = new Thread( new Runnable (){
				@Override
				public void run() {
					try {
						// Runs off the calling thread, so print returns without waiting. An
						// interrupted sleep is ignored and the close still happens.
						Thread.sleep(5000);
					} catch( Exception e ){
						
					}
					printer.close();
					printer = null;
				}});
			thread.start();
			// The rethrown exception wraps the original, which callers can read as its cause.
			if (failure != null) throw failure;
		} else {
			Log.e( getClass().getName(), "cannot connect to printer");
		}
	}
	
	public void setCopy( boolean copy ) {
		this.copy = copy;
	}
	
	/**
	 * Returns _s repeated x times. Any x of zero or less yields an empty string, so an over-wide
	 * line gets no padding instead of failing.
	 */
	public String repeat( String _s, int x) {
		StringBuffer sb = new StringBuffer();
		for( int i=1; i<=x; i++){
			sb.append( _s);
		}
		return sb.toString();
	}
}
