/*
 * Lays out a sale as a fixed 32-character-wide receipt and sends it over a Bluetooth
 * PrinterConnection. Configure it with setLogo and setShowTitle, then call print() once. That call
 * opens the connection and emits the logo, store block, document and customer data, each sale
 * line, totals, payment details and closing texts. After flushing, print() starts a thread that
 * closes the connection five seconds later. All widths are computed in characters against 32, with
 * repeat() producing the padding spaces. Printing options come from the application object.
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

import btprinter.PrinterCommands;
import btprinter.PrinterConnection;

public class SalesReceiptPrinterAlt {

    /**
     * Ownership passes to this object: print() recycles the bitmap once it has been sent and then
     * drops the reference.
     */
    private Bitmap logo;
    private boolean showTitle = false;
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Set to null by the delayed disconnect thread. Calling print() again afterwards fails at
     * connect() with an uncaught NullPointerException.
     */
    private PrinterConnection printer;
    private final Context context;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public SalesReceiptPrinterAlt(BluetoothDevice device, Sales sales, iReapApplication app, Context context){

        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new PrinterConnection();
        this.context = context;
    }

    /**
     * A failed connection is logged and nothing is printed. Exceptions during writing are logged
     * and, after the delayed disconnect has been scheduled, rethrown unchecked. The disconnect is
     * scheduled even when printing stopped part way.
     */
    public void print(){
        // When connect() returns false the else branch only logs, and print() returns normally to
        // its caller.
        if(printer.connect(device)){
            // Stays null on success. Otherwise it carries the wrapped exception until after the
            // disconnect thread has been started.
            RuntimeException failure = null;
            try {

                printer.initialize();
                printer.printLine("");

                // Needs both the logo setting and a non-null bitmap. The image is sent centred,
                // then alignment goes back to left for the text rows.
                if(app.isPrintLogo() && logo != null){

                    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                    printer.printImage(logo);
                    printer.sendCommand(PrinterCommands.LINE_FEED);
                    printer.sendCommand(PrinterCommands.ALIGN_LEFT);

                    // Guarded so an already recycled bitmap is not recycled again. If the logo
                    // setting is off, the bitmap stays in the field unrecycled.
                    if(!logo.isRecycled()){
                        logo.recycle();
                    }
                    logo = null;
                }

                if(!"".equals(app.getReceiptTitle())){
                    printer.printLine(app.getReceiptTitle());
                }

                printer.printLine(app.getStoreName());
                if(app.isPrintStoreAddress()){
                    // Store address parts each print on their own row, and null or empty parts are
                    // skipped without a blank row.
                    if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())){
                        printer.printLine(app.getStoreStreet());
                    }
                    if(app.getStoreCity() != null && !"".equals(app.getStoreCity())){
                        printer.printLine(app.getStoreCity());
                    }
                    if(app.getStoreState() != null && !"".equals(app.getStoreState())){
                        printer.printLine(app.getStoreState());
                    }
                    if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())){
                        printer.printLine(app.getStoreCountry());
                    }

                    if(app.getStorePhone() != null && !"".equals(app.getStorePhone())){
                        printer.printLine(app.getStorePhone());
                    }
                }

                // One full-width separator of 32 '=' characters, matching the column width used
                // for padding.
                printer.write("================================".getBytes());

                // Printed whenever the tax id setting is on, whatever the stored value holds.
                if(app.isPrintStoreTax()){
                    printer.printLine(app.getResources().getString(R.string.TaxId) + ": " + app.getStoreTax());
                }

                // Document date in the date format. The optional printed date uses the date-time
                // format with the moment of printing.
                printer.printLine(app.getResources().getString(R.string.DocDate) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if(app.isPrintedDate()){
                    printer.printLine(app.getResources().getString(R.string.PrintedDate) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.DocNum) + ": " + sales.getDocNum());
                // Without a partner the whole customer block is left out. With one, the address
                // parts are skipped individually when null or empty.
                if(sales.getPartner() != null){
                    printer.printLine(app.getResources().getString(R.string.Customer) + ": " + sales.getPartner().getName());
                    if(app.isPrintCustomerAddress()){
                        if(sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()){
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if(sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()){
                            printer.printLine(sales.getPartner().getCity());
                        }
                        if(sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()){
                            printer.printLine(sales.getPartner().getState());
                        }
                        if(sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()){
                            printer.printLine(sales.getPartner().getCountry());
                        }
                        if(sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()){
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }
                printer.write("================================".getBytes());

                if(this.showTitle){
                    String title = "* * * " + app.getResources().getString(R.string.Task) + " * * *";
                    // Only left padding is added. A 6-character label makes the title 18
                    // characters, giving (32 - 18) / 2 = 7 leading spaces, and odd remainders are
                    // dropped.
                    String titlePadding = repeat(" ", (32 - title.length()) / 2);
                    printer.printLine(titlePadding + title);
                    printer.write("================================".getBytes());
                }

                for(Sales.Line line: sales.getLines()){
                    if(app.isPrintItemCode()){
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    // Split the description into 32-character rows
                    String itemDescription = line.getArticle().getDescription();
                    // Pieces of exactly 32 characters use write() and a shorter final piece uses
                    // printLine(). For example, 40 characters print as 32 then 8, and exactly 32
                    // print as one write() row. An empty description prints nothing.
                    while(itemDescription.length() > 0){
                        if(itemDescription.length() > 32){
                            String p = itemDescription.substring(0, 32);
                            itemDescription = itemDescription.substring(32);
                            printer.write(p.getBytes());
                        }else if(itemDescription.length() == 32){
                            printer.write(itemDescription.getBytes());
                            itemDescription = "";
                        }else{
                            printer.printLine(itemDescription);
                            itemDescription = "";
                        }
                    }

                    // Left part "  qty uom x price", with the gross line amount pushed to column
                    // 32. "  1 KG x 10.00" is 14 characters, so with "10.00" the gap is 32 - 14 -
                    // 5 = 13 spaces.
                    String itemData = "  " + app.getQuantityFormat().format(line.getQuantity())
                            + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    int printableSpace = 32 - itemData.length();
                    String amount = app.getAmountFormat().format(line.getGrossAmount());
                    itemData += repeat(" ", printableSpace - amount.length()) + amount;
                    printer.write(itemData.getBytes());

                    // Line discount and line tax rows print only when their value is not exactly
                    // zero.
                    if(line.getDiscount() != 0){
                        String discount = app.getResources().getString(R.string.Discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(discount);
                    }

                    if(line.getTax() != 0){
                        String tax = app.getResources().getString(R.string.Tax) + ": " + app.getAmountFormat().format(line.getTax());
                        printer.printLine(tax);
                    }

                    // A line note is printed only when notes are enabled and the note is non-null
                    // and non-empty.
                    if(app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()){
                        String note = "*) " + line.getNote();
                        printer.printLine(note);
                    }

                }
                printer.write("================================".getBytes());
                // Subtotal appears only when there is a discount or a tax to explain the gap to
                // the total. Differences below 0.0001 count as zero, so rounding residue prints no
                // rows.
                if((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) || (Math.abs(sales.getTax()) >= 0.0001)){
                    String gross = app.getResources().getString(R.string.Subtotal) + ": ";
                    int printableSpace = 32 - gross.length();
                    String grossAmount = app.getAmountFormat().format(sales.getGrossAmount());
                    gross += repeat(" ", printableSpace - grossAmount.length()) + grossAmount;
                    printer.write(gross.getBytes());
                }

                // The document discount is derived as gross minus net, e.g. 50 and 45 give the
                // formatted 5.
                if(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001){
                    String discount = app.getResources().getString(R.string.Discount) + ": ";
                    int printableSpace = 32 - discount.length();
                    String discountAmount = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                    discount += repeat(" ", printableSpace - discountAmount.length()) + discountAmount;
                    printer.write(discount.getBytes());
                }

                if(Math.abs(sales.getTax()) >= 0.0001){
                    String tax = app.getResources().getString(R.string.Tax) + ": ";
                    int printableSpace = 32 - tax.length();
                    String taxAmount = app.getAmountFormat().format(sales.getTax());
                    tax += repeat(" ", printableSpace - taxAmount.length()) + taxAmount;
                    printer.write(tax.getBytes());
                }


                // The total row is unconditional. Its right-aligned text includes the currency, a
                // space and the amount.
                String total = app.getResources().getString(R.string.Total) + ": ";
                int printableSpace = 32 - total.length();
                String totalAmount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                total += repeat(" ", printableSpace - totalAmount.length()) + totalAmount;
                printer.write(total.getBytes());

                String qty = app.getResources().getString(R.string.Quantity) + ": ";
                printableSpace = 32 - qty.length();
                String quantity = app.getQuantityFormat().format(sales.getTotalQuantity());
                // The quantity follows the label after one space rather than being aligned to
                // column 32.
                qty += repeat(" ", 1) + quantity;
                printer.printLine(qty);

                Payment payment = sales.getPayment();
                String paymentStr,change;
                // The "CASH" comparison is exact and case-sensitive. Every other payment type,
                // null included, gets the card rows instead of paid and change.
                if("CASH".equals(payment.getType())){
                    paymentStr = app.getResources().getString(R.string.Payment) + ": ";
                    printableSpace = 32 - paymentStr.length();
                    String paymentAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    paymentStr += repeat(" ", printableSpace - paymentAmount.length()) + paymentAmount;
                    printer.write(paymentStr.getBytes());

                    change = app.getResources().getString(R.string.Changes) + ": ";
                    printableSpace = 32 - change.length();
                    String changeAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                    change += repeat(" ", printableSpace - changeAmount.length()) + changeAmount;
                    printer.write(change.getBytes());
                }else{
                    paymentStr = app.getResources().getString(R.string.Amount) + ": ";
                    printableSpace = 32 - paymentStr.length();
                    String paymentAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    paymentStr += repeat(" ", printableSpace - paymentAmount.length()) + paymentAmount;
                    printer.write(paymentStr.getBytes());

                    paymentStr = app.getResources().getString(R.string.CardName) + ": ";
                    printableSpace = 32 - paymentStr.length();
                    String cardName = payment.getCardname();
                    // Throws when the card name is null, which ends the receipt through the catch
                    // below.
                    paymentStr += repeat(" ", printableSpace - cardName.length()) + cardName;
                    printer.write(paymentStr.getBytes());

                    // Only the first four digits of the card number are printed
                    paymentStr = app.getResources().getString(R.string.CardNo) + ": ";
                    printableSpace = 32 - paymentStr.length();
                    // Keeps up to four leading characters, so "987654321" prints as
                    // "9876-xxxx-xxxx-xxxx" and "98" as "98-xxxx-xxxx-xxxx". A null card number
                    // throws.
                    String digits = payment.getCardno().length() < 4 ? payment.getCardno().substring(0, payment.getCardno().length()) : payment.getCardno().substring(0, 4);
                    String cardNo = digits + "-xxxx-xxxx-xxxx";
                    paymentStr += repeat(" ", printableSpace - cardNo.length()) + cardNo;
                    printer.write(paymentStr.getBytes());
                }

                // A full row of spaces between the payment block and the closing texts.
                String blankSpace = repeat(" ", 32);
                printer.write(blankSpace.getBytes());

                // Centred with (32 - length) / 2 leading spaces. A 24-character message gets 4,
                // and one of 32 characters or more gets none.
                printableSpace = 32 - app.getResources().getString(R.string.ThanksMessage).length();
                String leadingSpaces = repeat(" ", printableSpace / 2);
                String thanksMessage = leadingSpaces + app.getResources().getString(R.string.ThanksMessage);
                printer.printLine(thanksMessage);

                printableSpace = 32 - app.getResources().getString(R.string.PosMessage).length();
                leadingSpaces = repeat(" ", printableSpace / 2);
                thanksMessage = leadingSpaces + app.getResources().getString(R.string.PosMessage);
                printer.printLine(thanksMessage);

                // Two empty rows end the receipt before flush() sends the remaining output.
                printer.printLine("");
                printer.printLine("");
                printer.flush();

            }catch(Exception ex){
                // Unlike the message-only log elsewhere, this also logs the exception with its
                // stack trace before wrapping it for rethrow.
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()), ex);
                failure = new RuntimeException(ex);
            }

            // Disconnect from the printer after five seconds
            new Thread(new Runnable() {
                // Keeps the connection open about five seconds after print() returns. If the sleep
                // is interrupted, the exception is swallowed and the disconnect runs at once.
                public void run() {
                    try {
                        Thread.sleep(5000);
                    }catch (Exception ex){

                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();
            if (failure != null) throw failure;

        }else{
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * Builds str repeated repeat times. A count of zero or less yields an empty string, so rows
     * whose label and value exceed 32 characters get no padding and print wider than 32.
     */
    public String repeat(String str, int repeat ){
        final StringBuffer buffer = new StringBuffer();
        for(int i=1 ; i<= repeat ; i++){
            buffer.append(str);
        }
        return buffer.toString();
    }
}
