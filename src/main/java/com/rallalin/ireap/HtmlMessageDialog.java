package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Rounded-corner dialog like MessageDialog, showing a message given as HTML text. The OK button
 * only dismisses it.
 */
public class HtmlMessageDialog extends Dialog {

    public HtmlMessageDialog(Context context, String message) {
        super(context, R.style.RoundedCornersDialog);
        setContentView(R.layout.dialog_message);
        TextView messageView = (TextView) findViewById(R.id.message_box);
        messageView.setText(Html.fromHtml(message));

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
