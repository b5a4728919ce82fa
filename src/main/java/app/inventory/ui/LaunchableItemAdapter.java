/*
 * Lists LaunchableItem entries, showing each entry's name and description in a freshly inflated
 * row.
 */
package app.inventory.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.iReapApplication;

import java.util.List;

public class LaunchableItemAdapter extends BaseAdapter {

	private LayoutInflater inflater ;		
	/**
	 * Each element must implement LaunchableItem, because getView casts to it.
	 */
	private final List items;
	private final Context context ;	
	private iReapApplication app ;
	
	public LaunchableItemAdapter(Context context,iReapApplication app,List items)
	{
		this.context = context ;		
		this.app = app ;
		this.inflater = LayoutInflater.from(context) ;		
		this.items = items ;
	}
	@Override
	public int getCount() {
		return items.size() ;
	}

	@Override
	public Object getItem(int position) {		
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The item is cast before the row is inflated, so a wrong element type fails before any
		// view work is done.
		LaunchableItem m = (LaunchableItem)items.get(position) ;		
		// A new row is inflated on every call and any recycled convertView is replaced, so nothing
		// from an earlier bind carries over into this row.
		convertView = inflater.inflate(2131493140, null) ;
		TextView txtName = (TextView)convertView.findViewById(2131297382);
		TextView txtDescription = (TextView)convertView.findViewById(2131297374) ;		
		txtName.setText(m.getName());
		txtDescription.setText(m.getDescription()) ;
		return convertView ;
	}

}
