/*
 * Formats one sale as a 32-column text receipt and streams it to a Bluetooth printer through a
 * PrinterConnection. print connects, then writes the optional logo, the store header, the document
 * details, the item lines, the totals and the payment block, in that order. It then hands
 * disconnection to a separate thread that waits five seconds first. Set the copy flag and the logo
 * before calling print; the copy flag adds a centered banner and skips two leading commands.
 * Right-aligned rows pad the gap between a left label and a right value so the row fills 32
 * columns.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import bluetoothprinter.PrinterCommands;
import bluetoothprinter.PrinterConnection;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptPrinter6 {

    private final BluetoothDevice device;
    private final Sales sales;
    /**
     * Not final because the disconnect thread sets it to null after closing. After that, print on
     * this instance would fail at connect, so use one instance per print.
     */
    private PrinterConnection printer;
    private Bitmap logo;
    private boolean copy = false;
    private final DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private final iReapApplication app;

    public ReceiptPrinter6(BluetoothDevice device, Sales sales, iReapApplication app ){
        this.device = device;
        this.sales = sales;
        this.app = app;
        this.printer = new PrinterConnection();
    }

    /**
     * If connect fails, the method only logs and returns normally, so the caller sees no
     * exception. A formatting failure is wrapped in a RuntimeException and rethrown only after the
     * disconnect thread is started.
     */
    public void print(){
        if (printer.connect(device)){
            RuntimeException failure = null;
            try{
                printer.initialize();

                // logo
                printer.printLine("");
                // The logo prints only when the setting is on and setLogo supplied a bitmap. The
                // bitmap is recycled and cleared after sending, so a second print on this instance
                // skips it.
                if (app.isPrintLogo()){
                    if (logo!= null){
                        printer.sendCommand(PrinterCommands.LOGO_START);
                        printer.printImage(logo);
                        printer.sendCommand(PrinterCommands.LOGO_END);
                        printer.sendCommand(PrinterCommands.LOGO_FEED);
                        if (!logo.isRecycled()){
                            logo.recycle();
                        }
                        logo = null;
                    }
                }
                // end of logo

                if (!copy){
                    // a failing command is reported on the receipt instead of aborting the print
                    try{
                        printer.sendCommand(new byte[]{});
                    }catch (Exception e){
                        printer.printLine(" "+"error : "+e.getMessage());
                    }
                    try{
                        printer.sendCommand(new byte[]{});
                    }catch (Exception e){
                        printer.printLine(" "+"error : "+e.getMessage());
                    }
                }

                // header
                if (!"".equals(app.getReceiptTitle()))
                    printer.printLine(app.getReceiptTitle());
                printer.printLine(app.getStoreName());
                // Each address part prints only when it is non-null and non-empty, so missing
                // fields leave no blank lines.
                if (app.isPrintStoreAddress()){
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                        printer.printLine(app.getStoreStreet());
                        if (app.getStoreCity() != null && !"".equals(app.getStoreCity()))
                        printer.printLine(app.getStoreCity());
                        if (app.getStoreState() != null && !"".equals(app.getStoreState()))
                        printer.printLine(app.getStoreState());
                        if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
                        printer.printLine(app.getStoreCountry());
                        if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                        printer.printLine(app.getStorePhone());
                }
                // The divider is exactly 32 characters, the width every alignment below assumes.
                // It is sent raw with printBytes rather than printLine.
                printer.printBytes("================================".getBytes());
                // end of header

                if (app.isShowSalesperson()){
                    printer.printLine( app.getResources().getString(R.string.text_salesper) +": "+ app.getSalespersonName());
                }
                printer.printLine(app.getResources().getString(R.string.text_docdate) +": "+ app.getDateFormat().format(sales.getDocDate()));
                if (app.isPrintedDate())
                printer.printLine(app.getResources().getString(R.string.text_printdate) +": "+ app.getDateTimeFormat().format(new Date()));
                printer.printLine(app.getResources().getString(R.string.text_docno) +": "+ sales.getDocNum());
                // The whole customer block is skipped when the sale has no partner. The address
                // lines also need the customer-address setting.
                if (sales.getPartner()!= null){
                    printer.printLine(app.getResources().getString(R.string.text_to) +": "+ sales.getPartner().getName());
                    if (app.isPrintCustomerAddress()){
                        if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
                            printer.printLine(sales.getPartner().getAddress());
                        if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
                            printer.printLine(sales.getPartner().getCity());
                        if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
                            printer.printLine(sales.getPartner().getState());
                        if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
                            printer.printLine(sales.getPartner().getCountry());
                        if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
                            printer.printLine(sales.getPartner().getPostal());
                    }
                }

                printer.printBytes("================================".getBytes());

                if(copy){
                    // Centers the banner by putting half of the leftover width on its left. For
                    // example, a 20-character banner leaves 12, so 6 spaces precede it. A banner
                    // longer than 32 gives a negative count, and pad then adds nothing.
                    String banner = "* * * "+app.getResources().getString(R.string.text_copy)+" * * *";
                    int maxLine = 32;
                    int sl = banner.length();
                    int space =  maxLine - sl;
                    printer.printLine(pad(" ", space / 2) + banner );
                    printer.printBytes("================================".getBytes());
                }

                // lines
                for (Sales.Line line : sales.getLines()){
                    if (app.isPrintItemCode())
                        printer.printLine(line.getArticle().getItemCode());
                    String desc = line.getArticle().getDescription();

                    // Cuts the description into 32-character chunks. A 70-character text sends two
                    // full chunks with printBytes and the last 6 characters with printLine. A
                    // chunk of exactly 32 also goes out with printBytes; only a shorter remainder
                    // uses printLine. An empty description prints nothing.
                    while (desc.length() > 0){
                        if (desc.length() > 32){
                            String prefix = desc.substring(0,32);
                            desc = desc.substring(32);
                            printer.printBytes(prefix.getBytes());
                        }else if (desc.length() == 32){
                            printer.printBytes(desc.getBytes());
                            desc = "";
                        }else if (desc.length() < 32){
                            printer.printLine(desc);
                            desc = "";
                        }
                    }

                    // Quantity, unit and price go on the left and the line's gross amount on the
                    // right. The gap is 32 minus both lengths: a left of 18 and a right of 6 give
                    // 8 spaces. If the two together exceed 32, the gap is empty.
                    String left = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
                    int maxLine = 32;
                    int sl = left.length();
                    String right = app.getAmountFormat().format(line.getGrossAmount());
                    int sr = right.length();
                    int space = maxLine - sl - sr;
                    printer.printBytes((left+pad(" ",space)+right).getBytes());

                    // The discount and tax rows appear only for nonzero values, tested exactly
                    // against 0.0.
                    if (line.getDiscount() != 0.0){
                        printer.printLine(app.getResources().getString(R.string.text_disc) +" ("+ app.getAmountFormat().format(line.getDiscount()) +")");
                    }
                    if (line.getTax() != 0.0){
                        printer.printLine(app.getResources().getString(R.string.text_tax) +": "+ app.getAmountFormat().format(line.getTax()) );
                    }

                    if (app.isPrintNote()){
                        if (line.getNote() != null && !line.getNote().isEmpty())
                            printer.printLine("*) "+ line.getNote());
                    }
                }
                // end of lines

                printer.printBytes("================================".getBytes());

                // footer
                if (Math.abs(sales.getGrossAmount()- sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001 ){
                    // Reached when the discount (gross minus net) or the tax is at least 0.0001 in
                    // absolute size. A sale with neither shows no subtotal, and smaller
                    // differences are ignored.
                    String left = app.getResources().getString(R.string.text_sub) +": ";
                    int maxLine = 32;
                    int sl = left.length();
                    String right = app.getAmountFormat().format(sales.getGrossAmount());
                    int sr = right.length();
                    int space = maxLine - sl - sr;
                    printer.printBytes((left+pad(" ",space)+right).getBytes());
                }
                // The discount is derived as gross minus net and printed only under the same
                // 0.0001 tolerance.
                if (Math.abs(sales.getGrossAmount()- sales.getNetAmount())  >= 0.0001  ){
                    String left = app.getResources().getString(R.string.text_disc) +": ";
                    int maxLine = 32;
                    int sl = left.length();
                    String right = app.getAmountFormat().format(sales.getGrossAmount()- sales.getNetAmount());
                    int sr = right.length();
                    int space = maxLine - sl - sr;
                    printer.printBytes((left+pad(" ",space)+right).getBytes());
                }
                if (Math.abs(sales.getTax())  >= 0.0001){
                    String left = app.getResources().getString(R.string.text_tax) +": ";
                    int maxLine = 32;
                    int sl = left.length();
                    String right = app.getAmountFormat().format(sales.getTax());
                    int sr = right.length();
                    int space = maxLine - sl - sr;
                    printer.printBytes((left+pad(" ",space)+right).getBytes());
                }
                // The grand total always prints, with the currency prefixed to the formatted
                // amount. The maxLine declared here is reused by the payment rows and the closing
                // messages.
                String left = app.getResources().getString(R.string.text_grandtotal)+ ": ";
                int maxLine = 32;
                int sl = left.length();
                String right = app.getCurrency()+" "+app.getAmountFormat().format(sales.getTotalAmount());
                int sr = right.length();
                int space = maxLine - sl - sr;
                printer.printBytes((left+pad(" ",space)+right).getBytes());
                left = app.getResources().getString(R.string.text_totalitem)+ ": ";
                String quantity = app.getQuantityFormat().format(sales.getTotalQuantity());
                // The total item count is not right-aligned; it follows the label after a single
                // space.
                printer.printLine(left+pad(" ",1)+quantity);

                // A "CASH" payment prints the amount paid and the change. Any other type prints
                // the amount paid, the card name and the card number.
                Payment payment = sales.getPayment();
                if ("CASH".equals(payment.getType())){
                    left = app.getResources().getString(R.string.text_cash) +": ";
                    sl = left.length();
                    right = app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
                    sr = right.length();
                    space = maxLine - sl - sr;
                    printer.printBytes((left+pad(" ",space)+right).getBytes());
                    left = app.getResources().getString(R.string.text_change) +": ";
                    sl = left.length();
                    right = app.getCurrency()+" "+app.getAmountFormat().format(payment.getChanges());
                    sr = right.length();
                    space = maxLine - sl - sr;
                    printer.printBytes((left+pad(" ",space)+right).getBytes());
                }else{
                    left = app.getResources().getString(R.string.text_payment) +": ";
                    sl = left.length();
                    right = app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
                    sr = right.length();
                    space = maxLine - sl - sr;
                    printer.printBytes((left+pad(" ",space)+right).getBytes());
                    left = app.getResources().getString(R.string.text_cardname) +": ";
                    sl = left.length();
                    right = payment.getCardname();
                    sr = right.length();
                    space = maxLine - sl - sr;
                    printer.printBytes((left + pad(" ", space) + right).getBytes());
                    left = app.getResources().getString(R.string.text_cardno) +": ";
                    sl = left.length();
                    // Only the first four characters of the card number print: "1234567890" gives
                    // "1234", and a shorter number such as "12" prints whole.
                    int max = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
                    right = payment.getCardno().substring(0, max) +"";
                    sr = right.length();
                    space = maxLine - sl - sr;
                    printer.printBytes((left + pad(" ", space) + right).getBytes());
                }

                // spacing
                printer.printBytes(pad(" ",32).getBytes());

                String terimakasih = app.getResources().getString(R.string.text_thanks);
                int thanksLength = terimakasih.length();
                // Each closing message gets (32 - length) / 2 leading spaces, so a 13-character
                // message gets 9.
                int thanksSpace = (maxLine - thanksLength) / 2;
                printer.printLine(pad(" ",thanksSpace) + terimakasih );
                String byebye = app.getResources().getString(R.string.text_seeagain);
                int seeAgainLength = byebye.length();
                int seeAgainSpace = (maxLine - seeAgainLength) / 2;
                printer.printLine(pad(" ",seeAgainSpace) + byebye);

                // spacing
                printer.printLine(pad(" ",32));
                printer.printLine(pad(" ",32));
                printer.printLine(pad(" ",32));
                printer.printLine(pad(" ",32));

                // Ends the receipt before the connection is handed to the disconnect thread.
                printer.finishPrint();

            }catch (Exception e){
                Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                failure = new RuntimeException(e);
            }

            // close connection
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Waits five seconds on its own thread, so print returns without blocking.
                        // An interrupted sleep is ignored and the disconnect still runs.
                        Thread.sleep(5*1000);
                    }catch (Exception e){
                    }
                    printer.disconnect();
                    printer = null;
                }
            });

            // Started before any failure is rethrown, so the connection is closed on both the
            // success and failure paths.
            thread.start();
            if (failure != null) throw failure;

        }else{
            Log.e(this.getClass().getName(), "cannot connect to printer");
        }
    }

    public void setCopy(boolean copy){
        this.copy = copy;
    }

    public void setLogo(Bitmap logo){
        this.logo = logo;
    }

    /**
     * Returns str repeated the given number of times. Zero or a negative count gives an empty
     * string, which is why overflowing rows end up with no gap.
     */
    public String pad(String str, int times) {
        StringBuffer ret = new StringBuffer();
        for (int i = 1; i <= times; ++i) {
            ret.append(str);
        }
        return ret.toString();
    }

}
