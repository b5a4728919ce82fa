/*
 * Keeps a percent field and an amount field in step against a fixed total, and on OK parses the
 * amount field and hands it to a CoordinateListener. Editing the percent rewrites the amount
 * through PercentToAmountWatcher, and editing the amount rewrites the percent through
 * AmountToPercentWatcher. While a watcher writes into its partner's field it detaches the partner,
 * so one edit does not bounce back and forth between the fields.
 */
package com.rallalin.ireap.sales;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.ireap.CoordinateListener;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Edits a discount as a percent and an amount kept in step. The amount field holds the price
 * left after the percent is taken off; the sales line screen opens it for the whole sale.
 */
public class SalesDiscountDialog extends Dialog implements View.OnClickListener {
    private iReapApplication app;
    private CoordinateListener discountListener;
    private Context context;
    /**
     * The base both watchers compute against; each watcher keeps its own copy from construction,
     * so the base stays fixed while the dialog is open.
     */
    private double totalAmount;
    private EditText txtDiscountPercent;
    private EditText txtDiscountAmount;
    private EditText txtTotalAmount;
    private DecimalFormat dfPercent = new DecimalFormat("##.##");

    public SalesDiscountDialog(Context context, iReapApplication app, double discountPercent, double discountAmount, double totalAmount, CoordinateListener listener) {
        super(context);
        this.app = app;
        this.discountListener = listener;
        this.context = context;
        this.totalAmount = (totalAmount);
        setContentView(R.layout.salesdiscountdialog);
        setTitle(app.getResources().getString(R.string.title_sales_discount));
        txtDiscountPercent = (EditText) findViewById(R.id.txtDiscountPercent);
        txtDiscountAmount = (EditText) findViewById(R.id.txtDiscountAmount);
        txtTotalAmount = (EditText) findViewById(R.id.txtTotalAmount);
        // The initial texts are set before any watcher is attached, so filling the fields triggers
        // no recalculation.
        txtDiscountPercent.setText(dfPercent.format(discountPercent));
        txtDiscountAmount.setText(app.getAmountFormat().format(discountAmount));
        txtTotalAmount.setText(app.getAmountFormat().format(totalAmount));
        ((Button) findViewById(R.id.salesdiscount_ok)).setOnClickListener(this);
        ((Button) findViewById(R.id.salesdiscount_cancel)).setOnClickListener(this);
        PercentToAmountWatcher amountWatcher = new PercentToAmountWatcher(txtDiscountAmount, 
                this.totalAmount, this.app);
        AmountToPercentWatcher percentWatcher = new AmountToPercentWatcher(txtDiscountPercent, 
                this.totalAmount, this.app);
        // Each watcher needs its partner so it can remove it during a write; the pairing is done
        // before either field can be edited.
        percentWatcher.setPairedWatcher(amountWatcher);
        amountWatcher.setPairedWatcher(percentWatcher);
        // The percent field's watcher writes the amount field, and the amount field's watcher
        // writes the percent field.
        txtDiscountPercent.addTextChangedListener(amountWatcher);
        txtDiscountAmount.addTextChangedListener(percentWatcher);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.salesdiscount_cancel:
            dismiss();
            break;
        case R.id.salesdiscount_ok:
            try {
                double discount = app.parseMoney(txtDiscountAmount.getText().toString());
                // The second argument is always 0; the first is the parsed amount field text.
                this.discountListener.onCoordinatesChanged(discount, 0);
                dismiss();
            } catch (Exception ex) {
                Toast.makeText(context, R.string.value_invalid, Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }

    /**
     * Turns a percent into the amount left after taking it off the total, e.g. a total of 200 and
     * 10 percent give 200 - 0.10 * 200 = 180.
     */
    public static class PercentToAmountWatcher implements TextWatcher {
        private EditText target;
        private double listPrice;
        private iReapApplication app;
        private AmountToPercentWatcher pair = null;
        private DecimalFormat dfPercent = new DecimalFormat("##.##");

        public PercentToAmountWatcher(EditText target, double totalPrice, iReapApplication app) {
            this.target = target;
            this.listPrice = totalPrice;
            this.app = app;
        }

        public void setPairedWatcher(AmountToPercentWatcher listener) {
            pair = listener;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                double percent = 0;
                // Blank text counts as 0 percent, which makes the amount equal the full total.
                if (!s.toString().trim().isEmpty()) {
                    s.toString();
                    try {
                        // For whole numbers such as 10, DecimalFormat.parse yields a Long, so this
                        // cast fails and Double.parseDouble reads the text instead.
                        percent = (Double) dfPercent.parse(s.toString());
                    } catch (Exception ex0) {
                        percent = Double.parseDouble(s.toString());
                    }
                }
                
                double price = listPrice;
                double amount = price - percent/100 * price;
                // Detaching the partner keeps this write from triggering a percent recalculation
                // that would rewrite the field being typed in; the partner is re-added right
                // after.
                target.removeTextChangedListener(pair);
                target.setText(this.app.getAmountFormat().format(amount));
                target.addTextChangedListener(pair);
            } catch (NumberFormatException ex) {
                Log.e(this.getClass().getName(), ex.getMessage() + s.toString());
            }
        }
    }
    
    /**
     * Turns the amount left back into a percent off the total, e.g. a total of 200 and an amount
     * of 150 give (200 - 150) / 200 * 100 = 25.
     */
    public static class AmountToPercentWatcher implements TextWatcher {
        private EditText target;
        private double listPrice;
        private NumberFormat nf = null;
        private iReapApplication app;
        private PercentToAmountWatcher pair = null;
        public AmountToPercentWatcher(EditText target, double totalPrice, iReapApplication app) {
            this.target = target;
            this.app = app;
            this.listPrice = totalPrice;
            // Default-locale format with at most two fraction digits; with zero minimum integer
            // digits a value such as 0.5 shows as .5.
            this.nf = NumberFormat.getInstance();
            this.nf.setMaximumFractionDigits(2);
            this.nf.setMinimumIntegerDigits(0);
        }

        public void setPairedWatcher(PercentToAmountWatcher listener) {
            this.pair = listener;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                double amount = this.app.parseMoney(s.toString());
                double price = listPrice;
                // With a total of 0, this double division throws nothing and yields NaN or an
                // infinity.
                double percent = (price - amount)/price * 100;
                target.removeTextChangedListener(pair);
                target.setText(this.nf.format(percent));
                target.addTextChangedListener(pair);
            } catch (Exception ex) {
                Log.e(this.getClass().getName(), ex.getMessage() + s.toString());
            }
        }
    }
}
