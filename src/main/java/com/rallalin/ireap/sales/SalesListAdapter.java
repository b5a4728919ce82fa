/*
 * Lists sales as rows of document number, total quantity, total amount with currency, and creation
 * time. Because getView formats every row with both number formats, the constructor loads
 * preferences when either is missing. Rows are recycled and shaded alternately by position.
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
import com.rallalin.ireap.model.Sales;

import java.text.SimpleDateFormat;
import java.util.List;

public class SalesListAdapter extends BaseAdapter {
    /**
     * Raw list; getView casts each element to Sales.
     */
    private final List sales;
    private LayoutInflater inflater;
    /**
     * Creation time is printed as year-month-day with 24-hour time and seconds.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private iReapApplication app;
    private Context context;
    
    public SalesListAdapter(Context context, iReapApplication app,
            List sales) {
        this.sales = sales;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        
        // Either missing format triggers a preference load before any row is drawn.
        if (app.getAmountFormat() == null || app.getQuantityFormat() == null) {
            app.loadPreferences();
            if (app.getAmountFormat() != null) {
                app.getQuantityFormat();
            }
        }
    }
    
    @Override
    public int getCount() {
        return sales.size();
    }

    @Override
    public Object getItem(int position) {
        return sales.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to reuse.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.sales_list_item, null);
        }
        Sales sales = (Sales) this.sales.get(position);
        TextView txtDocNumber = (TextView) convertView.findViewById(R.id.sales_list_item_docnum);
        TextView txtTotalQuantity = (TextView) convertView.findViewById(R.id.sales_list_item_totalquantity);
        TextView txtCurrency = (TextView) convertView.findViewById(R.id.sales_list_item_currency);
        TextView txtTotalAmount = (TextView) convertView.findViewById(R.id.sales_list_item_totalamount);
        TextView txtSalesDate = (TextView) convertView.findViewById(R.id.sales_list_item_salesdate);

        txtDocNumber.setText(sales.getDocNum());
        txtTotalQuantity.setText("(" + this.app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");
        txtCurrency.setText(this.app.getCurrency());
        txtTotalAmount.setText(this.app.getAmountFormat().format(sales.getTotalAmount()));
        // A missing creation time and a formatting failure both leave the date empty, so a reused
        // row never shows another sale's date.
        if (sales.getCreateTime() != null) {
            try{
                txtSalesDate.setText(sdf.format(sales.getCreateTime()));
            } catch (Exception ex) {
                txtSalesDate.setText("");
            }
        } else {
            txtSalesDate.setText("");
        }
        
        // Counting from 0, even positions get the lighter grey and odd ones the light grey, as in
        // the sales line list.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        }
       
        return convertView;
    }

}
