/*
 * Lays out a sale as a plain-text receipt 31 columns wide and sends it line by line through a
 * BluetoothPrinterService. print() connects to the given device, prints logo, header, store and
 * customer details, one block per sale line, totals, payment and footer, and then cuts the paper.
 * A failed connect is only logged, while an exception during printing is logged and rethrown as a
 * RuntimeException. After any successful connect, a background thread disconnects the service five
 * seconds later and clears the field. setCopyMode and setLogo must be called before print().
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
import java.util.Iterator;

import bluetooth.BluetoothPrinterService;
import bluetooth.PrinterCommands;

public class BluetoothImageReceiptPrinter {
    private final DecimalFormat amountFormat = new DecimalFormat("##.##");
    private final BluetoothDevice device;
    private final Sales sales;
    private final iReapApplication app;
    /**
     * Created in the constructor and set to null by the disconnect thread that print() starts,
     * which is why the field is not final.
     */
    private BluetoothPrinterService printer;
    private boolean copyMode = false;
    /**
     * Once set, the bitmap belongs to this printer: print() recycles it after drawing it, so a
     * caller must not use the bitmap it passed in afterwards.
     */
    private Bitmap logo;

    public BluetoothImageReceiptPrinter(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new BluetoothPrinterService();
    }

    /**
     * Right-aligned rows below pad with 31 minus the label length minus the value length in
     * spaces, so the value ends in column 31. When the text is wider than that, repeat gets a
     * negative count and adds nothing, and the row runs past the width.
     */
    public void print() {
        if (printer.connect(device)) {
            RuntimeException failure = null;
            try {
                printer.initialize();
                printer.printLine("");
                if (app.isPrintLogo() && logo != null) {
                    // The logo is centered, then left alignment and the normal font are restored
                    // so the text that follows is not centered.
                    printer.sendCommand(PrinterCommands.ALIGN_CENTER);
                    printer.printImage(logo);
                    printer.sendCommand(PrinterCommands.ALIGN_LEFT);
                    printer.sendCommand(PrinterCommands.FONT_NORMAL);

                    // Recycling frees the bitmap's pixel memory; clearing the field means a later
                    // print() on this instance has no logo to print.
                    if (!logo.isRecycled()) {
                        logo.recycle();
                    }
                    logo = null;
                }

                // The title is left out only when it is exactly the empty string.
                if (!"".equals(app.getReceiptTitle())) {
                    printer.printLine(app.getReceiptTitle());
                }
                printer.printLine(app.getStoreName());
                // Each address part gets its own line and is left out when null or empty, so
                // missing parts leave no blank lines.
                if (app.isPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.printLine(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.printLine(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.printLine(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.printLine(app.getStoreCountry());
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.printLine(app.getStorePhone());
                    }
                }
                printer.printLine("===============================");
                if (app.isPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.label_invoice_taxno) + ": " + app.getStoreTax());
                }
                // The document date uses the app's date format; the optional printed-date row uses
                // the date-time format with the current time.
                printer.printLine(app.getResources().getString(R.string.sales_date) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if (app.isPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.groupheader_printed_date) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.sales_ref) + ": " + sales.getDocNum());
                // The customer name and its optional address lines appear only when the sale has a
                // partner.
                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.sales_customer) + ": " + sales.getPartner().getName());
                    if (app.isPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                            printer.printLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                            printer.printLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                            printer.printLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }
                printer.printLine("===============================");
                if (copyMode) {
                    String buffer = "* * * " + app.getResources().getString(R.string.label_copy) + " * * *";
                    // Centering: with a four-letter label such as COPY, the text "* * * COPY * *
                    // *" is 16 characters, so (31 - 16) / 2 = 7 spaces go in front. A label wider
                    // than the paper gives a negative count and no spaces.
                    buffer = repeat(" ", (31 - buffer.length()) / 2) + "* * * " + app.getResources().getString(R.string.label_copy) + " * * *";
                    printer.printLine(buffer);
                    printer.printLine("===============================");
                }
                // Each sale line prints an optional item code, the wrapped description, a
                // quantity-times-price row with the gross amount on the right, and then discount,
                // tax and note rows when present.
                Iterator<Sales.Line> it = sales.getLines().iterator();
                while (it.hasNext()) {
                    Sales.Line line = it.next();
                    if (app.isPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }

                    // Wrap the description at the 31-column paper width
                    String buffer = line.getArticle().getDescription();
                    // A 70-character description prints as rows of 31, 31 and 8 characters; an
                    // empty one prints no row.
                    while (buffer.length() > 0) {
                        String subString = buffer;
                        if (buffer.length() > 31) {
                            subString = buffer.substring(0, 31);
                            buffer = buffer.substring(31);
                        } else {
                            buffer = "";
                        }
                        printer.printLine(subString);
                    }
                    String lineBuffer = "  "
                            + app.getQuantityFormat().format(line.getQuantity())
                            + " " + line.getArticle().getUom()
                            + " x " + app.getAmountFormat().format(line.getPrice());
                    String amountBuffer = app.getAmountFormat().format(line.getGrossAmount());
                    int additionalSpace = 31 - lineBuffer.length();
                    // Example: "  2 pcs x 15" is 12 characters and the amount "30" is 2, so
                    // additionalSpace is 19 and 17 spaces are inserted, making the row exactly 31
                    // characters.
                    lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                    printer.printLine(lineBuffer);

                    // These two rows test for exactly zero, with no tolerance, unlike the totals
                    // below.
                    if (line.getDiscount() != 0) {
                        lineBuffer = app.getResources().getString(R.string.label_discounted)
                                + " (" + app.getAmountFormat().format(line.getDiscount())
                                + ")";
                        printer.printLine(lineBuffer);
                    }
                    if (line.getTax() != 0) {
                        lineBuffer = app.getResources().getString(R.string.label_vat)
                                + ": " + app.getAmountFormat().format(line.getTax());
                        printer.printLine(lineBuffer);
                    }
                    // The note is printed as one line and is not wrapped like the description.
                    if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        lineBuffer = "*) " + line.getNote();
                        printer.printLine(lineBuffer);
                    }
                }
                printer.printLine("===============================");

                // Subtotal appears when there is a discount (gross differs from net) or tax, each
                // compared with a 0.0001 tolerance so that smaller differences count as none. For
                // gross 100, net 90 and tax 0, the rows are subtotal 100, discount 10 and the
                // total; when gross equals net and there is no tax, only the total is printed.
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
                    String lineBuffer = app.getResources().getString(R.string.label_subtotal) + ": ";
                    String amountBuffer = app.getAmountFormat().format(sales.getGrossAmount());
                    int additionalSpace = 31 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                    printer.printLine(lineBuffer);
                }
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
                    String lineBuffer = app.getResources().getString(R.string.label_discounted) + ": ";
                    String amountBuffer = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                    int additionalSpace = 31 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                    printer.printLine(lineBuffer);
                }
                if (Math.abs(sales.getTax()) >= 0.0001) {
                    String lineBuffer = app.getResources().getString(R.string.label_vat) + ": ";
                    String amountBuffer = app.getAmountFormat().format(sales.getTax());
                    int additionalSpace = 31 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                    printer.printLine(lineBuffer);
                }
                {
                    String lineBuffer = app.getResources().getString(R.string.label_total) + ": ";
                    // The total is prefixed with the currency and a space, and the whole string is
                    // right-aligned.
                    String amountBuffer = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                    int additionalSpace = 31 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                    printer.printLine(lineBuffer);
                    lineBuffer = app.getResources().getString(R.string.label_quantity) + ": ";
                    amountBuffer = app.getQuantityFormat().format(sales.getTotalQuantity());
                    additionalSpace = 31 - lineBuffer.length();
                    // Quantity is not right-aligned: the value follows the label after exactly one
                    // space.
                    lineBuffer += repeat(" ", 1) + amountBuffer;
                    printer.printLine(lineBuffer);
                }
                Payment payment = sales.getPayment();
                // Only a type exactly equal to "CASH" prints paid and change rows; any other type,
                // null included, takes the card branch.
                if ("CASH".equals(payment.getType())) {
                    {
                        String lineBuffer = app.getResources().getString(R.string.sales_payment_cash) + ": ";
                        String paidBuffer = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                        int additionalSpace = 31 - lineBuffer.length();
                        lineBuffer += repeat(" ", additionalSpace - paidBuffer.length()) + paidBuffer;
                        printer.printLine(lineBuffer);
                    }
                    {
                        String lineBuffer = app.getResources().getString(R.string.sales_payment_changes) + ": ";
                        String changeBuffer = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                        int additionalSpace = 31 - lineBuffer.length();
                        lineBuffer += repeat(" ", additionalSpace  - changeBuffer.length()) + changeBuffer;
                        printer.printLine(lineBuffer);
                    }
                } else {
                    {
                        String lineBuffer = app.getResources().getString(R.string.sales_payment_card) + ": ";
                        String paidBuffer = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                        int additionalSpace = 31 - lineBuffer.length();
                        lineBuffer += repeat(" ", additionalSpace - paidBuffer.length()) + paidBuffer;
                        printer.printLine(lineBuffer);
                    }
                    {
                        String lineBuffer = app.getResources().getString(R.string.sales_payment_cardname) + ": ";
                        String cardnameBuffer = payment.getCardname();
                        int additionalSpace = 31 - lineBuffer.length();
                        lineBuffer += repeat(" ", additionalSpace  - cardnameBuffer.length()) + cardnameBuffer;
                        printer.printLine(lineBuffer);
                    }
                    {
                        // Show only the first (up to) four digits of the card number
                        String lineBuffer = app.getResources().getString(R.string.sales_payment_cardno) + ": ";
                        int defaultDigitLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
                        // For card number "1234567890123456" this yields "1234-xxxx-xxxx-xxxx",
                        // and a two-character number "12" yields "12-xxxx-xxxx-xxxx".
                        String cardnoBuffer = payment.getCardno().substring(0, defaultDigitLength) + "-xxxx-xxxx-xxxx";
                        int additionalSpace = 31 - lineBuffer.length();
                        lineBuffer += repeat(" ", additionalSpace - cardnoBuffer.length()) + cardnoBuffer;
                        printer.printLine(lineBuffer);
                    }
                }

                // A row of 31 spaces separates the payment block from the centered footer.
                printer.printLine(repeat(" ", 31));

                // Footer text is centered with (31 - length) / 2 leading spaces, so a 9-character
                // text gets 11; integer division rounds an odd remainder down.
                String textBuffer = repeat(" ", (31 - app.getResources().getString(R.string.label_thankyou).length()) / 2);
                printer.printLine(textBuffer + app.getResources().getString(R.string.label_thankyou));
                textBuffer = repeat(" ", (31 - app.getResources().getString(R.string.label_paymentused).length()) / 2);
                printer.printLine(textBuffer + app.getResources().getString(R.string.label_paymentused));
                printer.printLine("");
                printer.printLine("");
                printer.cutPaper();
            } catch (Exception e) {
                // Any exception while printing, such as a null card name, is logged and, after the
                // disconnect below has been started, rethrown unchecked so the calling task reports
                // the failure.
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                failure = new RuntimeException(e);
            }

            // Disconnect after a delay on a separate thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // print() does not wait for this thread. An interrupted sleep only prints its
                    // stack trace, and the disconnect then happens at once.
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    printer.disconnect();
                    // From here on the service is null, so this instance cannot print again. This
                    // runs after print() has already returned or thrown.
                    printer = null;
                }
            }).start();
            if (failure != null) throw failure;
        } else {
            // A failed connect returns normally without throwing, so nothing is printed and
            // callers see no exception.
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
    }

    /**
     * May be null, in which case print() skips the logo.
     */
    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * Appends source times times; a zero or negative count returns an empty string, which keeps
     * padding empty when text is wider than the paper.
     */
    public String repeat(String source, int times) {
        StringBuffer buffer = new StringBuffer();
        for (int index=1; index<= times; index++) {
            buffer.append(source);
        }
        return buffer.toString();
    }
}
