/*
 * Holds one customer's aggregated sales over a date range. The name and partner id identify the
 * customer, and the transaction count, total amount and total quantity are the figures. It only
 * stores values set by its caller and derives nothing itself.
 */
package com.rallalin.ireap.model;

import java.util.Date;

public class CustomerSalesSummary {
    private String name;
    private int partner_id;
    /**
     * The two dates bound the period the figures cover; both are null until set.
     */
    private Date startDate;
    private Date endDate;
    private int numOfTrans;
    private double amount;
    private double quantity;

    public double getAmount() {
        return amount;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getName() {
        return name;
    }

    public int getNumOfTrans() {
        return numOfTrans;
    }

    public int getPartner_id() {
        return partner_id;
    }

    public double getQuantity() {
        return quantity;
    }


    public Date getStartDate() {
        return startDate;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumOfTrans(int numOfTrans) {
        this.numOfTrans = numOfTrans;
    }

    public void setPartner_id(int partner_id) {
        this.partner_id = partner_id;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }


}
