/*
 * Lists daily payment summaries, splitting each day into cash, card and total amounts, with the
 * currency shown beside each of the three figures. getView reuses or inflates a row and writes the
 * yyyy-MM-dd date and the transaction count. It formats all three amounts with the application's
 * amount format and alternates the background by row parity. The total is read from the summary
 * itself and is not summed from cash and card here.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailyPaymentSummary;

import java.text.SimpleDateFormat;
import java.util.List;

public class DailyPaymentAdapter extends BaseAdapter {
	private Context context ;
	private LayoutInflater inflater;	
	private iReapApplication app ;
	private List items;	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public DailyPaymentAdapter(Context context, iReapApplication app,List items) {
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
		// Recycled rows are overwritten field by field, so every view below must be set on each
		// call, or stale values from an earlier row would show.
		View v = convertView;
        if (v == null) {
            v = inflater.inflate(2131492989, null);
        }
		DailyPaymentSummary summary = (DailyPaymentSummary) items.get(position);		
        TextView txtCashCurrency = (TextView)v.findViewById(2131297329) ;
        TextView txtCardCurrency = (TextView)v.findViewById(2131297326) ;
        TextView txtTotalCurrency  = (TextView)v.findViewById(2131297332) ;
        TextView txtCash = (TextView)v.findViewById(2131297328) ;
        TextView txtCard = (TextView)v.findViewById(2131297325) ;
        TextView txtTotal = (TextView)v.findViewById(2131297331) ;
        TextView txtDate = (TextView)v.findViewById(2131296779) ;
        TextView txtNumOfTrans = (TextView)v.findViewById(2131296781) ;
        // The same currency string is written to all three labels, so they always match.
        txtCashCurrency.setText(app.getCurrency());
        txtCardCurrency.setText(app.getCurrency());
        txtTotalCurrency.setText(app.getCurrency());
        txtDate.setText(dateFormat.format(summary.getDate()));
        // Here the label is fixed text rather than a resource string: 12 transactions show as "(12
        // trx)" in every language setting.
        txtNumOfTrans.setText("(" + summary.getNumOfTrans() + " trx)");
        txtCash.setText(app.getAmountFormat().format(summary.getCashAmount()));
        txtCard.setText(app.getAmountFormat().format(summary.getCardAmount()));
        txtTotal.setText(app.getAmountFormat().format(summary.getTotalAmount()));
        if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		 
		return v;
	}

}
