/*
 * Shows daily issue summaries, one row per DailyIssueSummary with its date, info text and
 * quantity. Dates go through the application's date format rather than a local yyyy-MM-dd
 * formatter, and quantities through its quantity format. Rows alternate background colors by
 * position.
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

public class DailyIssueAdapter extends BaseAdapter {
	private Context context ;
	private LayoutInflater inflater;	
	private iReapApplication app ;
	private List items;	
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd") ;
	
	public DailyIssueAdapter(Context context, iReapApplication app,List items) {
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
		 // A recycled row is reused when given; a new row is inflated only when convertView is
		 // null, and all three fields are then overwritten.
		 View v = convertView; 
         if (v == null) { 
             v = inflater.inflate(2131493050, null);
         }
         DailyIssueSummary summary = (DailyIssueSummary)items.get(position);
         TextView txtDate = (TextView)v.findViewById(2131296697) ;
         TextView txtInfo = (TextView)v.findViewById(2131296698) ;
         TextView txtQuantity = (TextView)v.findViewById(2131297358) ;
         txtDate.setText(app.getDateFormat().format(summary.getDate()));
         txtInfo.setText(summary.getInfo());
         txtQuantity.setText(app.getQuantityFormat().format(summary.getQuantity()));
         // Odd positions get one color and even positions the other, so position 0 is even, 1 odd
         // and 2 even again.
         if ((position % 2)!=0)
			 v.setBackgroundColor(context.getResources().getColor(2131099676));
		 else
			 v.setBackgroundColor(context.getResources().getColor(2131099693));		
		 return v;
	}

}
