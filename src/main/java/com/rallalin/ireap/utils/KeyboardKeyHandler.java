package com.rallalin.ireap.utils;

import android.app.Activity;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.text.DecimalFormatSymbols;

/**
 * Types the keys of the on-screen number keyboard into the focused text field. Digits and keys
 * with output text are inserted at the cursor, the '.' key inserts the locale's decimal separator,
 * delete removes the selection or the character before the cursor, and the done key hands over to
 * the callback.
 */
public class KeyboardKeyHandler implements KeyboardView.OnKeyboardActionListener {

    /**
     * Told when the done key is pressed, so the host can hide the keyboard.
     */
    public interface Callback {
        void onClear();
    }

    private final Activity activity;
    private final Callback callback;

    public KeyboardKeyHandler(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    private EditText focusedField() {
        View focus = activity.getCurrentFocus();
        if (focus instanceof EditText) {
            return (EditText) focus;
        }
        return null;
    }

    private void insert(CharSequence text) {
        EditText field = focusedField();
        if (field == null) {
            return;
        }
        Editable editable = field.getText();
        int start = Math.max(field.getSelectionStart(), 0);
        int end = Math.max(field.getSelectionEnd(), 0);
        editable.replace(Math.min(start, end), Math.max(start, end), text);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        if (primaryCode == Keyboard.KEYCODE_DONE || primaryCode == Keyboard.KEYCODE_CANCEL) {
            callback.onClear();
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            EditText field = focusedField();
            if (field == null) {
                return;
            }
            Editable editable = field.getText();
            int start = Math.max(field.getSelectionStart(), 0);
            int end = Math.max(field.getSelectionEnd(), 0);
            if (start != end) {
                editable.delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                editable.delete(start - 1, start);
            }
        } else if (primaryCode == '.') {
            insert(String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()));
        } else if (primaryCode > 0) {
            insert(String.valueOf((char) primaryCode));
        }
    }

    @Override
    public void onText(CharSequence text) {
        insert(text);
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
