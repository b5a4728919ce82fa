/*
 * Displays daily purchase summaries, one row per DailyPurchaseSummary, with the date in the
 * application's date format, an info text, the quantity, the currency and the cost. Rows are
 * reused when possible and striped by position parity.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.DailyPurchaseSummary;

import java.text.SimpleDateFormat;
import java.util.List;

public class DailyPurchaseAdapter extends BaseAdapter {
	private Context context ;
	private LayoutInflater inflater;	
	private iReapApplication app ;
	private List items;	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	public DailyPurchaseAdapter(Context context, iReapApplication app,List items) {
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
            v = inflater.inflate(2131493136, null);
        }
		DailyPurchaseSummary summary = (DailyPurchaseSummary) items.get(position);		
        // The date, info and quantity view ids are the same ones DailyIssueAdapter looks up, so
        // both row layouts use those ids.
        TextView txtDate = (TextView)v.findViewById(2131296697) ;
        TextView txtInfo = (TextView)v.findViewById(2131296698) ;
        TextView txtQuantity = (TextView)v.findViewById(2131297358) ;
        TextView txtAmount = (TextView)v.findViewById(2131296654) ;
        TextView txtCurrency = (TextView)v.findViewById(2131296658) ;
        txtDate.setText(app.getDateFormat().format(summary.getDate()));
        txtInfo.setText(summary.getInfo());
        txtCurrency.setText(app.getCurrency());
        txtQuantity.setText(app.getQuantityFormat().format(summary.getQuantity()));
        // The amount field shows the summary's cost, formatted with the shared amount format.
        txtAmount.setText(app.getAmountFormat().format(summary.getCost()));        
        // Even positions such as 0 and 2 use one background color; odd positions such as 1 and 3
        // use the other.
        if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		 
		return v;
	}
}
