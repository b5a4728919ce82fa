/*
 * Adapts a list of Article objects to selectable rows showing the description and effective price.
 * Each row has an add button that passes its article to the SalesLineListener given to the
 * constructor.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rallalin.ireap.model.Article;

import java.util.List;

public class SelectableArticleAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private final List articles;
    private com.rallalin.ireap.sales.SalesLineListener selectionListener;
	private iReapApplication app;
    private Context context;

	public SelectableArticleAdapter(Context context, iReapApplication app,
			List articles, com.rallalin.ireap.sales.SalesLineListener listener) {
		this.app = app;
		this.articles = articles;
		this.inflater = LayoutInflater.from(context);
        this.context = context;
        selectionListener = listener;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int i) {
		return articles.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The row position doubles as the id, so an id refers to whatever article is at that
		// position now.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		// final so the button's click handler keeps this row's article.
		final Article article = (Article) articles.get(i);
		// A new row is inflated on every call and the recycled view is not used, so each button
		// gets a fresh listener bound to this position's article.
		View v = inflater.inflate(R.layout.listitem_articleselect, null);
		TextView description = (TextView) v.findViewById(R.id.txt_desc);
		TextView price = (TextView) v.findViewById(R.id.txt_price);

		description.setText(article.getDescription());
		price.setText(app.getCurrency() + " "	+ app.getAmountFormat().format(article.getEffectivePrice()));

        ImageButton addButton = (ImageButton) v.findViewById(R.id.btnAddToCart);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is accepted, and the add button then does nothing.
                if (selectionListener != null) {
                    selectionListener.onArticleSelected(article);
                }
            }
        });

		return v;
	}

}
