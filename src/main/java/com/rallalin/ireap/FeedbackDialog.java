package com.rallalin.ireap;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

/**
 * Asks the user to rate the app in the store. Shown from DataMenuDialog on every 30th launch while
 * the "displayShare" preference is true; "don't show again" sets it to false.
 */
public class FeedbackDialog extends Dialog {

    private Context context;

    public FeedbackDialog(@androidx.annotation.NonNull Context context, iReapApplication app) {
        super(context, R.style.CustomDialog);

        this.context = context;

        setTitle(R.string.title_feedback_dialog);

        setContentView(R.layout.dialog_feedback);

        Button rateButton = findViewById(R.id.rate_button);
        Button laterButton = findViewById(R.id.later_button);
        Button neverButton = findViewById(R.id.never_button);

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                // The store app first; without one, the store page in a browser.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.rallalin.ireap")));
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.rallalin.ireap")));
                }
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
                editor.apply();
                dismiss();
            }
        });
    }
}
