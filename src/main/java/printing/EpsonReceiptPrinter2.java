/*
 * Queues a sale's receipt as text and image commands on an ePOS2 Printer object, laid out to a
 * per-model column width. The constructor takes the current sale from the application and adjusts
 * line width, font and cutter for a few exact model strings. setCopy and setLogo must be called
 * before print. print adds the optional logo and pulses the drawer for an original, then adds
 * header, customer details, item lines, totals, payment and footer with the same layout rules as
 * the Bluetooth receipt, padding with repeatString2. It ends with either a feed alone or a feed
 * and cut, and returns false only when an Epos2Exception escapes.
 */
package printing;

import android.graphics.Bitmap;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

//This Class generate the print out for Epson Printer
public class EpsonReceiptPrinter2 {
    /**
     * When true, print skips the drawer pulse and adds a COPY banner after the customer block.
     */
    private boolean copy = false;
    /**
     * Bitmap for the next print only; print recycles it and clears this field once it has been
     * added.
     */
    private Bitmap logo;
    /**
     * Column count used for separators, description wrapping, right alignment and centring; it
     * stays 42 unless a model match changes it.
     */
    private int lineWidth = 42;
    // -1 leaves the printer's font unchanged
    private int font = -1;
    private DecimalFormat df = new DecimalFormat("##.##");
    /**
     * When false, print ends with four feed lines and no cut; when true, it feeds two lines, cuts
     * and sets a feed position.
     */
    private boolean cutterEnabled = true;

    private Printer printer;
    private Sales sale;
    private iReapApplication app;

    public EpsonReceiptPrinter2(Printer printer, iReapApplication app){
        this.printer = printer;
        // The sale is captured here, so a later change to the application's current sale does not
        // affect this object.
        this.sale = app.getCurrentSales();
        this.app = app;

        // These are exact, case-sensitive matches on the configured model string; any other model
        // keeps 42 columns, the printer's current font and the cutter. This model gets Font B at
        // 42 columns and no cutter.
        if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
            lineWidth = 42;
            font = Printer.FONT_B;
            cutterEnabled = false;
        }

        // Widens the layout to 46 columns, so separators become 46 '=' characters and amounts
        // align at column 46.
        if ("TM-T82X (LAN)".equals(app.getPrinterModel())) {
            lineWidth = 46;
        }

