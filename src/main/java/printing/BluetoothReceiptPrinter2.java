/*
 * Formats a sale as a 48-column receipt and sends it over a PrinterConnection to a Bluetooth
 * device. The caller sets the logo and the reprint flag, then calls printReceipt. That call
 * connects and writes header, store and customer blocks, one block per sale line, totals, payment
 * details and a footer, then calls finish and schedules the disconnect on a thread five seconds
 * later. Rows with amounts pad the gap between label and value so the row is exactly 48
 * characters. Those rows go out through writeBytes with no line break, like a full-width item-name
 * row, while shorter text uses printLine.
 */
package printing;

import static escpos.PrinterCommands.ALIGN_CENTER;
import static escpos.PrinterCommands.ALIGN_LEFT;
import static escpos.PrinterCommands.FEED_LINE;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

import escpos.PrinterConnection;

public class BluetoothReceiptPrinter2 {

    private final BluetoothDevice device;
    private final iReapApplication app;
    private final Sales sales;
    /**
     * Optional. It is printed only when the app's logo setting is on, and is then recycled and
     * cleared, so a bitmap given to setLogo serves one print and is unusable afterwards.
     */
    private Bitmap logo;
    private boolean reprint = false;
    /**
     * Created in the constructor; the delayed thread started by printReceipt disconnects it and
     * then sets this field to null.
     */
    private PrinterConnection printer;

    private final DecimalFormat amountFormat = new DecimalFormat("##.##");

    public BluetoothReceiptPrinter2(BluetoothDevice device, Sales sales, iReapApplication app) {
        this.device = device;
        this.sales = sales;
        this.app = app;
        printer = new PrinterConnection();
    }

