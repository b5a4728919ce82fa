/*
 * Modal dialog that lists the given strings, one per row, each followed by a thin light-gray
 * separator line. It is built with setCancelable(false), so back presses and outside touches do
 * not close it, and the close button, handled in onClick, dismisses it.
 */
package com.rallalin.ireap;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

public class TextListDialog extends Dialog implements View.OnClickListener {

	private Context context;
	
	public TextListDialog(Context context, String title, List textList) {
		super(context, R.style.CustomDialogTheme);
		this.context = context;
		setContentView(R.layout.text_list_dialog_layout);
		this.setTitle(title);
		setCancelable(false);
		findViewById(R.id.close_button).setOnClickListener(this);
		LinearLayout container = findViewById(R.id.container);
		Iterator i = textList.iterator();
		while (i.hasNext()) {
			String text = (String) i.next();
			TextView t = new TextView(context);
			t.setText(text);
			container.addView(t);
			LinearLayout separator = new LinearLayout(context);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT, 1);
			separator.setLayoutParams(params);
			separator.setBackgroundResource(R.color.light_gray);
			container.addView(separator);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close_button) {
			this.dismiss();
		}
	}
}
