/*
 * Binds CustomerSalesSummary rows to a list view, one row per name with its transaction count,
 * amount, currency and quantity. The constructor sums every item's amount once. getView then
 * reuses or inflates a row layout, fills its text fields with the application's shared currency
 * and number formats, and alternates the background by row parity. Rows are read by position from
 * the list that was passed in, so the list must not change size without the view being refreshed.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.CustomerSalesSummary;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

public class CustomerSalesAdapter extends BaseAdapter {

	private LayoutInflater inflater ;	
	/**
	 * Raw list. Each element must be a CustomerSalesSummary, or the casts in the constructor and
	 * getView fail.
	 */
	private List items;
	private iReapApplication app ;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");	
	private Context context; 
	/**
	 * Sum of all item amounts, fixed at construction; later changes to the list are not reflected
	 * in it.
	 */
	private double totalAmount = 0 ;
	private DecimalFormat percentFormat = new DecimalFormat("##.##");
	public CustomerSalesAdapter(Context context , iReapApplication app , List items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);		
		this.app = app ;
		for (Iterator i = items.iterator() ; i.hasNext() ;)
		{
			totalAmount += ((CustomerSalesSummary)i.next()).getAmount();			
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
		// A recycled row keeps its old text until overwritten, so every field below must be set on
		// each call; a new row is inflated only when convertView is null.
		View v = convertView;
        if (v == null) {
            v = inflater.inflate(2131492987, null);
        }
		CustomerSalesSummary summary = (CustomerSalesSummary)items.get(position);
		TextView txtCustToSupp = (TextView)v.findViewById(2131296667) ;
		TextView txtNumOfTrans = (TextView)v.findViewById(2131296671) ;		
		TextView txtAmount = (TextView)v.findViewById(2131296663) ; 
		TextView txtCurrency = (TextView)v.findViewById(2131296664) ;
		TextView txtQuantity = (TextView)v.findViewById(2131296668) ;
		
		txtCustToSupp.setText(summary.getName());
		txtNumOfTrans.setText(String.valueOf(summary.getNumOfTrans()));
		txtAmount.setText(app.getAmountFormat().format(summary.getAmount()));
		txtCurrency.setText(app.getCurrency());
		txtQuantity.setText(app.getQuantityFormat().format(summary.getQuantity()));
	    if ((position % 2)!=0)
	    	// set odd
	    	v.setBackgroundColor(context.getResources().getColor(2131099676));
		else
			// set even
			v.setBackgroundColor(context.getResources().getColor(2131099693));
		return v;
	}

}
