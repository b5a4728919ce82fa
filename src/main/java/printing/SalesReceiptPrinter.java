/*
 * Builds a sale receipt as one StarPRNT command buffer and writes it in a single call to a
 * PrinterConnection supplied by the constructor. buildReceipt appends header, store and customer
 * details, one block per sale line, totals, payment and footer to an EposCommandBuilder as
 * US-ASCII bytes, padding right-aligned values to 32 columns, and returns build(). print() writes
 * that buffer and then disconnects in a finally block. The connection field is cleared after a
 * successful disconnect, so each instance prints once, and setCopyMode must be called before
 * print().
 */
package printing;

import com.epson.eposprint.EposException;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Iterator;

import printer.EposCommandBuilder;
import printer.EposPrinterFactory;
import printer.PrinterConnection;
import printer.PrinterConnectionException;

public class SalesReceiptPrinter {
    private Sales sales;
    private iReapApplication app;
    /**
     * Owned by this printer once passed in: print() disconnects it and drops the reference.
     */
    private PrinterConnection connection;
    private boolean copyMode = false;
    private DecimalFormat amountFormat = new DecimalFormat("##.##");

    public SalesReceiptPrinter(Sales sales, iReapApplication app, PrinterConnection connection) {
        this.sales = sales;
        this.app = app;
        this.connection = connection;
    }

