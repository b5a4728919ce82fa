/*
 * Builds a printer command list for the current sale, in one or more copies, and hands it to a
 * PrintJobBuilder. print() passes two anonymous objects: a callback that forwards success or error
 * to the PrintListener, and a content object. The content object's getCommands() lays out the
 * receipt text for a 48-character line in a StringBuffer and wraps it with initialize, optional
 * logo, cut and feed commands. The layout follows the Bluetooth receipt: store header, document
 * and customer details, optional void banner, one block per sale line, totals, payment rows and
 * two centred footer lines. setShowHeader and setLogo must be called before the commands are
 * built.
 */
package printing;

import android.graphics.Bitmap;

import com.epson.eposprint.EposException;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import escpos.EscPosCommands;
import escpos.PrintOptions.Alignment;
import escpos.PrintOptions.ImageMode;
import printjob.PrintJobBuilder;
import printjob.PrintJobCallback;
import printjob.PrintJobContent;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EpsonReceiptPrinter {

	/**
	 * Taken from the application's current sale when this object is constructed, so a sale set on
	 * the application later is not seen.
	 */
	private final Sales sales;
	private final iReapApplication app;
	private boolean showHeader=false;
	private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
	/**
	 * Used for the first copy only: getCommands() recycles and clears it right after adding its
	 * image command.
	 */
	private Bitmap logo;
	private boolean footerEnabled;
	private PrintListener listener;
	
	public EpsonReceiptPrinter(iReapApplication app,PrintListener listener) {

		this.sales=app.getCurrentSales();
		this.app=app;
		this.listener=listener;
	}
	
	/**
	 * Only registers the job. The receipt bytes are produced inside getCommands(), so showHeader
	 * and logo are read when that method runs. A copies value of zero or less yields an empty
	 * command list.
	 */
	public void print(PrintJobBuilder builder,final int copies) {
		
		builder.execute(new PrintJobCallback() {
			
			@Override
			public void onSuccess() {
				listener.onSuccess();
			}
			
			@Override
			public void onError() {
				listener.onError();
			}
		}, new PrintJobContent() {
			
			@Override
			public List getCommands() {
				List<byte[]> cmdlist=new ArrayList<byte[]>();
				// Each copy rebuilds the full text from scratch, so values such as the printed
				// date and time are read again for every copy.
				for(int i=0;i<copies;i++) {
					
					StringBuffer strbuff=new StringBuffer();
					// If EposException is thrown while the text is being built, it is printed and
					// the text gathered so far is still sent below.
					try {
					
						if(!"".equals(app.getReceiptTitle())) {
							strbuff.append(app.getReceiptTitle());
							strbuff.append("\n");
						}
						strbuff.append(app.getStoreName());
						strbuff.append("\n");
						
						if(app.isPrintStoreAddress()) {
							
							if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet())) {
								strbuff.append(app.getStoreStreet());
								strbuff.append("\n");
							}
							if(app.getStoreCity()!=null & !"".equals(app.getStoreCity())) {
								strbuff.append(app.getStoreCity());
								strbuff.append("\n");
							}
							if(app.getStoreState()!=null & !"".equals(app.getStoreState())) {
								strbuff.append(app.getStoreState());
								strbuff.append("\n");
							}
							if(app.getStoreCountry()!=null & !"".equals(app.getStoreCountry())) {
								strbuff.append(app.getStoreCountry());
								strbuff.append("\n");
							}
							if(app.getStorePhone()!=null & !"".equals(app.getStorePhone())) {
								strbuff.append(app.getStorePhone());
								strbuff.append("\n");
							}
						}

						// The separator is exactly 48 characters, the width that every padding
						// calculation below assumes.
						strbuff.append("================================================");
						strbuff.append("\n");
						if(app.isPrintStoreTax()) {
							strbuff.append(app.getResources().getString(R.string.lbl_generaltax)+": "+app.getStoreTax());
							strbuff.append("\n");
						}
						strbuff.append(app.getResources().getString(R.string.lbl_date)+": "+app.getDateFormat().format(sales.getDocDate()));
						strbuff.append("\n");
						if(app.isPrintedDate()) {
							strbuff.append(app.getResources().getString(R.string.lbl_printed_date)+": "+app.getDateTimeFormat().format(new Date()));
							strbuff.append("\n");
						}
						strbuff.append(app.getResources().getString(R.string.lbl_docno)+": "+sales.getDocNum());
						strbuff.append("\n");
						if(sales.getPartner()!=null) {
							strbuff.append(app.getResources().getString(R.string.lbl_customer)+": "+sales.getPartner().getName());
							strbuff.append("\n");
							
							if(app.isPrintCustomerAddress()) {
								
								if(sales.getPartner().getAddress()!=null&&!sales.getPartner().getAddress().isEmpty()) {
									strbuff.append(sales.getPartner().getAddress());
									strbuff.append("\n");
								}
								if(sales.getPartner().getCity()!=null&&!sales.getPartner().getCity().isEmpty()) {
									strbuff.append(sales.getPartner().getCity());
									strbuff.append("\n");
								}
								if(sales.getPartner().getState()!=null&&!sales.getPartner().getState().isEmpty()) {
									strbuff.append(sales.getPartner().getState());
									strbuff.append("\n");
								}
								if(sales.getPartner().getCountry()!=null&&!sales.getPartner().getCountry().isEmpty()) {
									strbuff.append(sales.getPartner().getCountry());
									strbuff.append("\n");
								}
								if(sales.getPartner().getPostal()!=null&&!sales.getPartner().getPostal().isEmpty()) {
									strbuff.append(sales.getPartner().getPostal());
									strbuff.append("\n");
								}
							}
						}

						strbuff.append("================================================");
						strbuff.append("\n");
						String strline;
						if(showHeader) {
							String header="* * * "+app.getResources().getString(R.string.menu_void)+" * * *";
							int padding=(48 - header.length() ) / 2;
							// Centring uses integer division: a 20-character banner gets (48-20)/2
							// = 14 spaces, and a negative count from a longer banner gives no
							// padding.
							strbuff.append(repeat(" ", padding) + "* * * "+app.getResources().getString(R.string.menu_void)+" * * *");
							strbuff.append("\n");
							strbuff.append("================================================");
							strbuff.append("\n");
						}
						for(Sales.Line line:sales.getLines()) {
							if(app.isPrintItemCode()) {
								strbuff.append(line.getArticle().getItemCode());
								strbuff.append("\n");
							}
							String desc=line.getArticle().getDescription();
							// Every chunk ends with a newline, including a final chunk of exactly
							// 48 characters: a 100-character description becomes lines of 48, 48
							// and 4 characters. An empty description adds nothing.
							while(desc.length()>0) {
								String str="";
								if(desc.length()>48) {
									str=desc.substring(0,48);
									desc=desc.substring(48);
								}else {
									str=desc;
									desc="";
								}
								strbuff.append(str);
								strbuff.append("\n");
							}
							// The gross amount is right-aligned to column 48: a 20-character left
							// part and an amount of "15.00" leave 48-20-5 = 23 spaces between
							// them.
							strline="  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
							int padding=48 - strline.length();
							String strtotal=app.getAmountFormat().format(line.getGrossAmount());
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
							// Discount and tax rows appear only for non-zero values, and the note
							// only when notes are enabled and the note is not empty.
							if(line.getDiscount()!=0) {
								strbuff.append(app.getResources().getString(R.string.lbl_discount)+" ("+app.getAmountFormat().format(line.getDiscount())+")");
								strbuff.append("\n");
							}
							if(line.getTax()!=0) {
								strbuff.append(app.getResources().getString(R.string.lbl_tax)+": "+app.getAmountFormat().format(line.getTax()));
								strbuff.append("\n");
							}
							if(app.isPrintNote()&&line.getNote()!=null&&!line.getNote().isEmpty()) {
								strbuff.append("*) ");
								strbuff.append(line.getNote());
								strbuff.append("\n");
							}
						}
			
						strbuff.append("================================================");
						strbuff.append("\n");
						
						// The subtotal shows only when there is a discount (gross minus net) or a
						// tax. The 0.0001 tolerance ignores floating-point noise.
						if(Math.abs(sales.getGrossAmount()-sales.getNetAmount())>=0.0001 || Math.abs(sales.getTax())>=0.0001) {
							strline=app.getResources().getString(R.string.lbl_subtotal)+": ";
							int padding=48 - strline.length();
							String strtotal=app.getAmountFormat().format(sales.getGrossAmount());
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
						}
						if(Math.abs(sales.getGrossAmount()-sales.getNetAmount())>=0.0001) {
							strline=app.getResources().getString(R.string.lbl_discount)+": ";
							int padding=48 - strline.length();
							String strtotal=app.getAmountFormat().format(sales.getGrossAmount()-sales.getNetAmount());
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
						}
						if( Math.abs(sales.getTax())>=0.0001 ) {
							strline=app.getResources().getString(R.string.lbl_tax)+": ";
							int padding=48 - strline.length();
							String strtotal=app.getAmountFormat().format(sales.getTax());
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
						}
						strline=app.getResources().getString(R.string.lbl_total)+": ";
						int padding=48 - strline.length();
						// Only the total and the payment amounts carry the currency prefix. If
						// label and value exceed 48 characters, the row runs past the width
						// because repeat() returns an empty string.
						String strtotal=app.getCurrency()+" "+app.getAmountFormat().format(sales.getTotalAmount());
						strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
						strbuff.append("\n");
						
						strline=app.getResources().getString(R.string.lbl_qty)+": ";
						strtotal=app.getQuantityFormat().format(sales.getTotalQuantity());
						strbuff.append(strline+repeat(" ", 1)+strtotal);
						strbuff.append("\n");
						
						Payment payment=sales.getPayment();
						// Any payment type other than "CASH" is laid out as a card payment, with
						// paid amount, card name and card number rows.
						if("CASH".equals(payment.getType())) {
						
							strline=app.getResources().getString(R.string.lbl_tendered)+": ";
							padding=48 - strline.length();
							strtotal=app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
							
							strline=app.getResources().getString(R.string.lbl_change)+": ";
							padding=48 - strline.length();
							strtotal=app.getCurrency()+" "+app.getAmountFormat().format(payment.getChanges());
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
						}else{
							
							strline=app.getResources().getString(R.string.lbl_paid)+": ";
							padding=48 - strline.length();
							strtotal=app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
							
							strline=app.getResources().getString(R.string.lbl_card)+": ";
							padding=48 - strline.length();
							strtotal=payment.getCardname();
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
							
							strline=app.getResources().getString(R.string.lbl_cardno)+": ";
							padding=48 - strline.length();
							// Keeps at most the first four characters of the card number:
							// "123456789" becomes "1234" and "12" stays "12".
							strtotal=payment.getCardno().substring(0, payment.getCardno().length()<4?payment.getCardno().length():4)+"";
							strbuff.append(strline+repeat(" ", padding-strtotal.length())+strtotal);
							strbuff.append("\n");
						}
						
						// A blank line, then both footer strings centred with the same
						// integer-division rule as the void banner.
						strbuff.append("\n");
						strline=repeat(" ", (48 - app.getResources().getString(R.string.lbl_dummy1).length()) / 2);
						strbuff.append(strline);
						strbuff.append(app.getResources().getString(R.string.lbl_dummy1));
						strbuff.append("\n");
						strline=repeat(" ", (48 - app.getResources().getString(R.string.lbl_dummy2).length()) / 2);
						strbuff.append(strline);
						strbuff.append(app.getResources().getString(R.string.lbl_dummy2));
						strbuff.append("\n");
						
					} catch (EposException e) {
						e.printStackTrace();
					} 

					// For each copy the order is initialize, optional logo image, the encoded
					// text, cut, then feed.
					cmdlist.add(EscPosCommands.initialize());
					if(app.isPrintLogo()&&logo!=null) {
						
						cmdlist.add(EscPosCommands.printImage(0, logo, ImageMode.Threshold, Alignment.Center, 576));
						
						if(!logo.isRecycled()) {
							logo.recycle();
						}
						logo=null;
					}
					// The whole receipt text goes out as one byte array produced by
					// FileUtils.toGbkBytes.
					cmdlist.add(FileUtils.toGbkBytes(strbuff.toString()));
					cmdlist.add(EscPosCommands.cutPaper());
					cmdlist.add(EscPosCommands.feedPaper(66, 1));
				} //End of for
				return cmdlist;
			}
		});
	}
	
	public void setShowHeader(boolean showHeader) {
		this.showHeader=showHeader;
	}
	
	public void setLogo(Bitmap logo) {
		this.logo=logo;
	}
	
	public void setFooterEnabled(boolean footerEnabled) {
		this.footerEnabled=footerEnabled;
	}
	
	/**
	 * Concatenates str the given number of times. A zero or negative count returns an empty
	 * string, which keeps overlong padded rows from failing.
	 */
	public String repeat(String str,int times) {

		StringBuilder sb=new StringBuilder();
		for(int i=1;i<=times;i++) {
			sb.append(str);
		}
		return sb.toString();
	}

}
