/*
 * Draws its own text: onDraw does not call the default drawing, and instead splits the content
 * width into six equal cells, with an underline in each and the digit at that index centred above
 * it. The constructor limits input to six digits through the number input type and a length
 * filter, and hides the cursor and background so that only the cells show.
 */
package com.rallalin.ireap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Entry for a six-digit code, drawn as six cells with a line under each; digits only.
 */
public class PinEntryEditText extends AppCompatEditText {

    private static final int CELLS = 6;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PinEntryEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(CELLS) });
        setCursorVisible(false);
        setBackgroundResource(0);
        // The underline is 2dp thick in pixels, so 4px at density 2.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        // Example: a width of 600 with no padding gives cells of 100px, and each end of an
        // underline is trimmed by a gap of 12.5px.
        float cell = (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) CELLS;
        float gap = cell / 8;
        float bottom = getHeight() - getPaddingBottom();
        Paint textPaint = getPaint();
        textPaint.setColor(getCurrentTextColor());
        linePaint.setColor(getCurrentTextColor());
        textPaint.setTextAlign(Paint.Align.CENTER);

        CharSequence text = getText();
        int length = text == null ? 0 : text.length();
        for (int i = 0; i < CELLS; i++) {
            float x = left + i * cell;
            canvas.drawLine(x + gap, bottom, x + cell - gap, bottom, linePaint);
            // Cells past the text length get only their underline, so a three-digit entry shows
            // three digits and three empty underlines.
            if (i < length)
                canvas.drawText(text, i, i + 1, x + cell / 2, bottom - gap, textPaint);
        }
    }
}
