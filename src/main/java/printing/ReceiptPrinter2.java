/*
 * Builds a 32-column text receipt for one sale and sends it over a Bluetooth printer connection.
 * print connects, then writes in fixed order: the optional logo, the store header, document and
 * customer details, an optional copy banner, each sale line, the totals, the payment details and
 * two centred footer titles, and then flushes. Flags on iReapApplication decide which optional
 * parts appear, and setCopyMode and setLogo must be called before print. Whether printing succeeds
 * or fails, a separate thread closes the connection five seconds later, and an exception raised
 * while printing is rethrown wrapped in a RuntimeException.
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

import printers.PrinterCommands;
import printers.PrinterConnection;

public class ReceiptPrinter2 {

    private final BluetoothDevice device;
    private final Sales sales;

    private final iReapApplication app;
    /**
     * Set through setCopyMode before print. When true, a centred copy banner row and a separator
     * follow the header.
     */
    private boolean copyMode = false;

    /**
     * Opened by print and later closed and set to null by the delayed thread, so each instance
     * serves a single print call.
     */
    private PrinterConnection printer;
    private final DecimalFormat amountFormat = new DecimalFormat("##.##");

    /**
     * Supplied by setLogo. print recycles the bitmap and drops the reference once it is printed,
     * so the caller gives up the bitmap.
     */
    private Bitmap logo;

    public ReceiptPrinter2(BluetoothDevice newDevice, Sales sales, iReapApplication app) {
        this.device = newDevice;
        this.sales = sales;
        this.app = app;
        printer = new PrinterConnection();
    }

    public void print() {
       // When connect returns false, print only logs and returns without throwing.
       if (printer.connect(device)) {
           // Holds an exception from the printing steps so it is rethrown only after the
           // disconnect thread has been started.
           RuntimeException failure = null;
           try {
               printer.initialize();
               printer.printLine( "");

               // The logo is printed centred, then alignment is reset to left for the text that
               // follows, and a line feed separates the logo from the header.
               if (app.isPrintLogo() && logo != null) {
                    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                    printer.printBitmap(logo);
                    printer.sendCommand(PrinterCommands.ALIGN_LEFT);
                    printer.sendCommand(PrinterCommands.FEED_LINE);

                    // The check keeps recycle from being called on a bitmap that is already
                    // recycled.
                    if (!logo.isRecycled()) {
                        logo.recycle();
                    }
                    logo = null;
                }

                // Only an exactly empty title is skipped; a null title is not equal to the empty
                // string and goes on to printLine.
                if (!"".equals(app.getReceiptTitle())) {
                   printer.printLine(app.getReceiptTitle());
                }
                printer.printLine(app.getStoreName());
                // Each store address part gets its own row, and only when it is non-null and
                // non-empty.
                if(app.isPrintStoreAddress()){
                    if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))  {{ printer.printLine(app.getStoreStreet()); }}
                    if(app.getStoreCity() != null && !"".equals(app.getStoreCity()))      {{ printer.printLine(app.getStoreCity()); }}
                    if(app.getStoreState() != null && !"".equals(app.getStoreState()))    {{ printer.printLine(app.getStoreState()); }}
                    if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))  {{ printer.printLine(app.getStoreCountry()); }}
                    if(app.getStorePhone() != null && !"".equals(app.getStorePhone()))    {{ printer.printLine(app.getStorePhone()); }}
                }

               // The separator is exactly 32 characters, a full row, and is sent with write rather
               // than printLine.
               printer.write("================================".getBytes());
                if(app.isPrintStoreTax()){
                    printer.printLine(app.getResources().getString(R.string.taxid) + ": " + app.getStoreTax());
                }
               // The row with the sales_ref label shows the sale's document date in the app date
               // format. The date row below shows the current time instead, and only when that
               // option is on.
               printer.printLine(app.getResources().getString(R.string.sales_ref) + ": " + app.getDateFormat().format(sales.getDocDate()));
               if(app.isPrintedDate()){
                   printer.printLine(app.getResources().getString(R.string.date) + ": " + app.getDateTimeFormat().format(new Date()));
               }
               printer.printLine(app.getResources().getString(R.string.ref) + ": " + sales.getDocNum());
               // Customer rows appear only when the sale has a partner. Address parts follow only
               // if that option is on, each only when non-null and non-empty.
               if(sales.getPartner() != null){
                   printer.printLine(app.getResources().getString(R.string.customer) + ": " + sales.getPartner().getName());
                   if(app.isPrintCustomerAddress()){
                        if(sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) { printer.printLine( sales.getPartner().getAddress()); }
                        if(sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) { printer.printLine(sales.getPartner().getCity()); }
                        if(sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()){ printer.printLine(sales.getPartner().getState()); }
                        if(sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()){ printer.printLine(sales.getPartner().getCountry());}
                        if(sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()){  printer.printLine(sales.getPartner().getPostal());}
                    }
              }
               printer.write("================================".getBytes());
               // Centres the banner in 32 columns. With a four-character copy text the banner is
               // 16 long, so width is 16 and pad is 8. Integer division drops a half column on odd
               // widths, and a banner of 32 or more gets no padding because repeat returns an
               // empty string for counts below 1.
               if (copyMode) {
                   String title = "* * * " + app.getResources().getString(R.string.copy) + " * * *";
                   int width = 32 - title.length();
                   int pad = width / 2;
                   printer.printLine(repeat(" ", pad) + title);
                   printer.write("================================".getBytes());
               }
                // For each line: the optional item code, the wrapped description, a quantity row,
                // then discount, tax and note rows when present.
                for (Sales.Line line : sales.getLines()) {
                    if(app.isPrintItemCode()){
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    // wrap the description into 32-column lines
                    String description = line.getArticle().getDescription();
                    // Example: a 70-character description is written as 32 characters, then 32
                    // more, then the last 6 through printLine. A 64-character description ends in
                    // the exactly-32 branch. Full 32-column pieces go out with write and shorter
                    // remainders with printLine; an empty description prints nothing.
                    while (description.length() > 0) {
                        if (description.length() > 32) {
                            String cell = description.substring(0, 32);
                            description = description.substring(32);
                            printer.write(cell.getBytes());
                        } else if (description.length() == 32) {
                            printer.write(description.getBytes());
                            description = "";
                        } else {
                            printer.printLine(description);
                            description = "";
                        }
                    }

                    // Indented by two spaces, with the gross amount flush right. Example: "  2 pcs
                    // x 5.00" is 14 characters, so pad is 18, and a cell of "10.00" gets 13 spaces
                    // before it, making 32.
                    String qtyPrice = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " +
                                      line.getArticle().getUom() + " x " +
                                      app.getAmountFormat().format(line.getPrice());
                    int pad = 32 - qtyPrice.length();
                    String cell = app.getAmountFormat().format(line.getGrossAmount());
                    qtyPrice = qtyPrice + repeat(" ", pad-cell.length()) + cell;
                    printer.write(qtyPrice.getBytes());

                    // Discount and tax rows print only for non-zero values. These checks compare
                    // exactly, not with a tolerance.
                    if (line.getDiscount() != 0) {
                        String discount = app.getResources().getString(R.string.discount) + " (" +
                                app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(discount);
                    }

                    if (line.getTax() != 0) {
                        String tax = app.getResources().getString(R.string.tax) + ": " +
                                app.getAmountFormat().format(line.getTax());
                        printer.printLine(tax);
                    }
                    if(app.isPrintNote()){
                    if (line.getNote() != null && !line.getNote().isEmpty()) {
                        String note = "*) " + line.getNote();
                        printer.printLine(note);
                        }
                    }
                }
               printer.write("================================".getBytes());
               // A tolerance of 0.0001 treats tiny floating-point differences as zero. The gross
               // total row prints only when a discount row or a tax row can follow it.
               if ( Math.abs(sales.getGrossAmount()-sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
                   String discount = app.getResources().getString(R.string.totalGross) + ": ";
                   int pad = 32 - discount.length();
                   String cell = app.getAmountFormat().format(sales.getGrossAmount());
                   // Label, padding and value add up to 32 columns. If the value is wider than the
                   // padding, repeat gets a negative count and adds nothing, so the row runs past
                   // 32.
                   discount = discount + repeat(" ", pad-cell.length()) + cell;
                   printer.write(discount.getBytes());
               }
               if ( Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001)  {
                   String discount = app.getResources().getString(R.string.discount) + ": ";
                   int pad = 32 - discount.length();
                   // The discount shown is the sale's gross amount minus its net amount.
                   String cell = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                   discount = discount + repeat(" ", pad-cell.length()) + cell;
                   printer.write(discount.getBytes());
               }
               if (Math.abs(sales.getTax()) >= 0.0001) {
                   String tax = app.getResources().getString(R.string.tax) + ": ";
                   int pad = 32 - tax.length();
                   String cell = app.getAmountFormat().format(sales.getTax());
                   tax = tax + repeat(" ", pad-cell.length()) + cell;
                   printer.write(tax.getBytes());
               }
               String total = app.getResources().getString(R.string.total) + ": ";
               int pad = 32 - total.length();
               // The total carries the currency prefix. Example: a 7-character label leaves 25
               // columns, so a 9-character cell gets 16 spaces.
               String cell = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
               total = total + repeat(" ", pad-cell.length()) + cell;
               printer.write(total.getBytes());

               String items = app.getResources().getString(R.string.items) + ": ";
               int pad2 = 32 - items.length();
               cell = app.getQuantityFormat().format(sales.getTotalQuantity());
               // The item count follows its label after a single space and is not right-aligned.
               items = items + repeat(" ", 1) + cell;
               printer.printLine(items);

               // payment details
               Payment payment = sales.getPayment();
               // Only a type of exactly CASH prints the paid and change rows. Any other type
               // prints the authorised amount, the card name and the tail of the card number.
               if ("CASH".equals(payment.getType())) {
                   String paid = app.getResources().getString(R.string.paid) + ": ";
                   int pad3 = 32 - paid.length();
                   String cellPaid = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                   paid = paid + repeat(" ", pad3-cellPaid.length()) + cellPaid;
                   printer.write(paid.getBytes());

                   String changes = app.getResources().getString(R.string.changes) + ": ";
                   int pad5 = 32 - changes.length();
                   String cellChange = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                   changes = changes + repeat(" ", pad5-cellChange.length()) + cellChange;
                   printer.write(changes.getBytes());
               }else{
                   String paid = app.getResources().getString(R.string.auth) + ": ";
                   int pad3 = 32 - paid.length();
                   String cellPaid = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                   paid = paid + repeat(" ", pad3-cellPaid.length()) + cellPaid;
                   printer.write(paid.getBytes());

                   String cardName = app.getResources().getString(R.string.card) + ": ";
                   int pad4 = 32 - cardName.length();
                   String cellCardName = payment.getCardname();
                   cardName = cardName + repeat(" ", pad4-cellCardName.length()) + cellCardName;
                   printer.write(cardName.getBytes());

                   String cardNo = app.getResources().getString(R.string.last4digit) + ": ";
                   int pad5 = 32 - cardNo.length();
                   // Keeps at most the last four characters. Example: 9876543210 gives 3210, and a
                   // number shorter than four characters is printed whole.
                   int last4digitLength = (payment.getCardno().length() < 4) ? payment.getCardno().length() :4;
                   String cellCardNo = payment.getCardno().substring(payment.getCardno().length() - last4digitLength) + "";
                   cardNo = cardNo + repeat(" ", pad5-cellCardNo.length()) + cellCardNo;
                   printer.write(cardNo.getBytes());
               }

                // A blank 32-column row, then both footer titles centred by half the leftover
                // width, then four blank rows before the flush.
                printer.write(repeat(" ", 32).getBytes());
                String title = repeat(" ", (32 - app.getResources().getString(R.string.title1).length()) / 2);
                printer.printLine(title + app.getResources().getString(R.string.title1));
                title = repeat(" ", (32 - app.getResources().getString(R.string.title2).length()) / 2);
                printer.printLine(title + app.getResources().getString(R.string.title2));
                printer.printLine(repeat(" ", 32));
                printer.printLine(repeat(" ", 32));
                printer.printLine(repeat(" ", 32));
                printer.printLine(repeat(" ", 32));
                printer.flush();
            } catch (Exception e) {
                // The exception is logged and kept so the connection still gets its delayed close
                // before the exception propagates.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                failure = new RuntimeException(e);
            }

            // wait 5 seconds before disconnecting the printer
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The sleep runs on its own thread, so print returns without waiting. If
                        // the sleep is interrupted, the wait ends early and close still runs.
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    }
                    printer.close();
                    printer = null;
                }
            }).start();
            // Rethrown only after the close thread has started, so the connection is closed on
            // both paths.
            if (failure != null) throw failure;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    public void setCopyMode(boolean copy) {
        copyMode = copy;
    }

    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * Appends the string number times. A count of zero or less gives an empty string, which the
     * alignment code relies on when a value is too wide.
     */
    public String repeat(String string, int number) {
        StringBuffer stringBuffer = new StringBuffer();
        for(int i=1; i<=number; i++) {
            stringBuffer.append(string);
        }
        return stringBuffer.toString();
    }
}
