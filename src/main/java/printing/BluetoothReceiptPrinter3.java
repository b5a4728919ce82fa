/*
 * Prints one sale as a fixed 32-column text receipt over a Bluetooth printer connection. The
 * constructor opens the connection through connect, which records whether the open call succeeded.
 * print checks that flag, then sends plain text calls in a fixed order: header and store details,
 * customer details, one block per sale line, totals, payment rows and footer. Afterwards it closes
 * and clears the connection, whether the receipt finished or failed. setCopy must be called before
 * print to add the copy banner. Right-aligned rows and centred footers are padded with
 * repeatString, which yields an empty string for a count of zero or less.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;
import bluetooth.PrinterConnection;

import java.text.DecimalFormat;
import java.util.Date;

/**
 * Each instance serves one sale, and the sale and application settings are fixed at construction.
 */
public class BluetoothReceiptPrinter3 {

    /**
     * When true, print adds a COPY banner after the customer block; it defaults to false, so a
     * receipt is an original unless setCopy says otherwise.
     */
    private boolean copy = false;
    private DecimalFormat df =  new DecimalFormat("##.##");

    private BluetoothDevice currentDevice;
    private Sales currentSale;
    private iReapApplication application;
    /**
     * Result of the last open attempt; print sends data only when it is true and otherwise just
     * logs.
     */
    private boolean isConnected;
    /**
     * Replaced on each connect; print closes it and sets it to null, so connect must run again
     * before another print.
     */
    public PrinterConnection mConnection;

    /**
     * Connects straight away, so a newly built printer is either connected or has recorded the
     * failure in isConnected.
     */
    public BluetoothReceiptPrinter3(BluetoothDevice device, Sales sale, iReapApplication app) {
        currentDevice = device;
        currentSale = sale;
        application  = app;

        connect(device);
    }

    /**
     * Creates a connection for the given device, opens it and initialises it; calling it again
     * replaces the connection object and the connected flag.
     */
    public void connect(BluetoothDevice selectedDevice) {
        mConnection = PrinterConnection.create(selectedDevice, null);
        new Date().toString();

        // The boolean returned by open becomes the gate checked at the top of print.
        isConnected = mConnection.open();
        new Date().toString();

        mConnection.init();
    }

