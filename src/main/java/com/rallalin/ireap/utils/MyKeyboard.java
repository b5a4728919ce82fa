package com.rallalin.ireap.utils;

import android.content.Context;
import android.inputmethodservice.Keyboard;

/**
 * Number keyboard for the payment screen, read from a keyboard XML resource.
 */
public class MyKeyboard extends Keyboard {

    public MyKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }
}
