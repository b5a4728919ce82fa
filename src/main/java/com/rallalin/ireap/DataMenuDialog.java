/*
 * Shows a menu dialog with two buttons. The backup button closes the dialog and opens a
 * ShareDialog, and the restore button closes it and opens a FeedbackDialog. Each new dialog gets
 * the same context and app that this one was built with.
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class DataMenuDialog extends Dialog {

    private Context context;
    private iReapApplication app;

    private Button backupButton;
    private Button restoreButton;

    /**
     * The layout must contain views with the ids backup and restore, because click listeners are
     * set on both lookups right away.
     */
    public DataMenuDialog(@androidx.annotation.NonNull Context context, iReapApplication app) {
        super(context, R.style.CustomDialog);

        this.context = context;
        this.app = app;

        setTitle(R.string.title_data_menu);

        setContentView(R.layout.dialog_data_menu);

        backupButton = findViewById(R.id.backup);
        restoreButton = findViewById(R.id.restore);

        backupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openBackupDialog();
            }
        });

        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRestoreDialog();
            }
        });
    }

    /**
     * Dismisses this menu before showing the next dialog, so the two never overlap.
     */
    private void openRestoreDialog() {
        dismiss();
        new FeedbackDialog(context, app).show();
    }

    private void openBackupDialog() {
        dismiss();
        new ShareDialog(context, app).show();
    }
}
