/*
 * Builds a sale receipt as plain text laid out for a 32-character line and sends it to a Bluetooth
 * printer, optionally preceded by a logo image. A caller constructs it with the sale and the
 * application settings object, may set the duplicate flag and a logo bitmap, then calls print().
 * print() opens the connection through BluetoothConnector, writes the logo commands, then the
 * whole text as one byte array, then a feed command, and closes the connection. Right-aligned rows
 * get their padding from 32 minus the label and value lengths, and repeat() supplies the spaces.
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
import com.rallalin.ireap.utils.PrinterCommands;

import java.text.DecimalFormat;
import java.util.Date;

public class LogoReceiptPrinter {
    private iReapApplication app;
    private Sales sales;
    /**
     * When true, print() adds a centred duplicate banner framed by separators between the header
     * and the item lines.
     */
    private boolean duplicate = false;
    /**
     * Once set, the bitmap belongs to this printer: print() recycles it after writing it and
     * clears the field.
     */
    private Bitmap logo;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private Context context;
    float fontSize = 24;


    public LogoReceiptPrinter(Context context, Sales sales, iReapApplication app) {
        this.sales = sales;
        this.app = app;
        this.context = context;
    }

    /**
     * Prints one receipt. When connect() returns false, nothing is written and close() is not
     * called. Any exception while building or writing is logged and the connection closed, and it
     * is rethrown unchecked, so callers can tell a failed print from a finished one.
     */
    public void print() {

        try {
            if(BluetoothConnector.connect(context, app)) {

                // The logo is printed only when the setting allows it and a bitmap was set. It is
                // centred, and alignment is reset to left afterwards so the receipt text that
                // follows is not centred too.
                if(app.isPrintLogo() && logo != null) {
                    BluetoothConnector.write(PrinterCommands.alignCenter());
                    BluetoothConnector.write(PrinterCommands.printImage(logo));
                    BluetoothConnector.write(PrinterCommands.alignLeft());
                    // The recycle call is skipped when the bitmap was already recycled. Clearing
                    // the field means a second print() on the same instance prints no logo unless
                    // setLogo is called again.
                    if(!logo.isRecycled()) {
                        logo.recycle();
                    }
                    logo = null;
                }

                StringBuilder receipt = new StringBuilder();


                // Only an empty title is skipped; any other title gets its own line above the
                // store name.
                if(!"".equals( app.getReceiptTitle())) {
                    receipt.append(app.getReceiptTitle());
                    receipt.append("\n");
                }
                receipt.append(app.getStoreName());
                receipt.append("\n");
                // Each store address part gets its own line and is skipped when null or empty, so
                // a missing part leaves no blank line.
                if(app.isPrintStoreAddress()) {
                    if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        receipt.append(app.getStoreStreet());
                        receipt.append("\n");

                    }
                    if(app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        receipt.append(app.getStoreCity());
                        receipt.append("\n");

                    }
                    if(app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        receipt.append(app.getStoreState());
                        receipt.append("\n");

                    }
                    if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        receipt.append(app.getStoreCountry());
                        receipt.append("\n");

                    }
                    if(app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        receipt.append(app.getStorePhone());
                        receipt.append("\n");

                    }
                }


                // A full-width separator of 32 '=' characters closes the store header and matches
                // the paper width used everywhere below.
                receipt.append(repeat("=", 32));
                receipt.append("\n");

                if(app.isPrintStoreTax()) {
                    receipt.append(app.getResources().getString(R.string.tax_id));
                    receipt.append(": ");
                    receipt.append(app.getStoreTax());
                    receipt.append("\n");
                }

                receipt.append(app.getResources().getString(R.string.date));
                receipt.append(": ");
                // The document date uses the app's date format. The optional printed stamp below
                // uses the date-time format and the current clock, so reprints show when they were
                // made.
                receipt.append(app.getDateFormat().format(sales.getDocDate()));
                receipt.append("\n");

                if(app.isPrintedDate()) {
                    receipt.append(app.getResources().getString(R.string.printed));
                    receipt.append(": ");
                    receipt.append(app.getDateTimeFormat().format(new Date()));
                    receipt.append("\n");
                }

                receipt.append(app.getResources().getString(R.string.receipt_no));
                receipt.append(": ");
                receipt.append(sales.getDocNum());
                receipt.append("\n");

                // The customer block appears only for sales that have a partner. Its address parts
                // follow the same skip-if-null-or-empty rule as the store address.
                if(sales.getPartner()!=null) {
                    receipt.append(app.getResources().getString(R.string.customer));
                    receipt.append(": ");
                    receipt.append(sales.getPartner().getName());
                    receipt.append("\n");
                    if(app.isPrintCustomerAddress()) {
                        if(sales.getPartner().getAddress() != null  && !sales.getPartner().getAddress().isEmpty()) {
                            receipt.append(sales.getPartner().getAddress());
                            receipt.append("\n");

                        }
                        if(sales.getPartner().getCity() != null  && !sales.getPartner().getCity().isEmpty()) {
                            receipt.append(sales.getPartner().getCity());
                            receipt.append("\n");

                        }
                        if(sales.getPartner().getState() != null  && !sales.getPartner().getState().isEmpty()) {
                            receipt.append(sales.getPartner().getState());
                            receipt.append("\n");

                        }
                        if(sales.getPartner().getCountry() != null  && !sales.getPartner().getCountry().isEmpty()) {
                            receipt.append(sales.getPartner().getCountry());
                            receipt.append("\n");

                        }
                        if(sales.getPartner().getPostal() != null  && !sales.getPartner().getPostal().isEmpty()) {
                            receipt.append(sales.getPartner().getPostal());
                            receipt.append("\n");

                        }
                    }
                }

                receipt.append(repeat("=", 32));
                receipt.append("\n");

                if(duplicate) {
                    String text = "* * * " + app.getResources().getString(R.string.duplicate)+ " * * *";
                    // The banner is 12 characters plus the resource word: a nine-letter word gives
                    // 21 characters, left 11, and 5 leading spaces after integer division. A
                    // banner longer than 32 makes left negative, and repeat then adds no padding.
                    int left = 32 -  text.length();
                    receipt.append(repeat(" ", left / 2));
                    receipt.append("* * * ");
                    receipt.append(app.getResources().getString(R.string.duplicate));
                    receipt.append(" * * *");
                    receipt.append("\n");
                    receipt.append(repeat("=", 32));
                    receipt.append("\n");
                }

                // Each sale line prints an optional item code, the wrapped description, a quantity
                // x price row with the gross amount right-aligned, then discount, tax and note
                // rows when present.
                for(Sales.Line line : sales.getLines()) {
                    if (app.isPrintItemCode()) {
                        receipt.append(line.getArticle().getItemCode());
                        receipt.append("\n");
                    }

                   String desc = line.getArticle().getDescription();

                    // wrap the description at the 32-character paper width
                    while(desc.length() > 0) {
                        // A 70-character description yields rows of 32, 32 and 6. The exactly-32
                        // and shorter branches both print the rest and end the loop, and an empty
                        // description prints no row at all.
                        if(desc.length() > 32) {
                            String frag =  desc.substring(0, 32);
                            desc = desc.substring(32);
                            receipt.append(frag);
                            receipt.append("\n");

                        }else if(desc.length() == 32) {
                            receipt.append(desc);
                            receipt.append("\n");
                            desc = "";
                        }else {
                            receipt.append(desc);
                            receipt.append("\n");
                            desc = "";
                        }
                    }

                    String text = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    // The padding is gapSpace minus the total's length. A 20-character row text
                    // and a 6-character total give 6 spaces, filling the line to 32. If text and
                    // total together exceed 32, the count goes negative, repeat returns an empty
                    // string, and the row runs past the width.
                    int gapSpace = 32 -  text.length();
                    String lineTotal =app.getAmountFormat().format(line.getGrossAmount());
                    receipt.append(text + repeat(" ", gapSpace - lineTotal.length()) + lineTotal);
                    receipt.append("\n");

                    // The comparison with zero is exact, so any non-zero discount or tax gets its
                    // own row; these rows are left-aligned and not padded.
                    if (line.getDiscount() != 0) {
                        text = app.getResources().getString(R.string.discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";

                        receipt.append(text);
                        receipt.append("\n");
                    }
                    if (line.getTax() != 0) {
                        text = app.getResources().getString(R.string.tax) + ": " + app.getAmountFormat().format(line.getTax());
                        receipt.append(text);
                        receipt.append("\n");
                    }
                    if(app.isPrintNote()) {
                        if (line.getNote()!=null && !line.getNote().isEmpty()) {
                            text = "*) " + line.getNote();

                            // The note, including its '*) ' prefix, is wrapped at 32 characters in
                            // the same way as the description.
                            while(text.length() > 0) {
                                if(text.length() > 32) {
                                    String frag =  text.substring(0, 32);
                                    text = text.substring(32);
                                    receipt.append(frag);
                                    receipt.append("\n");
                                }else {
                                    receipt.append(text);
                                    receipt.append("\n");
                                    text = "";
                                }
                            }

                        }
                    }
                }

                receipt.append(repeat("=", 32));
                receipt.append("\n");

                // The 0.0001 tolerance treats gross and net amounts that are nearly equal as
                // having no discount. The subtotal row appears only when a discount or tax row
                // will follow, so a plain sale goes straight to the total.
                if(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
                    String subtotalLabel = app.getResources().getString(R.string.subtotal) + ": ";
                    int gapSpace = 32 -  subtotalLabel.length();
                    String amount =app.getAmountFormat().format(sales.getGrossAmount());
                    receipt.append(subtotalLabel  + repeat(" ", gapSpace - amount.length()) +amount);
                    receipt.append("\n");
                }

                if(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
                    String discountLabel = app.getResources().getString(R.string.discount) + ": ";
                    int gapSpace = 32 -  discountLabel.length();
                    // The discount is derived as gross minus net: a gross of 100 and a net of 90
                    // prints 10.
                    String amount =app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                    receipt.append(discountLabel + repeat(" ",gapSpace - amount.length()) +amount);
                    receipt.append("\n");
                }

                if(Math.abs(sales.getTax()) >= 0.0001) {
                    String taxLabel = app.getResources().getString(R.string.tax) + ": ";

                    int gapSpace = 32 -  taxLabel.length();
                    String amount =app.getAmountFormat().format(sales.getTax());
                    receipt.append(taxLabel + repeat(" ", gapSpace - amount.length()) + amount);
                    receipt.append("\n");
                }

                String totalLabel = app.getResources().getString(R.string.total) + ": ";

                int gapSpace = 32 -  totalLabel.length();
                // The total carries the currency prefix, so the padding counts currency, space and
                // amount. With the label 'Total: ' (7 characters) and '$ 12.50' (7 characters), 18
                // spaces fill the row to 32.
                String totalAmount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                receipt.append(totalLabel + repeat(" ", gapSpace - totalAmount.length()) + totalAmount);
                receipt.append("\n");

                String itemsLabel = app.getResources().getString(R.string.items) + ": ";

                String quantity =app.getQuantityFormat().format(sales.getTotalQuantity());
                // The item count is not right-aligned; a single space separates the label and the
                // quantity.
                receipt.append(itemsLabel + repeat(" ", 1) + quantity);
                receipt.append("\n");


                Payment payment = sales.getPayment();

                // Only the exact type string CASH gets tendered and change rows; every other type
                // is printed as a card payment. A null payment throws here, and the exception goes
                // to the catch below.
                if("CASH".equals(payment.getType())) {

                    String tenderedLabel = app.getResources().getString(R.string.tendered) + ": ";

                    gapSpace = 32 -  tenderedLabel.length();
                    String tenderAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    receipt.append(tenderedLabel + repeat(" ", gapSpace - tenderAmount.length()) + tenderAmount);
                    receipt.append("\n");

                    String changeLabel = app.getResources().getString(R.string.change) + ": ";

                    gapSpace = 32 -  changeLabel.length();
                    String changeAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                    receipt.append(changeLabel + repeat(" ", gapSpace - changeAmount.length()) + changeAmount);
                    receipt.append("\n");
                }else {

                    String paidLabel = app.getResources().getString(R.string.paid) + ": ";

                    gapSpace = 32 -  paidLabel.length();
                    String paidAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    receipt.append(paidLabel + repeat(" ", gapSpace - paidAmount.length()) + paidAmount);
                    receipt.append("\n");

                    String cardnameLabel = app.getResources().getString(R.string.card_name) + ": ";

                    gapSpace = 32 -  cardnameLabel.length();
                    String cardname = payment.getCardname();
                    receipt.append(cardnameLabel + repeat(" ", gapSpace - cardname.length()) + cardname);
                    receipt.append("\n");

                    String cardNoLabel = app.getResources().getString(R.string.card_number) + ": ";

                    gapSpace = 32 -  cardNoLabel.length();
                    // Only the first four characters of the card number are shown.
                    // '1234567812345678' prints 1234-xxxx-xxxx-xxxx, while a two-character number
                    // prints both characters before the mask. The bound on size keeps substring
                    // within range.
                    int size = 4;
                    if(payment.getCardno().length() < 4) {
                        size = payment.getCardno().length();
                    }
                    String cardNum = payment.getCardno().substring(0, size) + "-xxxx-xxxx-xxxx";
                    receipt.append(cardNoLabel + repeat(" ", gapSpace - cardNum.length()) + cardNum);
                    receipt.append("\n");
                }


                // A blank line separates the totals from the two closing messages. These are
                // centred with the same left/2 padding as the duplicate banner: a 9-character
                // message gets 11 spaces. The last message has no trailing newline.
                receipt.append("\n");
                String text = app.getResources().getString(R.string.thank_you);

                int left = 32 -  text.length();
                receipt.append(repeat(" ", left / 2));
                receipt.append(app.getResources().getString(R.string.thank_you));
                receipt.append("\n");

                text = app.getResources().getString(R.string.visit_again);

                left = 32 -  text.length();
                receipt.append(repeat(" ", left / 2));
                receipt.append(app.getResources().getString(R.string.visit_again));

                // The whole text is sent in a single write. getBytes() encodes it with the
                // platform default charset.
                BluetoothConnector.write(receipt.toString().getBytes());
                // The feed command follows the text directly, because the last message ends
                // without a newline.
                BluetoothConnector.write(PrinterCommands.feedLines(4));

                BluetoothConnector.close(context);
            }

        } catch(Exception e) {
            Log.e(getClass().getName(), e.getMessage() + "", e);
            BluetoothConnector.close(context);
            throw new RuntimeException(e);
        }
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    /**
     * The bitmap set here is recycled by print() after use, so the caller should not draw it again
     * afterwards.
     */
    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * Concatenates the pattern count times. A count of zero or less gives an empty string, so
     * negative padding from overlong rows adds nothing instead of failing.
     */
    public String repeat( String pattern, int count ) {
        StringBuffer tempBfr = new StringBuffer();
        for( int index = 1 ; index <= count; index++ ) {
            tempBfr.append( pattern );

        }
        return tempBfr.toString();
    }
}
