/*
 * Supplies rows for a list of inventory transactions, each showing the record's date, type,
 * document number and quantity, formatted through the application object's date and quantity
 * formats. Rows are recycled, and the id of each row is its position.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.InvTrans;

import java.util.List;

public class InvTransAdapter extends BaseAdapter {

	public InvTransAdapter(Context ctx, iReapApplication app, List list) {
		mItems = list;
		mInflater = LayoutInflater.from(ctx);
		this.app = app;
		context = ctx;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int i) {
		return mItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup) {
		View v = view;

		InvTrans it = (InvTrans) mItems.get(i);
		if (view == null)
			v = mInflater.inflate(0x7f0c0123, null);

		TextView date = (TextView) v.findViewById(0x7f090541);
		TextView type = (TextView) v.findViewById(0x7f090547);
		TextView docNum = (TextView) v.findViewById(0x7f090542);
		TextView qty = (TextView) v.findViewById(0x7f090543);
		date.setText(app.getDateFormat().format(it.getDocDate()));
		type.setText(it.getTransType());
		docNum.setText(it.getDocNum());
		qty.setText(app.getQuantityFormat().format(it.getQuantity()));
		// alternate row background colours
		if (i % 2 != 0)
			v.setBackgroundColor(context.getResources().getColor(0x7f06001c));
		else
			v.setBackgroundColor(context.getResources().getColor(0x7f06002d));
		return v;

	}

	private iReapApplication app;
	private Context context;
	private final List mItems;
	private LayoutInflater mInflater;
}
