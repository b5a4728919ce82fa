/*
 * Draws each line of one Sales object as a list row. A row shows the item code and description, an
 * R or W price type, and quantity times price, plus optional discount and tax rows, a cost line
 * and an optional note. Rows are recycled through convertView, so every text, visibility and
 * colour that can vary is set on each call. Two caller-set flags decide whether the extra row and
 * the note row show. The price turns red when the line's net amount falls below quantity times
 * cost.
 */
package com.rallalin.ireap.sales;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Sales;

public class SalesLinesAdapter extends BaseAdapter {

    /**
     * Lines are read from this sale on every call, so changes to its lines show after
     * notifyDataSetChanged.
     */
    private final Sales sale;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;
    private boolean showExtraRow = false;
    private boolean showNoteRow = false;

    public SalesLinesAdapter(Context context, iReapApplication app, Sales sale) {
        this.sale = sale;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
    }
    
    /**
     * Only the flag changes; rows already on screen keep their state until they are drawn again.
     */
    public void setShowExtraRow(boolean show) {
        showExtraRow = show;
    }
    
    public void setShowNoteRow(boolean show) {
        showNoteRow = show;
    }

    @Override
    public int getCount() {
        return sale.getLines().size();
    }

    @Override
    public Object getItem(int position) {
        return sale.getLines().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Sales.Line line = sale.getLines().get(position);
        String itemcode = line.getArticle().getItemCode();
        View v;
        // A reused row keeps whatever the last getView set, which is why each branch below sets
        // both the shown and the hidden state.
        if (null == convertView) {
            v = inflater.inflate(R.layout.saleslistitem, null);
        } else {
            v = convertView;
        }
        TextView txtItemCode = (TextView) v
                .findViewById(R.id.saleslist_item_code);
        TextView txtQuantity = (TextView) v
                .findViewById(R.id.saleslist_item_quantity);
        TextView txtCurrency = (TextView) v
                .findViewById(R.id.saleslist_item_currency);
        TextView txtPrice = (TextView) v
                .findViewById(R.id.saleslist_item_price);
        TextView txtDescription = (TextView) v
                .findViewById(R.id.saleslist_item_description);
        TextView txtDiscount = (TextView) v
                .findViewById(R.id.saleslist_item_discount);
        TextView txtTax = (TextView) v
                .findViewById(R.id.saleslist_item_tax);
        TextView txtCost = (TextView) v
                .findViewById(R.id.saleslist_item_cost);
        TextView noteTextView = (TextView) v
                .findViewById(R.id.saleslist_item_note);
        TextView txtPricetype = (TextView) v
                .findViewById(R.id.saleslist_item_pricetype);
        LinearLayout discountRow = (LinearLayout) v
                .findViewById(R.id.saleslistitem_layout_row_discount);
        LinearLayout taxRow = (LinearLayout) v
                .findViewById(R.id.saleslistitem_layout_row_tax);
        
        Article article = line.getArticle();
        
        txtItemCode.setText(article.getItemCode());
        txtDescription.setText(article.getDescription());
        
        // Price type 0 shows R; every other value shows W.
        if (line.getPricetype() == 0) {
            txtPricetype.setText("R");
        } else {
            txtPricetype.setText("W");
        }
        
        txtQuantity.setText(app.getQuantityFormat().format(
                line.getQuantity())
                + " x");
        txtCurrency.setText(app.getCurrency());
        txtPrice.setText(app.getAmountFormat().format(
                line.getPrice()));
        
        if (line.getDiscount() != 0) {
            discountRow.setVisibility(View.VISIBLE);
            txtDiscount.setText(" - " + app.getCurrency() + " " 
                    + app.getAmountFormat().format(line.getDiscount()));
        } else {
            discountRow.setVisibility(View.GONE);
            // The text is cleared as well as the row hidden, so a recycled row cannot carry
            // another line's discount.
            txtDiscount.setText("");
        }

        if (line.getTax() != 0) {
            taxRow.setVisibility(View.VISIBLE);
            txtTax.setText(app.getCurrency() + " " 
                    + app.getAmountFormat().format(line.getTax()));
        } else {
            taxRow.setVisibility(View.GONE);
        }

        // The cost line reads as quantity, " x ", currency, then cost, each in the application's
        // formats.
        txtCost.setText(app.getQuantityFormat().format(
                line.getQuantity())
                + " x "
                + app.getCurrency()
                + " "
                + app.getAmountFormat().format(
                        line.getCost()));
        
        // A null note and an empty note both give empty text, which the note row check below
        // relies on.
        if (line.getNote() != null && !line.getNote().isEmpty()) {
            noteTextView.setText("*) " + line.getNote());
        } else {
            noteTextView.setText("");
        }

        LinearLayout extraRow = (LinearLayout) v
                .findViewById(R.id.saleslistitem_layout_extra_row);

        if (showExtraRow) {
            extraRow.setVisibility(View.VISIBLE);
        } else {
            extraRow.setVisibility(View.GONE);
        }
        
        LinearLayout noteRow = (LinearLayout) v
                .findViewById(R.id.saleslistitem_layout_note_row);
        // The note row needs both the flag and non-empty note text, so a line without a note stays
        // hidden even when notes are on.
        if (showNoteRow && !"".equals(noteTextView.getText().toString())) {
            noteRow.setVisibility(View.VISIBLE);
        } else {
            noteRow.setVisibility(View.GONE);
        }

        // Loss check against total cost, e.g. quantity 2, cost 15 and net 25 give 25 < 30, so red;
        // a net of 30 is green.
        if (line.getNetAmount() < (line.getQuantity() * line.getCost())) {
            txtCurrency.setTextColor(context.getResources().getColor(
                    R.color.Red));
            txtPrice.setTextColor(context.getResources().getColor(
                    R.color.Red));
        } else {
            txtCurrency.setTextColor(context.getResources().getColor(
                    R.color.Green));
            txtPrice.setTextColor(context.getResources().getColor(
                    R.color.Green));
        }

        // Counting from 0, even positions get the lighter grey and odd ones the light grey.
        if (position % 2 == 0) {
            v.setBackgroundColor(context.getResources()
                    .getColor(R.color.lighter_gray));
        } else {
            v.setBackgroundColor(context.getResources().getColor(
                    R.color.light_gray));
        }

        return v;
    }

}
