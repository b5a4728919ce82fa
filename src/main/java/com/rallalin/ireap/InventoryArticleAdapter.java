/*
 * Adapts a list of Article objects to inventory rows. Each row shows the item code, description,
 * quantity, unit cost and total value, which is quantity times cost. The currency prefix and
 * number formats come from the application object given to the constructor, and rows alternate
 * background colours by position.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.model.Article;

import java.util.List;

public class InventoryArticleAdapter extends android.widget.BaseAdapter 
{
	
	private LayoutInflater inflater;
	private final List articles;
	
	private iReapApplication app;

    private Context context;

	public InventoryArticleAdapter(Context context, iReapApplication app, List articles) 
	{
		this.articles = articles;
		this.inflater = LayoutInflater.from(context);
		this.app = app;
        this.context = context;
	}

	public int getCount() 
	{
		return articles.size();
	}

	public Object getItem(int i) 
	{
		return articles.get(i);
	}

	/**
	 * The row position doubles as the id, so an id refers to whatever article is at that position
	 * now.
	 */
	public long getItemId(int i) 
	{
		return i;
	}

	public View getView(int i, View view, ViewGroup viewGroup) 
	{
		Article article = (Article) articles.get(i);
		// A recycled view is reused, so every text and the background are set on each call to keep
		// nothing from the row it showed before.
		if(view == null) {
			view = inflater.inflate(R.layout.listitem_inventory_article, null);
		}
		
		TextView itemCode = (TextView) view.findViewById(R.id.txt_itemCode);
		TextView quantity = (TextView) view.findViewById(R.id.txt_quantity);
		TextView description = (TextView) view.findViewById(R.id.txt_desc);
		TextView cost = (TextView) view.findViewById(R.id.txt_unit_cost);
		TextView amount = (TextView) view.findViewById(R.id.txt_amount);
		
		itemCode.setText(article.getItemCode());
		description.setText(article.getDescription());
		quantity.setText(app.getQuantityFormat().format(article.getQuantity()));
		
		cost.setText("@ " + app.getCurrency() + " " + app.getAmountFormat().format(article.getCost()));
		// Quantity 4 at cost 2.5 gives 10, shown after the currency in the amount format.
		amount.setText(app.getCurrency() + " " + app.getAmountFormat().format(article.getQuantity() * article.getCost()));

        // Odd positions (1, 3, …) get the alternating colour and even ones get white.
        if ((i%2) != 0) {
            view.setBackgroundColor(context.getResources().getColor(R.color.alternating_row_color));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.default_white_full_opacity));
        }
		return view;
	}
}
