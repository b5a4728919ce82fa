/*
 * Edits one account through a form. onCreateView reads the mode from the arguments and binds the
 * views, and onResume loads the account: the application's selected account in mode 1, or a new
 * Account otherwise. The host then calls save, update or delete, and each of them writes through
 * AppDatabase's accountDao and finishes the activity when it succeeds. Before save or update
 * writes anything, validateInput and applyInputToAccount must both pass, and applyInputToAccount
 * copies the form into the shared account field.
 */
package ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.MessageUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Account;

/**
 * Form for one cash or bank account. Mode 0 adds an account (save), mode 1 edits the
 * application's selected account (update, delete). The mode is kept in the arguments so the
 * framework can recreate the fragment.
 */
public class AccountFragment extends Fragment {
    /**
     * 0 adds and 1 edits; onResume treats any value other than 1 the same way as 0.
     */
    private int mode = 0;
    /**
     * Set in onResume. In mode 1 it stays null when the application has no selected account, and
     * update and delete check for that.
     */
    private Account account;
    private iReapApplication app;
    private EditText nameEdit, noEdit, balanceEdit;
    private CheckBox cashDefBox, cardDefBox;

    /**
     * The framework calls this one when it recreates the fragment, and mode then comes from the
     * saved arguments.
     */
    public AccountFragment() {
    }

    /**
     * The mode goes into the arguments rather than the field, so onCreateView reads it the same
     * way on first creation and after recreation.
     */
    public AccountFragment(int mode) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        setArguments(args);
    }

    /**
     * The name is the only required field; a name made only of whitespace counts as empty, and the
     * error shows on the name field.
     */
    private boolean validateInput() {
        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            nameEdit.setError(getResources().getString(R.string.name_field_validation));
            return false;
        }
        return true;
    }

    /**
     * An empty balance counts as 0. An unreadable one sets an error and returns false.
     */
    private boolean applyInputToAccount() {
        double balance = 0;
        String balanceText = balanceEdit.getText().toString().trim();
        if (!balanceText.isEmpty()) {
            try {
                // Any exception from localizing or parsing counts as bad input. No setter has run
                // yet, so the account keeps its old values.
                balance = app.parseMoney(AppUtils.localizeDecimal(balanceText));
            } catch (Exception e) {
                balanceEdit.setError(getResources().getString(R.string.account_balance_hint));
                return false;
            }
        }
        // The fields are copied only after the balance has parsed, so a failed parse never leaves
        // the account half updated.
        account.setName(nameEdit.getText().toString().trim());
        account.setNo(noEdit.getText().toString().trim());
        account.setBalance(balance);
        // Each check box is stored as 1 or 0, the same flags AccountListAdapter compares with 1.
        account.setCashDef(cashDefBox.isChecked() ? 1 : 0);
        account.setCardDef(cardDefBox.isChecked() ? 1 : 0);
        return true;
    }

    public void save() {
        // Short-circuit: the balance is parsed only when the name is valid, so at most one field
        // error shows at a time.
        if (validateInput() && applyInputToAccount()) {
            AppDatabase.getInstance(getActivity()).accountDao.insert(account);
            MessageUtils.showMessage(getResources().getString(R.string.saved_message, account.getName()), getActivity());
            getActivity().finish();
        }
    }

    public void update() {
        if (account != null && validateInput() && applyInputToAccount()) {
            AppDatabase.getInstance(getActivity()).accountDao.update(account);
            MessageUtils.showMessage(getResources().getString(R.string.update_message), getActivity());
            getActivity().finish();
        }
    }

    /**
     * Default accounts are kept. Others are deleted after the user confirms.
     */
    public void delete() {
        if (account == null) {
            return;
        }
        // The default check runs before the dialog, so the user is never asked to confirm a delete
        // that would not happen.
        if (AppDatabase.getInstance(getActivity()).accountDao.isDefault(account)) {
            MessageUtils.showMessage(getResources().getString(R.string.account_lbl_default_cannot_delete), getActivity());
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(account.getName());
        builder.setMessage(R.string.article_msg_confirm_delete);
        // Runs later, when OK is tapped, and reads the account field at that moment.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppDatabase.getInstance(getActivity()).accountDao.delete(account);
                MessageUtils.showMessage(getResources().getString(R.string.account_lbl_deleted, account.getName()), getActivity());
                getActivity().finish();
            }
        });
        // Cancel only dismisses the dialog.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are null when the no-argument constructor was used directly, which leaves mode
        // at 0.
        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
        }
        app = (iReapApplication) getActivity().getApplication();
        View v = inflater.inflate(R.layout.account_fragment, container, false);
        nameEdit = (EditText) v.findViewById(R.id.account_name);
        noEdit = (EditText) v.findViewById(R.id.account_no);
        balanceEdit = (EditText) v.findViewById(R.id.account_balance);
        cashDefBox = (CheckBox) v.findViewById(R.id.account_cashdef);
        cardDefBox = (CheckBox) v.findViewById(R.id.account_carddef);
        return v;
    }

    @Override
    public void onResume() {
        // Runs on every resume, so in mode 1 the form is filled again from the selected account
        // each time, and any edits not yet saved are overwritten.
        if (mode == 1) {
            account = app.getSelectedAccount();
            if (account != null) {
                nameEdit.setText(account.getName());
                noEdit.setText(account.getNo());
                // Formatted with the app's amount format; applyInputToAccount parses the text back
                // through localizeDecimal and parseMoney.
                balanceEdit.setText(app.getAmountFormat().format(account.getBalance()));
                cashDefBox.setChecked(account.getCashDef() == 1);
                cardDefBox.setChecked(account.getCardDef() == 1);
            }
        } else if (account == null) {
            account = new Account();
        }
        super.onResume();
    }
}
