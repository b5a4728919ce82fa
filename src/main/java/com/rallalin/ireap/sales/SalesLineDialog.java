/*
 * Runs a dialog for editing one sales line: its quantity, price type (normal or wholesale),
 * discount percentage or net unit price, and a note. onCreate inflates the layout, fills the
 * fields from the line and the article, builds two tabs and attaches three text watchers. The
 * percent watcher and the net price watcher recompute each other's field, and each refreshes the
 * line total. The quantity watcher recomputes the total from the net price. The plus and minus
 * buttons step the quantity field by one. Confirming validates quantity and price, hands them to
 * the listener and closes the dialog.
 */
package com.rallalin.ireap.sales;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Handles clicks for every button it registers. Its view fields are null until onCreate has run
 * initViews.
 */
public class SalesLineDialog extends Dialog implements OnClickListener {
    private EditText percentField;
    private EditText netPriceField;
    private EditText quantityField;
    private EditText amountField;
    private TextView quantityLabel;
    private TextView amountLabel;
    private TextView priceLabel;
    private TextView unitPriceView;
    private LinearLayout pricingTab;
    private LinearLayout wholesaleTab;
    private EditText noteField;
    private Spinner priceTypeSpinner;
    private TextView articleDescriptionView;

    private iReapApplication app;
    private Sales.Line line;

    private SalesLineListener listener;
    private Context context;
    /**
     * Starts as the line's quantity and is overwritten by confirm and the plus and minus buttons.
     * onCreate reads it to derive the per-unit discount and the initial total.
     */
    private double quantity;
    /**
     * Shows at most two fraction digits and no trailing zeros, so 25.0 becomes "25" and 12.345
     * becomes "12.35".
     */
    private DecimalFormat percentFormat = new DecimalFormat("##.##");

    /**
     * Grouping is switched off and its fraction digits are copied from the app's amount format in
     * onCreate, so the net price field holds no thousands separators.
     */
    private DecimalFormat priceFormat = new DecimalFormat();

    private DecimalFormat quantityFormat = new DecimalFormat();

    /**
     * Decides whether the percent and net price fields are enabled or drawn as read-only.
     */
    private boolean editable = true;

    /**
     * Only stores its arguments. No view exists until onCreate, so nothing here touches the
     * layout.
     */
    public SalesLineDialog(Context context, iReapApplication app, Sales.Line line, boolean editable, SalesLineListener listener) {
        super(context);
        this.app = app;
        this.listener = listener;
        this.context = context;
        this.line = line;
        this.quantity = line.getQuantity();
        this.editable = editable;
    }

    /**
     * String.valueOf switches to scientific notation for very small or very large doubles, which
     * would hide the real fraction digits. For example 0.0001 prints as "1.0E-4", so it is
     * reformatted without grouping and with up to 35 fraction digits. A value such as 2.5 is
     * returned as "2.5" unchanged.
     */
    private static String formatPlain(double value) {
        String strValue = String.valueOf(value);
        if (strValue.toLowerCase().contains("e")) {
            NumberFormat formatter = new DecimalFormat();
            formatter.setMaximumFractionDigits(35);
            formatter.setGroupingUsed(false);
            return formatter.format(value);
        } else return String.valueOf(value);
    }

