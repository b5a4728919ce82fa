/*
 * Binds a list of LineItem objects to rows showing the article code, the description, the
 * article's quantity and the line's quantity, using the application object for number formatting.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Adapter to display LineItems in a list.
 *
 */
public class ItemListAdapter extends BaseAdapter {
    private List items;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;

    public ItemListAdapter(Context ctx, iReapApplication app, List items){
        this.context=ctx;
        this.app=app;
        this.items=items;
        inflater= LayoutInflater.from(ctx);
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
        // The position serves as the id, so ids do not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every element must be a LineItem. Rows are recycled through convertView and inflated
        // only when none is passed in.
        LineItem item= (LineItem) items.get(position);
        if(convertView==null){
            convertView=inflater.inflate(R.layout.article_row_view_2,null);
        }
        TextView code=(TextView)convertView.findViewById(R.id.row_article_unit);
        TextView description=(TextView)convertView.findViewById(R.id.row_article_description);
        TextView price=(TextView)convertView.findViewById(R.id.row_article_price);
        TextView amount=(TextView)convertView.findViewById(R.id.row_article_quantity);

        code.setText(item.getArticle().getItemCode());
        description.setText(item.getArticle().getDescription());

        if(Math.abs(item.getQuantity()-item.getArticle().getQuantity())<1.0){
            price.setText(String.valueOf(item.getArticle().getQuantity()));
        }
        else{
            price.setText(app.getQuantityFormat().format(item.getArticle().getQuantity()));
        }
        amount.setText(app.getQuantityFormat().format(item.getQuantity()));


        return convertView;
    }
}
