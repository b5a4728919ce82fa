/*
 * A dialog with three clickable areas, each of which forwards a click to a matching
 * OptionsDialogListener method. The first two close the dialog after calling the listener. The
 * third leaves the dialog open, so closing it is left to whatever the listener does next.
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class OptionsDialog extends Dialog {
    private FrameLayout firstOption;
    private FrameLayout secondOption;
    private FrameLayout thirdOption;

    public OptionsDialog(Context context, final OptionsDialogListener listener) {
        super(context, 2131951627);
        // The content view must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.dialog_options);
        setTitle(R.string.options);

        firstOption = (FrameLayout) findViewById(R.id.empty_tray);
        secondOption = (FrameLayout) findViewById(R.id.tray_content);
        thirdOption = (FrameLayout) findViewById(R.id.close_shift);

        thirdOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Unlike the other two options, this one does not dismiss the dialog.
                listener.onThirdOption();
            }
        });

        firstOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onFirstOption();
                OptionsDialog.this.dismiss();
            }
        });

        secondOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onSecondOption();
                OptionsDialog.this.dismiss();
            }
        });
    }

    /**
     * Callbacks for the three options, in the order of the empty_tray, tray_content and
     * close_shift views.
     */
    public interface OptionsDialogListener {
        void onFirstOption();

        void onSecondOption();

        void onThirdOption();
    }
}