    /**
     * Has to run after setContentView, because findViewById only searches the inflated layout.
     * Registers this dialog as the click listener of five buttons.
     */
    void initViews() {
        articleDescriptionView = (TextView) findViewById(R.id.article_description);
        pricingTab = (LinearLayout) findViewById(R.id.dialog_tab_1);
        wholesaleTab = (LinearLayout) findViewById(R.id.dialog_tab_2);
        priceTypeSpinner = (Spinner) findViewById(R.id.price_type_spinner);
        percentField = (EditText) findViewById(R.id.discount_percent);
        netPriceField = (EditText) findViewById(R.id.net_price);
        quantityField = (EditText) findViewById(R.id.quantity);
        amountField = (EditText) findViewById(R.id.line_total);
        priceLabel = (TextView) findViewById(R.id.line_price_label);
        unitPriceView = (TextView) findViewById(R.id.line_unit_price);
        quantityLabel = (TextView) findViewById(R.id.quantity_label);
        amountLabel = (TextView) findViewById(R.id.line_total_label);
        noteField = (EditText) findViewById(R.id.notes);

        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.add_to_cart_button).setOnClickListener(this);
        findViewById(R.id.dismiss_dialog_button).setOnClickListener(this);
        findViewById(R.id.increase_cart_item_qty).setOnClickListener(this);
        findViewById(R.id.decrease_cart_item_qty).setOnClickListener(this);
    }

    /**
     * Validates in three stages and stops at the first failure with a toast: first the quantity
     * can be parsed and is not zero, then its decimal places are within the preference, then the
     * price parses. Only when all three pass does it call the listener and close.
     */
    void confirm() {
        double quantity;
        try {
            // The raw text goes through AppUtils.localizeDecimal before app.parseQuantity. Any
            // exception is reported as an invalid quantity.
            String qtyValue = AppUtils.localizeDecimal(quantityField.getText().toString());
            quantity = app.parseQuantity(qtyValue);
            this.quantity = quantity;
            if (quantity == 0.0) {
                Toast.makeText(context, R.string.insert_amount_greater_than_zero, Toast.LENGTH_LONG).show();
                return;
            }
        } catch (Exception e2) {
            Toast.makeText(context, R.string.invalid_quantity, Toast.LENGTH_SHORT).show();
            return;
        }

        /* validate quantity decimal point */
        int quantityDecimalPoint = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(app).getString("quantityDecimalPoint", "0"));
        // With zero decimals allowed, the raw text is checked rather than the parsed value. So
        // "2.0" or "2,0" is refused even though it equals 2.
        if (quantityDecimalPoint == 0) {
            if (   String.valueOf(quantityField.getText()).contains(".")
                    || String.valueOf(quantityField.getText()).contains(",")
                ) {
                Toast.makeText(context, R.string.invalid_quantity_decimal_point, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            // Counts the digits after the last dot in the plain form of the parsed value. With a
            // limit of 2, 1.234 gives "1.234", which has three digits and is refused. A typed
            // "1.50" parses to 1.5, has one digit and passes.
            if (
                    formatPlain(quantity).contains(".")
                            && formatPlain(quantity).substring(formatPlain(quantity).lastIndexOf(".") + 1).length() > quantityDecimalPoint
            ) {
                Toast.makeText(context, R.string.invalid_quantity_decimal_point, Toast.LENGTH_LONG).show();
                return;
            }
        }

        double price;
        try {
            // The listener call and dismiss sit inside the same try. An exception thrown by the
            // listener therefore also shows the invalid-price toast and leaves the dialog open.
            String priceValue = AppUtils.localizeDecimal(netPriceField.getText().toString());
            price = app.parseMoney(priceValue);
            // The spinner position is passed as the price type. Position 0 is the normal price and
            // any other position is wholesale, matching the spinner listener below.
            int priceType = priceTypeSpinner.getSelectedItemPosition();
            listener.onLineEntered(price, this.quantity, priceType, noteField.getText().toString());
            dismiss();
        } catch (Exception e2) {
            Toast.makeText(context, R.string.insert_a_valid_price, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onClick(View v) {
        // Confirm and add-to-cart behave the same. Any id other than the five registered buttons
        // falls through both inner checks and does nothing.
        if (v.getId() == R.id.confirm) {
            confirm();
        } else if (v.getId() == R.id.add_to_cart_button) {
            confirm();
        } else if (v.getId() == R.id.dismiss_dialog_button) {
            dismiss();
        } else {
            double quantity;
            // Text that cannot be parsed resets the field to 1. A step that would reach zero or
            // below leaves the quantity unchanged: 1 stays 1 and 0.5 stays 0.5, while 1.5 becomes
            // 0.5.
            if (v.getId() == R.id.decrease_cart_item_qty) {
                try {
                    String qtyValue = AppUtils.localizeDecimal(quantityField.getText().toString());
                    quantity  = app.parseQuantity(qtyValue);
                    this.quantity = quantity;
                } catch (Exception e) {
                    this.quantity = 1;
                    quantityField.setText(app.getQuantityFormat().format(this.quantity));
                    return;
                }
                if (quantity - 1 <= 0) {
                    return;
                }
                this.quantity = quantity - 1;
                // Writing the field fires QuantityWatcher, which refreshes the line total.
                quantityField.setText(app.getQuantityFormat().format(this.quantity));
            }  else if (v.getId() == R.id.increase_cart_item_qty) {
                // Unlike decrease, this.quantity is set only after adding one, so 2 becomes 3.
                // Unparseable text again resets the field to 1.
                try {
                    String qtyValue = AppUtils.localizeDecimal(quantityField.getText().toString());
                    quantity  = app.parseQuantity(qtyValue);
                } catch (Exception e) {
                    this.quantity = 1;
                    quantityField.setText(app.getQuantityFormat().format(this.quantity));
                    return;
                }
                this.quantity = quantity + 1;
                quantityField.setText(app.getQuantityFormat().format(this.quantity));
            }
        }
    }


    /**
     * Fills the fields before the watchers are attached. Those first writes therefore do not
     * trigger any recalculation, and every later edit does.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sales_line_dialog);

        initViews();

        if (getWindow() != null) {
            // Lets the keyboard resize the dialog instead of covering the fields.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        articleDescriptionView.setText(line.getArticle().getDescription());

        // The formats must be configured here, before any field below is filled with them.
        priceFormat.setGroupingUsed(false);
        priceFormat.setMaximumFractionDigits(app.getAmountFormat().getMaximumFractionDigits());
        priceFormat.setMinimumFractionDigits(app.getAmountFormat().getMinimumFractionDigits());

        quantityFormat.setGroupingUsed(false);
        quantityFormat.setMaximumFractionDigits(app.getQuantityFormat().getMaximumFractionDigits());
        quantityFormat.setMinimumFractionDigits(app.getQuantityFormat().getMinimumFractionDigits());

        TabHost tabHost = findViewById(R.id.tabHost);
        // A TabHost found by id needs setup() before any tab can be added.
        tabHost.setup();
        TabSpec spec1 = tabHost.newTabSpec("tab1");
        spec1.setContent(R.id.dialog_tab_1);
        spec1.setIndicator(this.context.getString(R.string.pricing));
        tabHost.addTab(spec1);

        TabSpec spec2 = tabHost.newTabSpec("tab2");
        spec2.setContent(R.id.dialog_tab_2);
        spec2.setIndicator(this.context.getString(R.string.wholesale));
        tabHost.addTab(spec2);

        priceTypeSpinner.setSelection(line.getPricetype());

        // Articles without a wholesale price cannot switch to wholesale pricing.
        if (line.getArticle().getWholesalePrice() == 0) {
            priceTypeSpinner.setEnabled(false);
        }

        priceTypeSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    // the first callback comes from the initial selection and is skipped
                    int selections = 0;

                    @Override
                    public void onItemSelected(AdapterView parent, View view, int pos, long id) {

                        // Each later selection resets the unit price, discount percentage and net
                        // price from the article. Position 0 uses the normal prices and any other
                        // position uses the wholesale ones.
                        if (selections >= 1) {
                            if (pos == 0) {
                                unitPriceView.setText(app.getAmountFormat().format(line.getArticle().getNormalPrice()));

                                double discountPercentage = 0;
                                // The discount is derived from the promo price. For a normal price
                                // of 20 and a promo price of 15, (20 - 15) / 20 * 100 = 25.
                                // Without a promo price the discount stays 0.
                                if (line.getArticle().getPromoPrice() != 0) {
                                    discountPercentage =
                                            ((line.getArticle().getNormalPrice() - line.getArticle().getPromoPrice())
                                                    / line.getArticle().getNormalPrice())
                                                    * 100;
                                }
                                // The unit price view is updated before this write, because the
                                // percent watcher it fires reads that view to compute the net
                                // price. The net price written next then fires the net price
                                // watcher, which rewrites the percentage and the total.
                                percentField.setText(percentFormat.format(discountPercentage));
                                netPriceField.setText(priceFormat.format(line.getArticle().getEffectivePrice()));

                            } else {
                                unitPriceView.setText(app.getAmountFormat().format(line.getArticle().getWholesalePrice()));

                                double wDiscountPercentage = 0;
                                // Same rule as the normal price. For example a wholesale price of
                                // 10 with a wholesale promo price of 8 gives 20 percent.
                                if (line.getArticle().getWholesalePromoPrice() != 0) {
                                    wDiscountPercentage =
                                            ((line.getArticle().getWholesalePrice() - line.getArticle().getWholesalePromoPrice())
                                                    / line.getArticle().getWholesalePrice())
                                                    * 100;
                                }
                                percentField.setText(percentFormat.format(wDiscountPercentage));
                                netPriceField.setText(priceFormat.format(line.getArticle().getEffectiveWholesalePrice()));

                            }
                        }
                        selections++;
                    }

                    @Override
                    public void onNothingSelected(AdapterView parent) {
                    }
                }
        );

        // Appends the app's currency to the price and total labels.
        priceLabel.setText(priceLabel.getText() + " (" + app.getCurrency() + ")");
        unitPriceView = (TextView) findViewById(R.id.line_unit_price);

        quantityLabel = (TextView) findViewById(R.id.quantity_label);
        amountLabel = (TextView) findViewById(R.id.line_total_label);
        amountLabel.setText(amountLabel.getText() + " (" + app.getCurrency() + ")");

        // The line's gross unit price. Both price watchers parse this text back as the base for
        // their percentage arithmetic.
        unitPriceView.setText(app.getAmountFormat().format(line.getPrice()));
        if (line.getNote() != null && !line.getNote().isEmpty()) {
            noteField.setText(line.getNote());
        }

        if (editable) {
            percentField.setEnabled(true);
            percentField.setBackgroundResource(R.drawable.item_details);

            netPriceField.setEnabled(true);
            netPriceField.setBackgroundResource(R.drawable.item_details);
        } else {
            percentField.setEnabled(false);
            percentField.setBackgroundResource(R.drawable.read_only_field);

            netPriceField.setEnabled(false);
            netPriceField.setBackgroundResource(R.drawable.read_only_field);
        }

        // per-unit discount and its percentage of the unit price
        double discount = line.getDiscount() / quantity;
        // The percentage is taken against the unit price, and a zero unit price leaves it at 0.
        // For a price of 10, a line discount of 6 and a quantity of 3, the per-unit discount is 2,
        // giving 20 percent, a net price of 8 and a total of 24.
        double discountPercent = 0;
        if (line.getPrice() != 0.0) {
            discountPercent = 100 * (discount / line.getPrice());
        }
        double price = line.getPrice() - discount;

        percentField.setText(percentFormat.format(discountPercent));
        netPriceField.setText(priceFormat.format(price));
        quantityField.setText(quantityFormat.format(quantity));
        amountField.setText(app.getAmountFormat().format(price * quantity));
        Button addToCartButton = findViewById(R.id.add_to_cart_button);
        addToCartButton.setOnClickListener(this);

        Button dismissButton = findViewById(R.id.dismiss_dialog_button);
        dismissButton.setOnClickListener(this);

        Button quantityIncreaseButton = findViewById(R.id.increase_cart_item_qty);
        Button quantityDecreaseButton = findViewById(R.id.decrease_cart_item_qty);

        quantityIncreaseButton.setOnClickListener(this);
        quantityDecreaseButton.setOnClickListener(this);

        DiscountPercentWatcher percentWatcher =
                new DiscountPercentWatcher(netPriceField, quantityField, amountField, unitPriceView, app);
        NetPriceWatcher netPriceWatcher =
                new NetPriceWatcher(percentField, quantityField, amountField, unitPriceView, app);

        // Each watcher needs the other so it can detach it while writing that watcher's field.
        netPriceWatcher.setCounterpart(percentWatcher);
        percentWatcher.setCounterpart(netPriceWatcher);

        QuantityWatcher qtyWatcher = new QuantityWatcher(amountField, netPriceField, app);
        quantityField.addTextChangedListener(qtyWatcher);

        percentField.addTextChangedListener(percentWatcher);
        netPriceField.addTextChangedListener(netPriceWatcher);
    }

    /**
     * Reacts to edits of the discount percentage. It rewrites the net price as the unit price
     * minus that percentage, and the total as quantity times the net price.
     */
    public static class DiscountPercentWatcher implements TextWatcher {
        private NetPriceWatcher counterpart = null;
        private EditText netPriceField;
        private EditText amountField;
        private EditText quantityField;
        private iReapApplication app;
        private TextView unitPriceView;

        /**
         * Same two-digit pattern as the dialog's, used here for parsing the typed percentage.
         */
        private DecimalFormat percentFormat = new DecimalFormat("##.##");
        private DecimalFormat priceFormat = new DecimalFormat();

        public DiscountPercentWatcher(EditText netPriceField, EditText quantityField, EditText amountField, TextView unitPriceView, iReapApplication app) {
            this.netPriceField = netPriceField;
            this.quantityField = quantityField;
            this.amountField = amountField;
            this.unitPriceView = unitPriceView;
            this.app = app;

            priceFormat.setGroupingUsed(false);
            priceFormat.setMaximumFractionDigits(app.getAmountFormat().getMaximumFractionDigits());
            priceFormat.setMinimumFractionDigits(app.getAmountFormat().getMinimumFractionDigits());
        }

        public void setCounterpart(NetPriceWatcher counterpart) {
            this.counterpart = counterpart;
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                double percent = 0;
                // Empty text counts as 0 percent, so the net price equals the unit price.
                // DecimalFormat.parse returns a Long for whole numbers, so for "10" the Double
                // cast throws. Double.parseDouble then yields 10.
                if (!s.toString().isEmpty()) {
                    try {
                        percent = (Double) percentFormat.parse(s.toString());
                    } catch (Exception e2) {
                        percent = Double.parseDouble(s.toString());
                    }
                }
                double unitPrice =  app.parseMoney(unitPriceView.getText().toString());
                // For a unit price of 20 and 25 percent: 20 - 0.25 * 20 = 15.
                double netPrice = unitPrice - (percent / 100) * unitPrice;

                // The net price watcher is detached during the write. Otherwise it would fire and
                // rewrite the percentage field while the user is typing in it.
                netPriceField.removeTextChangedListener(counterpart);
                netPriceField.setText(priceFormat.format(netPrice));
                netPriceField.addTextChangedListener(counterpart);

                double quantity;
                String qtyValue = AppUtils.localizeDecimal(quantityField.getText().toString());
                quantity = app.parseQuantity(qtyValue);

                // The quantity is read from its field rather than passed in, so it reflects any
                // unconfirmed edit.
                amountField.setText(app.getAmountFormat().format(quantity * netPrice));
            } catch (Exception e) {
                // A parse failure is only logged, and the dependent fields keep their previous
                // values.
                Log.e(this.getClass().getName(), e.getMessage() + s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    /**
     * Reacts to edits of the net price. It rewrites the discount percentage relative to the unit
     * price, and the total as quantity times the net price.
     */
    public static class NetPriceWatcher implements TextWatcher {
        private DiscountPercentWatcher counterpart = null;

        private EditText percentField;
        private EditText amountField;
        private EditText quantityField;
        private iReapApplication app;
        private NumberFormat numberFormat = null;
        private TextView unitPriceView;

        public NetPriceWatcher(EditText percentField, EditText quantityField, EditText amountField, TextView unitPriceView, iReapApplication app) {
            this.percentField = percentField;
            this.amountField = amountField;
            this.quantityField = quantityField;
            this.app = app;
            this.unitPriceView = unitPriceView;

            // Uses the default locale with at most two fraction digits for the percentage it
            // writes back.
            numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumIntegerDigits(0);
        }

        public void setCounterpart(DiscountPercentWatcher counterpart) {
            this.counterpart = counterpart;
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {

                String priceValue = AppUtils.localizeDecimal(s.toString());
                double price;
                price = app.parseMoney(priceValue);
                double unitPrice =   app.parseMoney(unitPriceView.getText().toString());
                double percent = 0.0;
                // A zero unit price leaves the percentage at 0. For a unit price of 20 and a net
                // price of 15 the result is 25. A net price above the unit price, such as 25,
                // gives -25.
                if (unitPrice != 0.0) {
                    percent = (unitPrice - price) / unitPrice * 100;
                }

                String qtyValue = AppUtils.localizeDecimal(quantityField.getText().toString());
                double quantity = app.parseQuantity(qtyValue);

                amountField.setText(app.getAmountFormat().format(quantity * price));
                // Detaching the percent watcher keeps this write from recomputing the net price
                // the user is typing.
                percentField.removeTextChangedListener(counterpart);
                percentField.setText(numberFormat.format(percent));

                percentField.addTextChangedListener(counterpart);
            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage() + s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }

    /**
     * Recomputes the line total when the quantity text changes. It needs no counterpart because it
     * writes only the total field, which has no watcher.
     */
    public static class QuantityWatcher implements TextWatcher {
        private EditText amountField;
        private EditText netPriceField;
        private iReapApplication app;

        public QuantityWatcher(EditText amountField, EditText netPriceField, iReapApplication app) {
            this.amountField = amountField;
            this.app = app;
            this.netPriceField = netPriceField;
        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                double quantity;
                String qtyValue = AppUtils.localizeDecimal(s.toString());

                quantity = app.parseQuantity(qtyValue);

                // The price comes from the net price field, so the discount is already included.
                // For example 3 × 15 gives 45.
                String priceValue = AppUtils.localizeDecimal(netPriceField.getText().toString());
                double unitPrice = app.parseMoney(priceValue);

                double amount = (quantity * unitPrice);
                amountField.setText(app.getAmountFormat().format(amount));
            } catch (Exception e) {
                // Half-typed or invalid quantities are only logged, and the total keeps its last
                // value.
                Log.e(this.getClass().getName(), e.getMessage() + s.toString());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    }
}
