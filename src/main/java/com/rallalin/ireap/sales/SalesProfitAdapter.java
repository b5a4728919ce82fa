/*
 * Lists sales with net amount, total cost, profit and profit margin, inflating the stocks audit
 * list item layout for each row. Profit is net amount minus total cost; it shows green at zero or
 * above and red below. The margin divides the profit by the net amount. Rows are recycled, and
 * every text and colour is set on each call.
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

import java.text.DecimalFormat;
import java.util.List;

public class SalesProfitAdapter extends BaseAdapter {
    private final List sales;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;
    /**
     * Margin text keeps at most two decimals and drops trailing zeros, e.g. 33.3333 shows as 33.33
     * and 25.0 as 25.
     */
    private DecimalFormat dfPercent = new DecimalFormat("##.##");
    
    public SalesProfitAdapter(Context context, iReapApplication app, List sales) {
        this.sales = sales;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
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
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.stocksauditlistitem, null);
        }
        Sales sales = (Sales) this.sales.get(position);
        TextView txtDocNumber = (TextView) convertView.findViewById(R.id.profitlist_docnum);
        TextView txtProfit = (TextView) convertView.findViewById(R.id.profitlist_totalprofit);
        TextView txtTotalSales = (TextView) convertView.findViewById(R.id.profitlist_totalsales);
        TextView txtTotalCost = (TextView) convertView.findViewById(R.id.profitlist_totalcost);
        TextView txtProfitPercent = (TextView) convertView.findViewById(R.id.profitlist_profitpercent);

        // Margin is measured against the net amount. Net 200 and cost 150 give 25.
        // A sale with a net amount of 0 shows 0 rather than dividing by zero.
        double profitPercent = sales.getNetAmount() == 0 ? 0 : (sales.getNetAmount() - sales.getTotalCost())/sales.getNetAmount() * 100;
        String profitPercentText = this.dfPercent.format(profitPercent);
        
        txtDocNumber.setText(sales.getDocNum());
        // The sales column shows the net amount, the same base the profit and margin use.
        txtTotalSales.setText(app.getCurrency() + " " + app.getAmountFormat().format(sales.getNetAmount()));
        txtTotalCost.setText(app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalCost()));
        txtProfit.setText(app.getCurrency() + " " + app.getAmountFormat().format(sales.getNetAmount() - sales.getTotalCost()));
        // A margin of 25 shows as "25 %".
        txtProfitPercent.setText(profitPercentText + " %");
       
        // Zero profit counts as green.
        if ((sales.getNetAmount() - sales.getTotalCost()) >= 0) {
            txtProfit.setTextColor(context.getResources().getColor(R.color.Green));
        } else {
            txtProfit.setTextColor(context.getResources().getColor(R.color.Red));
        }
        
        // Counting from 0, even positions get the lighter grey and odd ones the light grey.
        if (position % 2 == 0) {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.lighter_gray));
        } else {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        }
       
        return convertView;
    }

}
