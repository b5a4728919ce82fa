package app.category;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireap.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes CATEGORY rows. Article rows point at a category through category_id.
 */
public class CategoryDao {

    private final SQLiteDatabase database;

    public CategoryDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * All categories by name, ignoring case. Returns an empty list when there are none.
     */
    public List<Category> findAll() {
        List<Category> categories = new ArrayList<Category>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT id, name FROM " + Category.TABLE_NAME + " ORDER BY name COLLATE NOCASE ASC", null);
            while (cursor.moveToNext()) {
                categories.add(read(cursor));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return categories;
    }

    /**
     * Exact match on the name. Returns null when no category has it.
     */
    public Category findByName(String name) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT id, name FROM " + Category.TABLE_NAME + " WHERE name = ?", new String[] { name });
            if (cursor.moveToFirst()) {
                return read(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public boolean hasCategories() {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT id FROM " + Category.TABLE_NAME + " LIMIT 1", null);
            return cursor.getCount() > 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * The new row id is set on the category, so an article saved next can refer to it. A failed
     * insert (for example a duplicate name) gives -1.
     */
    public void insert(Category category) {
        long id = database.insert(Category.TABLE_NAME, null, category.getValue());
        Log.v(getClass().getName(), "Category row inserted, last ID: " + id);
        category.setId((int) id);
    }

    public void update(Category category) {
        int rows = database.update(Category.TABLE_NAME, category.getValue(), "id=?", new String[] { String.valueOf(category.getId()) });
        Log.v(getClass().getName(), "num of row affected: " + rows);
    }

    public void delete(Category category) {
        database.delete(Category.TABLE_NAME, "id=?", new String[] { String.valueOf(category.getId()) });
    }

    /**
     * A category can be deleted only while no article belongs to it.
     */
    public boolean canDelete(Category category) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT id FROM ARTICLE WHERE category_id = ? LIMIT 1", new String[] { String.valueOf(category.getId()) });
            return cursor.getCount() == 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Category read(Cursor cursor) {
        Category category = new Category();
        category.setId(cursor.getInt(cursor.getColumnIndex("id")));
        category.setName(cursor.getString(cursor.getColumnIndex("name")));
        return category;
    }

}
