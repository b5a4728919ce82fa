/*
 * Lists daily sales summaries with date, transaction count, amount and quantity. The totals for
 * quantity and amount come from the caller rather than being summed here. getView reuses or
 * inflates the row and fills its text fields. It then works out each day's share of those totals,
 * scaled to 80 percent of the parent's width, and stripes the row by parity.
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

import java.text.SimpleDateFormat;
import java.util.List;

public class DailySalesShareAdapter extends BaseAdapter {
	private Context context ;
	private LayoutInflater inflater ;
	private List items ;
	private iReapApplication app ;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd") ;
	/**
	 * Grand totals supplied by the caller; each row's quantity and amount are divided by them to
	 * get its share.
	 */
	private double totalQuantity = 0 ;
	private double totalAmount = 0 ;
	public DailySalesShareAdapter(Context context , iReapApplication app , List items , double totalQuantity , double totalAmount) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.app = app ;
		this.totalQuantity = totalQuantity ;
		this.totalAmount = totalAmount ;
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
            v = inflater.inflate(2131492992, null);
        }
		DailySalesSummary summary = (DailySalesSummary)items.get(position);		
		TextView txtDate = (TextView)v.findViewById(2131296807);
		TextView txtNumOfTrans = (TextView)v.findViewById(2131296811) ;
		TextView txtAmount = (TextView)v.findViewById(2131296805) ;
		TextView txtCurrency = (TextView)v.findViewById(2131296806) ;
		TextView txtQuantity = (TextView)v.findViewById(2131296810) ;
		// The reference width is 80 percent of the parent's width: for a list 500 pixels wide it
		// is 400.
		int maxWidth = (int)Math.round(0.8 * parent.getWidth()) ;		
		txtDate.setText(dateFormat.format(summary.getDate())) ;
		String strTrans = context.getResources().getString(2131886703) ;
		txtNumOfTrans.setText("(" + summary.getNumOfTrans() + " " + strTrans + ")");
		txtCurrency.setText(app.getCurrency()) ;
		txtAmount.setText(app.getAmountFormat().format(summary.getAmount())) ;
		txtQuantity.setText(app.getQuantityFormat().format(summary.getQuantity())) ;
		// Share of the total quantity as a fraction. For quantity 5 out of a total of 20 it is
		// 0.25, and with a maxWidth of 400 the rounded width is 100.
		double per_quantity = summary.getQuantity() / totalQuantity ;
		@SuppressWarnings("unused")
		int quantityWidth = (int)Math.round(maxWidth * per_quantity) ;
		// The same calculation for amount: 30 out of a total of 120 gives 0.25.
		double per_amount = summary.getAmount() / totalAmount ;
		@SuppressWarnings("unused")
		int amountWidth = (int)Math.round(maxWidth * per_amount) ;
		if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		
		return v;
	}
}
