/*
 * Feeds a list of held sales to a list view, one row per hold with its document number, its total
 * quantity in parentheses, and its total amount with the currency. Number formats and the currency
 * string are read from the application object each time a row is drawn, so a change there appears
 * on the next redraw.
 */
package com.rallalin.ireap.sales;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Hold;

import java.util.List;

public class HoldAdapter extends BaseAdapter {
    /**
     * Raw list whose elements getView casts to Hold; any other element type fails with a
     * ClassCastException when its row is drawn.
     */
    private final List holds;
    private LayoutInflater inflater;
    private iReapApplication app;
    
    public HoldAdapter(Context context, iReapApplication app, List holds) {
        this.holds = holds;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
    }

    @Override
    public int getCount() {
        return holds.size();
    }

    @Override
    public Object getItem(int position) {
        return holds.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id refers to a slot in the list and not to a
        // particular hold.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused, so no state carries
        // over between rows.
        View v = inflater.inflate(R.layout.holds_list_item, null);
        Hold hold = (Hold) holds.get(position);
        TextView txtDocNumber = (TextView) v.findViewById(R.id.holds_list_item_docnum);
        TextView txtTotalQuantity = (TextView) v.findViewById(R.id.holds_list_item_totalquantity);
        TextView txtCurrency = (TextView) v.findViewById(R.id.holds_list_item_currency);
        TextView txtTotalAmount = (TextView) v.findViewById(R.id.holds_list_item_totalamount);
        
        txtDocNumber.setText(hold.getDocNum());
        txtTotalQuantity.setText("(" + app.getQuantityFormat().format(hold.getTotalQuantity()) + ")");
        txtCurrency.setText(app.getCurrency());
        txtTotalAmount.setText(app.getAmountFormat().format(hold.getTotalAmount()));
        
        return v;
    }

}
