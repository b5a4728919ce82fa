/*
 * Binds a raw List of Partner objects to partner_list_item rows, reusing recycled row views. The
 * list is held by reference, and setPartners swaps it without notifying, so the caller must call
 * notifyDataSetChanged after it. Item ids are list positions, so callers find the partner through
 * the partner_id label text instead.
 */
package partner.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Partner;

import java.util.List;

/**
 * Customer or supplier rows: name, email, phone and city. The hidden partner_id label holds the
 * partner's id, which the list screens parse to look the partner up. With setShowDuplicates(true)
 * rows whose name occurs more than once are shown in italics.
 */
public class PartnerListAdapter extends BaseAdapter {

    private List partners;
    private iReapApplication app;
    private LayoutInflater inflater;
    private boolean showDuplicates = false;

    public PartnerListAdapter(Context context, iReapApplication app, List partners) {
        this.partners = partners;
        this.app = app;
        this.inflater = LayoutInflater.from(context);
    }

    public void setShowDuplicates(boolean showDuplicates) {
        this.showDuplicates = showDuplicates;
    }

    public void setPartners(List partners) {
        this.partners = partners;
    }

    /**
     * Compares the row's name with every other row, exactly and with case. For example, the names
     * Ann, Bob, Ann mark rows 0 and 2. A null name is never a duplicate, and each row drawn scans
     * the whole list.
     */
    private boolean isDuplicateName(int position) {
        String name = ((Partner) partners.get(position)).getName();
        for (int i = 0; i < partners.size(); i++) {
            if (i != position && name != null && name.equals(((Partner) partners.get(i)).getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getCount() {
        return partners.size();
    }

    @Override
    public Object getItem(int position) {
        return partners.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Partner partner = (Partner) partners.get(position);
        if (view == null) {
            view = inflater.inflate(R.layout.partner_list_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.partner_id)).setText(String.valueOf(partner.getId()));
        TextView name = (TextView) view.findViewById(R.id.partner_name);
        name.setText(partner.getName());
        // Duplicates keep the bold weight and add italics.
        name.setTypeface(null, showDuplicates && isDuplicateName(position) ? Typeface.BOLD_ITALIC : Typeface.BOLD);
        ((TextView) view.findViewById(R.id.partner_email)).setText(partner.getEmail());
        String phone = partner.getPhone() == null ? "" : partner.getPhone();
        String city = partner.getCity() == null ? "" : partner.getCity();
        ((TextView) view.findViewById(R.id.partner_phone)).setText(
                phone.isEmpty() || city.isEmpty() ? phone + city : phone + " - " + city);
        return view;
    }
}
