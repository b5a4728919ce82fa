/*
 * Turns the application's item list into list rows. Each row shows an article's code, description,
 * category, status, three prices and an optional tax line, on alternating background colours. The
 * list is fetched from the application once in the constructor, and getCount, getItem and getView
 * all read that same reference by position. The currency label and amount format are asked of the
 * application for every row.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireap.model.Article;

import java.text.DecimalFormat;
import java.util.List;

public class ArticleAdapter extends BaseAdapter 
{
	private final List articles;
	private iReapApplication app;
	private Context context;
	private LayoutInflater inflater;
	
	public ArticleAdapter(Context ctx, iReapApplication application) 
	{
		this.inflater = LayoutInflater.from(ctx);
		this.app 		= application;
		this.articles = app.getItemList();
		this.context = ctx;
	}

	public int getCount() 
	{
		return articles.size();
	}

	public Object getItem(int position) 
	{
		return articles.get(position);
	}

	public long getItemId(int position) 
	{
		// The row id is just the position; for example, the third row has id 2.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A null or empty item code falls back to the no-code label. An id of 0 shows the active
		// label and any other id the inactive one. Each price is shown as the currency, a space
		// and the formatted amount.
		Article article = (Article)articles.get(position);
		
		// Recycled rows are reused as they are, so every text and visibility below has to be set
		// again on each call.
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.article_item, null);
		}

		TextView txtItemCode 			= (TextView)convertView.findViewById(R.id.articlelist_readonly_item_code);
		TextView txtItemEffectivePrice= (TextView)convertView.findViewById(R.id.articlelist_readonly_item_price);
		TextView txtItemDesc 		= (TextView)convertView.findViewById(R.id.articlelist_readonly_item_desc);
		TextView txtItemCategory 	= (TextView)convertView.findViewById(R.id.articlelist_readonly_item_category);
		TextView txtItemStatus 		= (TextView)convertView.findViewById(R.id.articlelist_readonly_item_status);
		TextView txtItemNormalPrice = (TextView)convertView.findViewById(R.id.articlelist_readonly_item_normalprice);
		TextView txtItemCost 			= (TextView)convertView.findViewById(R.id.articlelist_readonly_item_cost);
	
		// assign item code, some items might have no code
		if (article.getItemCode()!=null && !article.getItemCode().isEmpty())
			txtItemCode.setText(article.getItemCode());
		else
			txtItemCode.setText(context.getResources().getString(R.string.article_lbl_no_code));
			
			
		// assign effective price
		txtItemEffectivePrice.setText(app.getCurrency() + " " + app.getAmountFormat().format(article.getEffectivePrice()));
		
		// assign item description
		txtItemDesc.setText(article.getDescription());
		// assign item category
		txtItemCategory.setText(article.getCategory().getName());
		
		// assign status
		if (article.getId()==0)
			txtItemStatus.setText(context.getResources().getString(R.string.active));
		else
			txtItemStatus.setText(context.getResources().getString(R.string.inactive));
			
		// assign normal price
		txtItemNormalPrice.setText(app.getCurrency() + " " + app.getAmountFormat().format(article.getNormalPrice()));
		
		// assign cost
		txtItemCost.setText(app.getCurrency() + " " + app.getAmountFormat().format(article.getCost()));
		
		LinearLayout layoutTax = (LinearLayout)convertView.findViewById(R.id.articlelist_layout_item_tax);
		TextView txtTax = (TextView)convertView.findViewById(R.id.articlelist_readonly_item_tax);
		
		// Both branches set visibility because a recycled row may still show the previous
		// article's tax line.
		if (article.getTax()==0)
		{
			layoutTax.setVisibility(View.GONE);
		}
		else
		{
			layoutTax.setVisibility(View.VISIBLE);
			// A fresh default DecimalFormat drops trailing zeros. In a locale using a dot, a tax
			// of 10.0 reads "10%" and 12.5 reads "12.5%".
			DecimalFormat format 	= new DecimalFormat();
			
			format.setDecimalSeparatorAlwaysShown(false);
			
			txtTax.setText(format.format(article.getTax())+"%");
		}
		
		// set alternate background to the list item
		if (position % 2 != 0) 
		{
			// Positions are zero-based, so rows at 1, 3 and 5 take the even colour and rows at 0,
			// 2 and 4 take the odd colour.
			convertView.setBackgroundColor(context.getResources().getColor(R.color.grid_even_item));
		}
		else
		{
			convertView.setBackgroundColor(context.getResources().getColor(R.color.grid_odd_item));
		}
			
		return convertView;
	}
}
