package app.partner;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.Partner;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes PARTNER rows: customers (type "CUSTOMER") and suppliers (type "SUPPLIER").
 * Sales, holds, goods receipts and goods issues refer to a partner through partner_id.
 */
public class PartnerDao {

    private final SQLiteDatabase database;

    public PartnerDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Returns null when no partner has this id; a document without partner reads its NULL
     * partner_id as 0, which matches no row.
     */
    public Partner findPartnerById(int id) {
        List<Partner> partners = query("SELECT * FROM " + Partner.TABLE_NAME + " WHERE id = ?", new String[] { String.valueOf(id) });
        return partners.isEmpty() ? null : partners.get(0);
    }

    /**
     * First partner of the given type with exactly this name, or null.
     */
    public Partner findPartner(String name, String type) {
        List<Partner> partners = query("SELECT * FROM " + Partner.TABLE_NAME + " WHERE name = ? AND type = ? ORDER BY id", new String[] { name, type });
        return partners.isEmpty() ? null : partners.get(0);
    }

    /**
     * Partners of one type by name, ignoring case. Never null.
     */
    public List<Partner> getPartnersByType(String type) {
        return query("SELECT * FROM " + Partner.TABLE_NAME + " WHERE type = ? ORDER BY name COLLATE NOCASE ASC", new String[] { type });
    }

    /**
     * Every partner of both types, by id.
     */
    public List<Partner> queryPartners() {
        return query("SELECT * FROM " + Partner.TABLE_NAME + " ORDER BY id", null);
    }

    public boolean hasCustomer() {
        return exists("SELECT id FROM " + Partner.TABLE_NAME + " WHERE type = ? LIMIT 1", new String[] { "CUSTOMER" });
    }

    public boolean hasSupplier() {
        return exists("SELECT id FROM " + Partner.TABLE_NAME + " WHERE type = ? LIMIT 1", new String[] { "SUPPLIER" });
    }

    /**
     * A partner is in use while a sale, a held sale, a goods receipt or a goods issue refers to it.
     */
    public boolean isPartnerInUse(Partner partner) {
        String[] args = new String[] { String.valueOf(partner.getId()) };
        return exists("SELECT id FROM SALES WHERE partner_id = ? LIMIT 1", args)
                || exists("SELECT id FROM HOLD WHERE partner_id = ? LIMIT 1", args)
                || exists("SELECT id FROM GR WHERE partner_id = ? LIMIT 1", args)
                || exists("SELECT id FROM GI WHERE partner_id = ? LIMIT 1", args);
    }

    /**
     * Inserts a new partner (id 0) and sets its new id; otherwise updates the row with its id.
     */
    public void savePartner(Partner partner) {
        if (partner.getId() == 0) {
            long id = database.insert(Partner.TABLE_NAME, null, partner.getValue());
            Log.v(getClass().getName(), "Partner row inserted, last ID: " + id);
            partner.setId((int) id);
        } else {
            int rows = database.update(Partner.TABLE_NAME, partner.getValue(), "id=?", new String[] { String.valueOf(partner.getId()) });
            Log.v(getClass().getName(), "num of row affected: " + rows);
        }
    }

    public void deletePartner(Partner partner) {
        database.delete(Partner.TABLE_NAME, "id=?", new String[] { String.valueOf(partner.getId()) });
    }

    private boolean exists(String sql, String[] args) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private List<Partner> query(String sql, String[] args) {
        List<Partner> partners = new ArrayList<Partner>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                Partner p = new Partner();
                p.setId(cursor.getInt(cursor.getColumnIndex("id")));
                p.setEmail(cursor.getString(cursor.getColumnIndex("email")));
                p.setName(cursor.getString(cursor.getColumnIndex("name")));
                p.setType(cursor.getString(cursor.getColumnIndex("type")));
                p.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                p.setCity(cursor.getString(cursor.getColumnIndex("city")));
                p.setState(cursor.getString(cursor.getColumnIndex("state")));
                p.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                p.setPostal(cursor.getString(cursor.getColumnIndex("postal")));
                p.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
                p.setFax(cursor.getString(cursor.getColumnIndex("fax")));
                partners.add(p);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return partners;
    }

}
