/*
 * Holds one PARTNER row in memory as plain fields with getters and setters, and turns it into
 * ContentValues keyed by column name for writing to the database. Only getValue holds logic; every
 * other member reads or writes a single field.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

/**
 * One row of the PARTNER table, a customer or a supplier. getValue never writes id.
 */
public class Partner {

    public static final String TABLE_NAME = "PARTNER";

    /**
     * Stays 0 until setId is called, and is never put into the ContentValues, so a write built
     * from getValue carries no key column.
     */
    private int id;
    private String email;
    private String name;
    private String type;
    private String address;
    private String city;
    private String state;
    private String country;
    private String postal;
    private String phone;
    private String fax;

    /**
     * email starts as "" because the column is NOT NULL and callers lower-case it.
     */
    public Partner() {
        email = "";
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getFax() {
        return fax;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPostal() {
        return postal;
    }

    public String getState() {
        return state;
    }

    public String getType() {
        return type;
    }

    /**
     * Column values for PARTNER, without id. A null email is stored as "".
     */
    public ContentValues getValue() {
        // Keys are the PARTNER column names; any field other than email that is null is put as a
        // null value.
        ContentValues cv = new ContentValues();

        // The constructor's "" can be overwritten by setEmail(null), so the null check is repeated
        // here to keep the NOT NULL column filled.
        cv.put("email", getEmail() == null ? "" : getEmail());
        cv.put("name", getName());
        cv.put("type", getType());
        cv.put("address", getAddress());
        cv.put("city", getCity());
        cv.put("state", getState());
        cv.put("country", getCountry());
        cv.put("postal", getPostal());
        cv.put("phone", getPhone());
        cv.put("fax", getFax());

        return cv;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPostal(String postal) {
        this.postal = postal;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setType(String type) {
        this.type = type;
    }

}
