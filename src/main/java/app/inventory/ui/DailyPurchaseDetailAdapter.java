/*
 * Renders daily purchase summaries as detail rows showing date, transaction count, amount,
 * quantity and cost, with the application's currency beside each money value. getView reuses or
 * inflates the row layout and fills every looked-up view. It then forces the amount line visible
 * and alternates the background by row parity. Dates use a local yyyy-MM-dd formatter; amounts and
 * quantities use the shared formats from the application object.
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
import com.rallalin.ireap.model.DailyPurchaseSummary;

import java.text.SimpleDateFormat;
import java.util.List;

public class DailyPurchaseDetailAdapter extends BaseAdapter {
	private Context context ;
	private LayoutInflater inflater;	
	private iReapApplication app ;
	private List items;	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public DailyPurchaseDetailAdapter(Context context, iReapApplication app,List items) {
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
            v = inflater.inflate(2131492991, null);
        }
		// The cast fails unless every list element is a DailyPurchaseSummary.
		DailyPurchaseSummary summary = (DailyPurchaseSummary) items.get(position);		
        TextView txtDate = (TextView)v.findViewById(2131296797) ;
        TextView txtNumOfTrans = (TextView)v.findViewById(2131296800) ;
        TextView txtAmount = (TextView)v.findViewById(2131296793) ;
        TextView txtCurrency = (TextView)v.findViewById(2131296796) ;
        TextView txtQuantity = (TextView)v.findViewById(2131296799) ;
        // Container of the amount line, looked up here so that its visibility can be set below.
        LinearLayout lineAmount = (LinearLayout)v.findViewById(2131297112) ;
        TextView txtCostCurrency = (TextView)v.findViewById(2131296795) ;
        TextView txtCost = (TextView)v.findViewById(2131296794) ;
        @SuppressWarnings("unused")
		int maxWidth = (int)Math.round(0.8 * parent.getWidth()) ;        
        txtDate.setText(dateFormat.format(summary.getDate()));
        String strTrans = context.getResources().getString(2131886703) ;
        // For 7 transactions and a label L read from resources, this yields "(7 L)".
        txtNumOfTrans.setText("(" + summary.getNumOfTrans() + " " + strTrans + ")") ;
        txtCurrency.setText(app.getCurrency());
        txtAmount.setText(app.getAmountFormat().format(summary.getAmount())) ;
        txtQuantity.setText(app.getQuantityFormat().format(summary.getQuantity()));
        // Cost and amount both carry the same currency label.
        txtCostCurrency.setText(app.getCurrency());
        txtCost.setText(app.getAmountFormat().format(summary.getCost())) ;
        // Set visible on every bind, so a recycled row always shows the amount line, whatever
        // state it was left in before.
        lineAmount.setVisibility(View.VISIBLE);
        if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		 
		return v;
	}

}
