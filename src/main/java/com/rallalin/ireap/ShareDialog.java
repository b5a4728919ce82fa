/*
 * Builds a dialog in the CustomDialog style with three buttons, each of which closes it. Share
 * hands a plain-text message to the system chooser. Later does nothing more. Never writes false to
 * displayShare before closing. All listeners are attached in the constructor, so the dialog is
 * ready once it is built.
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/**
 * Asks the user to share the app. Shown from DataMenuDialog on every 30th launch while the
 * "displayShare" preference is true; "don't show again" sets it to false.
 */
public class ShareDialog extends Dialog {

    /**
     * Kept so the click handlers can still read string resources, start the chooser and open the
     * default preferences after the constructor has returned.
     */
    private Context context;

    public ShareDialog(@androidx.annotation.NonNull Context context, iReapApplication app) {
        super(context, R.style.CustomDialog);

        this.context = context;

        setTitle(R.string.title_share_dialog);

        // The layout has to be set before the findViewById calls below, since the three buttons
        // are looked up in it; without it they come back null and setOnClickListener throws.
        setContentView(R.layout.dialog_share);

        Button shareButton = findViewById(R.id.share_button);
        Button laterButton = findViewById(R.id.later_button);
        Button neverButton = findViewById(R.id.never_button);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissed first, so the dialog is already gone when the chooser opens.
                dismiss();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.share_subject));
                // The text is the localized share text, then a space, then the store link for the
                // app's package.
                shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.share_text) + " https://play.google.com/store/apps/details?id=com.rallalin.ireap");
                // createChooser makes the system show its target list each time, even if the user
                // set a default app for ACTION_SEND.
                context.startActivity(Intent.createChooser(shareIntent, "Share via "));
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        neverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putBoolean("displayShare", false);
                // apply() changes the in-memory preferences at once and writes to disk in the
                // background, so a later read of displayShare already sees false.
                editor.apply();
                dismiss();
            }
        });
    }
}
