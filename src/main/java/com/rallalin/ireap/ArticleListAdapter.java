package com.rallalin.ireap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.model.Article;

import java.util.List;

/**
 * Article rows: item code, description, category, effective price and quantity. The item code
 * label holds the exact code, because the list screens look the article up by it.
 */
public class ArticleListAdapter extends BaseAdapter {

	private final List articles;
	private iReapApplication app;
	private LayoutInflater inflater;

	public ArticleListAdapter(Context context, iReapApplication app, List articles) {
		this.articles = articles;
		this.app = app;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public Object getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Article article = (Article) articles.get(position);
		if (view == null) {
			view = inflater.inflate(R.layout.article_list_item_layout, parent, false);
		}
		((TextView) view.findViewById(R.id.item_code_label)).setText(article.getItemCode());
		((TextView) view.findViewById(R.id.description_label)).setText(article.getDescription());
		((TextView) view.findViewById(R.id.category_label)).setText(
				article.getCategory() != null ? article.getCategory().getName() : "");
		((TextView) view.findViewById(R.id.price_label)).setText(
				app.getCurrency() + " " + app.getAmountFormat().format(article.getEffectivePrice()));
		((TextView) view.findViewById(R.id.quantity_label)).setText(
				app.getQuantityFormat().format(article.getQuantity()));
		return view;
	}
}
