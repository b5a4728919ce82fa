/*
 * Sets, changes or clears the "discountPassword" preference through a dialog with new, retype and
 * old password fields. The value is stored in the form AppUtils.encodeReversed produces, and it is
 * compared after AppUtils.decodeReversed. The old password row is shown only when a non-empty
 * value is stored. The positive button is rewired so the dialog stays open on a mismatch and
 * closes only after a successful write.
 */
package com.rallalin.ireap.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;

public class PasswordPreference extends DialogPreference {

	private Context context;
	private String discountPassword;
	private EditText tNewpassword;
	private EditText tRetype;
	private EditText tOldpassword;
	private LinearLayout mLayoutOldPassword;
	
	public PasswordPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_password);
		setPersistent(false);
	}

	@Override
	protected void onBindDialogView(View view) {
		tNewpassword = (EditText) view.findViewById(R.id.tNewpassword);
		tRetype = (EditText) view.findViewById(R.id.tRetype);
		tOldpassword = (EditText) view.findViewById(R.id.tOldpassword);
		mLayoutOldPassword = (LinearLayout) view.findViewById(R.id.mLayoutOldPassword);
		super.onBindDialogView(view);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		// super.showDialog builds the view and runs onBindDialogView, so the field references are
		// set before they are used below.
		super.showDialog(state);
		SharedPreferences pref = getSharedPreferences();
		// Read again on every open, so a password set or cleared last time changes which rows
		// appear.
		discountPassword = pref.getString("discountPassword", "");
		if (discountPassword != null && !discountPassword.equalsIgnoreCase("")) {
			mLayoutOldPassword.setVisibility(View.VISIBLE);
		} else {
			mLayoutOldPassword.setVisibility(View.GONE);
		}
		AlertDialog dialog = (AlertDialog) getDialog();
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!tNewpassword.getText().toString().equals(tRetype.getText().toString())) {
					Toast.makeText(context, R.string.notmatch, Toast.LENGTH_SHORT).show();
					return;
				}
				// Skipped when nothing is stored, so a first password needs no old one.
				if (discountPassword != null && !"".equals(discountPassword)) {
					if (!AppUtils.decodeReversed(discountPassword).equals(tOldpassword.getText().toString())) {
						Toast.makeText(context, R.string.old_password_invalid, Toast.LENGTH_SHORT).show();
						return;
					}
				}
				String changePassword = "";
				// A blank new password (with a matching blank retype) stores "", which clears the
				// password and hides the old field next time.
				if (!tNewpassword.getText().toString().isEmpty()) {
					changePassword = AppUtils.encodeReversed(tNewpassword.getText().toString());
				}
				SharedPreferences.Editor editor = getEditor();
				editor.putString("discountPassword", changePassword);
				editor.commit();
				
				getDialog().dismiss();
				Toast.makeText(getContext(), R.string.success_update_data, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	
}
