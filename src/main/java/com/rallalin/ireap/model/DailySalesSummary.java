/*
 * Holds one day's sales figures as set by its caller: transaction count, quantity, gross amount,
 * net amount and cost, with profit derived from them.
 */
package com.rallalin.ireap.model;

import java.util.Date;

public class DailySalesSummary {

    private Date date;
    private int numOfTrans;
    private double quantity;
    private double amount;
    private double cost;
    private double netAmount;


    public double getAmount() {
        return amount;
    }

    public double getCost() {
        return cost;
    }

    public Date getDate() {
        return date;
    }

    public double getNetAmount() {
        return netAmount;
    }

    public int getNumOfTrans() {
        return numOfTrans;
    }

    /**
     * Profit uses the net amount, not the gross amount: net 900 and cost 600 give 300, whatever
     * amount holds. The result is negative when cost exceeds net.
     */
    public double getProfit() {
        return netAmount - cost;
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

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    public void setNumOfTrans(int numOfTrans) {
        this.numOfTrans = numOfTrans;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }


}
