/*
 * Shows held sales in a full-screen list and reports the document number of the tapped one through
 * onHoldPicked. HoldAdapter draws its rows from the same list this dialog indexes, so a tapped
 * position maps to the same Hold. An empty list shows the empty-text view, and the OK button only
 * closes the dialog without a callback.
 */
package com.rallalin.ireap.sales;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Hold;

import java.util.List;

public class HoldPickerDialog extends Dialog implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    private iReapApplication app;
    private Context context;
    /**
     * This must be the same list given to the adapter, because onItemClick looks the hold up by
     * position in it.
     */
    private List holds;
    private SalesDialogListener listener;
    private ListView listView;

    public HoldPickerDialog(Context context, iReapApplication app, List holds,
            SalesDialogListener listener) {
        super(context, R.style.FullScreenDialog);
        this.context = context;
        this.listener = listener;
        this.app = app;
        this.holds = holds;

        setContentView(R.layout.holds_list);
        setTitle(R.string.title_holds);
        TextView emptyText = (TextView) findViewById(R.id.holds_list_empty);
        ((Button) findViewById(R.id.bt_holds_ok)).setOnClickListener(this);
        listView = (ListView) findViewById(R.id.holds_listView);
        listView.setEmptyView(emptyText);
        listView.setAdapter(new HoldAdapter(context, app, holds));
        listView.setOnItemClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.bt_holds_ok:
            dismiss();
            break;
        }
    }

    public void onItemClick(AdapterView adapter, View view, int position, long id) {
        Hold hold = (Hold) this.holds.get(position);
        // Only the document number leaves the dialog, and here the callback runs before dismiss.
        this.listener.onHoldPicked(hold.getDocNum());
        dismiss();
    }
}
