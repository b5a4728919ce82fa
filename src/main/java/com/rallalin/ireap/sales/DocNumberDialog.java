/*
 * Asks the user for a document number, checks it against the hold repository for the given date,
 * and hands an accepted number back through the listener. The constructor builds the view and
 * wires both buttons to onClick. On OK, blank text or a number already held for that date leaves
 * the dialog open with a toast.
 */
package com.rallalin.ireap.sales;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;

import java.util.Date;

public class DocNumberDialog extends Dialog implements android.view.View.OnClickListener {
    private Context context;
    private SalesDialogListener listener;
    private EditText txtDocNumber;
    private Button okButton;
    private Button cancelButton;
    private AppDatabase database;
    /**
     * The date goes into the duplicate check together with the number; it is set by the caller and
     * never changed here.
     */
    private Date date;
    
    public DocNumberDialog(Context context, Date date, SalesDialogListener listener) {
        super(context, R.style.FullScreenDialog);
        this.context = context;
        this.date = date;
        this.listener = listener;
        // The repository is reached through the shared database instance, fetched once at
        // construction.
        database = AppDatabase.getInstance(context);
        
        setContentView(R.layout.docnumberdialog);
        setTitle(R.string.title_docnumber);
        txtDocNumber = (EditText) findViewById(R.id.docnumberdialogtxtDocNumber);
        okButton = (Button) findViewById(R.id.docnumberdialogbtOK);
        cancelButton = (Button) findViewById(R.id.docnumberdialogbtCancel);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.docnumberdialogbtOK:
            // Whitespace-only input counts as empty. The trimmed number is checked and passed on.
            if (txtDocNumber.getText().toString().trim().isEmpty()) {
                Toast.makeText(this.context, R.string.docnum_empty, Toast.LENGTH_SHORT).show();
            } else if (database.holdRepository.exists(txtDocNumber.getText().toString().trim(), date)) {
                Toast.makeText(this.context, R.string.docnumber_exists, Toast.LENGTH_SHORT).show();
            } else {
                // The dialog closes before the callback runs, and the listener gets the same
                // trimmed text that passed both checks.
                dismiss();
                this.listener.onNumberEntered(txtDocNumber.getText().toString().trim());
            }
            break;
        case R.id.docnumberdialogbtCancel:
            // Cancel closes without calling the listener, so the caller gets no callback for an
            // abandoned entry.
            dismiss();
            break;
        }
    }
}