        // This model keeps 42 columns but ends without a cut.
        if ("TM-U220 Type D (LAN)".equals(app.getPrinterModel())) {
            cutterEnabled = false;
        }
    }

    /**
     * Declared to throw, so a failure while adding the newline ends print through its
     * Epos2Exception handler.
     */
    public void newLine() throws Epos2Exception{
        printer.addText("\n");
    }

    public String repeatString(String s, int times) {
        StringBuffer str = new StringBuffer();
        for (int i=1; i<=times; i++)
            str.append(s) ;
        return str.toString() ;
    }

    /**
     * Commands are only added to the printer object here; the drawer pulse is the only part sent
     * during the call. Returns true when every step succeeds or only the cut step fails, and false
     * when any other call throws an Epos2Exception.
     */
    public boolean print(){
        try {

            if (font != -1) {
                printer.addTextFont(font);
            }

            // The bitmap is recycled and the field cleared after one use, so setLogo must be
            // called again before each print. Without a bitmap the logo stored in the printer is
            // printed instead; with the logo setting off, neither is.
            if (app.isPrintLogo() && logo != null) {
                // The image is centred, and alignment is set back to left afterwards so the text
                // that follows is not centred.
                printer.addTextAlign(Printer.ALIGN_CENTER);
                printer.addImage(logo, 0, 0, logo.getWidth(), logo.getHeight(), Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT, Printer.PARAM_DEFAULT,
                        Printer.PARAM_DEFAULT);
                printer.addTextAlign(Printer.ALIGN_LEFT);
                if (!logo.isRecycled()) {
                    logo.recycle();
                }

                logo = null;
            } else if (app.isPrintLogo()) {
                printer.addTextAlign(Printer.ALIGN_CENTER);
                printer.addLogo(32, 32);
                printer.addTextAlign(Printer.ALIGN_LEFT);
            }

            newLine();

            if (!copy) {
                // open the cash drawer; failures are ignored
                try {
                    printer.addPulse(0, 0);
                    // sendData transmits at once, so the drawer pulse goes out before any receipt
                    // text is added.
                    printer.sendData(Printer.PARAM_DEFAULT);
                } catch (Epos2Exception e) {
                }
            }

            if (!"".equals(app.getReceiptTitle())) {
                printer.addText(app.getReceiptTitle());
                newLine();
            }

            printer.addText(app.getStoreName());
            newLine();
            if (app.isPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    printer.addText(app.getStoreStreet());
                    newLine();
                }

                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    printer.addText(app.getStoreCity());
                    newLine();
                }

                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    printer.addText(app.getStoreState());
                    newLine();
                }

                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    printer.addText(app.getStoreCountry());
                    newLine();
                }

                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    printer.addText(app.getStorePhone());
                    newLine();
                }
            }

            // The separator length follows lineWidth, so it spans exactly one row for the chosen
            // model.
            printer.addText(repeatString("=", lineWidth));
            newLine();

            if (app.isPrintStoreTax()) {
                printer.addText(app.getResources().getString(R.string.ST) + ": " + app.getStoreTax());
                newLine();
            }

            printer.addText(app.getResources().getString(R.string.DATE) + ": " + app.getDateFormat().format(sale.getDocDate()));
            newLine();

            if (app.isPrintedDate()) {
                printer.addText(app.getResources().getString(R.string.PRINTEDDATE) + ": " + app.getDateTimeFormat().format(new Date()));
                newLine();
            }

            printer.addText(app.getResources().getString(R.string.INVOICENO) + ": " + sale.getDocNum());
            newLine();

            // Customer lines appear only with a partner; address parts also need the
            // customer-address setting and are skipped when null or empty.
            if (sale.getPartner() != null) {
                printer.addText(app.getResources().getString(R.string.CUSTOMER) + ": " + sale.getPartner().getName());
                newLine();

                if(app.isPrintCustomerAddress()) {
                    if (sale.getPartner().getAddress() != null && !sale.getPartner().getAddress().isEmpty()) {
                        printer.addText(sale.getPartner().getAddress());
                        newLine();
                    }

                    if (sale.getPartner().getCity() != null && !sale.getPartner().getCity().isEmpty()) {
                        printer.addText(sale.getPartner().getCity());
                        newLine();
                    }

                    if (sale.getPartner().getState() != null && !sale.getPartner().getState().isEmpty()) {
                        printer.addText(sale.getPartner().getState());
                        newLine();
                    }

                    if (sale.getPartner().getCountry() != null && !sale.getPartner().getCountry().isEmpty()) {
                        printer.addText(sale.getPartner().getCountry());
                        newLine();
                    }

                    if (sale.getPartner().getPostal() != null && !sale.getPartner().getPostal().isEmpty()) {
                        printer.addText(sale.getPartner().getPostal());
                        newLine();
                    }
                }
            }

            printer.addText(repeatString("=", lineWidth));
            newLine();

            // Unlike the Bluetooth receipt, the banner here uses no format change, only the text
            // and a separator.
            if (copy) {
                printer.addText("* * * " + app.getResources().getString(R.string.COPY) + " * * *");
                newLine();
                printer.addText(repeatString("=", lineWidth));
                newLine();
            }

            for (Sales.Line line : sale.getLines()) {
                if (app.isPrintItemCode()) {
                    printer.addText(line.getArticle().getItemCode());
                    newLine();
                }

                String linedesc = line.getArticle().getDescription();
                String descFirst = "";
                String descNext = "";
                // Wraps the description at lineWidth columns, breaking mid-word: a 100-character
                // text at 42 columns prints 42, 42 and 16 characters, and an empty one prints no
                // row.
                while (linedesc.length() > 0) {
                    if(linedesc.length() > lineWidth) {
                        descFirst = linedesc.substring(0, lineWidth);
                        descNext = linedesc.substring(lineWidth);

                        printer.addText(descFirst);
                        newLine();

                        linedesc = descNext;
                    }else{
                        descFirst = linedesc;
                        descNext = "";

                        printer.addText(descFirst);
                        newLine();

                        linedesc = descNext;
                    }
                }

                String details = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice()) ;
                int spaces = lineWidth - details.length() ;
                String amount = app.getAmountFormat().format(line.getGrossAmount());
                // Right-aligns the gross amount at column lineWidth. At 42 columns, 22 characters
                // of details and a 9-character amount get 11 spaces; a negative count gives no
                // padding and a row longer than the paper.
                String spaces_string = repeatString2(" ", spaces - amount.length());
                printer.addText(details + spaces_string + amount);
                newLine();

                if (line.getDiscount() != 0) {
                    String discount = app.getResources().getString(R.string.DISCOUNT) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")" ;
                    printer.addText(discount);
                    newLine();
                }

                if (line.getTax() != 0) {
                    String tax = app.getResources().getString(R.string.TAX) + ": " + app.getAmountFormat().format(line.getTax()) ;
                    printer.addText(tax);
                    newLine();
                }

                if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
                    String note = "*) " + line.getNote() ;
                    printer.addText(note) ;
                    newLine() ;
                }
            }

            printer.addText(repeatString("=", lineWidth));
            newLine();

            // The subtotal appears whenever a discount or tax row follows it; differences below
            // 0.0001 count as zero.
            if (Math.abs(sale.getGrossAmount() - sale.getNetAmount()) >= 0.0001 || Math.abs(sale.getTax()) >= 0.0001) {
                String label = app.getResources().getString(R.string.SUBTOTAL) + ": " ;
                int spaces = lineWidth - label.length();
                String amount = app.getAmountFormat().format(sale.getGrossAmount()) ;
                String spaces_string = repeatString2(" ", spaces - amount.length()) ;

                printer.addText(label + spaces_string + amount);
                newLine();
            }

            if (Math.abs(sale.getGrossAmount() - sale.getNetAmount()) >= 0.0001) {
                String label = app.getResources().getString(R.string.DISCOUNT) + ": " ;
                int spaces = lineWidth - label.length();
                String amount = app.getAmountFormat().format(sale.getGrossAmount() - sale.getNetAmount());
                String spaces_string = repeatString2(" ", spaces - amount.length()) ;

                printer.addText(label + spaces_string + amount);
                newLine();
            }

            if (Math.abs(sale.getTax()) >= 0.0001) {
                String label = app.getResources().getString(R.string.TAX) + ": " ;
                int spaces = lineWidth - label.length();
                String amount = app.getAmountFormat().format(sale.getTax());
                String spaces_string = repeatString2(" ", spaces - amount.length()) ;

                printer.addText(label + spaces_string + amount);
                newLine();
            }

            String label = app.getResources().getString(R.string.TOTAL2) + ": " ;
            int spaces = lineWidth - label.length();
            // Only the total and payment rows carry the currency prefix plus one space.
            String amount = app.getCurrency() + " " + app.getAmountFormat().format(sale.getTotalAmount()) ;
            String spaces_string = repeatString2(" ", spaces - amount.length()) ;

            printer.addText(label + spaces_string + amount);
            newLine();

            String quantityLabel = app.getResources().getString(R.string.NUMOFITEM) + ": " ;
            int quantitySpaces = lineWidth - quantityLabel.length();
            String quantity = app.getQuantityFormat().format(sale.getTotalQuantity());
            // The item count follows its label after a single space instead of being
            // right-aligned.
            String quantityPadding = repeatString2(" ", 1) ;

            printer.addText(quantityLabel + quantityPadding + quantity) ;
            newLine() ;

            Payment payment = sale.getPayment() ;
            // A type of exactly CASH prints paid and change rows; any other type, including null,
            // prints the paid amount, the card name and the masked number.
            if ("CASH".equals(payment.getType())) {
                String cashLabel = app.getResources().getString(R.string.CASH) + ": " ;
                int cashSpaces = lineWidth - cashLabel.length();
                String cashAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid()) ;
                String cashPadding = repeatString2(" ", cashSpaces - cashAmount.length()) ;

                printer.addText(cashLabel + cashPadding + cashAmount) ;
                newLine() ;

                String changeLabel = app.getResources().getString(R.string.CHANGES) + ": " ;
                int changeSpaces = lineWidth - changeLabel.length();
                String changeAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                String changePadding = repeatString2(" ", changeSpaces - changeAmount.length()) ;

                printer.addText(changeLabel + changePadding + changeAmount) ;
                newLine() ;
            } else {
                String paidLabel = app.getResources().getString(R.string.AMOUNT) + ": " ;
                int paidSpaces = lineWidth - paidLabel.length();
                String paidAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid()) ;
                String paidPadding = repeatString2(" ", paidSpaces - paidAmount.length()) ;

                printer.addText(paidLabel + paidPadding + paidAmount) ;
                newLine() ;

                String cardNameLabel = app.getResources().getString(R.string.CARDNAME) + ": " ;
                int cardNameSpaces = lineWidth - cardNameLabel.length();
                String cardName = payment.getCardname();
                String cardNamePadding = repeatString2(" ", cardNameSpaces - cardName.length()) ;

                printer.addText(cardNameLabel + cardNamePadding + cardName) ;
                newLine() ;

                String cardNoLabel = app.getResources().getString(R.string.CARDNO) + ": ";
                int cardNoSpaces = lineWidth - cardNoLabel.length();
                // Keeps at most four leading characters of the card number before the fixed mask,
                // so 1234567812345678 becomes 1234-xxxx-xxxx-xxxx.
                int prefixLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4 ;
                String cardNo = payment.getCardno().substring(0, prefixLength) + "-xxxx-xxxx-xxxx" ;
                String cardNoPadding = repeatString2(" ", cardNoSpaces - cardNo.length()) ;

                printer.addText(cardNoLabel + cardNoPadding + cardNo) ;
                newLine() ;
            }

            newLine() ;

            String warranty = app.getResources().getString(R.string.WARRANTY_INFO) ;
            // Centring uses lineWidth: at 46 columns a 20-character text gets (46-20)/2 = 13
            // leading spaces, and over-long text gets none.
            String warrantyPadding = repeatString2(" ", (lineWidth - warranty.length()) / 2);
            printer.addText(warrantyPadding + app.getResources().getString(R.string.WARRANTY_INFO)) ;
            newLine();

            String noRefund = app.getResources().getString(R.string.NOREFUND_INFO) ;
            String noRefundPadding = repeatString2(" ", (lineWidth - noRefund.length()) / 2);
            // No newline follows this line; the feed lines below move the paper instead.
            printer.addText(noRefundPadding + app.getResources().getString(R.string.NOREFUND_INFO)) ;

            // Models without a cutter get four feed lines and return here; all others feed two
            // lines before the cut.
            if (!cutterEnabled) {
                printer.addFeedLine(4);
                return true;
            } else
                printer.addFeedLine(2);

            // An exception from the cut or feed-position command is caught here and still reported
            // as true, so the result reflects only the steps before it.
            try {
                printer.addCut(Printer.CUT_FEED);
                printer.addFeedPosition(3);
                return true;
            } catch (Exception e) {
                e.getMessage();
                return true;
            }

        } catch (Epos2Exception e) {
            // An Epos2Exception from any earlier call ends the receipt at that point and is
            // reported only as false; its error code is not passed on.
            return false;
        }
    }

    /**
     * print reads this flag for both the drawer pulse and the banner, so it must be set before
     * print.
     */
    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    /**
     * The bitmap itself is kept, and print recycles it when the logo setting is on, so the caller
     * must not reuse it after such a print.
     */
    public void setLogo(Bitmap logo) {
        this.logo = logo;
    }

    /**
     * Behaves the same as repeatString and is the helper print uses for all its padding.
     */
    public String repeatString2(String s, int times) {
        StringBuffer str = new StringBuffer() ;
        for (int i=1; i<=times; i++)
            str.append(s) ;
        return str.toString() ;
    }
}
