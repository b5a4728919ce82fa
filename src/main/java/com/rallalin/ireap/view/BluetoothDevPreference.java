/*
 * Lets the user pick a bonded Bluetooth device from a single-choice list in a preference dialog,
 * and stores its name and address under "printerBTName" and "printerBTAddress". Each time the
 * dialog view is bound, the bonded set is copied into a list that is shared with
 * ListBluetoothAdapter, and the row matching the stored pair is preselected. Row taps move the
 * adapter's selection. The positive button is rewired so that closing writes the chosen device, or
 * a "requestBT" value when no devices were listed, and then dismisses the dialog.
 */
package com.rallalin.ireap.view;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.rallalin.ireap.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothDevPreference extends DialogPreference implements AdapterView.OnItemClickListener {
	private BluetoothAdapter btAdapter;
	private BluetoothManager bluetoothManager;
	private ListBluetoothAdapter adapter;
	private ListView listView;
	private Context context; 
	private List<BluetoothDevice> list;
    private static int REQUEST_BLUETOOTH_CONNECT = 1;

	public BluetoothDevPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.list = new ArrayList<BluetoothDevice>();
		setDialogLayoutResource(R.layout.item_dialog_listview);
		setPersistent(false);
		// On Android 12 (S) and later, the adapter is fetched only if BLUETOOTH_CONNECT is already
		// granted; otherwise btAdapter stays null until onBindDialogView retries.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (checkPermissionsBluetoothConnect()) {
				bluetoothManager = (BluetoothManager) context
						.getSystemService(Context.BLUETOOTH_SERVICE);
				btAdapter = bluetoothManager.getAdapter();
			}
		} else {
			bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			btAdapter = bluetoothManager.getAdapter();
		}
	}

	private boolean checkPermissionsBluetoothConnect() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return ContextCompat.checkSelfPermission(context,
					Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		SharedPreferences pref = getSharedPreferences();
		int selectedInt = -1;
		String btName = pref.getString("printerBTName", "");
		String btAddress = pref.getString("printerBTAddress", "");
		// Retries the lookup the constructor skipped, for when the permission has been granted
		// since the preference was created.
		if (btAdapter == null && checkPermissionsBluetoothConnect()) {
			bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			btAdapter = bluetoothManager.getAdapter();
		}
		// Cleared before refilling so that reopening the dialog does not add the bonded devices a
		// second time. With Bluetooth off or unavailable the list stays empty and the empty view
		// shows.
		list.clear();
		if (btAdapter != null && btAdapter.isEnabled()) {
			Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
			int i = 0;
			for (BluetoothDevice device : devices) {
				list.add(device);
				// getName() may return null, and equalsIgnoreCase(null) is false, so an unnamed
				// device is never preselected; i follows the order devices are added, so
				// selectedInt is a valid list position.
				if (btName.equalsIgnoreCase(device.getName())
						&& btAddress.equalsIgnoreCase(device.getAddress())) {
					selectedInt = i;
				}
				i++;
			}
		}
		listView = (ListView) view.findViewById(R.id.listView);
		TextView emptyView = (TextView) view.findViewById(R.id.emptyView);
		adapter = new ListBluetoothAdapter(context, list);
		if (selectedInt != -1) {
			adapter.setSelectedIndex(selectedInt);
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);
		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// A selection takes priority over the empty-list case; with devices listed but none
			// chosen, nothing is written.
			if (adapter != null && adapter.getSelectedIndex() != -1) {
				BluetoothDevice btDev = list.get(adapter.getSelectedIndex());
				String btName = btDev.getName();
				String btAddr = btDev.getAddress();
				SharedPreferences.Editor editor = getEditor();
				editor.putString("printerBTName", btDev.getName());
				editor.putString("printerBTAddress", btDev.getAddress());
				editor.commit();
			} else if (list.isEmpty()) {
				// no paired devices: store a fresh token to signal a Bluetooth request
				SharedPreferences.Editor editor = getEditor();
				editor.putString("requestBT", UUID.randomUUID().toString());
				editor.commit();
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (adapter != null) {
			adapter.setSelectedIndex(position);
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		// getButton returns the button only once super.showDialog has shown the dialog, and that
		// call also runs onBindDialogView, so adapter is set before this listener can fire; the
		// custom listener keeps the dialog open until the dismiss below.
		AlertDialog dialog = (AlertDialog) getDialog();
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (adapter.getSelectedIndex() != -1) {
					onDialogClosed(true);
				} else if (list.isEmpty()) {
					onDialogClosed(true);
				}
				getDialog().dismiss();
			}
		});
	}

}
