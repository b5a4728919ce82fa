/*
 * Walks the sales screens under Robolectric as a cashier would: building a sale line by line,
 * discounts behind a password, holds, the stock check, cash and card payment, returns, the sale
 * view and Bluetooth printing, and in one test the tablet layout. Each test starts from the
 * helpers of SalesFlowTestBase and checks both what the screens show and, through count queries,
 * the rows written to SALES, SALESLINE, PAYMENT, INVTRANS, HOLD and REPORT_SUMMARY. The
 * application's selected sale is shared state: the line screen fills it, payment saves and empties
 * it, and the sale view reads it. Throughout, Apple is priced at 10 and Bread at 20, with 5 of
 * each in stock.
 */
package com.rallalin.ireap.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireap.PaymentTypeDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.partner.CustomerActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The jobs of the sales screens, each walked from the day's sales list on a sale of Apple (10)
 * and Bread (20); the line screen in its "Normal" mode, and once in the tablet's "Multi" mode.
 */
@RunWith(RobolectricTestRunner.class)
public class SalesFlowTest extends SalesFlowTestBase {

    /**
     * The line list fragment is found by its tag, ChildFragment; tests call its onBarcodeScanned
     * directly to hand it camera codes.
     */
    private SalesAddActivity.SalesLineFragment lineFragment(SalesAddActivity activity) {
        return (SalesAddActivity.SalesLineFragment) activity.getFragmentManager().findFragmentByTag("ChildFragment");
    }

    /** A sale of one Apple and two Breads (total 50) paid with 50 in cash. */
    private void makeSale() {
        // Each call saves one sale, so the day's numbers run S…001, S…002 and so on.
        SalesAddActivity lines = startSale();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        pick(lines.findViewById(R.id.addLineRow), "B002");
        pick(lines.findViewById(R.id.addLineRow), "B002");
        // One Apple at 10 plus two Breads at 20 make 50, paid in full.
        payCash(lines, "50");
    }

    /** Job 1: the day's list, its order toggle, the date picker, opening a row, print messages. */
    @Test
    public void daysListFilterDatePickerRowAndPrintMessages() {
        makeSale();
        // Two sales today give two rows, S…001 first in the list's starting order.
        makeSale();

        SalesActivity list = openSalesList();
        ListView rows = list.findViewById(R.id.saleslist);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("S" + day(today) + "001", ((Sales) rows.getAdapter().getItem(0)).getDocNum());

        // the filter icon flips the order to newest first
        list.findViewById(R.id.icon_filter).performClick();
        assertEquals("S" + day(today) + "002", ((Sales) rows.getAdapter().getItem(0)).getDocNum());

        // a row opens the stored sale in the sale view
        clickRow(rows, 1);
        // After the flip, row 1 is the older sale, S…001.
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(SalesViewActivity.class.getName(), view.getComponent().getClassName());
        assertEquals("SALES", view.getStringExtra("origin"));
        assertEquals("S" + day(today) + "001", app.getSelectedSales().getDocNum());
        assertEquals(2, app.getSelectedSales().getLines().size());

        // print messages show while the list is in front
        Intent info = new Intent("com.rallalin.ireappro.PrintFilter").putExtra("PrintInfo", "Printer out of paper");
        LocalBroadcastManager.getInstance(app).sendBroadcast(info);
        // The looper is idled so the local broadcast reaches the list's receiver before the toast
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("Printer out of paper", ShadowToast.getTextOfLatestToast());

        // another day from the date picker has no sales
        list.findViewById(R.id.salesdateButton).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar yesterday = Calendar.getInstance();
        yesterday.setTime(daysFromToday(-1));
        // The picker takes Calendar's zero-based MONTH as it is.
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // With no sales on that day, the list's adapter is removed rather than left empty.
        assertNull(rows.getAdapter());
        assertEquals(app.getDateFormat().format(daysFromToday(-1)),
                ((TextView) list.findViewById(R.id.saleslabelDate)).getText().toString());
    }

