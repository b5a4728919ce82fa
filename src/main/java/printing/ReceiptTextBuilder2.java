/*
 * Builds the text of a sale receipt and returns it as one string without printing it. It has the
 * same sections as the Bluetooth receipt: store header, document data, optional customer and
 * duplicate blocks, item lines, totals, payment and closing messages. Here, though, separators are
 * 29 '=' characters, and total and payment rows put a single space between label and value instead
 * of right-aligning them. Descriptions are wrapped at 32 characters, and the two closing messages
 * are centred on that width.
 */
package printing;

import com.epson.eposprint.EposException;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptTextBuilder2 {

    private  iReapApplication app;
    private Sales sales;
    private boolean duplicate = false;
    private DecimalFormat decimalFormat = new DecimalFormat("##.#");


    public ReceiptTextBuilder2(Sales sales, iReapApplication app) {
        this.sales = sales;
        this.app = app;

    }

    public String buildText() {
        // Only EposException is caught below, so any other exception propagates out of buildText
        // and no text is returned.
        StringBuffer text = new StringBuffer();
        try {
            // nothing here throws EposException; this keeps the handler below valid
            if (false) {
                throw (EposException) null;
            }
            // The text opens with an empty line before the title.
            text.append("\n");
            // Only an empty title is skipped. Each store address part below is skipped when it is
            // null or empty.
            if(!"".equals( app.getReceiptTitle())) {
                text.append(app.getReceiptTitle());
                text.append("\n");
            }
            text.append(app.getStoreName());
            text.append("\n");
            if(app.isPrintStoreAddress()) {
                if(app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    text.append(app.getStoreStreet());
                    text.append("\n");
                }
                if(app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    text.append(app.getStoreCity());
                    text.append("\n");
                }
                if(app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    text.append(app.getStoreState());
                    text.append("\n");
                }
                if(app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    text.append(app.getStoreCountry());
                    text.append("\n");
                }
                if(app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    text.append(app.getStorePhone());
                    text.append("\n");
                }
            }


            // This separator is 29 characters, narrower than the 32-character width used for
            // wrapping, item rows and centring.
            text.append("=============================");
            text.append("\n");
            if(app.isPrintStoreTax()) {
                text.append(app.getResources().getString(R.string.tax_id) + ": " + app.getStoreTax());
                text.append("\n");
            }
            // The document date uses the app's date format; the optional printed stamp uses the
            // date-time format and the current time.
            text.append(app.getResources().getString(R.string.date) + ": " + app.getDateFormat().format(sales.getDocDate()));
            text.append("\n");
            if(app.isPrintedDate()) {
                text.append(app.getResources().getString(R.string.printed) + ": " + app.getDateTimeFormat().format(new Date()));
                text.append("\n");
            }
            text.append(app.getResources().getString(R.string.receipt_no) + ": " + sales.getDocNum());
            text.append("\n");
            // The customer block is added only when the sale has a partner. Its address parts are
            // each skipped when null or empty.
            if(sales.getPartner()!=null) {
                text.append(app.getResources().getString(R.string.customer) + ": " + sales.getPartner().getName());
                text.append("\n");
                if(app.isPrintCustomerAddress()) {
                    if(sales.getPartner().getAddress() != null  && !sales.getPartner().getAddress().isEmpty()) {
                        text.append(sales.getPartner().getAddress());
                        text.append("\n");
                    }
                    if(sales.getPartner().getCity() != null  && !sales.getPartner().getCity().isEmpty()) {
                        text.append(sales.getPartner().getCity());
                        text.append("\n");
                    }
                    if(sales.getPartner().getState() != null  && !sales.getPartner().getState().isEmpty()) {
                        text.append(sales.getPartner().getState());
                        text.append("\n");
                    }
                    if(sales.getPartner().getCountry() != null  && !sales.getPartner().getCountry().isEmpty()) {
                        text.append(sales.getPartner().getCountry());
                        text.append("\n");
                    }
                    if(sales.getPartner().getPostal() != null  && !sales.getPartner().getPostal().isEmpty()) {
                        text.append(sales.getPartner().getPostal());
                        text.append("\n");
                    }
                }
            }
            text.append("=============================");
            text.append("\n");
            // The duplicate banner is left-aligned here, unlike the closing messages.
            if(duplicate) {
                text.append("* * * " + app.getResources().getString(R.string.duplicate)+ " * * *");
                text.append("\n");

                text.append("=============================");
                text.append("\n");
            }
            for(Sales.Line line : sales.getLines()) {
                if (app.isPrintItemCode()) {
                    text.append(line.getArticle().getItemCode());
                    text.append("\n");
                }
                String desc = line.getArticle().getDescription();
                // length is the 32-character width that the item row padding below is computed
                // from.
                int length = 32;
                // wrap the description at the 32-character paper width
                while(desc.length() > 0) {
                    // Every fragment, including the last one, gets its newline from the shared
                    // append after the branches. A 40-character description yields rows of 32 and
                    // 8; an empty one yields no row.
                    if(desc.length() > 32) {
                        String frag =  desc.substring(0, 32);
                        desc = desc.substring(32);
                        text.append(frag);

                    }else {
                        text.append(desc);
                        desc = "";
                    }
                    text.append("\n");
                }


                String lineText = "  " + app.getQuantityFormat().format(line.getQuantity()) + " " + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
                // Item rows stay right-aligned. A 20-character row text and a 6-character total
                // give 6 spaces, and a negative count adds nothing, so overlong rows simply run
                // wide.
                int gapSpace = length -  lineText.length();
                String lineTotal =app.getAmountFormat().format(line.getGrossAmount());
                text.append(lineText + repeat(" ", gapSpace - lineTotal.length()) + lineTotal);
                text.append("\n");

                // The check against zero is exact: any non-zero discount or tax adds its own
                // unpadded row.
                if (line.getDiscount() != 0) {
                    lineText = app.getResources().getString(R.string.discount) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
                    text.append(lineText);
                    text.append("\n");
                }
                if (line.getTax() != 0) {
                    lineText = app.getResources().getString(R.string.tax) + ": " + app.getAmountFormat().format(line.getTax());
                    text.append(lineText);
                    text.append("\n");
                }

                if(app.isPrintNote()) {
                    if (line.getNote()!=null && !line.getNote().isEmpty()) {
                        // The note is written on a single line after the '*) ' prefix, without
                        // wrapping.
                        text.append("*) ");
                        text.append(line.getNote());
                        text.append("\n");
                    }
                }
            }

            text.append("=============================");
            text.append("\n");
            // The 0.0001 tolerance treats nearly equal gross and net amounts as no discount. The
            // subtotal row appears only when a discount or tax row will follow.
            if(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001) {
                String subtotalLabel = app.getResources().getString(R.string.subtotal) + ": ";
                String amount =app.getAmountFormat().format(sales.getGrossAmount());
                text.append(subtotalLabel  + repeat(" ", 1) +amount);
                text.append("\n");
            }

            if(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) {
                String discountLabel = app.getResources().getString(R.string.discount) + ": ";
                // The discount is gross minus net: 100 gross and 90 net gives 10.
                String amount =app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
                text.append(discountLabel + repeat(" ", 1) +amount);
                text.append("\n");
            }

            if(Math.abs(sales.getTax()) >= 0.0001) {
                String taxLabel = app.getResources().getString(R.string.tax) + ": ";

                String amount =app.getAmountFormat().format(sales.getTax());
                text.append(taxLabel + repeat(" ", 1) + amount);
                text.append("\n");
            }

            String totalLabel = app.getResources().getString(R.string.total) + ": ";
            // The currency prefix and a space come before the formatted total.
            String totalAmount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
            text.append(totalLabel + repeat(" ", 1) + totalAmount);
            text.append("\n");

            String itemsLabel = app.getResources().getString(R.string.items) + ": ";
            String quantity =app.getQuantityFormat().format(sales.getTotalQuantity());
            text.append(itemsLabel + repeat(" ", 1) + quantity);
            text.append("\n");


            Payment payment = sales.getPayment();

            // Only the exact type CASH gets tendered and change rows; any other type is written as
            // a card payment with paid amount, card name and masked number.
            if("CASH".equals(payment.getType())) {

                String tenderedLabel = app.getResources().getString(R.string.tendered) + ": ";
                String tenderAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                text.append(tenderedLabel + repeat(" ", 1) + tenderAmount);
                text.append("\n");

                String changeLabel = app.getResources().getString(R.string.change) + ": ";
                String changeAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
                text.append(changeLabel + repeat(" ", 1) + changeAmount);
                text.append("\n");
            }else {

                String paidLabel = app.getResources().getString(R.string.paid) + ": ";
                String paidAmount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
                text.append(paidLabel + repeat(" ", 1) + paidAmount);
                text.append("\n");

                String cardnameLabel = app.getResources().getString(R.string.card_name) + ": ";
                String cardname = payment.getCardname();
                text.append(cardnameLabel + repeat(" ", 1) + cardname);
                text.append("\n");

                String cardNoLabel = app.getResources().getString(R.string.card_number) + ": ";
                // The first four characters of the card number are kept: '1234567812345678'
                // becomes 1234-xxxx-xxxx-xxxx, and a two-character number keeps both characters.
                // The bound keeps substring within range.
                int size = 4;
                if(payment.getCardno().length() < 4) {
                    size = payment.getCardno().length();
                }
                String cardNum = payment.getCardno().substring(0, size) + "-xxxx-xxxx-xxxx";
                text.append(cardNoLabel + repeat(" ", 1) + cardNum);
                text.append("\n");
            }


            text.append("\n");
            String lineText = app.getResources().getString(R.string.thank_you);
            // Centring on 32: a 9-character message gives left 23 and 11 leading spaces. A message
            // longer than 32 gets no padding.
            int left = 32 -  lineText.length();
            text.append(repeat(" ", left / 2));
            text.append(app.getResources().getString(R.string.thank_you));
            text.append("\n");



            lineText = app.getResources().getString(R.string.visit_again);
            left = 32 -  lineText.length();
            text.append(repeat(" ", left / 2));
            text.append(app.getResources().getString(R.string.visit_again));
            // The text ends with a newline after the last message.
            text.append("\n");

        } catch (com.epson.eposprint.EposException e) {
            e.printStackTrace();
        }

        return text.toString();
    }

    /**
     * Appends the pattern count times. A count of zero or less returns an empty string, so
     * negative padding adds nothing.
     */
    public String repeat( String pattern, int count ) {
        StringBuffer tempBfr = new StringBuffer();
        for( int index = 1 ; index <= count; index++ ) {
            tempBfr.append( pattern );

        }
        return tempBfr.toString();
    }
}
