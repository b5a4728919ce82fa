/*
 * Models one payment made against a sale by cash, card or voucher, with the amount due, the amount
 * paid and the change. getValue maps it to a database row but leaves out the id and the linked
 * Sales, so the caller must add any sale reference itself.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

public class Payment {
    public static final String TABLE_NAME = "PAYMENT";
    public static final String TYPE_CASH = "CASH";
    public static final String TYPE_CARD = "CARD";
    public static final String TYPE_VOUCHER = "VOUCHER";

    private int id;
    private Sales sales;
    /**
     * Defaults to cash, so a payment whose type is never set is saved as CASH.
     */
    private String type = TYPE_CASH;        // CASH, CARD, VOUCHER
    /**
     * cardno starts empty while cardname starts null, and getValue passes either one on unchanged.
     */
    private String cardno = "";
    private String cardname;
    private double amount;
    private double changes;
    private double paid;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getCardname() {
        return cardname;
    }

    public void setCardname(String cardname) {
        this.cardname = cardname;
    }

    public String getCardno() {
        return cardno;
    }

    public void setCardno(String cardno) {
        this.cardno = cardno;
    }

    public double getChanges() {
        return changes;
    }

    public void setChanges(double changes) {
        this.changes = changes;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getPaid() {
        return paid;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }

    public Sales getSales() {
        return sales;
    }

    public void setSales(Sales sales) {
        this.sales = sales;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The column names must match the PAYMENT table. Neither id nor the sale is written here.
     */
    public ContentValues getValue(){
        ContentValues value = new ContentValues();
        value.put("type", getType());
        value.put("cardno", getCardno());
        value.put("cardname", getCardname());
        value.put("amount", getAmount());
        value.put("changes", getChanges());
        value.put("paid", getPaid());
        return value;
    }


}
