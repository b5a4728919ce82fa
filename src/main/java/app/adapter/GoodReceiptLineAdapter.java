/*
 * Feeds a ListView with the lines of a single GoodReceipt and reads the receipt's line list on
 * every call, so changes to that list show on the next refresh. Each row shows the article code,
 * description, quantity and cost, formatted through the application. An optional note row appears
 * only when the application's print-total setting is on and the line has a non-empty note.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.GoodReceipt;

/**
 * Lists the lines of one GoodReceipt with their purchase cost, since two lines may hold one
 * article at different costs.
 */
public class GoodReceiptLineAdapter extends BaseAdapter {

	private Context 	context;
	private final GoodReceipt receipt;

	private LayoutInflater      inflater;
	private iReapApplication    app;

	public GoodReceiptLineAdapter(Context context, iReapApplication app, GoodReceipt receipt) {
		this.receipt 	= receipt;
		this.inflater	= LayoutInflater.from(context);
		this.app 		= app;
		this.context	= context;
	}

	public int getCount() {
		return receipt.getLines().size();
	}

	public Object getItem(int position) {
		return receipt.getLines().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// Each entry of getLines() is cast to GoodReceipt.Line, so that list must hold only lines.
		GoodReceipt.Line line = (GoodReceipt.Line) receipt.getLines().get(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_good_receipt_line_row, null);
		}

		TextView txtItemCode 	= (TextView) convertView.findViewById(R.id.txtItemCode);
		TextView txtQuantity 	= (TextView) convertView.findViewById(R.id.txtQuantity);
		TextView txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);
		TextView txtCost 		= (TextView) convertView.findViewById(R.id.txtCost);

		// The line's article is read without a null check, so every line needs one.
		Article article = line.getArticle();
		txtItemCode.setText(article.getItemCode());
		txtQuantity.setText(app.getQuantityFormat().format(line.getQuantity()));
		txtDescription.setText(article.getDescription());
		txtCost.setText("@ " + app.getAmountFormat().format(line.getCost()));

		LinearLayout lOC = (LinearLayout) convertView.findViewById(R.id.linearLayoutOC);
		TextView txtOriginCode	= (TextView) convertView.findViewById(R.id.txtOriginCode);
		if(line.getNote() !=null && !line.getNote().isEmpty()) {
			txtOriginCode.setText("*) " +line.getNote());
		} else {
			txtOriginCode.setText("");
		}
		// Visibility is decided from the text just set, so an empty note hides the row even when
		// print-total is on. Both branches set it because a recycled row keeps its last
		// visibility.
		if(app.isPrintTotal() && !("".equals(txtOriginCode.getText().toString())))
			lOC.setVisibility(View.VISIBLE);
		else
			lOC.setVisibility(View.GONE);

		// Colours alternate as in the receipt list: odd positions are shaded and even ones are
		// white.
		if(position % 2 != 0)
			convertView.setBackgroundColor(context.getResources().getColor(R.color.background));
		else
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));

		return convertView;
	}
}