    /**
     * If the connection fails, the failure is only logged. Exceptions thrown while printing are
     * logged and, after the delayed disconnect has been started, rethrown unchecked so the
     * calling task reports the failure.
     */
    public void printReceipt() {
        // All printing, the delayed disconnect and any rethrow happen only inside this branch.
        if (printer.connect(device)) {
            RuntimeException failure = null;
            try {
                printer.initialize();
                printer.printLine("");
                // The logo needs both the app setting and a bitmap from setLogo. It is centered,
                // then alignment returns to left and FEED_LINE is sent, so the header text that
                // follows starts left-aligned.
                if (app.isPrintLogo() && logo != null) {
                    printer.sendCommand(ALIGN_CENTER);
                    printer.printImage(logo);

                    printer.sendCommand(ALIGN_LEFT);
                    printer.sendCommand(FEED_LINE);

                    // Recycling frees the bitmap's pixel memory once it has been sent. The
                    // isRecycled check skips a bitmap that is already recycled, and clearing the
                    // field keeps it from being printed again.
                    if (!logo.isRecycled()) {
                        logo.recycle();
                    }

                    logo = null;
                }
                // The title is skipped only when it equals the empty string; a null title does not
                // match this test and goes to printLine.
                if (!"".equals(app.getReceiptTitle())) {
                    printer.printLine(app.getReceiptTitle());
                }
                printer.printLine(app.getStoreName());
                // Each address part gets its own row only when it is neither null nor empty, so a
                // missing part leaves no blank row.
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
                // Exactly 48 '=' characters, one full row, sent without a line break; getBytes
                // uses the platform default charset.
                printer.writeBytes("================================================".getBytes());
                if (app.isPrintStoreTax()) {
                    printer.printLine(app.getResources().getString(R.string.label_tax_no) + ": " + app.getStoreTax());
                }
                // The document date uses the app's date-only format, while the optional print date
                // formats the current time with the date-time format.
                printer.printLine(app.getResources().getString(R.string.date_label) + ": " + app.getDateFormat().format(sales.getDocDate()));
                if (app.isPrintedDate()) {
                    printer.printLine(app.getResources().getString(R.string.label_print_date) + ": " + app.getDateTimeFormat().format(new Date()));
                }
                printer.printLine(app.getResources().getString(R.string.label_sale_no) + ": " + sales.getDocNum());
                // The customer name and, when enabled, the address parts print only for a sale
                // with a partner.
                if (sales.getPartner() != null) {
                    printer.printLine(app.getResources().getString(R.string.label_customer) + ": " + sales.getPartner().getName());
                    if (app.isPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && (!sales.getPartner().getAddress().isEmpty())) {
                            printer.printLine(sales.getPartner().getAddress());
                        }
                        if (sales.getPartner().getCity() != null && (!sales.getPartner().getCity().isEmpty())) {
                            printer.printLine(sales.getPartner().getCity());
                        }
                        if (sales.getPartner().getState() != null && (!sales.getPartner().getState().isEmpty())) {
                            printer.printLine(sales.getPartner().getState());
                        }
                        if (sales.getPartner().getCountry() != null && (!sales.getPartner().getCountry().isEmpty())) {
                            printer.printLine(sales.getPartner().getCountry());
                        }
                        if (sales.getPartner().getPostal() != null && (!sales.getPartner().getPostal().isEmpty())) {
                            printer.printLine(sales.getPartner().getPostal());
                        }
                    }
                }
                printer.writeBytes("================================================".getBytes());

                String label;
                // The copy banner is centered by putting half the spare width in front. A
                // 20-character banner gives k = 28 and 14 leading spaces; a banner of 48
                // characters or more gets no leading spaces.
                if (reprint) {
                    label = "* * * " + app.getResources().getString(R.string.label_printed_copy) + " * * *";
                    int k = 48 - label.length();
                    printer.printLine(pad(" ", k / 2) + label);
                    printer.writeBytes("================================================".getBytes());
                }

                for (Sales.Line line : sales.getLines()) {
                    if (app.isPrintItemCode()) {
                        printer.printLine(line.getArticle().getItemCode());
                    }
                    String itemName = line.getArticle().getDescription();
                    // The description is cut into 48-character rows. For example, 100 characters
                    // give rows of 48, 48 and 4: the first two are written without a line break
                    // and the last goes through printLine. An empty description prints no row.
                    while (itemName.length() > 0) {
                        String row = "";
                        if (itemName.length() > 48) {
                            row = itemName.substring(0, 48);
                            itemName = itemName.substring(48);
                        } else {
                            row = itemName;
                            itemName = "";
                        }

                        // a full-width row wraps by itself, so no line break is added
                        if (row.length() == 48) {
                            printer.writeBytes(row.getBytes());
                        } else {
                            printer.printLine(row);
                        }
                    }

                    // The quantity row is two spaces, the quantity, the unit, " x " and the unit
                    // price, with the gross amount right-aligned to end at column 48. A
                    // 20-character left part gives k = 28, so a 6-character amount gets 22 spaces.
                    // When both parts together exceed 48, no spaces are added and the row runs
                    // longer.
                    label = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    int k = 48 - label.length();
                    String itemPrice = app.getAmountFormat().format(line.getGrossAmount());
                    label += pad(" ", k - itemPrice.length()) + itemPrice;
                    printer.writeBytes(label.getBytes());
                    // The discount and tax rows appear only when the line's value is not exactly
                    // zero.
                    if (line.getDiscount() != 0) {
                        label = app.getResources().getString(R.string.label_specific_disc) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printLine(label);
                    }
                    if (line.getTax() != 0) {
                        label = app.getResources().getString(R.string.label_tax) + ": " + app.getAmountFormat().format(line.getTax());
                        printer.printLine(label);
                    }
                    if (app.isPrintNote() && line.getNote() != null && (!line.getNote().isEmpty())) {
                        label = "*) " + line.getNote();
                        printer.printLine(label);
                    }
                }

                printer.writeBytes("================================================".getBytes());
                // Differences under 0.0001 count as zero, so rounding noise adds no rows. The
                // subtotal shows whenever a discount row or a tax row follows: gross 100, net 90
                // and tax 0 give a subtotal of 100 and a discount of 10.
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
                    label = app.getResources().getString(R.string.label_subtotal) + ": ";
                    int k = 48 - label.length();
                    String amt = app.getAmountFormat().format(sales.getGrossAmount());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                }
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
                    label = app.getResources().getString(R.string.label_specific_disc) + ": ";
                    int k = 48 - label.length();
                    String amt = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                }
                if (Math.abs(sales.getTax()) >= 0.0001) {
                    label = app.getResources().getString(R.string.label_tax) + ": ";
                    int k = 48 - label.length();
                    String amt = app.getAmountFormat().format(sales.getTax());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                }
                label = app.getResources().getString(R.string.label_total) + ": ";
                int k = 48 - label.length();
                String amt = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                label += pad(" ", k - amt.length()) + (amt);
                printer.writeBytes(label.getBytes());
                // The quantity total is not right-aligned: one space follows the label, and
                // printLine ends the row.
                label = app.getResources().getString(R.string.label_qty) + ": ";
                k = 48 - label.length();
                amt = app.getQuantityFormat().format(sales.getTotalQuantity());
                label += pad(" ", 1) + (amt);
                printer.printLine(label);

