/*
 * Prints a sales receipt as plain text on a 48-column printer driven through BxlService. The
 * receipt has a header with store and customer details, then item lines, totals, a payment block
 * and a centred footer. Each text line is a printText call followed by lineFeed. Right-aligned
 * rows are built by counting characters and filling with pad up to 48. The service lives in a
 * static field that each constructor call replaces. Five seconds after writing ends, a thread
 * started by printReceipt calls getStatus on the service and clears the static field.
 */
package printing;

import android.util.Log;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;

import java.util.Date;

import printer.bxl.BxlService;

public class TextReceiptPrinter {
  private Sales sales;
  private iReapApplication app;
  /**
   * When true, printReceipt adds a receipt-copy banner; it is set through setEmphasized.
   */
  private boolean copy = false;
  /**
   * Static, so shared by all instances. Each constructor replaces it, and every instance prints
   * through the service made by the most recent constructor. The release thread in printReceipt
   * clears it only if it still holds the service that thread captured.
   */
  static BxlService printer;

  public TextReceiptPrinter(Sales sales, iReapApplication app) {
    this.sales = sales;
    this.app = app;
    printer = new BxlService(); 
  }

  /**
   * Connects over Bluetooth, where a return of 0 means success; any other value only logs and
   * returns normally. A failure while writing is rethrown as a RuntimeException after the release
   * thread has started.
   */
  public void printReceipt() {
    if(printer.connectBluetooth()==0) {
      RuntimeException failure = null;
      try {
        printer.printText("", 0, 0, 0);
        printer.lineFeed(1);
        if(!"".equals(app.getReceiptTitle()))
        {
          printer.printText(app.getReceiptTitle(), 0, 0, 0);
          printer.lineFeed(1);
        }
        printer.printText(app.getStoreName(), 0, 0, 0);
        printer.lineFeed(1);
        // Each store address part gets its own line only when it is non-null and non-empty; a
        // missing part leaves no blank line.
        if(app.isPrintStoreAddress()) {
          if(app.getStoreStreet()!=null && !"".equals(app.getStoreStreet()))
          {
            printer.printText(app.getStoreStreet(), 0, 0, 0);
            printer.lineFeed(1);
          }
          if(app.getStoreCity()!=null && !"".equals(app.getStoreCity()))
          {
            printer.printText(app.getStoreCity(), 0, 0, 0);
            printer.lineFeed(1);
          }
          if(app.getStoreState()!=null && !"".equals(app.getStoreState()))
          {
            printer.printText(app.getStoreState(), 0, 0, 0);
            printer.lineFeed(1);
          }
          if(app.getStoreCountry()!=null && !"".equals(app.getStoreCountry()))
          {
            printer.printText(app.getStoreCountry(), 0, 0, 0);
            printer.lineFeed(1);
          }
          if(app.getStorePhone()!=null && !"".equals(app.getStorePhone()))
          {
            printer.printText(app.getStorePhone(), 0, 0, 0);
            printer.lineFeed(1);
          }
        }
        // The separator is 48 characters, the width that every padded row in this receipt targets.
        String separator = "================================================";
        printer.printText(separator, 0, 0, 0);
        printer.lineFeed(1);

        //print store tax
        if(app.isPrintStoreTax()){
          printer.printText(app.getResources().getString(R.string.taxid) + ": " + app.getStoreTax(), 0, 0, 0);
          printer.lineFeed(1);
        }
        // The document date uses the date format. The optional printed-date line uses the
        // date-time format and the current clock time.
        printer.printText(app.getResources().getString(R.string.datetimelbl) + ": " + app.getDateFormat().format(sales.getDocDate()), 0, 0, 0);
        printer.lineFeed(1);
        if (app.isPrintedDate()) {
          printer.printText(app.getResources().getString(R.string.printed_date) + ": " + app.getDateTimeFormat().format(new Date()), 0, 0, 0);
          printer.lineFeed(1);
        }
        printer.printText(app.getResources().getString(R.string.saleno) + ": " + sales.getDocNum(), 0, 0, 0);
        printer.lineFeed(1);
        // Customer lines appear only when the sale has a partner. Address parts follow the same
        // non-null, non-empty rule as the store address.
        if (sales.getPartner() != null) {
          printer.printText(app.getResources().getString(R.string.customerlbl) + ": " + sales.getPartner().getName(), 0, 0, 0);
          printer.lineFeed(1);
          if (app.isPrintCustomerAddress()) {
            if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
              printer.printText(sales.getPartner().getAddress(), 0, 0, 0);
              printer.lineFeed(1);
            }

            if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
              printer.printText(sales.getPartner().getCity(), 0, 0, 0);
              printer.lineFeed(1);
            }

            if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
              printer.printText(sales.getPartner().getState(), 0, 0, 0);
              printer.lineFeed(1);
            }

            if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
              printer.printText(sales.getPartner().getCountry(), 0, 0, 0);
              printer.lineFeed(1);
            }

            if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
              printer.printText(sales.getPartner().getPostal(), 0, 0, 0);
              printer.lineFeed(1);
            }

          }
        }
        printer.printText(separator, 0, 0, 0);
        printer.lineFeed(1);
        // The banner is the only printText call here with a non-zero second argument, and it gets
        // its own separator below.
        if (copy) {
          printer.printText("* * * " + app.getResources().getString(R.string.receipt_copy) + " * * *", 1, 0, 0);
          printer.lineFeed(1);
          printer.printText(separator, 0, 0, 0);
          printer.lineFeed(1);
        }
        for (Sales.Line line : sales.getLines()) {
          if(app.isPrintItemCode()){
            printer.printText(line.getArticle().getItemCode(), 0, 0, 0);
            printer.lineFeed(1);
          }
          String description = line.getArticle().getDescription();
          // Cuts the description into 48-character pieces, each printed as its own line. Example:
          // a 100-character description prints as 48, 48 and 4 characters, and an empty one prints
          // nothing.
          while(description.length()>0)
          {
            String s;
            if(description.length()>48)
            {
              s = description.substring(0,48);
              description = description.substring(48);
            }
            else
            {
              s = description;
              description = "";
            }
            printer.printText(s, 0, 0, 0);
            printer.lineFeed(1);
          }

          //item qty, price, discount, vat
          String qtyAndItemPrice = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
              + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
          // Right-aligns the gross amount at column 48. Example: a 14-character quantity-and-price
          // text and a 5-character amount leave 48 - 14 - 5 = 29 spaces. A negative gap makes pad
          // return an empty string, so there is no padding.
          int gap = (48 - qtyAndItemPrice.length());
          String grossAmount = app.getAmountFormat().format(line.getGrossAmount());
          gap = gap - grossAmount.length();
          String padding = pad(" ", gap);
          qtyAndItemPrice = qtyAndItemPrice + padding + grossAmount;

          printer.printText(qtyAndItemPrice, 0, 0, 0);
          printer.lineFeed(1);

          // Per-line discount and tax rows are printed only when the value is not exactly zero.
          if(line.getDiscount()!=0) {
            String discountString = app.getResources().getString(R.string.discountlbl) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
            printer.printText(discountString, 0, 0, 0);
            printer.lineFeed(1);
          }

          if(line.getTax()!=0) {
            String taxString = app.getResources().getString(R.string.taxlbl) + ": " + app.getAmountFormat().format(line.getTax());
            printer.printText(taxString, 0, 0, 0);
            printer.lineFeed(1);
          }

          // The note is printed only when the note setting is on and the note is non-empty; it is
          // prefixed with "*) ".
          if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
            String itemNote = "*) " + line.getNote();
            printer.printText(itemNote, 0, 0, 0);
            printer.lineFeed(1);
          }
        }

        printer.printText(separator, 0, 0, 0);
        printer.lineFeed(1);

        String label;
        int gap;
        String amount;
        String paddingLine;
        // The subtotal row appears only when there is a discount (gross minus net) or a tax, each
        // tested against a 0.0001 tolerance. Example: gross 100, net 90, tax 0 prints the total
        // and a discount of 10 but no tax row. With a 7-character label and a 6-character amount,
        // the gap is 48 - 7 - 6 = 35 spaces.
        if ((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) || (Math.abs(sales.getTax()) >= 0.0001)) {
          label = app.getResources().getString(R.string.totallbl) + ": ";
          gap = 48 - label.length();
          amount = app.getAmountFormat().format(sales.getGrossAmount());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
        }
        if ((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001)) {
          label = app.getResources().getString(R.string.discountlbl) + ": ";
          gap = 48 - label.length();
          amount = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
        }
        if (Math.abs(sales.getTax()) >= 0.0001) {
          label = app.getResources().getString(R.string.taxlbl)+ ": ";
          gap = 48 - label.length();
          amount = app.getAmountFormat().format(sales.getTax());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
        }
        // The net total row is always printed. The currency text before the amount counts toward
        // the 48-character width.
        label = app.getResources().getString(R.string.nettotallbl) + ": ";
        gap = 48 - label.length();
        amount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
        gap = gap - amount.length();
        paddingLine = pad(" ", gap);
        printer.printText(label + paddingLine + amount, 0, 0, 0);
        printer.lineFeed(1);
        // The quantity total is joined to its label by a single space and is not right-aligned.
        label = app.getResources().getString(R.string.qtyttl) + ": ";
        gap = 48- label.length();
        amount = app.getQuantityFormat().format(sales.getTotalQuantity());
        paddingLine = pad(" ", 1);
        printer.printText(label + paddingLine + amount, 0, 0, 0);
        printer.lineFeed(1);
        Payment payment = sales.getPayment();
        // Putting the constant first means a null payment type goes to the non-cash branch instead
        // of throwing. A null payment object throws here.
        if ("CASH".equals(payment.getType())) {
          label = app.getResources().getString(R.string.paidlbl)+ ": ";
          gap = 48 - label.length();
          amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
          label = app.getResources().getString(R.string.changelbl)+ ": ";
          gap = 48 - label.length();
          amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
        } else {
          // Card name and card number must be non-null, since their lengths are read below.
          label = app.getResources().getString(R.string.payable)+ ": ";
          gap = 48 - label.length();
          amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
          label = app.getResources().getString(R.string.cardname)+ ": ";
          gap = 48 - label.length();
          amount = payment.getCardname();
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
          label = app.getResources().getString(R.string.cardno)+ ": ";
          gap = 48 - label.length();
          // Keeps at most the first four characters and appends a fixed mask. Example:
          // "1234567890123456" becomes "1234-xxxx-xxxx-xxxx", and "12" becomes
          // "12-xxxx-xxxx-xxxx".
          int n = payment.getCardno().length();
          if (n > 4) {
            n = 4;
          }
          amount = payment.getCardno().substring(0, n) + "-xxxx-xxxx-xxxx";
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.printText(label + paddingLine + amount, 0, 0, 0);
          printer.lineFeed(1);
        }
        // An empty text followed by a line feed puts a blank line before the footer.
        printer.printText("", 0, 0, 0);
        printer.lineFeed(1);
        // Centres each footer string by putting half the free width in front, using integer
        // division. Example: a 20-character footer gets (48 - 20) / 2 = 14 spaces, a 21-character
        // one gets 27 / 2 = 13, and one longer than 48 characters gets none.
        paddingLine = pad(" ", (48 - app.getResources().getString(R.string.footerline1).length()) / 2);
        printer.printText(paddingLine + app.getResources().getString(R.string.footerline1), 0, 0, 0);
        printer.lineFeed(1);
        paddingLine = pad(" ", (48 - app.getResources().getString(R.string.footerline2).length()) / 2);
        printer.printText(paddingLine + app.getResources().getString(R.string.footerline2), 0, 0, 0);
        printer.lineFeed(1);
        printer.printText(" ", 0, 0, 0);
        printer.lineFeed(2);
      } catch (Exception e) {
        // Any exception stops the receipt at that point. It is logged and, after the release
        // thread below has been started, rethrown unchecked so the calling task reports it.
        Log.e(getClass().getName(), String.valueOf(e.getMessage()));
        failure = new RuntimeException(e);
      }

      // give the printer time to finish before releasing it
      final BxlService service = printer;
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // An interrupt only shortens the wait: the exception is ignored, and getStatus and the
            // clearing still run.
            Thread.sleep(5000);
          } catch (Exception e) {
          }
          service.getStatus();

          // Clears the shared static reference unless a newer constructor has already replaced it.
          if (printer == service) {
            printer = null;
          }
        }
      }).start();
      // Reached after the thread has started, so printReceipt returns or throws without waiting
      // for the release.
      if (failure != null) throw failure;
    } else {
      Log.e(this.getClass().getName(), "cannot connect to printer");
    }
  }

  /**
   * Sets the copy flag read by printReceipt; call it before printReceipt.
   */
  public void setEmphasized(boolean copy) {
    this.copy = copy;
  }

  /**
   * Repeats aChar count times. A zero or negative count returns an empty string, so overwide rows
   * get no padding.
   */
  public String pad(String aChar, int count) {
    StringBuffer buf = new StringBuffer();
    for (int i = 1; i <= count; i++) {
      buf.append(aChar);
    }
    return buf.toString();
  }
}
