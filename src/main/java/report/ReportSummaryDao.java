package report;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.ReportSalesSummary;
import com.rallalin.ireap.model.ReportSummary;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes REPORT_SUMMARY rows, the per-month values kept for upload (is_synced 0 until
 * uploaded), and reads the monthly sales aggregates they are built from. Key lookups take
 * (key, year, mon); the sales aggregates take (mon, year), with mon 1 to 12.
 */
public class ReportSummaryDao {

    private final SQLiteDatabase database;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    public ReportSummaryDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The row for this key, year and month (0, 0 for the store rows), or null.
     */
    public ReportSummary findReportSummary(String key, int year, int mon) {
        List<ReportSummary> rows = query("SELECT * FROM " + ReportSummary.TABLE_NAME + " WHERE key_report = ? AND year = ? AND mon = ? ORDER BY id",
                new String[] { key, String.valueOf(year), String.valueOf(mon) });
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Rows not uploaded yet.
     */
    public List<ReportSummary> getPendingSummaries() {
        return query("SELECT * FROM " + ReportSummary.TABLE_NAME + " WHERE is_synced = ? ORDER BY id", new String[] { "0" });
    }

    /**
     * The new row id is set on the summary.
     */
    public void insertReportSummary(ReportSummary summary) {
        long id = database.insert(ReportSummary.TABLE_NAME, null, summary.getValue());
        Log.v(getClass().getName(), "ReportSummary row inserted, last ID: " + id);
        summary.setId((int) id);
    }

    public void updateReportSummary(ReportSummary summary) {
        int rows = database.update(ReportSummary.TABLE_NAME, summary.getValue(), "id=?", new String[] { String.valueOf(summary.getId()) });
        Log.v(getClass().getName(), "num of row affected: " + rows);
    }

    public void deleteById(int id) {
        database.delete(ReportSummary.TABLE_NAME, "id=?", new String[] { String.valueOf(id) });
    }

    /**
     * Total amount of the documents of type "SALES" dated in that month, or null when the month
     * has none.
     */
    public ReportSalesSummary getSalesSummary(int mon, int year) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT count(*) as num, sum(totalamount) as total FROM SALES WHERE type = ? AND docdate >= ? AND docdate <= ?",
                    monthArgs(mon, year));
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex("num")) > 0) {
                ReportSalesSummary summary = new ReportSalesSummary();
                summary.setAmount(cursor.getDouble(cursor.getColumnIndex("total")));
                return summary;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Number of documents of type "SALES" dated in that month.
     */
    public int countSalesTransactions(int mon, int year) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT count(*) as num FROM SALES WHERE type = ? AND docdate >= ? AND docdate <= ?",
                    monthArgs(mon, year));
            if (cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex("num"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * docdate is yyyy-MM-dd text, so the first and the 31st of the month bound it as strings.
     */
    private String[] monthArgs(int mon, int year) {
        return new String[] { "SALES",
                String.format(Locale.US, "%04d-%02d-01", year, mon),
                String.format(Locale.US, "%04d-%02d-31", year, mon) };
    }

    private List<ReportSummary> query(String sql, String[] args) {
        List<ReportSummary> rows = new ArrayList<ReportSummary>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                ReportSummary rs = new ReportSummary();
                rs.setId(cursor.getInt(cursor.getColumnIndex("id")));
                rs.setKeyReport(cursor.getString(cursor.getColumnIndex("key_report")));
                rs.setValueReportString(cursor.getString(cursor.getColumnIndex("value_report_string")));
                rs.setValueReportNumber(cursor.getLong(cursor.getColumnIndex("value_report_number")));
                rs.setMon(cursor.getInt(cursor.getColumnIndex("mon")));
                rs.setYear(cursor.getInt(cursor.getColumnIndex("year")));
                rs.setSynced(cursor.getInt(cursor.getColumnIndex("is_synced")) == 1);
                String lastSync = cursor.getString(cursor.getColumnIndex("last_sync_date"));
                if (lastSync != null) {
                    try {
                        rs.setLastSyncDate(dateFormat.parse(lastSync));
                    } catch (ParseException e) {
                        Log.e(getClass().getName(), "error parsing last sync date " + lastSync);
                    }
                }
                rows.add(rs);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

}