                Payment payment = sales.getPayment();
                // Only a payment type equal to "CASH" gets paid and change rows. Any other type,
                // null included, takes the card branch with paid amount, card name and masked card
                // number.
                if ("CASH".equals(payment.getType())) {
                    label = app.getResources().getString(R.string.label_cash_paid) + ": ";
                    k = 48 - label.length();
                    amt = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                    label = app.getResources().getString(R.string.label_changes) + ": ";
                    k = 48 - label.length();
                    amt = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                } else {
                    label = app.getResources().getString(R.string.label_paid) + ": ";
                    k = 48 - label.length();
                    amt = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                    label = app.getResources().getString(R.string.label_card_name) + ": ";
                    k = 48 - label.length();
                    amt = payment.getCardname();
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                    label = app.getResources().getString(R.string.label_card_no) + ": ";
                    k = 48 - label.length();

                    // len is the card number length capped at 4. "12345678" keeps "1234", while
                    // "12" keeps "12" and prints "12-xxxx-xxxx-xxxx".
                    int len = 4;

                    if (payment.getCardno().length() < 4) {
                        len = payment.getCardno().length();
                    }

                    // only the first digits of the card number are printed
                    amt = payment.getCardno().substring(0, len) + "-xxxx-xxxx-xxxx";

                    label += pad(" ", k - amt.length()) + (amt);
                    printer.writeBytes(label.getBytes());
                }

                // A row of 48 spaces fills one full line, leaving a blank row before the footer.
                printer.writeBytes(pad(" ", 48).getBytes());
                // Each footer text is centered with half the free width in front: a 16-character
                // text leaves 32 columns, so it gets 16 spaces.
                label = pad(" ", (48 - app.getResources().getString(R.string.label_enjoy_the_products).length()) / 2);
                printer.printLine(label + app.getResources().getString(R.string.label_enjoy_the_products));
                label = pad(" ", (48 - app.getResources().getString(R.string.label_thank_you).length()) / 2);
                printer.printLine(label + app.getResources().getString(R.string.label_thank_you));
                printer.printLine(pad(" ", 48));
                printer.printLine(pad(" ", 48));
                printer.printLine(pad(" ", 48));
                printer.printLine(pad(" ", 48));
                printer.finish();
            } catch (Exception ex) {
                Log.e(getClass().getName(), String.valueOf(ex.getMessage()));
                failure = new RuntimeException(ex);
            }
            // give the printer time to finish before closing the connection
            new Thread(new Runnable() {
                // The five-second wait runs on its own thread, so printReceipt returns without
                // waiting for the disconnect.
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    printer.disconnect();
                    printer = null;
                }
            }).start();
            // Rethrown only after the disconnect thread has started; BluetoothPrintTask catches it
            // and reports 1.
            if (failure != null) throw failure;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * @param reprint the reprint to set
     */
    public void setReprint(boolean reprint) {
        this.reprint = reprint;
    }

    /**
     * @param logo the logo to set
     */
    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * Returns d repeated n times, so pad(" ", 3) gives three spaces. For zero or negative n the
     * loop does not run and the result is empty, which is what the layout gets when text is wider
     * than the row.
     */
    public String pad(String d, int n) {
        StringBuffer label = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            label.append(d);
        }
        return label.toString();
    }
}
