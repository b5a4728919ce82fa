/*
 * Asks for the discount password and reports the outcome to a PasswordConfirmListener, together
 * with a tag set beforehand. Opening the dialog turns the application's sync flag off, and only a
 * matching password turns it back on. A wrong password keeps the dialog open with a toast and
 * sends no result, so the listener hears only of a success or a cancel.
 */
package com.rallalin.ireap.sales;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;

public class PasswordConfirmDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private iReapApplication app;
    private PasswordConfirmListener listener;
    
    private EditText txtPassword;
    private Button okButton;
    private Button cancelButton;
    /**
     * Caller value returned unchanged with the result; it starts as an empty string until
     * setPendingTag is called.
     */
    private String tag = "";
    
    public PasswordConfirmDialog(Context context, iReapApplication app, 
            PasswordConfirmListener listener) {
        super(context, R.style.FullScreenDialog);
        this.context = context;
        this.app = app;
        this.listener = listener;
        
        setContentView(R.layout.passworddialog);
        setTitle(R.string.title_enter_password);
        txtPassword = (EditText) findViewById(R.id.passworddialogtxtPassword);
        okButton = (Button) findViewById(R.id.passworddialogbtOK);
        cancelButton = (Button) findViewById(R.id.passworddialogbtCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        
        app.setSyncEnabled(false);
    }
    
    /**
     * Call this before the user answers, since onResult passes whatever tag is held at that
     * moment.
     */
    public void setPendingTag(String tag) {
        this.tag = tag;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.passworddialogbtOK:
            // Exact, case-sensitive match against the stored password; the entered text is not
            // trimmed.
            if (app.getDiscountPassword().equals(txtPassword.getText().toString())) {
                app.setSyncEnabled(true);
                dismiss();
                this.listener.onResult(true, tag);
            } else {
                app.setSyncEnabled(false);
                Toast.makeText(context, R.string.invalid_pass, Toast.LENGTH_SHORT).show();
            }
            break;
        case R.id.passworddialogbtCancel:
            app.setSyncEnabled(false);
            dismiss();
            this.listener.onResult(false, tag);
            break;
        }
    }
}