    /** Job 2: day numbers S/R + yyyyMMdd + NNN, and the question for a date a week or more back. */
    @Test
    public void newSaleAndReturnNumbersAndOldDateQuestion() {
        makeSale();

        SalesActivity list = openSalesList();
        // After one saved sale, the return gets 002 and not 001: the day's counter follows the
        // saved sale, whatever its type.
        list.findViewById(R.id.addreturnButton).performClick();
        follow(list, ReturnAddActivity.class);
        assertEquals("R" + day(today) + "002", app.getSelectedSales().getDocNum());
        assertEquals("RETURN", app.getSelectedSales().getType());

        list.findViewById(R.id.addsalesButton).performClick();
        follow(list, SalesAddActivity.class);
        // The return was never saved, so the count is still one document and the new sale is
        // S…002.
        assertEquals("S" + day(today) + "002", app.getSelectedSales().getDocNum());
        assertEquals("SALES", app.getSelectedSales().getType());
        assertTrue(app.getSelectedSales().getLines().isEmpty());

        // ten days back: asked first, and the sale starts on yes
        app.setStartDate(daysFromToday(-10));
        SalesActivity oldDay = openSalesList();
        oldDay.findViewById(R.id.addsalesButton).performClick();
        // Nothing starts until the question is answered.
        assertNull(shadowOf(oldDay).getNextStartedActivity());
        assertEquals(app.getString(R.string.dialog_message_32),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        confirmAlert();
        follow(oldDay, SalesAddActivity.class);
        // The old day has no sales, so its count starts at 001.
        assertEquals("S" + day(daysFromToday(-10)) + "001", app.getSelectedSales().getDocNum());

        // a day ahead is not old: no question
        app.setStartDate(daysFromToday(10));
        SalesActivity later = openSalesList();
        later.findViewById(R.id.addsalesButton).performClick();
        // Here the sale screen follows straight after the tap, with no alert answered.
        follow(later, SalesAddActivity.class);
    }

    /** Job 3: lines from the picker, a typed code, a scanner burst and the camera; same price merges. */
    @Test
    public void linesFromPickerCodeScannerAndCameraMerge() {
        SalesAddActivity lines = startSale();
        SalesAddActivity.SalesLineFragment fragment = lineFragment(lines);
        Sales sale = app.getSelectedSales();

        pick(lines.findViewById(R.id.addLineRow), "A001");
        // The same article at the same price merges into one line with quantity 2.
        pick(lines.findViewById(R.id.addLineRow), "A001");
        assertEquals(1, sale.getLines().size());
        assertEquals(2, sale.getLines().get(0).getQuantity(), 0);

        // typed code and the search button
        EditText code = lines.findViewById(R.id.barcodeInput);
        code.setText("B002");
        // The search button looks up the typed code, and B002 becomes a second line.
        lines.findViewById(R.id.searchButton).performClick();
        assertEquals(2, sale.getLines().size());
        assertEquals("B002", sale.getLines().get(1).getArticle().getItemCode());

        // a hardware scanner types the code as keys and ends it with Enter: added once
        code.setText("");
        // The code is typed key by key, as a scanner would, then ended with Enter; the 500 ms idle
        // lets any delayed handling run.
        typeKeys(code, "B002");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Bread at quantity 2 shows the burst added one item, not one for each handler that saw
        // it.
        assertEquals(2, sale.getLines().get(1).getQuantity(), 0);
        assertEquals("", code.getText().toString());

        // the camera scanner hands over its code
        fragment.onBarcodeScanned("A001");
        // The Apple line goes from 2 to 3.
        assertEquals(3, sale.getLines().get(0).getQuantity(), 0);
        assertEquals(app.getString(R.string.success_barcode_added, "A001"), ShadowToast.getTextOfLatestToast());

        // an unknown code adds nothing
        fragment.onBarcodeScanned("ZZZ");
        assertEquals(app.getString(R.string.error_invalid_barcode, "ZZZ"), ShadowToast.getTextOfLatestToast());
        assertEquals(2, sale.getLines().size());
        // 3 Apples × 10 + 2 Breads × 20 = 70, and the amount field shows the same.
        assertEquals(70, sale.getTotalAmount(), 0);
        assertEquals("70", ((TextView) lines.findViewById(R.id.amountText)).getText().toString());
    }

    /** The camera dialog hands over its code; closed within the second, it keeps the camera off. */
    @Test
    public void cameraDialogClosedAfterAScanStaysOff() {
        // The permission and one fake camera let the dialog open its scanner under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        SalesAddActivity lines = startSale();
        lines.findViewById(R.id.cameraButton).performClick();
        BarcodeScanDialog dialog = (BarcodeScanDialog) ShadowDialog.getLatestDialog();
        // The dialog's private scanCallback is read by reflection so a decoded A001 can be fed to
        // it without a camera frame.
        BarcodeCallback scan = ReflectionHelpers.getField(dialog, "scanCallback");
        scan.barcodeResult(new BarcodeResult(new Result("A001", null, null, BarcodeFormat.EAN_13), null));
        dialog.findViewById(R.id.barcodeCloseButton).performClick();
        // Idling for one second lets any delayed camera start run; the camera instance must still
        // be null afterwards.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, app.getSelectedSales().getLines().size());
        assertNull(((DecoratedBarcodeView) dialog.findViewById(R.id.barcodeView)).getBarcodeView().getCameraInstance());
    }

    /** Job 3: edit behind the discount password, remove a line, clear, and choose the customer. */
    @Test
    public void lineEditBehindPasswordRemoveClearAndCustomer() throws Exception {
        // Customer Budi is picked later; its id is what the lookup result hands back.
        Partner customer = new Partner();
        customer.setName("Budi");
        customer.setType("CUSTOMER");
        db.partnerDao.savePartner(customer);
        // With a discount password set, tapping a line asks for the password before the line
        // editor opens.
        app.setDiscountPassword("123");

        SalesAddActivity lines = startSale();
        Sales sale = app.getSelectedSales();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        pick(lines.findViewById(R.id.addLineRow), "B002");

        ListView list = lines.findViewById(R.id.lineslistview);
        clickRow(list, 0);
        Dialog password = ShadowDialog.getLatestDialog();
        assertEquals(PasswordConfirmDialog.class, password.getClass());
        type(password, R.id.passworddialogtxtPassword, "123");
        password.findViewById(R.id.passworddialogbtOK).performClick();

        // three Apples at a net price of 9.67: list price 10 and a discount of 1
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals(SalesLineDialog.class, editor.getClass());
        type(editor, R.id.quantity, "3");
        type(editor, R.id.net_price, "9.67");
        type(editor, R.id.notes, "ripe");
        editor.findViewById(R.id.add_to_cart_button).performClick();
        // 3 × 9.67 = 29.01 against 3 × 10 = 30, so the line keeps price 10 with a discount of 1
        // (0.99 rounded), and the sale comes to 29 + 20 = 49.
        Sales.Line apple = sale.getLines().get(0);
        assertEquals(3, apple.getQuantity(), 0);
        assertEquals(10, apple.getPrice(), 0);
        assertEquals(1, apple.getDiscount(), 0);
        assertEquals("ripe", apple.getNote());
        assertEquals(49, sale.getTotalAmount(), 0);

        // editing it again, after the screen's one-second guard against double taps, spreads the
        // discount of 1 over 3 before taking the new values
        Thread.sleep(1100);
        clickRow(list, 0);
        password = ShadowDialog.getLatestDialog();
        type(password, R.id.passworddialogtxtPassword, "123");
        password.findViewById(R.id.passworddialogbtOK).performClick();
        editor = ShadowDialog.getLatestDialog();
        type(editor, R.id.quantity, "2");
        type(editor, R.id.net_price, "10");
        editor.findViewById(R.id.add_to_cart_button).performClick();
        // 2 × 10 at list price leaves no discount, so the sale is 20 + 20 = 40.
        assertEquals(2, apple.getQuantity(), 0);
        assertEquals(0, apple.getDiscount(), 0);
        assertEquals(40, sale.getTotalAmount(), 0);

        // the customer lookup returns the partner id
        lines.findViewById(R.id.customerLayout).performClick();
        // The customer screen is started for a result, with the lookup flag set.
        Intent lookup = shadowOf(lines).getNextStartedActivityForResult().intent;
        assertEquals(CustomerActivity.class.getName(), lookup.getComponent().getClassName());
        assertTrue(lookup.getBooleanExtra("lookup", false));
        // The result carries the partner id, and the screen loads that partner into both the sale
        // and its name field.
        shadowOf(lines).receiveResult(lookup, android.app.Activity.RESULT_OK, new Intent().putExtra("id", customer.getId()));
        assertEquals("Budi", sale.getPartner().getName());
        assertEquals("Budi", ((TextView) lines.findViewById(R.id.customerNameText)).getText().toString());

        // a long press removes the Bread
        list.performLongClick();
        // performLongClick alone picks no row, so the item listener is called directly for
        // position 1, the Bread.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        // The line is removed only once the confirm dialog is answered.
        confirmAlert();
        assertEquals(1, sale.getLines().size());

        // clear drops the lines and the customer
        shadowOf(lines).clickMenuItem(R.id.action_clear_sales);
        confirmAlert();
        // Clearing also drops the customer chosen above.
        assertTrue(sale.getLines().isEmpty());
        assertNull(sale.getPartner());
    }

    /** Job 3: the sale discount, behind the password, spread over the lines by their amounts. */
    @Test
    public void saleDiscountBehindPasswordSpreadsOverLines() throws Exception {
        app.setDiscountPassword("123");
        SalesAddActivity lines = startSale();
        Sales sale = app.getSelectedSales();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        pick(lines.findViewById(R.id.addLineRow), "B002");

        // a cancelled password opens nothing
        shadowOf(lines).clickMenuItem(R.id.action_sales_discount);
        ShadowDialog.getLatestDialog().findViewById(R.id.passworddialogbtCancel).performClick();
        // Cancel leaves the password dialog as the latest dialog, so no discount dialog opened.
        assertEquals(PasswordConfirmDialog.class, ShadowDialog.getLatestDialog().getClass());

        shadowOf(lines).clickMenuItem(R.id.action_sales_discount);
        Dialog password = ShadowDialog.getLatestDialog();
        type(password, R.id.passworddialogtxtPassword, "123");
        password.findViewById(R.id.passworddialogbtOK).performClick();
        Dialog discount = ShadowDialog.getLatestDialog();
        assertEquals(SalesDiscountDialog.class, discount.getClass());
        type(discount, R.id.txtDiscountPercent, "10");
        // 10 % of 30 is 3, and the amount field then reads 27, the total after the discount.
        assertEquals(27, app.parseMoney(((EditText) discount.findViewById(R.id.txtDiscountAmount)).getText().toString()), 0);
        discount.findViewById(R.id.salesdiscount_ok).performClick();

        // The 3 is shared out by line amount: Apple at 10 gets 1 and Bread at 20 gets 2.
        assertEquals(1, sale.getLines().get(0).getDiscount(), 0);
        assertEquals(2, sale.getLines().get(1).getDiscount(), 0);
        assertEquals(27, sale.getTotalAmount(), 0);
        assertEquals(app.getAmountFormat().format(27), ((TextView) lines.findViewById(R.id.amountText)).getText().toString());

        payCash(lines, "27");
        // The stored gross is 30 and the net 27, and the line discounts add up to the 3.
        assertEquals(1, count("select count(*) from SALES where grossamount = 30 and totalamount = 27"));
        assertEquals(3, count("select sum(discount) from SALESLINE"));
    }

    /** Job 4: hold under a number unique for the day, then resume it; the hold is deleted. */
    @Test
    public void holdUnderDayNumberAndResume() {
        SalesAddActivity lines = startSale();
        Sales sale = app.getSelectedSales();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        pick(lines.findViewById(R.id.addLineRow), "B002");

        shadowOf(lines).clickMenuItem(R.id.action_hold_sales);
        Dialog number = ShadowDialog.getLatestDialog();
        assertEquals(DocNumberDialog.class, number.getClass());
        // The spaces around the number are trimmed before it is stored as T1.
        type(number, R.id.docnumberdialogtxtDocNumber, " T1 ");
        number.findViewById(R.id.docnumberdialogbtOK).performClick();
        assertEquals(1, count("select count(*) from HOLD where docnum = 'T1'"));
        assertEquals(2, count("select count(*) from HOLDLINE"));
        // Holding moves both lines into HOLD and HOLDLINE and empties the sale.
        assertTrue(sale.getLines().isEmpty());

        // the same number twice on one day is refused and the dialog stays open
        pick(lines.findViewById(R.id.addLineRow), "A001");
        shadowOf(lines).clickMenuItem(R.id.action_hold_sales);
        number = ShadowDialog.getLatestDialog();
        type(number, R.id.docnumberdialogtxtDocNumber, "T1");
        number.findViewById(R.id.docnumberdialogbtOK).performClick();
        // T1 is already held today, so it is refused with a toast and the dialog stays open.
        assertEquals(app.getString(R.string.docnumber_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(number.isShowing());
        number.findViewById(R.id.docnumberdialogbtCancel).performClick();

        shadowOf(lines).clickMenuItem(R.id.action_resume_sales);
        Dialog holds = ShadowDialog.getLatestDialog();
        assertEquals(HoldPickerDialog.class, holds.getClass());
        clickRow((ListView) holds.findViewById(R.id.holds_listView), 0);
        // Resume replaces the lines: the single Apple added since is gone, leaving the held Apple
        // and Bread at 30, not 40.
        assertEquals(2, sale.getLines().size());
        assertEquals(30, sale.getTotalAmount(), 0);
        // The resumed hold and its lines are deleted.
        assertEquals(0, count("select count(*) from HOLD"));
        assertEquals(0, count("select count(*) from HOLDLINE"));
    }

    /** Job 5: a line above the stock is blocked, warned about, or let through, per the setting. */
    @Test
    public void stockCheckBlocksWarnsOrAllows() {
        SalesAddActivity lines = startSale();
        // Six Apples is one more than the 5 in stock.
        for (int i = 0; i < 6; i++) {
            pick(lines.findViewById(R.id.addLineRow), "A001");
        }

        app.setNegativeStock("Block");
        lines.findViewById(R.id.cashButton).performClick();
        Dialog block = ShadowDialog.getLatestDialog();
        assertEquals(PaymentTypeDialog.class, block.getClass());
        // With Block, the payment dialog lists one entry, hides its card button, and its cash
        // button starts nothing.
        assertEquals(1, ((ListView) block.findViewById(R.id.dialog_item_list)).getAdapter().getCount());
        assertEquals(View.GONE, block.findViewById(R.id.dialog_button_card).getVisibility());
        block.findViewById(R.id.dialog_button_cash).performClick();
        assertNull(shadowOf(lines).getNextStartedActivity());

        app.setNegativeStock("Warning");
        lines.findViewById(R.id.cashButton).performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, warning.findViewById(R.id.dialog_button_card).getVisibility());
        // With Warning, the dialog's card button shows and leads on to the cash payment screen.
        warning.findViewById(R.id.dialog_button_card).performClick();
        follow(lines, PayCashActivity.class);

        app.setNegativeStock("Allow");
        // With Allow, the line screen's payButton opens card payment directly, with no dialog.
        lines.findViewById(R.id.payButton).performClick();
        follow(lines, PayCardActivity.class);
    }

    /** Job 6: cash on the payment keyboard; too little is refused, then everything is saved at once. */
    @Test
    public void cashPaymentSavesSaleStockAndSummaries() {
        SalesAddActivity lines = startSale();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        pick(lines.findViewById(R.id.addLineRow), "B002");
        pick(lines.findViewById(R.id.addLineRow), "B002");
        lines.findViewById(R.id.cashButton).performClick();
        PayCashActivity pay = follow(lines, PayCashActivity.class);
        assertEquals("50", ((TextView) pay.findViewById(R.id.sales_doc_total)).getText().toString());

        // Focusing the paid field brings up the on-screen keyboard, which the test drives through
        // its listener.
        EditText paid = focus(pay, R.id.amountPaidInput);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.keyboardview).getVisibility());
        KeyboardView.OnKeyboardActionListener keyboard = keys(pay);
        pay.findViewById(R.id.clearCashButton).performClick();
        // Clear, then 4 and 0, makes 40, which is below 50, so the payment is refused and nothing
        // is saved.
        keyboard.onKey('4', null);
        keyboard.onKey('0', null);
        pay.findViewById(R.id.saveCashButton).performClick();
        assertEquals(app.getString(R.string.insufficientPayment), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select count(*) from SALES"));

        pay.findViewById(R.id.clearCashButton).performClick();
        keyboard.onKey('7', null);
        // 7, then 00 as text, then two deletes leaves 7; adding 5 makes 75, so the change is 75 −
        // 50 = 25.
        keyboard.onText("00");
        keyboard.onKey(android.inputmethodservice.Keyboard.KEYCODE_DELETE, null);
        keyboard.onKey(android.inputmethodservice.Keyboard.KEYCODE_DELETE, null);
        keyboard.onKey('5', null);
        assertEquals("75", paid.getText().toString());
        assertEquals("25", ((EditText) pay.findViewById(R.id.changeInput)).getText().toString());
        pay.findViewById(R.id.saveCashButton).performClick();

        String docNum = "S" + day(today) + "001";
        assertEquals(1, count("select count(*) from SALES where docnum = ? and type = 'SALES' and totalamount = 50", docNum));
        assertEquals(2, count("select count(*) from SALESLINE"));
        assertEquals(1, count("select count(*) from PAYMENT where type = 'CASH' and paid = 75 and changes = 25 and amount = 50"));
        assertEquals(2, count("select count(*) from INVTRANS where docnum = ?", docNum));
        // The stock balance row for B002 holds −2, the two Breads sold.
        assertEquals(-2, count("select b.quantity from INVBAL b join ARTICLE a on a.id = b.article_id where a.itemcode = 'B002'"));
        // From 5 each: 5 − 1 Apple = 4 and 5 − 2 Breads = 3.
        assertEquals(4, article("A001").getQuantity(), 0);
        assertEquals(3, article("B002").getQuantity(), 0);
        // The report summary adds the sale's 50 and one transaction.
        assertEquals(50, count("select value_report_number from REPORT_SUMMARY where key_report = 'AMOUNT'"));
        assertEquals(1, count("select value_report_number from REPORT_SUMMARY where key_report = 'TRX_SALES'"));

        Intent back = shadowOf(pay).getNextStartedActivity();
        assertEquals(SalesActivity.class.getName(), back.getComponent().getClassName());
        // The screen goes back to the day's list with CLEAR_TOP, and the application's current
        // sale is emptied for the next one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(app.getSelectedSales().getLines().isEmpty());
    }

    /** A month's sales above 2 147 483 647 rupiah are summed as they are, not wrapped. */
    @Test
    public void cashSaleOverTwoBillionKeepsTheMonthAmount() {
        Article apple = article("A001");
        // 2 500 000 000 is above Integer.MAX_VALUE; comparing it as text means a wrapped int or a
        // number in exponent form would not match.
        apple.setNormalPrice(2500000000d);
        db.articleDao.updateArticle(apple);
        SalesAddActivity lines = startSale();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        payCash(lines, "2500000000");
        assertEquals("2500000000", text("select value_report_number from REPORT_SUMMARY where key_report = 'AMOUNT'"));
    }

    /** Pairs a "Panda PRJ 58B" printer; what reaches it collects in the returned stream. */
    private ByteArrayOutputStream pairPrinter() throws IOException {
        // Sets up one enabled adapter with a single bonded device named PRJ-58B, with the printer
        // model and Bluetooth name set to match and the address left blank.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(printer).setName("PRJ-58B");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        app.setPrinterModel("Panda PRJ 58B Bluetooth");
        app.setPrinterBTName("PRJ-58B");
        app.setPrinterBTAddress("");
        // The shadow socket's output sink yields what the app writes to a socket opened with this
        // UUID.
        final InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The sink is read on its own thread because reads block until data or end of stream; each
        // chunk is appended under the stream's lock.
        Thread drain = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                for (int n; (n = sink.read(buffer)) >= 0; ) {
                    synchronized (printed) {
                        printed.write(buffer, 0, n);
                    }
                }
            } catch (IOException e) {
                // the printer link was closed
            }
        });
        // The thread is a daemon, so a read still blocked at the end never keeps the test JVM
        // alive.
        drain.setDaemon(true);
        drain.start();
        return printed;
    }

    /** Waits up to 15 s for the printed text to hold the given word. */
    private String printedText(ByteArrayOutputStream printed, String word) throws Exception {
        String receipt = "";
        // Polls every 50 ms, at most 600 times, decoding the whole buffer as GBK on each pass. It
        // returns what it has even if the word never arrives, so the caller's asserts show that
        // text.
        for (int i = 0; i < 600 && !receipt.contains(word); i++) {
            Thread.sleep(50);
            synchronized (printed) {
                receipt = new String(printed.toByteArray(), "GBK");
            }
        }
        return receipt;
    }

    /** Job 6: with automatic printing ticked, the saved sale is printed on the paired printer. */
    @Test
    public void cashPaymentAutoPrintsOnThePairedPrinter() throws Exception {
        ByteArrayOutputStream printed = pairPrinter();

        SalesAddActivity lines = startSale();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        pick(lines.findViewById(R.id.addLineRow), "B002");
        lines.findViewById(R.id.cashButton).performClick();
        PayCashActivity pay = follow(lines, PayCashActivity.class);
        ((CheckBox) pay.findViewById(R.id.check_auto_print)).setChecked(true);
        // Ticking the box stores autoPrint as true in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("autoPrint", false));
        pay.findViewById(R.id.saveCashButton).performClick();

        assertEquals(1, count("select count(*) from SALES"));
        // Waits for Bread, then checks that Apple is on the same receipt.
        String receipt = printedText(printed, "Bread");
        assertTrue(receipt, receipt.contains("Apple"));
        assertTrue(receipt, receipt.contains("Bread"));
    }

    /** Job 7: the card number is required and stored masked; the change is 0. */
    @Test
    public void cardPaymentNeedsNumberAndStoresItMasked() {
        SalesAddActivity lines = startSale();
        pick(lines.findViewById(R.id.addLineRow), "A001");
        pick(lines.findViewById(R.id.addLineRow), "B002");
        lines.findViewById(R.id.payButton).performClick();
        PayCardActivity pay = follow(lines, PayCardActivity.class);

        // Saving without a card number is refused with a toast, and no sale is stored.
        pay.findViewById(R.id.salesPaySaveButton).performClick();
        assertEquals(app.getString(R.string.message_sales_card_number_required), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("select count(*) from SALES"));

        ((EditText) pay.findViewById(R.id.salesPayCardNumberEdit)).setText("4111222233334444");
        ((EditText) pay.findViewById(R.id.salesPayCardNameEdit)).setText("VISA");
        ((EditText) pay.findViewById(R.id.salesPayAmountPaidEdit)).setText("40");
        pay.findViewById(R.id.salesPaySaveButton).performClick();

        // Only the first six and last four digits are kept, with the middle six masked; paying 40
        // against the 30 due still gives change 0.
        assertEquals(1, count("select count(*) from PAYMENT where type = 'CARD' and cardno = '411122XXXXXX4444'"
                + " and cardname = 'VISA' and paid = 40 and amount = 30 and changes = 0"));
        // Each article is 5 − 1 = 4.
        assertEquals(4, article("A001").getQuantity(), 0);
        assertEquals(4, article("B002").getQuantity(), 0);
        assertEquals(SalesActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 8: a return has negative lines, refunds the total, and puts the stock back up. */
    @Test
    public void returnRefundsAndRaisesStock() {
        SalesActivity list = openSalesList();
        list.findViewById(R.id.addreturnButton).performClick();
        ReturnAddActivity ret = follow(list, ReturnAddActivity.class);

        // the barcode pane is switched on from the menu; a scanned code ends with Enter
        shadowOf(ret).clickMenuItem(R.id.action_show_barcode);
        EditText code = ret.findViewById(R.id.barcode_text);
        assertEquals(View.VISIBLE, ret.findViewById(R.id.barcode_layout).getVisibility());
        // A001 typed as scanner keys and ended with Enter adds one Apple, and the picker then adds
        // a second.
        typeKeys(code, "A001");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        pick(ret.findViewById(R.id.addLineButton), "A001");
        pick(ret.findViewById(R.id.addLineButton), "B002");
        Sales sale = app.getSelectedSales();
        // Return lines are negative: −2 Apples × 10 − 1 Bread × 20 = −40.
        assertEquals(-2, sale.getLines().get(0).getQuantity(), 0);
        assertEquals(-40, sale.getTotalAmount(), 0);

        ret.findViewById(R.id.checkoutBtn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation shows the refund as a positive 40.
        assertEquals("IDR 40 ?", shadowOf(confirm).getMessage().toString());
        confirmAlert();

        String docNum = "R" + day(today) + "001";
        assertEquals(1, count("select count(*) from SALES where docnum = ? and type = 'RETURN' and totalamount = -40", docNum));
        assertEquals(1, count("select count(*) from PAYMENT where paid = -40 and amount = -40 and changes = 0"));
        // Stock goes up: 5 + 2 Apples = 7 and 5 + 1 Bread = 6.
        assertEquals(7, article("A001").getQuantity(), 0);
        assertEquals(6, article("B002").getQuantity(), 0);
        assertEquals(SalesActivity.class.getName(), shadowOf(ret).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 9: the sale view shows the sale; cancelling behind the password puts the stock back. */
    @Test
    public void saleViewShowsAndCancelsBehindPassword() {
        makeSale();
        app.setDiscountPassword("123");

        SalesActivity list = openSalesList();
        clickRow((ListView) list.findViewById(R.id.saleslist), 0);
        SalesViewActivity view = follow(list, SalesViewActivity.class);
        String docNum = "S" + day(today) + "001";
        assertEquals(docNum, ((TextView) view.findViewById(R.id.sales_view_docnum)).getText().toString());
        assertEquals("IDR 50", ((TextView) view.findViewById(R.id.sales_view_total)).getText().toString());
        assertEquals("CASH", ((TextView) view.findViewById(R.id.sales_view_paytype)).getText().toString());
        assertEquals(2, ((ListView) view.findViewById(R.id.sales_view_lines)).getAdapter().getCount());

        shadowOf(view).clickMenuItem(R.id.menu_sales_view_cancel);
        Dialog password = ShadowDialog.getLatestDialog();
        type(password, R.id.passworddialogtxtPassword, "12");
        password.findViewById(R.id.passworddialogbtOK).performClick();
        // A wrong password gives a toast and leaves the dialog open to retype.
        assertEquals(app.getString(R.string.invalid_pass), ShadowToast.getTextOfLatestToast());
        type(password, R.id.passworddialogtxtPassword, "123");
        password.findViewById(R.id.passworddialogbtOK).performClick();
        confirmAlert();

        // The sale and its stock moves are deleted, and both articles are back at 5.
        assertEquals(0, count("select count(*) from SALES"));
        assertEquals(0, count("select count(*) from INVTRANS"));
        assertEquals(5, article("A001").getQuantity(), 0);
        assertEquals(5, article("B002").getQuantity(), 0);
        assertEquals(SalesActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job 9: Up goes back where the view was opened from. */
    @Test
    public void saleViewUpFollowsOrigin() {
        makeSale();
        // The view reads the sale from the application's selection, so it is set by hand here.
        app.setSelectedSales(db.salesDao.getSalesByDocNum("S" + day(today) + "001"));

        Intent fromReport = new Intent(app, SalesViewActivity.class).putExtra("date", today).putExtra("origin", "REPORT");
        SalesViewActivity report = org.robolectric.Robolectric.buildActivity(SalesViewActivity.class, fromReport).setup().get();
        // When opened from a report, Up finishes the view.
        shadowOf(report).clickMenuItem(android.R.id.home);
        assertTrue(report.isFinishing());

        Intent fromTrx = new Intent(app, SalesViewActivity.class).putExtra("date", today).putExtra("origin", "TRXREPORT")
                .putExtra("from", today).putExtra("to", today).putExtra("barcode", "A001");
        SalesViewActivity trx = org.robolectric.Robolectric.buildActivity(SalesViewActivity.class, fromTrx).setup().get();
        // When opened from the transaction report, the parent intent leads to
        // ReportTransactionResult and carries the barcode back.
        Intent parent = trx.getParentActivityIntent();
        assertEquals("com.rallalin.ireap.report.ReportTransactionResult", parent.getComponent().getClassName());
        assertEquals("A001", parent.getStringExtra("barcode"));

        // When opened from the sales list, the parent is SalesActivity, and the start date set
        // three days back is reset to the date extra.
        app.setStartDate(daysFromToday(-3));
        Intent fromList = new Intent(app, SalesViewActivity.class).putExtra("date", today).putExtra("origin", "SALES");
        SalesViewActivity day = org.robolectric.Robolectric.buildActivity(SalesViewActivity.class, fromList).setup().get();
        assertEquals(SalesActivity.class.getName(), day.getParentActivityIntent().getComponent().getClassName());
        assertEquals(today, app.getStartDate());
    }

    /** Job 9: the sale view prints the sale again, marked as a copy. */
    @Test
    public void saleViewReprintsAsCopy() throws Exception {
        makeSale();
        // The printer is paired only after the sale is made, so only the reprint reaches the
        // stream.
        ByteArrayOutputStream printed = pairPrinter();

        SalesActivity list = openSalesList();
        clickRow((ListView) list.findViewById(R.id.saleslist), 0);
        SalesViewActivity view = follow(list, SalesViewActivity.class);
        shadowOf(view).clickMenuItem(R.id.menu_sales_view_reprint);

        String receipt = printedText(printed, "Bread");
        assertTrue(receipt, receipt.contains("* * * COPY * * *"));
        assertTrue(receipt, receipt.contains("Apple"));
    }

    private void addFromTab(GridView grid, int position) {
        // The adapter builds the grid cell anew and its add button is clicked, without laying out
        // the grid.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.btnAddToCart).performClick();
    }

    /**
     * Job 3 in the "Multi" line mode of a tablet: articles from the category tabs, a wholesale
     * edit, hold and resume from the buttons, then payment with the keyboard already up.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void multiModeCategoryTabsWholesaleEditHoldAndPay() {
        Article bread = article("B002");
        // Bread gets a wholesale price of 15, chosen later through the price type spinner.
        bread.setWholesalePrice(15);
        db.articleDao.updateArticle(bread);

        SalesAddActivity screen = startSale();
        // The sw600dp qualifier makes the screen use the Multi fragment.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("Multi"));
        // The looper is idled so the fragment fills its grid before the grid is read.
        ShadowLooper.idleMainLooper();
        Sales sale = app.getSelectedSales();

        GridView grid = screen.findViewById(R.id.article_grid);
        assertEquals(2, grid.getAdapter().getCount());
        addFromTab(grid, 0);
        addFromTab(grid, 0);
        addFromTab(grid, 1);
        assertEquals(2, sale.getLines().size());
        // The two Apples merge into one line: 2 × 10 + 20 = 40.
        assertEquals(2, sale.getLines().get(0).getQuantity(), 0);
        assertEquals("40", ((TextView) screen.findViewById(R.id.textTotal)).getText().toString());

        // the Bread at the wholesale price of 15
        ListView lines = screen.findViewById(R.id.listSalesLines);
        clickRow(lines, 1);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals(SalesLineDialog.class, editor.getClass());
        ((Spinner) editor.findViewById(R.id.price_type_spinner)).setSelection(1);
        // Position 1 in the price type spinner is the wholesale price, and the idle lets the
        // editor act on the selection.
        ShadowLooper.idleMainLooper();
        type(editor, R.id.net_price, "15");
        editor.findViewById(R.id.add_to_cart_button).performClick();
        Sales.Line line = sale.getLines().get(1);
        assertEquals(1, line.getPricetype());
        assertEquals(15, line.getPrice(), 0);
        assertEquals(0, line.getDiscount(), 0);
        // 2 × 10 + 15 = 35, with no discount because the net price equals the wholesale price.
        assertEquals(35, sale.getTotalAmount(), 0);

        // hold and resume from the buttons
        screen.findViewById(R.id.salesButtonHold).performClick();
        Dialog number = ShadowDialog.getLatestDialog();
        type(number, R.id.docnumberdialogtxtDocNumber, "T2");
        number.findViewById(R.id.docnumberdialogbtOK).performClick();
        assertTrue(sale.getLines().isEmpty());
        assertEquals(1, count("select count(*) from HOLD where docnum = 'T2'"));

        screen.findViewById(R.id.salesButtonHoldList).performClick();
        clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.holds_listView), 0);
        assertEquals(2, sale.getLines().size());
        assertEquals(35, sale.getTotalAmount(), 0);
        assertEquals(0, count("select count(*) from HOLD"));

        // the cash button opens the payment screen with its keyboard already up
        screen.findViewById(R.id.salesButtonCash).performClick();
        PayCashActivity pay = follow(screen, PayCashActivity.class);
        assertEquals(android.view.View.VISIBLE, pay.findViewById(R.id.keyboardview).getVisibility());
        // The sale is saved without an amount typed; it is stored at 35, and Bread stock falls
        // from 5 to 4.
        pay.findViewById(R.id.saveCashButton).performClick();
        assertEquals(1, count("select count(*) from SALES where totalamount = 35"));
        assertEquals(4, article("B002").getQuantity(), 0);
    }
}
