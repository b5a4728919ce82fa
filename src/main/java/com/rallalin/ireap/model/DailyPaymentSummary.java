/*
 * Sums one day's payments split into cash and card, each with an amount and a count. The totals
 * are computed from the two halves on every call rather than stored.
 */
package com.rallalin.ireap.model;

import java.util.Date;

public class DailyPaymentSummary {
    private Date date;
    private double cashAmount;
    private double cardAmount;
    private int cashCount;
    private int cardCount;

    /**
     * Zeroes both halves, so a summary filled for only one payment method still yields correct
     * totals.
     */
    public DailyPaymentSummary() {
        cardAmount = 0;
        cashAmount = 0;
        cardCount = 0;
        cashCount = 0;
    }

    public double getCardAmount() {
        return cardAmount;
    }

    public int getCardCount() {
        return cardCount;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public int getCashCount() {
        return cashCount;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Cash 3 plus card 2 gives 5 transactions. Likewise, 150.0 cash plus 50.0 card gives a total
     * of 200.0 below.
     */
    public int getNumOfTrans() {
        return cardCount + cashCount;
    }

    public double getTotalAmount() {
        return cardAmount + cashAmount;
    }

    public void setCardAmount(double cardAmount) {
        this.cardAmount = cardAmount;
    }

    public void setCardCount(int cardCount) {
        this.cardCount = cardCount;
    }

    public void setCashAmount(double cashAmount) {
        this.cashAmount = cashAmount;
    }

    public void setCashCount(int cashCount) {
        this.cashCount = cashCount;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
