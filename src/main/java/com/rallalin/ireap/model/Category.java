package com.rallalin.ireap.model;

import android.content.ContentValues;

/**
 * One row of the CATEGORY table. getValue never writes id, so the id column is left to the
 * database on insert.
 */
public class Category {

    public static final String TABLE_NAME = "CATEGORY";
    private int id;
    private String name;

    public Category() {
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Column values for CATEGORY, without id.
     */
    public ContentValues getValue() {
        ContentValues cv = new ContentValues();

        cv.put("name", getName());

        return cv;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

}
