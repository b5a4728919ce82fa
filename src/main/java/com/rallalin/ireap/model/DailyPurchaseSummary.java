package com.rallalin.ireap.model;

import java.util.Date;

/**
 * Goods-receipt totals for one date, or for one document of that date when info holds its number.
 * cost is the sum of quantity x cost over the lines.
 */
public class DailyPurchaseSummary {

    private Date date;
    private String info;
    private int numOfTrans;
    private double quantity;
    private double amount;
    private double cost;

    public double getAmount() {
        return amount;
    }

    public double getCost() {
        return cost;
    }

    public Date getDate() {
        return date;
    }

    public String getInfo() {
        return info;
    }

    public int getNumOfTrans() {
        return numOfTrans;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setNumOfTrans(int numOfTrans) {
        this.numOfTrans = numOfTrans;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

}
