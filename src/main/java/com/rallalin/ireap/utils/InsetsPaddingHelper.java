package com.rallalin.ireap.utils;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Edge-to-edge padding for screens that draw under the system bars
 * (WindowCompat.setDecorFitsSystemWindows(window, false)). Each method adds the system bar insets
 * to the padding the view has in its layout, every time the insets are dispatched.
 */
public class InsetsPaddingHelper {

    private static final int TOP = 1;
    private static final int BOTTOM = 2;
    private static final int SIDES = 4;

    /**
     * Toolbar: status bar height on top, plus side bars (landscape).
     */
    public static void applyToolbarInsets(View view) {
        apply(view, TOP | SIDES);
    }

    /**
     * Content under the toolbar: navigation bar height at the bottom, plus side bars.
     */
    public static void applyContentInsets(View view) {
        apply(view, BOTTOM | SIDES);
    }

    /**
     * Status bar height on top only.
     */
    public static void applyTopInsetPadding(View view) {
        apply(view, TOP);
    }

    /**
     * Navigation bar height at the bottom only.
     */
    public static void applyBottomInsetPadding(View view) {
        apply(view, BOTTOM);
    }

    private static void apply(View view, final int edges) {
        if (view == null) {
            return;
        }
        final int left = view.getPaddingLeft();
        final int top = view.getPaddingTop();
        final int right = view.getPaddingRight();
        final int bottom = view.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    left + ((edges & SIDES) != 0 ? bars.left : 0),
                    top + ((edges & TOP) != 0 ? bars.top : 0),
                    right + ((edges & SIDES) != 0 ? bars.right : 0),
                    bottom + ((edges & BOTTOM) != 0 ? bars.bottom : 0));
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(view);
    }

}
