/*
 * Formats a sales document into a 32-column text receipt and streams it to a Bluetooth printer
 * through PrinterConnection. Callers set the logo and title flag, then call print() once. print()
 * connects and writes, in order, the logo, store header, document and customer details, one block
 * per sale line, totals, payment rows and closing messages. It then flushes and leaves a
 * background thread to disconnect five seconds later. Column layout is done by hand: labels sit on
 * the left and amounts are pushed to column 32 with spaces from repeat(). Settings and formats
 * come from the application object, and figures come from the Sales model.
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

public class SalesReceiptPrinter2 {

    /**
     * Set through setLogo before print(). print() recycles the bitmap after sending it and clears
     * this field, so the caller must not use it afterwards.
     */
    private Bitmap logo;
    private boolean showTitle = false;
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Not final because the disconnect thread sets it to null. A later print() on the same object
     * then throws a NullPointerException at connect(), which sits outside the try.
     */
    private PrinterConnection printer;
    private final Context context;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");

    public SalesReceiptPrinter2(BluetoothDevice device, Sales sales, iReapApplication app, Context context){

        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new PrinterConnection();
        this.context = context;
    }

    /**
     * If the connection fails, this logs and prints nothing. Any exception while writing is logged
     * and, after the delayed disconnect has been scheduled, rethrown unchecked so the calling task
     * reports the failure. The disconnect is scheduled whether or not the receipt finished.
     */
    public void print(){
        // A false result goes straight to the else branch, so no exception reaches the caller in
        // that case.
        if(printer.connect(device)){
            // Holds the wrapped exception so it is thrown only after the disconnect thread below
            // has been started.
            RuntimeException failure = null;
            try {
                printer.initialize();
                printer.printLine("");

                // The logo is printed only when the setting allows it and a bitmap was loaded.
                // Alignment switches to centre for the image and back to left, so the text rows
                // that follow start at the left margin.
                if(app.isPrintLogo() && logo != null){

                    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                    printer.printImage(logo);
                    printer.sendCommand(PrinterCommands.LINE_FEED);
                    printer.sendCommand(PrinterCommands.ALIGN_LEFT);

                    // The isRecycled check avoids recycling a bitmap twice. When the logo setting
                    // is off, the bitmap is left unrecycled and kept in the field.
                    if(!logo.isRecycled()){
                        logo.recycle();
                    }
                    logo = null;
                }

                if(!"".equals(app.getReceiptTitle())){
                    printer.printLine(app.getReceiptTitle());
                }

                printer.printLine(app.getStoreName());
                // Each address part gets its own row and is left out when null or empty, so a
                // missing part leaves no blank row.
                if(app.isPrintStoreAddress()){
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

                // Thirty-two '=' characters fill one full row, the same width used for every
                // padded line below.
                printer.write("================================".getBytes());

                if(app.isPrintStoreTax()){
                    // The tax id row prints whenever the setting is on, even if the stored value
                    // is empty.
                    printer.printLine(app.getResources().getString(R.string.TaxId) + ": " + app.getStoreTax());
                }

                // The document date uses the date-only format. The optional printed date uses the
                // date-time format with the current time.
                printer.printLine(app.getResources().getString(R.string.DocDate) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if(app.isPrintedDate()){
                    printer.printLine(app.getResources().getString(R.string.PrintedDate) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.DocNum) + ": " + sales.getDocNum());
                // Customer rows appear only when the sale has a partner. Its address parts follow
                // the same null-or-empty skipping as the store address.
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
                    // Centred by left padding only. With a 4-character label the title is 6 + 4 +
                    // 6 = 16 characters, so (32 - 16) / 2 = 8 spaces go in front. An odd remainder
                    // is dropped.
                    String title = "* * * " + app.getResources().getString(R.string.Task) + " * * *";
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
                    // Full 32-character rows go through write() and only a shorter last piece goes
                    // through printLine(). A 70-character description gives rows of 32, 32 and 6.
                    // Exactly 64 characters gives two write() rows and no printLine(). An empty
                    // description prints nothing.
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

                    // The quantity row is indented two spaces, and the line amount is
                    // right-aligned at column 32. For "  2 PCS x 1.50" (14 characters) and amount
                    // "3.00", 32 - 14 - 4 = 14 spaces go between them.
                    String itemData = "  " + app.getQuantityFormat().format(line.getQuantity())
                            + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    int printableSpace = 32 - itemData.length();
                    String amount = app.getAmountFormat().format(line.getGrossAmount());
                    itemData += repeat(" ", printableSpace - amount.length()) + amount;
                    printer.write(itemData.getBytes());

                    // Per-line discount and tax are compared with zero exactly, unlike the
                    // document totals below, which use a 0.0001 tolerance.
                    if(line.getDiscount() != 0){
                        String discount = app.getResources().getString(R.string.Discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(discount);
                    }

                    if(line.getTax() != 0){
                        String tax = app.getResources().getString(R.string.Tax) + ": " + app.getAmountFormat().format(line.getTax());
                        printer.printLine(tax);
                    }

                    if(app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()){
                        String note = "*) " + line.getNote();
                        printer.printLine(note);
                    }

                }
                printer.write("================================".getBytes());
                // The subtotal row is shown only when there is a document discount (gross minus
                // net) or a tax. The 0.0001 tolerance keeps floating-point residue such as 1e-9
                // from producing zero-valued rows.
                if((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) || (Math.abs(sales.getTax()) >= 0.0001)){
                    String gross = app.getResources().getString(R.string.Subtotal) + ": ";
                    int printableSpace = 32 - gross.length();
                    String grossAmount = app.getAmountFormat().format(sales.getGrossAmount());
                    gross += repeat(" ", printableSpace - grossAmount.length()) + grossAmount;
                    printer.write(gross.getBytes());
                }

                // The discount is printed as gross minus net: gross 100 and net 90 give a row
                // ending in the formatted 10.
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


                // The total row always prints, with the currency in front of the amount. The
                // currency and its space count toward the 32-column padding.
                String total = app.getResources().getString(R.string.Total) + ": ";
                int printableSpace = 32 - total.length();
                String totalAmount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                total += repeat(" ", printableSpace - totalAmount.length()) + totalAmount;
                printer.write(total.getBytes());

                String qty = app.getResources().getString(R.string.Quantity) + ": ";
                printableSpace = 32 - qty.length();
                String quantity = app.getQuantityFormat().format(sales.getTotalQuantity());
                // The quantity total is not right-aligned; it follows the label after a single
                // space.
                qty += repeat(" ", 1) + quantity;
                printer.printLine(qty);

                Payment payment = sales.getPayment();
                String paymentStr,change;
                // Only a type exactly equal to "CASH" gets the paid and change rows. Any other
                // type, including null, takes the card branch and prints amount, card name and
                // card number.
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
                    // A null card name or card number throws here, and the catch below turns that
                    // into a failure of the whole print.
                    paymentStr += repeat(" ", printableSpace - cardName.length()) + cardName;
                    printer.write(paymentStr.getBytes());

                    // Only the first four digits of the card number are printed
                    paymentStr = app.getResources().getString(R.string.CardNo) + ": ";
                    printableSpace = 32 - paymentStr.length();
                    // Takes at most the first four characters. "1234567890123456" prints as
                    // "1234-xxxx-xxxx-xxxx", and "12" prints as "12-xxxx-xxxx-xxxx".
                    String digits = payment.getCardno().length() < 4 ? payment.getCardno().substring(0, payment.getCardno().length()) : payment.getCardno().substring(0, 4);
                    String cardNo = digits + "-xxxx-xxxx-xxxx";
                    paymentStr += repeat(" ", printableSpace - cardNo.length()) + cardNo;
                    printer.write(paymentStr.getBytes());
                }

                // A row of 32 spaces separates the payment block from the closing messages.
                String blankSpace = repeat(" ", 32);
                printer.write(blankSpace.getBytes());

                // Both closing messages are centred the same way. A 20-character message gets (32
                // - 20) / 2 = 6 leading spaces, and one longer than 32 gets none.
                printableSpace = 32 - app.getResources().getString(R.string.ThanksMessage).length();
                String leadingSpaces = repeat(" ", printableSpace / 2);
                String thanksMessage = leadingSpaces + app.getResources().getString(R.string.ThanksMessage);
                printer.printLine(thanksMessage);

                printableSpace = 32 - app.getResources().getString(R.string.PosMessage).length();
                leadingSpaces = repeat(" ", printableSpace / 2);
                thanksMessage = leadingSpaces + app.getResources().getString(R.string.PosMessage);
                printer.printLine(thanksMessage);

                // Two empty rows follow the last message before flush() pushes out the buffered
                // output.
                printer.printLine("");
                printer.printLine("");
                printer.flush();

            }catch(Exception ex){
                // Only the message is logged, without the stack trace. The exception is kept and
                // rethrown wrapped once the disconnect is scheduled.
                Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()));
                failure = new RuntimeException(ex);
            }

            // Disconnect from the printer after five seconds
            new Thread(new Runnable() {
                // Runs on its own thread, so print() returns at once while the connection stays
                // open for about five seconds. An interrupted sleep is ignored and the disconnect
                // happens early.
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
     * Returns str joined repeat times. Zero or a negative count gives an empty string, so a label
     * plus amount wider than 32 characters is joined with no gap and the row runs past 32 columns.
     */
    public String repeat(String str, int repeat ){
        final StringBuffer buffer = new StringBuffer();
        for(int i=1 ; i<= repeat ; i++){
            buffer.append(str);
        }
        return buffer.toString();
    }
}
