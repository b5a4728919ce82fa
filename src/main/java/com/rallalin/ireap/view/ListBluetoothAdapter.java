/*
 * Backs the device list with one row per BluetoothDevice, showing "name (address)" beside a radio
 * button that is checked only for the tracked selected index (-1 for none). The caller's list is
 * held by reference, so the caller's clears and additions appear on the next redraw.
 */
package com.rallalin.ireap.view;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rallalin.ireap.R;

import java.util.List;

public class ListBluetoothAdapter extends BaseAdapter {

	private List<BluetoothDevice> list;
	private LayoutInflater inflater;
	private Context context;
	private int selectedIndex;
	
	public ListBluetoothAdapter(Context context, List<BluetoothDevice> list) {
		this.selectedIndex = -1;
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		BluetoothDevice device = list.get(position);
		
		String title = device.getName();
		String subtitle = device.getAddress();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_bluetooth, null);
		}
		RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.rb);
		TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
		// Both branches are needed because a recycled convertView still carries the checked state
		// of whatever row it showed last.
		if (selectedIndex == position) {
			radioButton.setChecked(true);
		} else {
			radioButton.setChecked(false);
		}
		// A device without a name shows as "null (address)" through string concatenation.
		tvTitle.setText(title + " (" + subtitle + ")");
		return convertView;
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}
	
}
