package com.rallalin.ireap.model;

/**
 * Sales total of one month, as read for the report summary.
 */
public class ReportSalesSummary {

    private double amount;

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

}