    /**
     * Returns the command bytes for the receipt. If the builder throws EposException part way
     * through, it is rethrown wrapped in an IllegalStateException and no bytes are returned.
     * Other runtime exceptions, such as a null text field, propagate to the caller.
     */
    public byte[] buildReceipt() {
        // One builder collects the whole receipt; nothing reaches the printer until print() writes
        // the array from build().
        EposCommandBuilder builder = EposPrinterFactory.create(EposPrinterFactory.PrinterSeries.StarPRNT);
        builder.beginDocument();

        // Code page No1 is selected only for an original receipt; for a copy no code page is set
        // here.
        if (!copyMode) {
            builder.setCodePage(EposCommandBuilder.CodePage.No1);
        }

        // String.getBytes with US-ASCII replaces any character outside ASCII, such as an accented
        // letter, with '?' instead of throwing, so every row below encodes without error.
        Charset asciiCharset = Charset.forName("US-ASCII");
        try {
            builder.addLineFeed();

            if (app.isPrintLogo()) {
                builder.setTextStyle(EposCommandBuilder.TextStyle.Normal, 1);
            }
            builder.addLineFeed();

            // The title is left out only when it is exactly the empty string.
            if (!"".equals(app.getReceiptTitle())) {
                builder.addBytes(app.getReceiptTitle().getBytes(asciiCharset));
            }
            builder.addBytes(app.getStoreName().getBytes(asciiCharset));
            // Each store address part is added only when non-null and non-empty, so missing parts
            // add nothing.
            if (app.isPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    builder.addBytes(app.getStoreStreet().getBytes(asciiCharset));
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    builder.addBytes(app.getStoreCity().getBytes(asciiCharset));
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    builder.addBytes(app.getStoreState().getBytes(asciiCharset));
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    builder.addBytes(app.getStoreCountry().getBytes(asciiCharset));
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    builder.addBytes(app.getStorePhone().getBytes(asciiCharset));
                }
            }
            builder.addBytes("================================".getBytes(asciiCharset));
            if (app.isPrintStoreTax()) {
                builder.addBytes((app.getResources().getString(R.string.label_invoice_taxno) + ": " + app.getStoreTax()).getBytes(asciiCharset));
            }
            // The document date uses the app's date format; the optional printed-date row uses the
            // date-time format with the current time.
            builder.addBytes((app.getResources().getString(R.string.sales_date) + ": " + app.getDateFormat().format(sales.getDocDate())).getBytes(asciiCharset));
            if (app.isPrintedDate()) {
                builder.addBytes((app.getResources().getString(R.string.groupheader_printed_date) + ": " + app.getDateTimeFormat().format(new Date())).getBytes(asciiCharset));
            }
            builder.addBytes((app.getResources().getString(R.string.sales_ref) + ": " + sales.getDocNum()).getBytes(asciiCharset));
            // The customer name and its address parts are added only when the sale has a partner.
            if (sales.getPartner() != null) {
                builder.addBytes((app.getResources().getString(R.string.sales_customer) + ": " + sales.getPartner().getName()).getBytes(asciiCharset));
                if (app.isPrintCustomerAddress()) {
                    if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        builder.addBytes(sales.getPartner().getAddress().getBytes(asciiCharset));
                    }
                    if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        builder.addBytes(sales.getPartner().getCity().getBytes(asciiCharset));
                    }
                    if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        builder.addBytes(sales.getPartner().getState().getBytes(asciiCharset));
                    }
                    if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        builder.addBytes(sales.getPartner().getCountry().getBytes(asciiCharset));
                    }
                    if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        builder.addBytes(sales.getPartner().getPostal().getBytes(asciiCharset));
                    }
                }
            }
            builder.addBytes("===============================".getBytes(asciiCharset));
            if (copyMode) {
                // The copy label is added as is, with no centering spaces.
                builder.addBytes(("* * * " + app.getResources().getString(R.string.label_copy) + " * * *").getBytes(asciiCharset));
                builder.addBytes("===============================".getBytes(asciiCharset));
            }
            // Each sale line adds an optional item code, the description in 32-character chunks, a
            // quantity-times-price row with the gross amount on the right, and discount, tax and
            // note rows when present.
            Iterator<Sales.Line> it = sales.getLines().iterator();
            while (it.hasNext()) {
                Sales.Line line = it.next();
                if (app.isPrintItemCode()) {
                    builder.addBytes(line.getArticle().getItemCode().getBytes(asciiCharset));
                }

                // Wrap the description at the 32-column paper width
                String buffer = line.getArticle().getDescription();
                // A 70-character description is split into chunks of 32, 32 and 6 characters; an
                // empty one adds nothing.
                while (buffer.length() > 0) {
                    String subString = buffer;
                    if (buffer.length() > 32) {
                        subString = buffer.substring(0, 32);
                        buffer = buffer.substring(32);
                    } else {
                        buffer = "";
                    }
                    builder.addBytes(subString.getBytes(asciiCharset));
                }
                String lineBuffer = "  "
                        + app.getQuantityFormat().format(line.getQuantity())
                        + " " + line.getArticle().getUom()
                        + " x " + app.getAmountFormat().format(line.getPrice());
                String amountBuffer = app.getAmountFormat().format(line.getGrossAmount());
                int additionalSpace = 32 - lineBuffer.length();
                // Example: "  2 pcs x 15" is 12 characters and "30" is 2, so additionalSpace is 20
                // and 18 spaces are inserted, giving a 32-character row. Text wider than that gets
                // no padding, because repeat returns an empty string for a negative count.
                lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                builder.addBytes(lineBuffer.getBytes(asciiCharset));

                // Discount and tax rows test for exactly zero, with no tolerance, unlike the
                // totals below.
                if (line.getDiscount() != 0) {
                    lineBuffer = app.getResources().getString(R.string.label_discounted)
                            + " (" + app.getAmountFormat().format(line.getDiscount())
                            + ")";
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                }
                if (line.getTax() != 0) {
                    lineBuffer = app.getResources().getString(R.string.label_vat)
                            + ": " + app.getAmountFormat().format(line.getTax());
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                }
                // The "*) " prefix and the note text go in as two separate byte chunks, and the
                // note is not split into chunks.
                if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                    lineBuffer = "*) ";
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                    builder.addBytes(line.getNote().getBytes(asciiCharset));
                }
            }
            builder.addBytes("===============================".getBytes(asciiCharset));

            // Subtotal appears when there is a discount (gross differs from net) or tax, each
            // compared with a 0.0001 tolerance. For gross 100, net 90 and tax 0, the rows are
            // subtotal 100, discount 10 and then the total; when gross equals net and there is no
            // tax, only the total is added.
            if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
                String lineBuffer = app.getResources().getString(R.string.label_subtotal) + ": ";
                String amountBuffer = app.getAmountFormat().format(sales.getGrossAmount());
                int additionalSpace = 32 - lineBuffer.length();
                lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                builder.addBytes(lineBuffer.getBytes(asciiCharset));

            }
            if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
                String lineBuffer = app.getResources().getString(R.string.label_discounted) + ": ";
                String amountBuffer = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                int additionalSpace = 32 - lineBuffer.length();
                lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                builder.addBytes(lineBuffer.getBytes(asciiCharset));
            }
            if (Math.abs(sales.getTax()) >= 0.0001) {
                String lineBuffer = app.getResources().getString(R.string.label_vat) + ": ";
                String amountBuffer = app.getAmountFormat().format(sales.getTax());
                int additionalSpace = 32 - lineBuffer.length();
                lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                builder.addBytes(lineBuffer.getBytes(asciiCharset));
            }
            {
                String lineBuffer = app.getResources().getString(R.string.label_total) + ": ";
                // The total is prefixed with the currency and a space before being right-aligned.
                String amountBuffer = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                int additionalSpace = 32 - lineBuffer.length();
                lineBuffer += repeat(" ", additionalSpace - amountBuffer.length()) + amountBuffer;
                builder.addBytes(lineBuffer.getBytes(asciiCharset));
                lineBuffer = app.getResources().getString(R.string.label_quantity) + ": ";
                amountBuffer = app.getQuantityFormat().format(sales.getTotalQuantity());
                additionalSpace = 32 - lineBuffer.length();
                // Quantity is not right-aligned: the value follows the label after exactly one
                // space.
                lineBuffer += repeat(" ", 1) + amountBuffer;
                builder.addBytes(lineBuffer.getBytes(asciiCharset));
            }
            Payment payment = sales.getPayment();
            // Only a type exactly equal to "CASH" adds paid and change rows; any other type, null
            // included, takes the card branch.
            if ("CASH".equals(payment.getType())) {
                {
                    String lineBuffer = app.getResources().getString(R.string.sales_payment_cash) + ": ";
                    String paidBuffer = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    int additionalSpace = 32 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace  - paidBuffer.length()) + paidBuffer;
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                }
                {
                    String lineBuffer = app.getResources().getString(R.string.sales_payment_changes) + ": ";
                    String changeBuffer = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                    int additionalSpace = 32 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace  - changeBuffer.length()) + changeBuffer;
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                }
            } else {
                {
                    String lineBuffer = app.getResources().getString(R.string.sales_payment_card) + ": ";
                    String paidBuffer = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    int additionalSpace = 32 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace - paidBuffer.length()) + paidBuffer;
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                }
                {
                    String lineBuffer = app.getResources().getString(R.string.sales_payment_cardname) + ": ";
                    // A card name longer than the space left gets no padding, and the row runs
                    // past 32 characters.
                    String cardnameBuffer = payment.getCardname();
                    int additionalSpace = 32 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace  - cardnameBuffer.length()) + cardnameBuffer;
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                }
                {
                    // Show only the first (up to) four digits of the card number
                    String lineBuffer = app.getResources().getString(R.string.sales_payment_cardno) + ": ";
                    int defaultDigitLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
                    // For card number "1234567890123456" this yields "1234-xxxx-xxxx-xxxx"; a
                    // two-character number "12" yields "12-xxxx-xxxx-xxxx".
                    String cardnoBuffer = payment.getCardno().substring(0, defaultDigitLength) + "-xxxx-xxxx-xxxx";
                    int additionalSpace = 32 - lineBuffer.length();
                    lineBuffer += repeat(" ", additionalSpace - cardnoBuffer.length()) + cardnoBuffer;
                    builder.addBytes(lineBuffer.getBytes(asciiCharset));
                }
            }

            builder.addLineFeed();

            // Footer text is centered with (32 - length) / 2 leading spaces, so a 9-character text
            // gets 11, and integer division drops the odd remainder.
            String textBuffer = repeat(" ", (32 - app.getResources().getString(R.string.label_thankyou).length()) / 2);
            builder.addBytes((textBuffer + app.getResources().getString(R.string.label_thankyou)).getBytes(asciiCharset));
            textBuffer = repeat(" ", (32 - app.getResources().getString(R.string.label_paymentused).length()) / 2);
            builder.addBytes((textBuffer + app.getResources().getString(R.string.label_paymentused)).getBytes(asciiCharset));
            builder.addCut(EposCommandBuilder.CutType.PartialCutWithFeed);
        } catch (EposException e) {
            throw new IllegalStateException(e);
        }
        return builder.build();
    }

    public void print() {
        try {
            // Any exception from buildReceipt, including the wrapped EposException, skips the
            // write but still reaches the finally block, which disconnects.
            byte[] printBuffer = buildReceipt();
            connection.write(printBuffer, 0, printBuffer.length);
        } catch(PrinterConnectionException e) {
            // A write failure is rethrown wrapped in an IllegalStateException, so the calling task
            // does not report success.
            throw new IllegalStateException(e);
        } finally {
            // On a second call the previous finally has already cleared the field, so this check
            // skips the disconnect.
            if (connection != null) {
                try {
                    // A failed disconnect is only printed and leaves the field set. A successful
                    // one clears it, so a later print() on this instance has no connection to
                    // write to.
                    PrinterConnection.disconnect(connection);
                    connection = null;
                } catch (PrinterConnectionException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Must be called before print(), since buildReceipt reads the flag for the code page and the
     * copy label.
     */
    public void setCopyMode(boolean copyMode) {
        this.copyMode = copyMode;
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
