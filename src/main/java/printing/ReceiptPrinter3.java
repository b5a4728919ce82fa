/*
 * Formats a sale as a 32-column receipt and sends it through a BxlService. printReceipt prints
 * nothing unless connectBluetooth returns 0. It then sends header, store and customer blocks, one
 * block per sale line, totals, payment details and a footer, each piece as a printText call
 * followed by lineFeed. Rows with amounts right-align the value by padding so that label and value
 * fill 32 characters. Whether printing succeeds or throws, a thread then waits five seconds and
 * releases the shared service, and any failure is rethrown unchecked afterwards.
 */
package printing;

import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.util.Date;

import printer.bxl.BxlService;

/**
 * Lays out a sale as a 32-column receipt on a BxlService. printer is static, so all
 * instances share it. Each constructor replaces it, and the delayed release of a print sets it to
 * null only if no later instance has replaced it.
 */
public class ReceiptPrinter3 {

    private iReapApplication app;
    private Sales sales;
    private boolean reprint = false;
    /**
     * printReceipt reads this field when it runs instead of keeping its own reference, so it works
     * with the service made by the latest constructor call.
     */
    static BxlService printer;

    public ReceiptPrinter3(Sales sales, iReapApplication app) {
        this.sales = sales;
        this.app = app;
        printer = new BxlService();
    }

