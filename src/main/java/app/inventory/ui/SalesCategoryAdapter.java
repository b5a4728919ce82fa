/*
 * Shows sales per category with a color swatch, the name, amount and quantity, and that category's
 * percentage share. The constructor sums amount and quantity over all items once. getView then
 * computes each row's share against the total chosen by type, and stripes rows by parity.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.SalesCategorySummary;

import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

public class SalesCategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater ;	
	private List items;
	private iReapApplication app ;
	/**
	 * Fixed at construction; getView reads it to choose which total the percentage is taken
	 * against.
	 */
	private int type ;
	private double totalAmount = 0 ;
	private double totalQuantity = 0 ;
	private DecimalFormat percentFormat = new DecimalFormat("##.##");	
	private Context context ;
	public SalesCategoryAdapter(Context context, iReapApplication app , List items , int type)
	{
		this.items = items;
		this.inflater = LayoutInflater.from(context);		
		this.app = app ;
		this.type = type ;
		// Both totals are computed once here, so later changes to the list are not reflected in
		// them.
		for (Iterator i = items.iterator() ; i.hasNext() ;)
		{
			SalesCategorySummary s = (SalesCategorySummary)i.next() ;
			totalAmount = totalAmount + s.getAmount() ;
			totalQuantity = totalQuantity + s.getQuantity() ;
		}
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
            v = inflater.inflate(2131493142, null);
        }
		SalesCategorySummary summary = (SalesCategorySummary)items.get(position);	
		TextView txtCategory = (TextView)v.findViewById(2131297414) ;
		TextView txtCurrency = (TextView)v.findViewById(2131297413) ;
		TextView txtAmount = (TextView)v.findViewById(2131297411) ;
		LinearLayout lyColor = (LinearLayout)v.findViewById(2131297412) ;
		TextView txtPercent = (TextView)v.findViewById(2131297415) ;
		TextView txtQuantity = (TextView)v.findViewById(2131297416) ;
		// The swatch uses the color stored on the summary, so each category keeps its own color.
		lyColor.setBackgroundColor(summary.getColor()) ;		
		txtCategory.setText(summary.getName());
		txtCurrency.setText(app.getCurrency());
		txtAmount.setText(app.getAmountFormat().format(summary.getAmount()));
		txtQuantity.setText(app.getQuantityFormat().format(summary.getQuantity()));
		
		// Stays 0 when the chosen total is zero, which avoids dividing by zero; for an amount of
		// 30 out of a total of 120 it becomes 25.
		double percent = 0 ;
		// type 1: share by quantity, otherwise share by amount
		if (type == 1)
		{
			if (totalQuantity!=0) percent = summary.getQuantity() / totalQuantity * 100 ;			
		}
		else
		{
			if (totalAmount!=0) percent = summary.getAmount() / totalAmount * 100 ;		
		}		
		// Printed in parentheses with at most two decimals: 25 shows as "(25 %)" and 33.333 as
		// "(33.33 %)".
		txtPercent.setText("(" + percentFormat.format(percent) + " %)") ;
		
		 if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		
		return v;
	}
}
