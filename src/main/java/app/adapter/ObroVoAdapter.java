/*
 * Adapts a list of ObroVo records to a ListView, one row per record from the
 * listview_good_issue_row layout. getView reuses a recycled row when one is passed in. It fills in
 * the document number, the quantity in brackets, the currency and the amount, using the
 * application object's formatters, and prints the creation time with a fixed pattern. Row
 * backgrounds alternate by position.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ObroVo;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows each ObroVo as one row: document number, quantity, currency, amount and creation time.
 */
public class ObroVoAdapter extends BaseAdapter {
	
	private Context 			context;
	/**
	 * The list is held as given and read on every call, so its current size and order decide what
	 * is shown; positions also serve as item ids.
	 */
	private final List          issues;

	private LayoutInflater      inflater;
	private iReapApplication    app;
	/**
	 * Gives year-month-day then 24-hour time with seconds; a single instance is shared by every
	 * row this adapter builds.
	 */
	private SimpleDateFormat    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public ObroVoAdapter(Context context, iReapApplication app, List issues) {
		this.issues 	= issues;
		this.inflater 	= LayoutInflater.from(context);
		this.app 		= app;
		this.context	= context;
	}

	public int getCount() {
		return issues.size();
	}

	public Object getItem(int position) {
		return issues.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		
		View 		view      = convertView;
		ObroVo 	issue;
		
		// Only a missing row is inflated; a recycled convertView keeps its child views, which are
		// looked up again below and overwritten.
		if (convertView == null) {
			view = inflater.inflate(R.layout.listview_good_issue_row, null);
		}
		
		issue = (ObroVo) issues.get(position);
		TextView txtDocNum = (TextView) view.findViewById(R.id.txtDocNum);
		TextView txtQuantity = (TextView) view.findViewById(R.id.txtQuantity);
        TextView txtCurrency = (TextView) view.findViewById(R.id.txtCurrency);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);
        TextView txtCreateTime = (TextView) view.findViewById(R.id.txtCreateTime);

        txtDocNum.setText(issue.getDocNum());
		txtQuantity.setText("(" + app.getQuantityFormat().format(issue.getTotalQuantity()) + ")");
        txtCurrency.setText(app.getCurrency());
		txtAmount.setText(app.getAmountFormat().format(issue.getTotalAmount()));
        // A null time, or one the formatter rejects, blanks the field so a recycled row does not
        // keep the time of the record it last showed.
        if(issue.getCreateTime() != null) {
        	try{
        		txtCreateTime.setText(dateFormat.format(issue.getCreateTime()));
        	} catch(Exception e) {
        		txtCreateTime.setText("");
        	}
        } else {
        	txtCreateTime.setText("");
        }
		
		// Odd positions get the background colour and even ones white; for example, position 3 is
		// drawn with background and position 4 with white.
		if(position % 2 != 0) 
			view.setBackgroundColor(context.getResources().getColor(R.color.background));
		else
			view.setBackgroundColor(context.getResources().getColor(R.color.white));

		return view;
	}
}
