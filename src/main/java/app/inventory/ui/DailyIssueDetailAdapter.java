/*
 * Renders daily issue summaries as detail rows. Each row shows the date as yyyy-MM-dd, the
 * transaction count in parentheses with a localized label, the amount with its currency, and the
 * quantity. getView reuses or inflates the row layout, fills every field on each call, then
 * stripes the background by position parity.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailyIssueSummary;

import java.text.SimpleDateFormat;
import java.util.List;

public class DailyIssueDetailAdapter extends BaseAdapter {
	private Context context ;
	private LayoutInflater inflater;	
	private iReapApplication app ;
	private List items;	
	/**
	 * Pattern yyyy-MM-dd gives a four-digit year and two-digit month and day joined by hyphens.
	 * SimpleDateFormat is not thread-safe; within this class it is used only from getView.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public DailyIssueDetailAdapter(Context context, iReapApplication app,List items) {
		this.items = items;
		inflater = LayoutInflater.from(context);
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
            v = inflater.inflate(2131492988, null);
        }
		DailyIssueSummary summary = (DailyIssueSummary) items.get(position);		
        TextView txtDate = (TextView)v.findViewById(2131296797) ;
        TextView txtNumOfTrans = (TextView)v.findViewById(2131296800) ;
        TextView txtAmount = (TextView)v.findViewById(2131296793) ;
        TextView txtCurrency = (TextView)v.findViewById(2131296796) ;
        TextView txtQuantity = (TextView)v.findViewById(2131296799) ;
        @SuppressWarnings("unused")
		int maxWidth = (int)Math.round(0.8 * parent.getWidth()) ;        
        txtDate.setText(dateFormat.format(summary.getDate()));
        // The label is read from resources on each call, so it follows the device's language
        // settings; for 3 transactions and a label L the text is "(3 L)".
        String strTrans = context.getResources().getString(2131886703) ;
        txtNumOfTrans.setText("(" + summary.getNumOfTrans() + " " + strTrans + ")") ;
        txtCurrency.setText(app.getCurrency());
        txtAmount.setText(app.getAmountFormat().format(summary.getAmount())) ;
        txtQuantity.setText(app.getQuantityFormat().format(summary.getQuantity()));
        if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		 
		return v;
	}

}
