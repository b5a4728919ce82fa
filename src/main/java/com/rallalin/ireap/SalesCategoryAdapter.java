/*
 * Shows sales totals per item, binding each SalesCategoryDetail to a row with its description,
 * bracketed item code, the application's currency, and amount and quantity formatted with the
 * application's current number formats. Rows alternate their background colour by position.
 */
package com.rallalin.ireap;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.model.SalesCategoryDetail;

import java.text.SimpleDateFormat;
import java.util.List;

public class SalesCategoryAdapter extends BaseAdapter{
	
	private final List details;
	private LayoutInflater inflater;
	private iReapApplication app;	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private Context context;
	
	public SalesCategoryAdapter(Context context, iReapApplication app, List details){
		this.details = details;
		this.inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
	}	
	
	@Override
	public int getCount() {
		return details.size();
	}

	@Override
	public Object getItem(int position) {
		return details.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids follow list order rather than any particular
		// detail.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps whatever it showed before, so every text and the background below
		// are set again on each call.
		if(convertView == null){
			convertView = inflater.inflate(R.layout.salescategory_listitem, null);
		}
		
		SalesCategoryDetail detail = (SalesCategoryDetail)details.get(position);
		
		TextView itemName = (TextView)convertView.findViewById(R.id.salescategory_itemName);
        TextView itemCode = (TextView)convertView.findViewById(R.id.salescategory_itemCode);
		TextView textcurrency = (TextView)convertView.findViewById(R.id.salescategory_currency);
        TextView total = (TextView)convertView.findViewById(R.id.salescategory_total);
        TextView quantity = (TextView)convertView.findViewById(R.id.salescategory_quantity);
        
        itemName.setText(detail.getItemDescription());
		itemCode.setText("["+detail.getItemCode()+"]");
		textcurrency.setText(app.getCurrency());
		total.setText(app.getAmountFormat().format(detail.getAmount()));
		quantity.setText(app.getQuantityFormat().format(detail.getQuantity()));
        
        // Odd positions get the temp1 colour and even ones white, so row 0 is white and row 1 is
        // tinted.
        if (position % 2 != 0){
        		convertView.setBackgroundColor(context.getResources().getColor(R.color.temp1));
        }else{
        		convertView.setBackgroundColor(context.getResources().getColor(R.color.white));
		}
		
        return convertView;
	}
}
