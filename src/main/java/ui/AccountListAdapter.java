/*
 * Shows a caller-owned list of Account objects in a list view. getView inflates account_list_item
 * only when no recycled view is passed in. It then fills in the name, the number, and the balance
 * with the application's currency and amount format. A default label is shown only when the
 * account is the default cash or card account. Item ids are the positions.
 */
package ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Account;

import java.util.List;

/**
 * Cash and bank account rows: name, number, balance in the app's currency and a marker for the
 * default cash or card account.
 */
public class AccountListAdapter extends BaseAdapter {

    /**
     * A raw list that getView reads directly and casts item by item, so every element must be an
     * Account.
     */
    private final List accounts;
    private iReapApplication app;
    private LayoutInflater inflater;

    public AccountListAdapter(Context context, iReapApplication app, List accounts) {
        this.accounts = accounts;
        this.app = app;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Account account = (Account) accounts.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.account_list_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.account_name)).setText(account.getName());
        ((TextView) view.findViewById(R.id.account_no)).setText(account.getNo());
        ((TextView) view.findViewById(R.id.account_balance)).setText(
                app.getCurrency() + " " + app.getAmountFormat().format(account.getBalance()));
        TextView defaultLabel = (TextView) view.findViewById(R.id.account_default);
        // A recycled row may still show the label from an earlier account, so both branches set
        // the visibility; GONE also removes the label's space.
        if (account.getCashDef() == 1 || account.getCardDef() == 1) {
            defaultLabel.setText(R.string.account_default_label);
            defaultLabel.setVisibility(View.VISIBLE);
        } else {
            defaultLabel.setVisibility(View.GONE);
        }
        return view;
    }
}
