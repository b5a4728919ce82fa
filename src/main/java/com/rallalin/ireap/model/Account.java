/*
 * Holds one account row in memory and turns it into ContentValues for the ACCOUNT table. Callers
 * fill it through setters and read it through getters, and getValue maps each field except the id
 * to its column name.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

public class Account {

    public static final String TABLE_NAME = "ACCOUNT";
    private int id;
    private String name;
    private String no;
    private int cashdef;
    private int carddef;
    private double balance;

    public Account() {
        // Starts the account number as an empty string, so getValue writes that rather than null
        // when no number was set.
        no = "";
    }

    public double getBalance() {
        return balance;
    }

    public int getCardDef() {
        return carddef;
    }

    public int getCashDef() {
        return cashdef;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNo() {
        return no;
    }

    /**
     * The id is not put, so the map carries only the column data.
     */
    public ContentValues getValue() {
        ContentValues cv = new ContentValues();

        cv.put("name", getName());
        cv.put("no", getNo());
        cv.put("cashdef", getCashDef());
        cv.put("carddef", getCardDef());
        cv.put("balance", getBalance());

        return cv;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }


    public void setCardDef(int carddef) {
        this.carddef = carddef;
    }

    public void setCashDef(int cashdef) {
        this.cashdef = cashdef;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNo(String no) {
        this.no = no;
    }


}