    /**
     * Sends the receipt line by line directly over the connection with nothing buffered locally,
     * so text already sent stays printed if a later step fails; when the earlier open failed it
     * only logs.
     */
    public void print() {
        if (isConnected) {
            RuntimeException failure = null;
            try {
                mConnection.configure(true, true);

                application.isPrintLogo();

                // The title line is skipped only when the title is exactly the empty string.
                if (!"".equals(application.getReceiptTitle())) {
                    mConnection.printText(application.getReceiptTitle());
                    mConnection.printText("\n");
                }

                // The copy banner below switches the second argument to 1 and then repeats this
                // call with 0, so everything after the banner returns to this format.
                mConnection.setFormat(13, 0);
                mConnection.printText(application.getStoreName());
                mConnection.printText("\n");
                // Each store address part gets its own line only when it is neither null nor
                // empty, so missing parts leave no blank lines.
                if (application.isPrintStoreAddress()) {
                    if (application.getStoreStreet() != null && !"".equals(application.getStoreStreet())) {
                        mConnection.printText(application.getStoreStreet());
                        mConnection.printText("\n");
                    }
                    if (application.getStoreCity() != null && !"".equals(application.getStoreCity())) {
                        mConnection.printText(application.getStoreCity());
                        mConnection.printText("\n");
                    }
                    if (application.getStoreState() != null && !"".equals(application.getStoreState())) {
                        mConnection.printText(application.getStoreState());
                        mConnection.printText("\n");
                    }
                    if (application.getStoreCountry() != null && !"".equals(application.getStoreCountry())) {
                        mConnection.printText(application.getStoreCountry());
                        mConnection.printText("\n");
                    }
                    if (application.getStorePhone() != null && !"".equals(application.getStorePhone())) {
                        mConnection.printText(application.getStorePhone());
                        mConnection.printText("\n");
                    }
                }

                // Thirty-two '=' characters fill exactly one row of the 32-column layout that all
                // padding in this method assumes.
                mConnection.printText("================================");
                mConnection.printText("\n");

                if (application.isPrintStoreTax()) {
                    mConnection.printText(application.getResources().getString(R.string.ST) + ": " + application.getStoreTax());
                    mConnection.printText("\n");
                }
                // The document date uses the application's date format, while the optional
                // printed-date line below uses its date-time format with the current time.
                mConnection.printText(application.getResources().getString(R.string.DATE) + ": " + application.getDateFormat().format(currentSale.getDocDate()));
                mConnection.printText("\n");

                if (application.isPrintedDate()) {
                    mConnection.printText(application.getResources().getString(R.string.PRINTEDDATE) + ": " + application.getDateTimeFormat().format(new Date()));
                    mConnection.printText("\n");
                }

                mConnection.printText(application.getResources().getString(R.string.INVOICENO) + ": " + currentSale.getDocNum());
                mConnection.printText("\n");

                // Customer lines appear only when the sale has a partner; the address parts also
                // need the customer-address setting and follow the same null-or-empty skip rule as
                // the store address.
                if (currentSale.getPartner() != null) {
                    mConnection.printText(application.getResources().getString(R.string.CUSTOMER) + ": " + currentSale.getPartner().getName());
                    mConnection.printText("\n");
                    if (application.isPrintCustomerAddress()) {
                        if (currentSale.getPartner().getAddress() != null && !currentSale.getPartner().getAddress().isEmpty()) {
                            mConnection.printText(currentSale.getPartner().getAddress());
                            mConnection.printText("\n");
                        }
                        if (currentSale.getPartner().getCity() != null && !currentSale.getPartner().getCity().isEmpty()) {
                            mConnection.printText(currentSale.getPartner().getCity());
                            mConnection.printText("\n");
                        }
                        if (currentSale.getPartner().getState() != null && !currentSale.getPartner().getState().isEmpty()) {
                            mConnection.printText(currentSale.getPartner().getState());
                            mConnection.printText("\n");
                        }
                        if (currentSale.getPartner().getCountry() != null && !currentSale.getPartner().getCountry().isEmpty()) {
                            mConnection.printText(currentSale.getPartner().getCountry());
                            mConnection.printText("\n");
                        }
                        if (currentSale.getPartner().getPostal() != null && !currentSale.getPartner().getPostal().isEmpty()) {
                            mConnection.printText(currentSale.getPartner().getPostal());
                            mConnection.printText("\n");
                        }
                    }
                }

                mConnection.printText("================================");
                mConnection.printText("\n");

                // Only the banner line uses the alternate format, because the format is reset
                // straight after it.
                if (copy) {
                    mConnection.setFormat(13, 1);
                    mConnection.printText("* * * " + application.getResources().getString(R.string.COPY) + " * * *");
                    mConnection.printText("\n");
                    mConnection.setFormat(13, 0);
                    mConnection.printText("================================");
                    mConnection.printText("\n");
                }

                // Each sale line prints an optional item code, then its description wrapped to 32
                // columns, then a quantity-times-price row with the gross amount right-aligned,
                // and finally discount, tax and note rows only when they apply.
                for (Sales.Line line : currentSale.getLines()) {
                    if (application.isPrintItemCode()) {
                        mConnection.printText(line.getArticle().getItemCode());
                        mConnection.printText("\n");
                    }

                    String linedesc = line.getArticle().getDescription();
                    String descFirst = "";
                    String descNext = "";
                    // Cuts the description into 32-character chunks, one per row, breaking
                    // mid-word: a 70-character text prints as 32, 32 and 6 characters, and an
                    // empty description prints no row.
                    while (linedesc.length() > 0) {
                        if (linedesc.length() > 32) {
                            descFirst = linedesc.substring(0, 32);
                            descNext = linedesc.substring(32);

                            mConnection.printText(descFirst);
                            mConnection.printText("\n");

                            linedesc = descNext;
                        } else {
                            descFirst = linedesc;
                            descNext = "";

                            mConnection.printText(descFirst);
                            mConnection.printText("\n");

                            linedesc = descNext;
                        }
                    }

                    // The details row starts with a two-space indent, so it stands apart from the
                    // description rows above.
                    String details = "  " + application.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + application.getAmountFormat().format(line.getPrice()) ;
                    int spaces = 32 - details.length() ;
                    String amount = application.getAmountFormat().format(line.getGrossAmount());
                    // Padding is 32 minus the details length minus the amount length, which
                    // right-aligns the amount at column 32. For example, 20 characters of details
                    // and an 8-character amount get 4 spaces. If the two together exceed 32,
                    // repeatString returns an empty string and the row is simply longer than the
                    // paper width.
                    String spaces_string = repeatString(" ", spaces - amount.length());
                    mConnection.printText(details + spaces_string + amount);
                    mConnection.printText("\n");

                    // Compared exactly with zero, unlike the sale totals below, so any non-zero
                    // line discount or tax gets its own row.
                    if (line.getDiscount() != 0) {
                        String discount = application.getResources().getString(R.string.DISCOUNT) + " (" + application.getAmountFormat().format(line.getDiscount()) + ")" ;
                        mConnection.printText(discount);
                        mConnection.printText("\n");
                    }

                    if (line.getTax() != 0) {
                        String tax = application.getResources().getString(R.string.TAX) + ": " + application.getAmountFormat().format(line.getTax()) ;
                        mConnection.printText(tax);
                        mConnection.printText("\n");
                    }

                    if (application.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                        String note = "*) " + line.getNote() ;
                        mConnection.printText(note);
                        mConnection.printText("\n");
                    }
                }

                mConnection.printText("================================");
                mConnection.printText("\n");

                // The subtotal row appears whenever a discount row or a tax row follows it;
                // differences below 0.0001 count as zero, so tiny floating-point differences add
                // no rows.
                if (Math.abs(currentSale.getGrossAmount() - currentSale.getNetAmount()) >= 0.0001 || Math.abs(currentSale.getTax()) >= 0.0001) {
                    String label = application.getResources().getString(R.string.SUBTOTAL) + ": " ;
                    int spaces = 32 - label.length();
                    String amount = application.getAmountFormat().format(currentSale.getGrossAmount()) ;
                    String spaces_string = repeatString(" ", spaces - amount.length()) ;

                    mConnection.printText(label + spaces_string + amount);
                    mConnection.printText("\n");
                }

                if (Math.abs(currentSale.getGrossAmount() - currentSale.getNetAmount()) >= 0.0001) {
                    String label = application.getResources().getString(R.string.DISCOUNT) + ": " ;
                    int spaces = 32 - label.length();
                    // The discount is gross minus net; for example, a gross of 100 and a net of 90
                    // print 10 in the amount format.
                    String amount = application.getAmountFormat().format(currentSale.getGrossAmount() - currentSale.getNetAmount());
                    String spaces_string = repeatString(" ", spaces - amount.length()) ;

                    mConnection.printText(label + spaces_string + amount);
                    mConnection.printText("\n");
                }

                if (Math.abs(currentSale.getTax()) >= 0.0001) {
                    String label = application.getResources().getString(R.string.TAX) + ": " ;
                    int spaces = 32 - label.length();
                    String amount = application.getAmountFormat().format(currentSale.getTax());
                    String spaces_string = repeatString(" ", spaces - amount.length()) ;

                    mConnection.printText(label + spaces_string + amount);
                    mConnection.printText("\n");
                }

                String label = application.getResources().getString(R.string.TOTAL2) + ": " ;
                int spaces = 32 - label.length();
                // Only the total and payment rows carry the currency prefix plus one space;
                // per-line amounts, subtotal, discount and tax do not.
                String amount = application.getCurrency() + " " + application.getAmountFormat().format(currentSale.getTotalAmount()) ;
                String spaces_string = repeatString(" ", spaces - amount.length()) ;

                mConnection.printText(label + spaces_string + amount);
                mConnection.printText("\n");

                String quantityLabel = application.getResources().getString(R.string.NUMOFITEM) + ": " ;
                int quantitySpaces = 32 - quantityLabel.length();
                String quantity = application.getQuantityFormat().format(currentSale.getTotalQuantity());
                // The item count is not right-aligned; it follows its label after a single space.
                String quantityPadding = repeatString(" ", 1) ;

                mConnection.printText(quantityLabel + quantityPadding + quantity) ;
                mConnection.printText("\n") ;

                Payment payment = currentSale.getPayment() ;
                // A payment whose type is exactly CASH prints paid and change rows. Any other
                // type, including null, prints the paid amount, the card name and the masked card
                // number instead.
                if ("CASH".equals(payment.getType())) {
                    String cashLabel = application.getResources().getString(R.string.CASH) + ": " ;
                    int cashSpaces = 32 - cashLabel.length();
                    String cashAmount = application.getCurrency() + " " + application.getAmountFormat().format(payment.getPaid()) ;
                    String cashPadding = repeatString(" ", cashSpaces - cashAmount.length()) ;

                    mConnection.printText(cashLabel + cashPadding + cashAmount) ;
                    mConnection.printText("\n") ;

                    String changeLabel = application.getResources().getString(R.string.CHANGES) + ": " ;
                    int changeSpaces = 32 - changeLabel.length();
                    String changeAmount = application.getCurrency() + " " + application.getAmountFormat().format(payment.getChanges());
                    String changePadding = repeatString(" ", changeSpaces - changeAmount.length()) ;

                    mConnection.printText(changeLabel + changePadding + changeAmount) ;
                    mConnection.printText("\n") ;
                } else {
                    String paidLabel = application.getResources().getString(R.string.AMOUNT) + ": " ;
                    int paidSpaces = 32 - paidLabel.length();
                    String paidAmount = application.getCurrency() + " " + application.getAmountFormat().format(payment.getPaid()) ;
                    String paidPadding = repeatString(" ", paidSpaces - paidAmount.length()) ;

                    mConnection.printText(paidLabel + paidPadding + paidAmount) ;
                    mConnection.printText("\n") ;

                    String cardNameLabel = application.getResources().getString(R.string.CARDNAME) + ": " ;
                    int cardNameSpaces = 32 - cardNameLabel.length();
                    String cardName = payment.getCardname();
                    String cardNamePadding = repeatString(" ", cardNameSpaces - cardName.length()) ;

                    mConnection.printText(cardNameLabel + cardNamePadding + cardName) ;
                    mConnection.printText("\n") ;

                    String cardNoLabel = application.getResources().getString(R.string.CARDNO) + ": ";
                    int cardNoSpaces = 32 - cardNoLabel.length();
                    // Keeps at most the first four characters of the card number and appends a
                    // fixed mask: 1234567812345678 prints as 1234-xxxx-xxxx-xxxx, and a
                    // two-character number 12 prints as 12-xxxx-xxxx-xxxx.
                    int prefixLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4 ;
                    String cardNo = payment.getCardno().substring(0, prefixLength) + "-xxxx-xxxx-xxxx" ;
                    String cardNoPadding = repeatString(" ", cardNoSpaces - cardNo.length()) ;

                    mConnection.printText(cardNoLabel + cardNoPadding + cardNo) ;
                    mConnection.printText("\n") ;
                }

                mConnection.printText("\n") ;
                mConnection.printText("\n") ;

                // Centres the text in 32 columns by integer halving: a 21-character text gets
                // (32-21)/2 = 5 leading spaces, and text of 32 or more characters gets none.
                int warrantySpaces = (32 - application.getResources().getString(R.string.WARRANTY_INFO).length()) / 2 ;
                String warrantyPadding = repeatString(" " , warrantySpaces) ;
                mConnection.printText(warrantyPadding + application.getResources().getString(R.string.WARRANTY_INFO)) ;
                mConnection.printText("\n") ;

                int noRefundSpaces = (32 - application.getResources().getString(R.string.NOREFUND_INFO).length()) / 2 ;
                String noRefundPadding = repeatString(" " , noRefundSpaces) ;
                mConnection.printText(noRefundPadding + application.getResources().getString(R.string.NOREFUND_INFO)) ;
                mConnection.printText("\n") ;
                // The run of empty lines after the footer advances the paper past the last printed
                // text.
                mConnection.printText("\n") ;
                mConnection.printText("\n") ;
                mConnection.printText("\n");
                mConnection.printText("\n");
                mConnection.printText("\n");

            } catch (Exception e) {
                // Any exception stops the receipt at that point. Nothing further is printed; the
                // exception is logged and, after the close below, rethrown unchecked so the
                // calling task reports the failure.
                Log.e(getClass().getName(), String.valueOf(e.getMessage()));
                // Wrapping keeps the caught exception as the cause, and holding it in a variable
                // lets the close below run before the exception leaves the method.
                failure = new RuntimeException(e);
            }
            // Runs after success and after a caught failure alike; clearing the field means
            // another print needs a fresh connect first.
            mConnection.close();
            mConnection = null;
            if (failure != null) throw failure;
        } else {
            // A failed open raises no exception here; it only produces a log entry, and nothing is
            // printed.
            Log.e(getClass().getName(), "cannot connect to printer");
        }
    }

    /**
     * Must be set before print, because print reads the flag only while it builds the header.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    /**
     * Concatenates s the given number of times; zero or a negative count yields an empty string,
     * so the padding sums above can go below zero without throwing.
     */
    public String repeatString(String s, int times) {
        StringBuffer str = new StringBuffer();

        for (int i=1; i<=times; i++)
            str.append(s) ;

        return str.toString() ;
    }
}
