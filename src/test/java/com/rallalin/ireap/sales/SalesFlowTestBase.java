package com.rallalin.ireap.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.inputmethodservice.KeyboardView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.CoreTestDatabase;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Shared set-up of the sales flow tests: a fresh database with two articles (Apple A001 at 10 and
 * Bread B002 at 20, five of each in stock), today as the sales day, and helpers that walk the
 * screens the way a user does.
 */
abstract class SalesFlowTestBase {

    iReapApplication app;
    AppDatabase db;
    Date today;

    @Before
    public void setUpSalesData() {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        CoreTestDatabase.reset();
        db = AppDatabase.getInstance(app);

        Category food = new Category();
        food.setName("Food");
        db.categoryDao.insert(food);
        newArticle(food, "A001", "Apple", 10);
        newArticle(food, "B002", "Bread", 20);

        today = new Date();
        app.setStartDate(today);
    }

    @After
    public void tearDownSalesData() {
        CoreTestDatabase.reset();
    }

    private void newArticle(Category category, String code, String name, double price) {
        Article article = new Article(code, name, "IDR", price);
        article.setCategory(category);
        article.setQuantity(5);
        article.setCost(6);
        db.articleDao.insertArticle(article);
    }

    Article article(String code) {
        return db.articleDao.findArticleByItemCode(code);
    }

    String day(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }

    Date daysFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /** The day's sales screen, as opened from the home screen. */
    SalesActivity openSalesList() {
        return Robolectric.buildActivity(SalesActivity.class).setup().get();
    }

    /** Checks that the screen started the given activity and brings that activity up. */
    <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** A new sale from the day's list, on the line screen. */
    SalesAddActivity startSale() {
        SalesActivity list = openSalesList();
        list.findViewById(R.id.addsalesButton).performClick();
        return follow(list, SalesAddActivity.class);
    }

    /** Opens the item picker through the given view and taps the article with this code. */
    void pick(View opener, String code) {
        opener.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(ItemPickerDialog.class, dialog.getClass());
        ListView list = dialog.findViewById(R.id.picker_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((Article) list.getAdapter().getItem(i)).getItemCode())) {
                clickRow(list, i);
                return;
            }
        }
        throw new AssertionError("article " + code + " not in the picker");
    }

    void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    /** Key presses into the field, as a keyboard or a barcode scanner sends them. */
    void typeKeys(EditText field, String text) {
        for (char c : text.toCharArray()) {
            int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + c);
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    void type(Dialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
    }

    void confirmAlert() {
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pays the current sale in cash from the line screen, the amount typed on the keyboard, and
     * checks the return to the day's list.
     */
    void payCash(SalesAddActivity lines, String amount) {
        lines.findViewById(R.id.cashButton).performClick();
        PayCashActivity pay = follow(lines, PayCashActivity.class);
        focus(pay, R.id.amountPaidInput);
        pay.findViewById(R.id.clearCashButton).performClick();
        KeyboardView.OnKeyboardActionListener keyboard = keys(pay);
        for (char c : amount.toCharArray()) {
            keyboard.onKey(c, new int[] { c });
        }
        pay.findViewById(R.id.saveCashButton).performClick();
        ShadowLooper.idleMainLooper();
        Intent back = shadowOf(pay).getNextStartedActivity();
        assertNotNull("the sale was not saved", back);
        assertEquals(SalesActivity.class.getName(), back.getComponent().getClassName());
    }

    /**
     * Focuses the field as a tap does; Robolectric reports the activity's focused view only when
     * told.
     */
    EditText focus(Activity activity, int field) {
        EditText view = activity.findViewById(field);
        view.requestFocus();
        shadowOf(activity).setCurrentFocus(view);
        return view;
    }

    /** The key handler of the payment screen's on-screen keyboard, as its keys call it. */
    KeyboardView.OnKeyboardActionListener keys(PayCashActivity pay) {
        KeyboardView keyboard = pay.findViewById(R.id.keyboardview);
        return ReflectionHelpers.callInstanceMethod(keyboard, "getOnKeyboardActionListener");
    }

    int count(String sql, String... args) {
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    String text(String sql, String... args) {
        Cursor cursor = db.getReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
