/*
 * Wraps one open SQLiteDatabase handle for the account table, and each method runs one query,
 * insert, update or delete. Queries close their cursor in a finally block, so it is released even
 * when reading throws. Rows are matched by the account's integer id, which insert fills in, so
 * update, isDefault and delete need an account that is already stored.
 */
package account;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.Account;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes ACCOUNT rows: the cash and bank accounts payments are booked on. An account
 * with cashdef or carddef set is the default for cash or card payments.
 */
public class AccountDao {

    /**
     * Every method shares this handle, and the DAO never opens or closes it, so the caller must
     * keep it open while the DAO is in use.
     */
    private final SQLiteDatabase database;

    public AccountDao(SQLiteDatabase database) {
        this.database = database;
    }

    public boolean hasAccounts() {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT id FROM " + Account.TABLE_NAME + " LIMIT 1", null);
            // LIMIT 1 keeps the count at 0 or 1, so only whether any row exists is checked.
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Accounts by name, ignoring case.
     */
    public List<Account> getAll() {
        List<Account> accounts = new ArrayList<Account>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT * FROM " + Account.TABLE_NAME + " ORDER BY name COLLATE NOCASE ASC", null);
            // Every listed column of each row is copied onto a new Account; an empty table gives
            // an empty list, never null.
            while (cursor.moveToNext()) {
                Account a = new Account();
                a.setId(cursor.getInt(cursor.getColumnIndex("id")));
                a.setName(cursor.getString(cursor.getColumnIndex("name")));
                a.setNo(cursor.getString(cursor.getColumnIndex("no")));
                a.setCashDef(cursor.getInt(cursor.getColumnIndex("cashdef")));
                a.setCardDef(cursor.getInt(cursor.getColumnIndex("carddef")));
                a.setBalance(cursor.getDouble(cursor.getColumnIndex("balance")));
                accounts.add(a);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accounts;
    }

    /**
     * The new row id is set on the account.
     */
    public void insert(Account account) {
        // SQLiteDatabase.insert returns the new rowid, or -1 when the insert fails; that value is
        // narrowed to int and stored on the account as is.
        long id = database.insert(Account.TABLE_NAME, null, account.getValue());
        Log.v(getClass().getName(), "Account row inserted, last ID: " + id);
        account.setId((int) id);
    }

    public void update(Account account) {
        database.update(Account.TABLE_NAME, account.getValue(), "id=?", new String[] { String.valueOf(account.getId()) });
    }

    /**
     * True when the stored row is the default cash or card account.
     */
    public boolean isDefault(Account account) {
        Cursor cursor = null;
        try {
            // Both conditions must hold: a row with this id whose cashdef or carddef is 1. An id
            // that is not in the table gives false.
            cursor = database.rawQuery("SELECT id FROM " + Account.TABLE_NAME + " WHERE id = ? AND (cashdef = 1 OR carddef = 1)",
                    new String[] { String.valueOf(account.getId()) });
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void delete(Account account) {
        database.delete(Account.TABLE_NAME, "id=?", new String[] { String.valueOf(account.getId()) });
    }

}
