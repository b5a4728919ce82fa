/*
 * onCreateView reads mode and type from the arguments and binds nine text fields. onResume then
 * supplies the partner the form works on: in mode 1 the application's selected partner, filled
 * into the fields, otherwise a new Partner of the given type. The public insertPartner,
 * updatePartner and deletePartner act on that partner through partnerDao. Both save paths run
 * validateInput, then applyInputToPartner, then savePartner, so a partner saved from this form has
 * a non-blank name and no "|" in any field.
 */
package partner.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.MessageUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Partner;

/**
 * Form for adding (mode 0) or editing (mode 1) one customer or supplier; the type is "CUSTOMER"
 * or "SUPPLIER". Mode 1 edits the application's selected partner, loaded in onResume. The name
 * is required and no field may hold "|", the separator of the export files.
 */
public class PartnerEditFragment extends Fragment {
    /**
     * 0 adds and 1 edits; onCreateView overwrites this from the arguments.
     */
    int mode = 0;
    String type;

    /**
     * Null until onResume. It stays null in mode 1 when no partner is selected, which
     * updatePartner and deletePartner check for.
     */
    private Partner partner;
    private EditText nameEdit, emailEdit, addressEdit, cityEdit, stateEdit, countryEdit, postalEdit, phoneEdit, faxEdit;

    /**
     * Mode and type travel in the arguments, so the fragment gets them back when the framework
     * recreates it.
     */
    public static PartnerEditFragment newInstance(int mode, String type) {
        PartnerEditFragment fragment = new PartnerEditFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The name comes first, so the pipe check walks the fields in this order and marks only the
     * first one that holds "|".
     */
    private EditText[] fields() {
        return new EditText[] { nameEdit, emailEdit, addressEdit, cityEdit, stateEdit, countryEdit, postalEdit, phoneEdit, faxEdit };
    }

    public boolean validateInput() {
        // A blank name fails before any pipe check, so at most one field is marked per attempt.
        if (nameEdit.getText().toString().trim().isEmpty()) {
            nameEdit.setError(getResources().getString(R.string.name_field_validation));
            return false;
        }
        for (EditText field : fields()) {
            if (field.getText().toString().contains("|")) {
                field.setError(getResources().getString(R.string.invalid_pipe_text));
                return false;
            }
        }
        return true;
    }

    public void applyInputToPartner() {
        // Every value is trimmed before it is stored, so " Ann " becomes "Ann".
        partner.setName(nameEdit.getText().toString().trim());
        partner.setEmail(emailEdit.getText().toString().trim());
        partner.setAddress(addressEdit.getText().toString().trim());
        partner.setCity(cityEdit.getText().toString().trim());
        partner.setState(stateEdit.getText().toString().trim());
        partner.setCountry(countryEdit.getText().toString().trim());
        partner.setPostal(postalEdit.getText().toString().trim());
        partner.setPhone(phoneEdit.getText().toString().trim());
        partner.setFax(faxEdit.getText().toString().trim());
    }

    public void populateFields() {
        nameEdit.setText(partner.getName());
        emailEdit.setText(partner.getEmail());
        addressEdit.setText(partner.getAddress());
        cityEdit.setText(partner.getCity());
        stateEdit.setText(partner.getState());
        countryEdit.setText(partner.getCountry());
        postalEdit.setText(partner.getPostal());
        phoneEdit.setText(partner.getPhone());
        faxEdit.setText(partner.getFax());
    }

    /**
     * Stores the form as a new partner and clears it for the next one.
     */
    public void insertPartner() {
        if (validateInput()) {
            applyInputToPartner();
            Log.v(getClass().getName(), "inserting new partner");
            AppDatabase.getInstance(getActivity()).partnerDao.savePartner(partner);
            // Built before the form is cleared, so the message names the partner just saved.
            MessageUtils.showMessage(getResources().getString(R.string.saved_message, partner.getName()), getActivity());
            for (EditText field : fields()) {
                field.setText("");
            }
            // A fresh Partner replaces the saved one so the next entry is not written onto it, and
            // the type is set again because the form has no type field.
            partner = new Partner();
            partner.setType(type);
            nameEdit.requestFocus();
        }
    }

    /**
     * Saves the edited partner and returns to the list.
     */
    public void updatePartner() {
        // On a validation error the screen stays open with the field marked.
        if (partner != null && validateInput()) {
            applyInputToPartner();
            Log.v(getClass().getName(), "updating partner id: " + partner.getId());
            AppDatabase.getInstance(getActivity()).partnerDao.savePartner(partner);
            Toast.makeText(getActivity(), getResources().getString(R.string.update_message), Toast.LENGTH_SHORT).show();
            // Finishing the activity returns to the list screen.
            getActivity().finish();
        }
    }

    /**
     * A partner used by a sale, hold, goods receipt or goods issue is kept. Otherwise it is
     * deleted after the user confirms, and the screen returns to the list.
     */
    public void deletePartner() {
        if (partner == null) {
            return;
        }
        final boolean customer = "CUSTOMER".equals(type);
        // Checked before the dialog is built, so a partner that is in use never reaches the
        // confirmation prompt.
        if (AppDatabase.getInstance(getActivity()).partnerDao.isPartnerInUse(partner)) {
            Toast.makeText(getActivity(), getResources().getString(customer ? R.string.delete_customer_fail : R.string.delete_supplier_fail),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(partner.getName());
        builder.setMessage(customer ? R.string.delete_customer_notice : R.string.delete_supplier_notice);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // partner is a field, so the partner deleted is the one the form holds when OK is
                // tapped.
                AppDatabase.getInstance(getActivity()).partnerDao.deletePartner(partner);
                Toast.makeText(getActivity(), getResources().getString(R.string.delete_partner_success, partner.getName()),
                        Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments that newInstance set, which survive recreation; a fragment
        // without them fails here.
        mode = getArguments().getInt("mode");
        type = getArguments().getString("type");

        View v = inflater.inflate(R.layout.partner_edit_fragment, container, false);
        nameEdit = (EditText) v.findViewById(R.id.partner_name);
        emailEdit = (EditText) v.findViewById(R.id.partner_email);
        addressEdit = (EditText) v.findViewById(R.id.partner_address);
        cityEdit = (EditText) v.findViewById(R.id.partner_city);
        stateEdit = (EditText) v.findViewById(R.id.partner_state);
        countryEdit = (EditText) v.findViewById(R.id.partner_country);
        postalEdit = (EditText) v.findViewById(R.id.partner_postal);
        phoneEdit = (EditText) v.findViewById(R.id.partner_phone);
        faxEdit = (EditText) v.findViewById(R.id.partner_fax);
        return v;
    }

    @Override
    public void onResume() {
        // Loads only once: on later resumes partner is already set, so edits the user typed are
        // not overwritten by populateFields.
        if (mode == 1 && partner == null) {
            partner = ((iReapApplication) getActivity().getApplication()).getSelectedPartner();
            if (partner != null) {
                populateFields();
            }
        } else if (partner == null) {
            partner = new Partner();
            partner.setType(type);
        }
        nameEdit.requestFocus();
        super.onResume();
    }
}
