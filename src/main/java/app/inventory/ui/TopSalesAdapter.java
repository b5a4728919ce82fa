/*
 * Lists top-selling items with their code and description, followed by either an amount or a
 * quantity and a percentage that is already stored on each item. Each TopSales object says which
 * sum it carries, and getView formats the row to match. Rows are striped by parity.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.TopSales;

import java.text.DecimalFormat;
import java.util.List;

public class TopSalesAdapter extends BaseAdapter {
	private LayoutInflater inflater ;
	private List items ;
	private Context context;
	private iReapApplication app ;
	/**
	 * Prints the stored percentage with at most two decimals and drops trailing zeros, so 12.50
	 * shows as 12.5.
	 */
	private DecimalFormat percentFormat = new DecimalFormat("##.##");
	
	public TopSalesAdapter(Context context , iReapApplication app , List items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.app = app ;		
		this.context = context ;
	}

	@Override
	public int getCount() {
		return items.size();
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
            v = inflater.inflate(2131493154, null);
        }
		// The percentage comes from the TopSales object; it is not computed here against any list
		// total.
		TopSales topSales = (TopSales)items.get(position);
		TextView txtItemCode = (TextView)v.findViewById(2131297023) ;
		TextView txtDescription = (TextView)v.findViewById(2131297021);		
		TextView txtAmount = (TextView)v.findViewById(2131297025) ;
		txtItemCode.setText(topSales.getItemCode());
		txtDescription.setText(topSales.getDescription()) ;
		
		// An amount row reads as the currency, a space, the formatted amount and then something
		// like "(12.5 %)". Any other sum type shows the formatted quantity instead, without a
		// currency.
		if (topSales.getSumtype()==TopSales.SUM_BY_AMOUNT)
			txtAmount.setText(app.getCurrency() + " " + app.getAmountFormat().format(topSales.getAmount()) + " " + 
				         "(" + percentFormat.format(topSales.getPercentage()) + " %)") ;
		else
			txtAmount.setText(app.getQuantityFormat().format(topSales.getQuantity()) + " " +			   
			          "(" + percentFormat.format(topSales.getPercentage()) + " %)") ;
		
		if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));
		
		return v;
	}
	
}
