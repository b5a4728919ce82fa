/*
 * Formats one sale as a 32-column text receipt and sends it line by line through the static
 * PrinterService, connecting by the device's Bluetooth address. print closes any earlier session,
 * connects, and checks that the service is not busy. It then prints the header, the document
 * details, the items, the totals and the payment block in order, and closes the service in a
 * finally block. Every row goes out with printLine; right-aligned rows fill the gap between label
 * and value with pad. Set the copy flag before print to add a centered copy banner.
 */
package printing;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.util.Log;

import printservice.PrinterService;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.util.Date;

public class ReceiptTextPrinter {

    private BluetoothDevice device;
    private Sales sales;
    private Bitmap logo;
    private boolean copy = false;
    private DecimalFormat decimalFormat = new DecimalFormat("##.##");
    private iReapApplication app;

    public ReceiptTextPrinter(BluetoothDevice device, Sales sales, iReapApplication app){
        this.device = device;
        this.sales = sales;
        this.app = app;
    }

    public void print(){
        // Closing first drops any session still open, so connect starts fresh. A failed connect
        // closes again and returns without throwing, so the calling task sees no error.
        PrinterService.close();
        if (!PrinterService.connect(device.getAddress())){
            PrinterService.close();
            return;
        }
            // Printing proceeds only when the service is not busy; otherwise the method logs and
            // returns without throwing.
            if (!PrinterService.isBusy()){
                RuntimeException failure = null;
                try{
                    // The service is initialized and prepared before any text is sent.
                    PrinterService.initialize();
                    PrinterService.prepare();

                    // header
                    if (!"".equals(app.getReceiptTitle()))
                        PrinterService.printLine(app.getReceiptTitle());
                        // The store name prints unconditionally, while the title needs a non-empty
                        // value. Each address part needs the address setting and a non-null,
                        // non-empty value.
                        PrinterService.printLine(app.getStoreName());
                        if (app.isPrintStoreAddress()){
                            if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                                PrinterService.printLine(app.getStoreStreet());
                                if (app.getStoreCity() != null && !"".equals(app.getStoreCity()))
                                PrinterService.printLine(app.getStoreCity());
                                if (app.getStoreState() != null && !"".equals(app.getStoreState()))
                                PrinterService.printLine(app.getStoreState());
                                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry()))
                                PrinterService.printLine(app.getStoreCountry());
                                if (app.getStorePhone() != null && !"".equals(app.getStorePhone()))
                                PrinterService.printLine(app.getStorePhone());
                        }
                        // The 32-character divider matches the width used by every alignment
                        // below.
                        PrinterService.printLine("================================");
                        // end of header

                        if (app.isShowSalesperson()){
                        PrinterService.printLine( app.getResources().getString(R.string.text_salesper) +": "+ app.getSalespersonName());
                    }
                    PrinterService.printLine(app.getResources().getString(R.string.text_docdate) +": "+ app.getDateFormat().format(sales.getDocDate()));
                        if (app.isPrintedDate())
                        PrinterService.printLine(app.getResources().getString(R.string.text_printdate) +": "+ app.getDateTimeFormat().format(new Date()));
                        PrinterService.printLine(app.getResources().getString(R.string.text_docno) +": "+ sales.getDocNum());
                        // The customer lines need a partner. The address parts also need the
                        // customer-address setting and a non-empty value.
                        if (sales.getPartner()!= null){
                            PrinterService.printLine(app.getResources().getString(R.string.text_to) +": "+ sales.getPartner().getName());
                            if (app.isPrintCustomerAddress()){
                                if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty())
                                    PrinterService.printLine(sales.getPartner().getAddress());
                                if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty())
                                    PrinterService.printLine(sales.getPartner().getCity());
                                if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty())
                                    PrinterService.printLine(sales.getPartner().getState());
                                if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty())
                                    PrinterService.printLine(sales.getPartner().getCountry());
                                if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty())
                                    PrinterService.printLine(sales.getPartner().getPostal());
                            }
                        }

                        PrinterService.printLine("================================");

                        if(copy){
                            // Centered with half the leftover width on the left: a 20-character
                            // banner leaves 12, so 6 spaces precede it. An over-long banner gets
                            // no padding.
                            String banner = "* * * "+app.getResources().getString(R.string.text_copy)+" * * *";
                            int maxLine = 32;
                            int sl = banner.length();
                            int space =  maxLine - sl;
                            PrinterService.printLine(pad(" ",space / 2) + banner );
                            PrinterService.printLine("================================");
                        }

                        // lines
                        for (Sales.Line line : sales.getLines()){
                            if (app.isPrintItemCode())
                                PrinterService.printLine(line.getArticle().getItemCode());
                            String desc = line.getArticle().getDescription();

                            // Long descriptions are cut into 32-character rows, each sent with
                            // printLine. A 70-character description gives rows of 32, 32 and 6; an
                            // empty one gives none.
                            while (desc.length() > 0){
                                if (desc.length() > 32){
                                    String prefix = desc.substring(0,32);
                                    desc = desc.substring(32);
                                    PrinterService.printLine(prefix);
                                }else if (desc.length() == 32){
                                    PrinterService.printLine(desc);
                                    desc = "";
                                }else if (desc.length() < 32){
                                    PrinterService.printLine(desc);
                                    desc = "";
                                }
                            }

                            // The gap is 32 minus the lengths of the left and right texts: 18 and
                            // 6 give 8 spaces. If they overflow 32, pad adds nothing and the texts
                            // run together.
                            String left = "  "+app.getQuantityFormat().format(line.getQuantity())+" "+line.getArticle().getUom()+" x "+app.getAmountFormat().format(line.getPrice());
                            int maxLine = 32;
                            int sl = left.length();
                            String right = app.getAmountFormat().format(line.getGrossAmount());
                            int sr = right.length();
                            int space = maxLine - sl - sr;
                            PrinterService.printLine(left+pad(" ",space)+right);

                            // The discount and tax rows print only for values that are not exactly
                            // 0.0.
                            if (line.getDiscount() != 0.0){
                                PrinterService.printLine(app.getResources().getString(R.string.text_disc) +" ("+ app.getAmountFormat().format(line.getDiscount()) +")");
                            }
                            if (line.getTax() != 0.0){
                                PrinterService.printLine(app.getResources().getString(R.string.text_tax) +": "+ app.getAmountFormat().format(line.getTax()) );
                            }

                            if (app.isPrintNote()){
                                if (line.getNote() != null && !line.getNote().isEmpty())
                                    PrinterService.printLine("*) "+ line.getNote());
                            }
                        }
                        // end of lines

                        PrinterService.printLine("================================");

                        // footer
                        if (Math.abs(sales.getGrossAmount()- sales.getNetAmount()) >= 0.0001 || Math.abs(sales.getTax()) >= 0.0001 ){
                            // The subtotal appears only when the discount (gross minus net) or the
                            // tax is at least 0.0001 in absolute size.
                            String left = app.getResources().getString(R.string.text_sub) +": ";
                            int maxLine = 32;
                            int sl = left.length();
                            String right = app.getAmountFormat().format(sales.getGrossAmount());
                            int sr = right.length();
                            int space = maxLine - sl - sr;
                            PrinterService.printLine(left+pad(" ",space)+right);
                        }
                        // The discount is gross minus net, printed only under the same tolerance.
                        if (Math.abs(sales.getGrossAmount()- sales.getNetAmount())  >= 0.0001  ){
                            String left = app.getResources().getString(R.string.text_disc) +": ";
                            int maxLine = 32;
                            int sl = left.length();
                            String right = app.getAmountFormat().format(sales.getGrossAmount()- sales.getNetAmount());
                            int sr = right.length();
                            int space = maxLine - sl - sr;
                            PrinterService.printLine(left+pad(" ",space)+right);
                        }
                        if (Math.abs(sales.getTax())  >= 0.0001){
                            String left = app.getResources().getString(R.string.text_tax) +": ";
                            int maxLine = 32;
                            int sl = left.length();
                            String right = app.getAmountFormat().format(sales.getTax());
                            int sr = right.length();
                            int space = maxLine - sl - sr;
                            PrinterService.printLine(left+pad(" ",space)+right);
                        }
                        // The grand total always prints with the currency prefix. This maxLine is
                        // reused by the payment rows and the closing messages.
                        String left = app.getResources().getString(R.string.text_grandtotal)+ ": ";
                        int maxLine = 32;
                        int sl = left.length();
                        String right = app.getCurrency()+" "+app.getAmountFormat().format(sales.getTotalAmount());
                        int sr = right.length();
                        int space = maxLine - sl - sr;
                        PrinterService.printLine(left+pad(" ",space)+right);
                        left = app.getResources().getString(R.string.text_totalitem)+ ": ";
                        String quantity = app.getQuantityFormat().format(sales.getTotalQuantity());
                        // The item count follows its label after one space instead of being
                        // right-aligned.
                        PrinterService.printLine(left+pad(" ",1)+quantity);

                        // "CASH" prints the amount paid and the change. Any other type prints the
                        // amount paid, the card name and the card number.
                        Payment payment = sales.getPayment();
                        if ("CASH".equals(payment.getType())){
                            left = app.getResources().getString(R.string.text_cash) +": ";
                            sl = left.length();
                            right = app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
                            sr = right.length();
                            space = maxLine - sl - sr;
                            PrinterService.printLine(left+pad(" ",space)+right);
                            left = app.getResources().getString(R.string.text_change) +": ";
                            sl = left.length();
                            right = app.getCurrency()+" "+app.getAmountFormat().format(payment.getChanges());
                            sr = right.length();
                            space = maxLine - sl - sr;
                            PrinterService.printLine(left+pad(" ",space)+right);
                        }else{
                            left = app.getResources().getString(R.string.text_payment) +": ";
                            sl = left.length();
                            right = app.getCurrency()+" "+app.getAmountFormat().format(payment.getPaid());
                            sr = right.length();
                            space = maxLine - sl - sr;
                            PrinterService.printLine(left+pad(" ",space)+right);
                            left = app.getResources().getString(R.string.text_cardname) +": ";
                            sl = left.length();
                            right = payment.getCardname();
                            sr = right.length();
                            space = maxLine - sl - sr;
                            PrinterService.printLine(left + pad(" ", space) + right);
                            left = app.getResources().getString(R.string.text_cardno) +": ";
                            sl = left.length();
                            // Keeps at most the first four characters: "1234567890" prints "1234",
                            // and "12" prints whole.
                            int max = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
                            right = payment.getCardno().substring(0, max) +"";
                            sr = right.length();
                            space = maxLine - sl - sr;
                            PrinterService.printLine(left + pad(" ", space) + right);
                        }

                        // spacing
                        PrinterService.printLine(pad(" ",32));

                        String terimakasih = app.getResources().getString(R.string.text_thanks);
                        int thanksLength = terimakasih.length();
                        // Each closing message is centered with (32 - length) / 2 spaces, so 13
                        // characters get 9.
                        int thanksSpace = (maxLine - thanksLength) / 2;
                        PrinterService.printLine(pad(" ",thanksSpace) + terimakasih );
                        String byebye = app.getResources().getString(R.string.text_seeagain);
                        int seeAgainLength = byebye.length();
                        int seeAgainSpace = (maxLine - seeAgainLength) / 2;
                        PrinterService.printLine(pad(" ",seeAgainSpace) + byebye);

                        // spacing
                        PrinterService.printLine(pad(" ",32));
                        PrinterService.printLine(pad(" ",32));
                        PrinterService.printLine(pad(" ",32));

                        // Ends the receipt; the finally block below then closes the service.
                        PrinterService.finishPrint();

                    }catch (Exception e){
                        Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
                        failure = new RuntimeException(e);
                    }finally{
                        // Runs after both success and failure, so the connection opened above is
                        // released either way.
                        PrinterService.close();
                    }
                    // The wrapped failure is rethrown only after closing, so the task reports the
                    // error with the service already shut.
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
         * Repeats str the given number of times; a zero or negative count yields an empty string.
         */
        public String pad(String str, int times) {
            StringBuffer ret = new StringBuffer();
            for (int i = 1; i <= times; ++i) {
                ret.append(str);
            }
            return ret.toString();
        }

    }
