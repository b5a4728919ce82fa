/*
 * Dialog for entering an item's quantity and a note, plus a price value when showExtraRow is set.
 * The constructor fills the fields from its arguments and the application's formats. The plus and
 * minus buttons step the quantity by 1. OK parses the inputs and reports them with the item index
 * to a ValueListener: through onRangeChanged when the price row is shown, and onValueChanged
 * otherwise. Invalid input shows a toast and keeps the dialog open.
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Custom dialog view to edit quantity of an item.
 * Also it has the ability to edit priceRange.
 *
 */
public class QuantityEditDialog extends Dialog implements View.OnClickListener {
    private EditText amountInput;
    private EditText noteInput;
    private EditText priceInput;
    private Context context;
    private int itemIndex;
    /**
     * Holds the last parsed or stepped quantity and is rewritten by each button press.
     */
    private double amount;
    private String note;
    private TextView titleView;
    private TextView unitLabel;
    private ValueListener listener;
    private iReapApplication app;
    /**
     * Controls both whether the price row is visible and which listener method OK calls.
     */
    private boolean showExtraRow=false;

    public QuantityEditDialog(Context context,iReapApplication app,int index,String itemName,double value,boolean showExtraRow, double priceRange,String note, ValueListener listener){
        super(context);
        // Must run before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.app=app;
        this.itemIndex=index;
        this.amount=value;
        this.showExtraRow=showExtraRow;
        this.note=note;
        this.context=context;
        this.listener=listener;



        setContentView(R.layout.dialog_edit_quantity_v2);
        titleView=(TextView)findViewById(R.id.dialog_item_edit_title);
        amountInput = (EditText)findViewById(R.id.amount);
        noteInput=(EditText)findViewById(R.id.notes);
        priceInput=(EditText)findViewById(R.id.priceRange);
        unitLabel=(TextView) findViewById(R.id.unitLabel);
        LinearLayout priceRow=(LinearLayout)findViewById(R.id.price_container);
        unitLabel.setText("("+app.getUnitLabel()+")");
        // The price field is filled even when its row stays hidden.
        priceInput.setText(app.getAmountFormat().format(priceRange));
        if(showExtraRow){
            priceRow.setVisibility(View.VISIBLE);
        }
        else{
            priceRow.setVisibility(View.GONE);
        }
        noteInput.setText(note);



        titleView.setText(itemName);



        Button cancelButton=(Button)findViewById(R.id.dialog_button_cancel);
        Button confirmButton=(Button)findViewById(R.id.dialog_button_ok);
        Button minusButton=(Button)findViewById(R.id.dialog_button_minus);
        Button plusButton=(Button)findViewById(R.id.dialog_button_plus);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);


        // The starting amount uses newQuantityFormat, the same format the plus and minus buttons
        // use when they rewrite the field.
        amountInput.setText(app.newQuantityFormat().format(amount));

        if(getWindow()!=null){
            // resize the view if the soft keyboard is displayed
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

    }


    public void onClick(View v) {
        int id=v.getId();
        if(id==R.id.dialog_button_ok){
            double value;
            double priceVal=0;
            // Any parse failure, not only empty text, lands in the catch and shows the empty-field
            // toast.
            try{// Get the formatted value from the EditText and then extract the number from it
                String formattedValue= AppUtils.localizeDecimal(amountInput.getText().toString());
                value=app.parseQuantity(formattedValue);
                this.amount=value;
                // Only a value of exactly 0 is rejected here; the dialog stays open so the user
                // can correct it.
                if(this.amount==0){Toast.makeText(context,R.string.wrong_quantity,Toast.LENGTH_LONG).show();return;}
            }
            catch(Exception e){
                Toast.makeText(context,R.string.qty_field_empty,Toast.LENGTH_SHORT).show();
                return;
            }
            if(showExtraRow){
                try {
                    // The price is parsed by parseMoney as typed, without the localizeDecimal step
                    // applied to the quantity.
                    priceVal = app.parseMoney(priceInput.getText().toString());
                }
                catch (Exception e) {
                    Toast.makeText(context, R.string.price_field_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                listener.onRangeChanged(this.itemIndex,this.amount,priceVal,noteInput.getText().toString());
            }
            else {
                listener.onValueChanged(this.itemIndex,value, noteInput.getText().toString());
            }
            // Reached only after the listener call, so the listener is told before the dialog
            // closes.
            this.dismiss(); //this is will only run if the value is valid
        }
        else if(id==R.id.dialog_button_cancel){
            this.dismiss();
        }
        else if(id==R.id.dialog_button_minus) { //minus (the value never drops to zero or below)
            double value;
            try{
                String formattedValue= AppUtils.localizeDecimal(amountInput.getText().toString());
                value=app.parseQuantity(formattedValue);
                this.amount=value;
            }
            catch(Exception e){
                // Text that cannot be parsed is replaced by 1 instead of being decremented.
                this.amount=1;
                amountInput.setText(app.newQuantityFormat().format(this.amount));
                return;
            }

            // Stepping stops when the result would be 0 or less, though amount still takes the
            // parsed value. Example: 1.5 steps down to 0.5, but 1 and 0.8 stay as they are.
            if(this.amount-1<=0)
                return;
            this.amount=this.amount-1;
            amountInput.setText(app.newQuantityFormat().format(this.amount));

        }
        else if(id==R.id.dialog_button_plus) { //plus
            double value;
            try{
                String formattedValue= AppUtils.localizeDecimal(amountInput.getText().toString());
                value=app.parseQuantity(formattedValue);
            }
            catch(Exception e){
                this.amount=1;
                amountInput.setText(app.newQuantityFormat().format(this.amount));
                return;
            }
            // Plus has no upper limit; for example, 2.5 becomes 3.5.
            this.amount=value+1;
            amountInput.setText(app.newQuantityFormat().format(this.amount));

        }
    }
}
