/*
 * Feeds a ListView from the list of receipts it is given: the count and the items come straight
 * from that list, and getView fills one row layout per receipt. Each item is cast to GoodReceipt,
 * so the list must hold only GoodReceipt objects. Quantities and amounts use the application's
 * formats and currency, and rows alternate between two background colours.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.GoodReceipt;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Shows each GoodReceipt as one row: document number, quantity, currency, amount and creation
 * time.
 */
public class GoodReceiptAdapter extends BaseAdapter {

	private Context 			context;
	private final List          receipts;

	private LayoutInflater      inflater;
	private iReapApplication    app;
	/**
	 * Shows the creation time to the second, with the hour on the 24-hour clock.
	 */
	private SimpleDateFormat    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public GoodReceiptAdapter(Context context, iReapApplication app, List receipts) {
		this.receipts 	= receipts;
		this.inflater 	= LayoutInflater.from(context);
		this.app 		= app;
		this.context	= context;
	}

	public int getCount() {
		return receipts.size();
	}

	public Object getItem(int position) {
		return receipts.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when the list changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View 		view      = convertView;
		GoodReceipt 	receipt;

		// A recycled row is reused as is, and every field below is set again so that no value from
		// its previous receipt stays behind.
		if (convertView == null) {
			view = inflater.inflate(R.layout.listview_good_receipt_row, null);
		}

		receipt = (GoodReceipt) receipts.get(position);
		TextView txtDocNum = (TextView) view.findViewById(R.id.txtDocNum);
		TextView txtQuantity = (TextView) view.findViewById(R.id.txtQuantity);
        TextView txtCurrency = (TextView) view.findViewById(R.id.txtCurrency);
        TextView txtAmount = (TextView) view.findViewById(R.id.txtAmount);
        TextView txtCreateTime = (TextView) view.findViewById(R.id.txtCreateTime);

        txtDocNum.setText(receipt.getDocNum());
		txtQuantity.setText("(" + app.getQuantityFormat().format(receipt.getTotalQuantity()) + ")");
        txtCurrency.setText(app.getCurrency());
		txtAmount.setText(app.getAmountFormat().format(receipt.getTotalAmount()));
        // A null time, or one the formatter rejects, blanks the field so a recycled row shows no
        // stale time.
        if(receipt.getCreateTime() != null) {
        	try{
        		txtCreateTime.setText(dateFormat.format(receipt.getCreateTime()));
        	} catch(Exception e) {
        		txtCreateTime.setText("");
        	}
        } else {
        	txtCreateTime.setText("");
        }

		// Odd positions get the background colour and even ones white: positions 0 and 2 are
		// white, while 1 and 3 are shaded.
		if(position % 2 != 0)
			view.setBackgroundColor(context.getResources().getColor(R.color.background));
		else
			view.setBackgroundColor(context.getResources().getColor(R.color.white));

		return view;
	}
}
