/*
 * Adapts the lines of one ObroVo to a ListView, each row showing the article's item code and
 * description and the line quantity. Count, item and row all read issue.getLines() at call time,
 * so the adapter keeps no copy of the lines. A line's note, prefixed with "*) ", goes into an
 * origin-code area. That area is shown only when the application's print-total setting is on and
 * the note is non-empty.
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
import com.rallalin.ireap.model.ObroVo;

/**
 * Lists the lines of one ObroVo. getLines() is read on every call, so changes to that list show
 * on the next refresh.
 */
public class ObroVoLineAdapter extends BaseAdapter {

	private Context 	context;
	private final ObroVo issue;

	private LayoutInflater      inflater;
	private iReapApplication    app;

	public ObroVoLineAdapter(Context context, iReapApplication app, ObroVo issue) {
		this.issue 		= issue;
		this.inflater	= LayoutInflater.from(context);
		this.app 		= app;
		this.context	= context;
	}

	public int getCount() {
		return issue.getLines().size();
	}

	public Object getItem(int position) {
		return issue.getLines().get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		// The cast requires every element of getLines() to be an ObroVo.Line; anything else throws
		// ClassCastException here.
		ObroVo.Line line = (ObroVo.Line) issue.getLines().get(position);
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_good_issue_line_row, null);
		}
		
		TextView txtItemCode 	= (TextView) convertView.findViewById(R.id.txtItemCode);
		TextView txtQuantity 	= (TextView) convertView.findViewById(R.id.txtQuantity);
		TextView txtDescription = (TextView) convertView.findViewById(R.id.txtDescription);

		// The line must carry a non-null article, since its code and description are read without
		// a check.
		Article article = line.getArticle(); 
		txtItemCode.setText(article.getItemCode());
		txtQuantity.setText(app.getQuantityFormat().format(line.getQuantity()));
		txtDescription.setText(article.getDescription());

		LinearLayout lOC = (LinearLayout) convertView.findViewById(R.id.linearLayoutOC);
		TextView txtOriginCode	= (TextView) convertView.findViewById(R.id.txtOriginCode);
		// A null or empty note clears the text so a recycled row does not show the previous line's
		// note.
		if(line.getNote() !=null && !line.getNote().isEmpty()) {
			txtOriginCode.setText("*) " +line.getNote());
		} else {
			txtOriginCode.setText("");
		}
		app.isPrintTotal();
		// The test reads back the text just set, which is empty exactly when there is no note; a
		// note "A1" becomes "*) A1", and the area is visible only if print total is on.
		if(app.isPrintTotal() && !("".equals(txtOriginCode.getText().toString())))
			lOC.setVisibility(View.VISIBLE);
		else
			lOC.setVisibility(View.GONE);

		
		// Odd positions use the background colour and even ones white, the same alternation as the
		// document list.
		if(position % 2 != 0) 
			convertView.setBackgroundColor(context.getResources().getColor(R.color.background));
		else
			convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		
		return convertView;
	}
}