    public void printReceipt() {
        // Only a result of zero from connectBluetooth counts as a connection; any other value is
        // logged, and printReceipt returns normally.
        if ((printer.connectBluetooth()) == 0) {
            RuntimeException failure = null;
            try {
                // Every printText call here passes 0, 0, 0 as its last three arguments, so all
                // rows use the same settings.
                printer.printText("", 0, 0, 0);
                printer.lineFeed(1);
                String label;
                // The title is skipped only when it equals the empty string; a null title does not
                // match this test and goes to printText.
                if (!"".equals(app.getReceiptTitle())) {
                    printer.printText(app.getReceiptTitle(), 0, 0, 0);
                    printer.lineFeed(1);
                }
                printer.printText(app.getStoreName(), 0, 0, 0);
                printer.lineFeed(1);
                // Each store address part gets its own row only when it is neither null nor empty.
                if (app.isPrintStoreAddress()) {
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        printer.printText(app.getStoreStreet(), 0, 0, 0);
                        printer.lineFeed(1);
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        printer.printText(app.getStoreCity(), 0, 0, 0);
                        printer.lineFeed(1);
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        printer.printText(app.getStoreState(), 0, 0, 0);
                        printer.lineFeed(1);
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        printer.printText(app.getStoreCountry(), 0, 0, 0);
                        printer.lineFeed(1);
                    }
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        printer.printText(app.getStorePhone(), 0, 0, 0);
                        printer.lineFeed(1);
                    }
                }
                // 32 '=' characters, one full row at this width.
                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);
                if (app.isPrintStoreTax()) {
                    printer.printText(app.getResources().getString(R.string.label_tax_no) + ": " + app.getStoreTax(), 0, 0, 0);
                    printer.lineFeed(1);
                }
                // The document date uses the app's date-only format, while the optional print date
                // formats the current time with the date-time format.
                printer.printText(app.getResources().getString(R.string.date_label) + ": " + app.getDateFormat().format(sales.getDocDate()), 0, 0, 0);
                printer.lineFeed(1);
                if (app.isPrintedDate()) {
                    printer.printText(app.getResources().getString(R.string.label_print_date) + ": " + app.getDateTimeFormat().format(new Date()), 0, 0, 0);
                    printer.lineFeed(1);
                }
                printer.printText(app.getResources().getString(R.string.label_sale_no) + ": " + sales.getDocNum(), 0, 0, 0);
                printer.lineFeed(1);
                // The customer name and, when enabled, the non-empty address parts print only for
                // a sale with a partner.
                if (sales.getPartner() != null) {
                    printer.printText(app.getResources().getString(R.string.label_customer) + ": " + sales.getPartner().getName(), 0, 0, 0);
                    printer.lineFeed(1);
                    if (app.isPrintCustomerAddress()) {
                        if (sales.getPartner().getAddress() != null && (!sales.getPartner().getAddress().isEmpty())) {
                            printer.printText(sales.getPartner().getAddress(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (sales.getPartner().getCity() != null && (!sales.getPartner().getCity().isEmpty())) {
                            printer.printText(sales.getPartner().getCity(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (sales.getPartner().getState() != null && (!sales.getPartner().getState().isEmpty())) {
                            printer.printText(sales.getPartner().getState(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (sales.getPartner().getCountry() != null && (!sales.getPartner().getCountry().isEmpty())) {
                            printer.printText(sales.getPartner().getCountry(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                        if (sales.getPartner().getPostal() != null && (!sales.getPartner().getPostal().isEmpty())) {
                            printer.printText(sales.getPartner().getPostal(), 0, 0, 0);
                            printer.lineFeed(1);
                        }
                    }
                }
                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);

                // The copy banner is printed flush left, with "* * * " on each side, and is
                // followed by another separator.
                if (reprint) {
                    printer.printText("* * * " + app.getResources().getString(R.string.label_printed_copy) + " * * *", 0, 0, 0);
                    printer.lineFeed(1);
                    printer.printText("================================", 0, 0, 0);
                    printer.lineFeed(1);
                }

                // Each sale line prints its optional item code, its wrapped description and a
                // quantity row, then discount, tax and note rows only when they apply.
                for (Sales.Line line : sales.getLines()) {
                    if (app.isPrintItemCode()) {
                        printer.printText(line.getArticle().getItemCode(), 0, 0, 0);
                        printer.lineFeed(1);
                    }
                    String itemName = line.getArticle().getDescription();
                    // The description is cut into 32-character rows, each followed by a line feed:
                    // 70 characters give rows of 32, 32 and 6. An empty description prints no row.
                    while (itemName.length() > 0) {
                        String row = "";
                        if (itemName.length() > 32) {
                            row = itemName.substring(0, 32);
                            itemName = itemName.substring(32);
                        } else {
                            row = itemName;
                            itemName = "";
                        }

                        printer.printText(row, 0, 0, 0);
                        printer.lineFeed(1);


                    }

                    // The gross amount is right-aligned to end at column 32. An 18-character left
                    // part gives k = 14, so a 5-character amount gets 9 spaces. When both parts
                    // together exceed 32, no spaces are added and the row runs longer.
                    label = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                    int k = 32 - label.length();
                    String itemPrice = app.getAmountFormat().format(line.getGrossAmount());
                    label += pad(" ", k - itemPrice.length()) + itemPrice;
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                    // The discount and tax rows appear only when the line's value is not exactly
                    // zero.
                    if (line.getDiscount() != 0) {
                        label = app.getResources().getString(R.string.label_specific_disc) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                        printer.printText(label, 0, 0, 0);
                        printer.lineFeed(1);
                    }
                    if (line.getTax() != 0) {
                        label = app.getResources().getString(R.string.label_tax) + ": " + app.getAmountFormat().format(line.getTax());
                        printer.printText(label, 0, 0, 0);
                        printer.lineFeed(1);
                    }
                    // A note prints only when the note setting is on and the note is neither null
                    // nor empty, prefixed by "*) ".
                    if (app.isPrintNote() && line.getNote() != null && (!line.getNote().isEmpty())) {
                        label = "*) " + line.getNote();
                        printer.printText(label, 0, 0, 0);
                        printer.lineFeed(1);
                    }
                }

                printer.printText("================================", 0, 0, 0);
                printer.lineFeed(1);


                // Differences under 0.0001 count as zero. The subtotal shows whenever a discount
                // row or a tax row follows: gross 100, net 90 and tax 0 give a subtotal of 100 and
                // a discount of 10.
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
                    label = app.getResources().getString(R.string.label_subtotal) + ": ";
                    int k = 32 - label.length();
                    String amt = app.getAmountFormat().format(sales.getGrossAmount());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                }
                if (Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
                    label = app.getResources().getString(R.string.label_specific_disc) + ": ";
                    int k = 32 - label.length();
                    String amt = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                }
                if (Math.abs(sales.getTax()) >= 0.0001) {
                    label = app.getResources().getString(R.string.label_tax) + ": ";
                    int k = 32 - label.length();
                    String amt = app.getAmountFormat().format(sales.getTax());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                }
                // The total row puts the currency before the formatted amount and right-aligns the
                // pair.
                label = app.getResources().getString(R.string.label_total) + ": ";
                int k = 32 - label.length();
                String amt = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
                label += pad(" ", k - amt.length()) + (amt);
                printer.printText(label, 0, 0, 0);
                printer.lineFeed(1);
                // The quantity total is not right-aligned; a single space separates it from the
                // label.
                label = app.getResources().getString(R.string.label_qty) + ": ";
                k = 32 - label.length();
                amt = app.getQuantityFormat().format(sales.getTotalQuantity());
                label += pad(" ", 1) + (amt);
                printer.printText(label, 0, 0, 0);
                printer.lineFeed(1);

                Payment payment = sales.getPayment();
                // Only a payment type equal to "CASH" gets paid and change rows. Any other type,
                // null included, takes the card branch.
                if ("CASH".equals(payment.getType())) {
                    label = app.getResources().getString(R.string.label_cash_paid) + ": ";
                    k = 32 - label.length();
                    amt = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                    label = app.getResources().getString(R.string.label_changes) + ": ";
                    k = 32 - label.length();
                    amt = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                } else {
                    label = app.getResources().getString(R.string.label_paid) + ": ";
                    k = 32 - label.length();
                    amt = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                    label = app.getResources().getString(R.string.label_card_name) + ": ";
                    k = 32 - label.length();
                    amt = payment.getCardname();
                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                    label = app.getResources().getString(R.string.label_card_no) + ": ";
                    k = 32 - label.length();

                    // len is the card number length capped at 4, so "12" prints as
                    // "12-xxxx-xxxx-xxxx".
                    int len = 4;

                    if (payment.getCardno().length() < 4) {
                        len = payment.getCardno().length();
                    }

                    // only the first digits of the card number are printed
                    amt = payment.getCardno().substring(0, len) + "-xxxx-xxxx-xxxx";

                    label += pad(" ", k - amt.length()) + (amt);
                    printer.printText(label, 0, 0, 0);
                    printer.lineFeed(1);
                }

                printer.printText("", 0, 0, 0);
                printer.lineFeed(1);
                // Footer texts are centered with half the free width in front, rounded down: a
                // 12-character text leaves 20 columns and gets 10 spaces, and a 13-character text
                // gets 9. Text of 32 characters or more gets none.
                label = pad(" ", (32 - app.getResources().getString(R.string.label_enjoy_the_products).length()) / 2);
                printer.printText(label + app.getResources().getString(R.string.label_enjoy_the_products), 0, 0, 0);
                printer.lineFeed(1);
                label = pad(" ", (32 - app.getResources().getString(R.string.label_thank_you).length()) / 2);
                printer.printText(label + app.getResources().getString(R.string.label_thank_you), 0, 0, 0);
                printer.lineFeed(1);
                // A single space and two line feeds end the receipt.
                printer.printText(" ", 0, 0, 0);
                printer.lineFeed(2);


            } catch (Exception ex) {
                // A failure after connecting is logged with its stack trace and kept until the
                // release thread has been started.
                Log.e(getClass().getName(), "receipt printing failed", ex);
                failure = new RuntimeException(ex);
            }
            // give the printer time to finish before releasing it
            final BxlService used = printer;
            // The release thread starts whether or not printing failed, and it works on the local
            // copy, so it queries the service this print used.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits on a separate thread so the caller is not blocked. After that it
                        // queries the status once and clears the shared static printer if it still
                        // holds the one used here.
                        Thread.sleep(5000);
                    } catch (Exception ex) {
                    }
                    used.getStatus();
                    if (printer == used) {
                        printer = null;
                    }
                }
            }).start();
            // Rethrown only after the release thread is running; ReceiptPrintTask2 catches it and
            // returns 1.
            if (failure != null) throw failure;
        } else {
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * @param reprint the reprint to set
     */
    public void setReprint(boolean reprint) {
        // Read only inside printReceipt, so it must be set before that call.
        this.reprint = reprint;
    }

    /**
     * Returns d repeated n times, so pad(" ", 2) gives two spaces. Zero or negative n gives an
     * empty string, which is what the layout gets when text is wider than 32 columns.
     */
    public String pad(String d, int n) {
        StringBuffer label = new StringBuffer();
        for (int i = 1; i <= n; i++) {
            label.append(d);
        }
        return label.toString();
    }
}
