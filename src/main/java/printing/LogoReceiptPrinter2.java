/*
 * Builds a sales receipt for a 32-column Bluetooth printer and sends it through a
 * PrinterConnection, with an optional logo bitmap at the top. The constructor stores the device,
 * the sale and the application settings. setLogo and setEmphasized must be called before
 * printReceipt. printReceipt connects, then writes the header, the item lines, the totals and the
 * payment block in that order, and cuts. Columns are aligned by counting characters and filling
 * with pad, so each right-aligned row is label + spaces + amount, 32 characters wide. Five seconds
 * after writing ends, a separate thread disconnects and clears the printer field.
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

import printer.PrinterCommands;
import printer.PrinterConnection;

public class LogoReceiptPrinter2 {
  private final Sales sales;
  private final BluetoothDevice device;
  private final iReapApplication app;
  /**
   * When true, printReceipt adds a receipt-copy banner below the header; it is set through
   * setEmphasized.
   */
  private boolean copy = false;
  /**
   * Created in the constructor and set to null by the delayed disconnect thread in printReceipt.
   * Once that thread has run, this instance has no connection object left, so a new instance is
   * needed for each receipt.
   */
  private PrinterConnection printer;
  /**
   * Optional. printReceipt prints it only when the app's logo setting is on, and then recycles it
   * and clears the field. The bitmap therefore belongs to this printer after setLogo, and a second
   * receipt prints no logo unless setLogo is called again.
   */
  private Bitmap logo;
  private final DecimalFormat decimalFormat = new DecimalFormat("##.##");

  public LogoReceiptPrinter2(BluetoothDevice device, Sales sales, iReapApplication app) {
    this.device = device;
    this.sales = sales;
    this.app = app;

    this.printer = new PrinterConnection();
  }

  /**
   * Connects, writes the whole receipt, then starts the delayed disconnect. If connect returns
   * false the method only logs and returns normally, without throwing. A failure while writing is
   * rethrown as a RuntimeException, but only after the disconnect thread has been started, so the
   * connection is still released.
   */
  public void printReceipt() {
    if (printer.connect(device)) {
      RuntimeException failure = null;
      try {
        printer.initialize();
        printer.printLine("");

        if(app.isPrintLogo() && logo != null) {
          // The logo is centred. Alignment is then set back to left and the printer is reset, so
          // the text lines that follow are not centred.
          printer.sendCommand(PrinterCommands.ALIGN_CENTER);
          printer.printBitmap(logo);
          printer.sendCommand(PrinterCommands.ALIGN_LEFT);
          printer.sendCommand(PrinterCommands.RESET);

          // Recycling frees the bitmap's pixel memory. The isRecycled check skips a bitmap that
          // was already recycled elsewhere, and nulling the field stops any later use of the freed
          // bitmap.
          if (!logo.isRecycled()) {
            logo.recycle();
          }
          logo = null;
        }

        if (!"".equals(app.getReceiptTitle())) {
          printer.printLine(app.getReceiptTitle());
        }

        printer.printLine(app.getStoreName());
        // Each store address part is printed on its own line only when it is non-null and
        // non-empty; a missing part leaves no blank line.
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
        // The separator is exactly 32 characters, the width that every padded row below is built
        // to, and it is sent with writeBytes rather than printLine. String.getBytes() here and
        // below encodes with the platform default charset.
        String separator = "================================";
        printer.writeBytes(separator.getBytes());

        if(app.isPrintStoreTax()) {
          printer.printLine(app.getResources().getString(R.string.taxid) + ": " + app.getStoreTax());
        }

        // The sale's document date uses the date format. The optional printed-date line uses the
        // date-time format and the current clock time.
        printer.printLine(app.getResources().getString(R.string.datetimelbl) + ": " + app.getDateFormat().format(sales.getDocDate()));
        if (app.isPrintedDate()) {
          printer.printLine(app.getResources().getString(R.string.printed_date) + ": " + app.getDateTimeFormat().format(new Date()));
        }

        printer.printLine(app.getResources().getString(R.string.saleno) + ": " + sales.getDocNum());
        // Customer lines appear only when the sale has a partner. Their address parts follow the
        // same non-null, non-empty rule as the store address.
        if (sales.getPartner() != null) {
          printer.printLine(app.getResources().getString(R.string.customerlbl) + ": " + sales.getPartner().getName());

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

        printer.writeBytes(separator.getBytes());
        // The copy banner gets its own separator below it.
        if (copy) {
          printer.printLine("* * * " + app.getResources().getString(R.string.receipt_copy) + " * * *");
          printer.writeBytes(separator.getBytes());
        }

        for (Sales.Line line : sales.getLines()) {
          if(app.isPrintItemCode()){
            printer.printLine(line.getArticle().getItemCode());
          }
          String description = line.getArticle().getDescription();
          // Splits the description into 32-character chunks. Chunks of 32 or more characters go
          // out with writeBytes, and only a shorter final chunk uses printLine. Example: a
          // 70-character description is written as 32 and 32 characters with writeBytes, then the
          // last 6 with printLine. A description of exactly 64 characters ends after the second
          // writeBytes, and an empty description writes nothing.
          while(description.length()>0)
          {
            String s;
            if(description.length()>32)
            {
              s= description.substring(0,32);
              description = description.substring(32);
              printer.writeBytes(s.getBytes());
            }
            else if(description.length()==32)
            {
              s = description;
              printer.writeBytes(s.getBytes());
              description = "";
            }
            else
            {
              s = description;
              printer.printLine(s);
              description = "";
            }
          }

          //item qty, price, discount, vat
          String qtyAndItemPrice = "  " + app.getQuantityFormat().format(line.getQuantity()) + " "
            + line.getArticle().getUom() + " x " + app.getAmountFormat().format(line.getPrice());
          // Right-aligns the line's gross amount at column 32. Example: "  2 pcs x 5.00" is 14
          // characters and the amount "10.00" is 5, so gap = 32 - 14 - 5 = 13 spaces. If the text
          // is already wider than 32, gap is negative and pad returns an empty string, so the
          // amount follows with no space.
          int gap = (32- qtyAndItemPrice.length());
          String grossAmount = app.getAmountFormat().format(line.getGrossAmount());
          gap = gap - grossAmount.length();
          String padding = pad(" ", gap);
          qtyAndItemPrice = qtyAndItemPrice + padding + grossAmount;
          printer.writeBytes(qtyAndItemPrice.getBytes());

          // Per-line discount and tax rows are printed only when the value is not exactly zero.
          if(line.getDiscount()!=0) {
            String discountString = app.getResources().getString(R.string.discountlbl) + " (" + app.getAmountFormat().format(line.getDiscount()) + ")";
            printer.printLine(discountString);
          }

          if(line.getTax()!=0) {
            String taxString = app.getResources().getString(R.string.taxlbl) + ": " + app.getAmountFormat().format(line.getTax());
            printer.printLine(taxString);
          }

          // The note is printed only when the note setting is on and the line has a non-empty
          // note; it is prefixed with "*) ".
          if (app.isPrintNote() && line.getNote() != null && !line.getNote().isEmpty()) {
            String itemNote = "*) " + line.getNote();
            printer.printLine(itemNote);
          }
        }

        printer.writeBytes(separator.getBytes());

        String label;
        int gap;
        String amount;
        String paddingLine;
        // The subtotal row is shown only when the sale has a discount (gross minus net) or a tax.
        // Each is tested against a 0.0001 tolerance, so rounding residue does not count. Example:
        // gross 100, net 90, tax 0 prints the total 100 and a discount row of 10, but no tax row.
        // Gross equal to net with zero tax prints none of these three rows.
        if ((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001) || (Math.abs(sales.getTax()) >= 0.0001)) {
          label = app.getResources().getString(R.string.totallbl) + ": ";
          // Same alignment as the item rows: a 7-character label and a 6-character amount give 32
          // - 7 - 6 = 19 spaces.
          gap = 32 - label.length();
          amount = app.getAmountFormat().format(sales.getGrossAmount());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());
        }
        if ((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) >= 0.0001)) {
          label = app.getResources().getString(R.string.discountlbl) + ": ";
          gap = 32 - label.length();
          amount = app.getAmountFormat().format(sales.getGrossAmount() - sales.getNetAmount());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());
        }
        if (Math.abs(sales.getTax()) >= 0.0001) {
          label = app.getResources().getString(R.string.taxlbl)+ ": ";
          gap = 32 - label.length();
          amount = app.getAmountFormat().format(sales.getTax());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());
        }

        // The net total row is always printed. The currency text and its space come before the
        // amount and count toward the 32-character width.
        label = app.getResources().getString(R.string.nettotallbl) + ": ";
        gap = 32 - label.length();
        amount = app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount());
        gap = gap - amount.length();
        paddingLine = pad(" ", gap);
        printer.writeBytes((label + paddingLine + amount).getBytes());

        // The quantity total is not right-aligned; the label and the amount are joined by a single
        // space.
        label = app.getResources().getString(R.string.qtyttl)+ ": ";
        gap = 32- label.length();
        amount = app.getQuantityFormat().format(sales.getTotalQuantity());
        paddingLine = pad(" ", 1);
        printer.printLine(label + paddingLine + amount);

        Payment payment = sales.getPayment();
        // Putting the constant first means a null payment type falls into the non-cash branch
        // instead of throwing. A null payment object, however, throws here.
        if ("CASH".equals(payment.getType())) {
          label = app.getResources().getString(R.string.paidlbl)+ ": ";
          gap = 32 - label.length();
          amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());

          label = app.getResources().getString(R.string.changelbl)+ ": ";
          gap = 32 - label.length();
          amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getChanges());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());
        } else {
          // Non-cash payments show the paid amount as payable, then the card name and the masked
          // card number. Both card fields must be non-null, because their lengths are read.
          label = app.getResources().getString(R.string.payable)+ ": ";
          gap = 32 - label.length();
          amount = app.getCurrency() + " " + app.getAmountFormat().format(payment.getPaid());
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());

          label = app.getResources().getString(R.string.cardname)+ ": ";
          gap = 32 - label.length();
          amount = payment.getCardname();
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());

          label = app.getResources().getString(R.string.cardno)+ ": ";
          gap = 32 - label.length();
          // Keeps at most the first four characters and appends a fixed mask. Example:
          // "1234567890123456" prints as "1234-xxxx-xxxx-xxxx", and a two-character value "12"
          // prints as "12-xxxx-xxxx-xxxx".
          int n = payment.getCardno().length();
          if (n > 4) {
            n = 4;
          }
          amount = payment.getCardno().substring(0, n) + "-xxxx-xxxx-xxxx";
          gap = gap - amount.length();
          paddingLine = pad(" ", gap);
          printer.writeBytes((label + paddingLine + amount).getBytes());
        }

        // A full-width row of 32 spaces separates the payment block from the footer.
        printer.writeBytes(pad(" ", 32).getBytes());
        // Centres each footer string by putting half the free width in front, using integer
        // division. Example: a 20-character footer gets (32 - 20) / 2 = 6 spaces, and a footer
        // longer than 32 characters gets none.
        paddingLine = pad(" ", (32 - app.getResources().getString(R.string.footerline1).length()) / 2);
        printer.printLine(paddingLine + app.getResources().getString(R.string.footerline1));
        paddingLine = pad(" ", (32 - app.getResources().getString(R.string.footerline2).length()) / 2);
        printer.printLine(paddingLine + app.getResources().getString(R.string.footerline2));

        printer.printLine("");
        // cut is the last command sent inside the try; the disconnect thread is started after it.
        printer.cut();

      } catch (Exception e) {
        // An exception stops the receipt at that point. It is logged and, after the delayed
        // disconnect below has been started, rethrown unchecked so the calling task reports the
        // failure.
        Log.e(getClass().getName(), String.valueOf(e.getMessage()), e);
        failure = new RuntimeException(e);
      }

      // give the printer time to finish before disconnecting
      new Thread(new Runnable() {
        @Override
        public void run() {
          try {
            // An interrupt only shortens the wait: the exception is ignored, and disconnect still
            // runs.
            Thread.sleep(5000);
          } catch (Exception e) {
          }

          printer.disconnect();
          printer = null;
        }
      }).start();
      // Reached after the thread has started, so printReceipt returns or throws without waiting
      // for the disconnect.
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

  public void setLogo(Bitmap bitmap) {
    this.logo = bitmap;
  }

  /**
   * Repeats aChar count times. A zero or negative count returns an empty string, which is why
   * overwide rows get no padding.
   */
  public String pad(String aChar, int count) {
    StringBuffer buf = new StringBuffer();
    for (int i = 1; i <= count; i++) {
      buf.append(aChar);
    }
    return buf.toString();
  }
}
