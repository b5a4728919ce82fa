/*
 * Simple modal dialog in the rounded-corners style that shows a title and a message, both given as
 * string resource ids. It closes itself when its OK button is pressed, and the caller still has to
 * call show().
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MessageDialog extends Dialog {

    public MessageDialog(Context context, int titleId, int messageId) {
        super(context, R.style.RoundedCornersDialog);
        setContentView(R.layout.dialog_message);
        setTitle(titleId);
        TextView messageView = (TextView) findViewById(R.id.message_box);
        messageView.setText(messageId);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }

        });

    }
}
