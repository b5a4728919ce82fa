/*
 * Shows daily profit rows built from DailySalesSummary: net sales, cost, profit as their
 * difference, and profit as a percentage of net sales. The profit text gets one color when zero or
 * positive and another when negative. Rows are striped by position parity, and each money value is
 * prefixed with the application's currency and a space.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailySalesSummary;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class DailySalesProfitAdapter extends BaseAdapter {
	private Context context ;
	private LayoutInflater inflater ;
	private List items ;
	private iReapApplication app ;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd") ;
	private double totalAmount = 0 ;
	private double totalQuantity = 0 ;
	private DecimalFormat percentFormat = new DecimalFormat("##.##");
	
	public DailySalesProfitAdapter(Context context , iReapApplication app , List items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.app = app ;
		this.context = context ;
	}

	@Override
	public int getCount() {		
		return items.size() ;
	}

	@Override
	public Object getItem(int position) {		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
        if (v == null) {
            v = inflater.inflate(2131492990, null);
        }
		DailySalesSummary summary = (DailySalesSummary)items.get(position);		
		TextView txtDate = (TextView)v.findViewById(2131296985);
		TextView txtProfit = (TextView)v.findViewById(2131296987);
		TextView txtSales = (TextView)v.findViewById(2131296981);		
		TextView txtCost = (TextView)v.findViewById(2131296983) ;		
		TextView txtPercent = (TextView)v.findViewById(2131296986) ;
		// Profit is net amount minus cost; for net 200 and cost 150 it is 50.
		double profit = summary.getNetAmount() - summary.getCost() ;
		// The percentage is taken against net sales. For net 150 and cost 100, 50 / 150 * 100 is
		// 33.333..., which percentFormat prints with at most two decimals as 33.33.
		double percent = profit / summary.getNetAmount() * 100 ;		
		
		String strPercent = percentFormat.format(percent) ;
		txtDate.setText(dateFormat.format(summary.getDate())) ;
		txtProfit.setText(app.getCurrency() + " " +app.getAmountFormat().format(summary.getNetAmount() - summary.getCost())) ;
		txtSales.setText(app.getCurrency() + " " +app.getAmountFormat().format(summary.getNetAmount())) ;
		txtCost.setText(app.getCurrency() + " " +app.getAmountFormat().format(summary.getCost())) ;		
		txtPercent.setText(strPercent + " %") ;
		// A profit of exactly zero counts as non-negative and gets the same color as a gain.
		if (summary.getNetAmount()-summary.getCost()>=0)
			txtProfit.setTextColor(context.getResources().getColor(2131100607));
		else
			txtProfit.setTextColor(context.getResources().getColor(2131100616));
		if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		
		return v;
	}
}
