/*
 * Carries one category's summed sales amount and quantity for the period from startDate to
 * endDate, plus the colour used to draw it. Every member is a plain field or its accessor.
 */
package com.rallalin.ireap.model;

import java.util.Date;

/**
 * Sales of one category over a date range. color is the chart colour the report assigns.
 */
public class SalesCategorySummary {

    private String name;
    private double amount;
    /**
     * A double, so fractional unit counts add up without rounding.
     */
    private double quantity;
    /**
     * Both dates are held as given; nothing here checks that startDate comes before endDate.
     */
    private Date startDate;
    private Date endDate;
    private int color;

    public double getAmount() {
        return amount;
    }

    public int getColor() {
        return color;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getName() {
        return name;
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

    public void setColor(int color) {
        this.color = color;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

}
