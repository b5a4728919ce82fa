package com.rallalin.ireap;

/**
 * Process-wide settings read by the models and DAOs: the device label (ANDROID_ID), the number of
 * amount digits (the BigDecimal scale for money), the number of quantity digits and
 * the costing method ("Moving Average" or "Standard"). iReapApplication fills them from the
 * preferences; initInstance must run before the first getInstance.
 */
public class MovingAverageSettings {

    private static MovingAverageSettings instance;

    private String label;
    private int amountDigits = 0;
    private int quantityDigits = 0;
    private String costingMethod = "Moving Average";

    private MovingAverageSettings() {
    }

    public static void initInstance() {
        instance = new MovingAverageSettings();
    }

    public static MovingAverageSettings getInstance() {
        return instance;
    }

    public String getCostingMethod() {
        return costingMethod;
    }

    public String getLabel() {
        return label;
    }

    public int getQuantityDigits() {
        return quantityDigits;
    }

    public int getAmountDigits() {
        return amountDigits;
    }

    public void setCostingMethod(String costingMethod) {
        this.costingMethod = costingMethod;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setQuantityDigits(int quantityDigits) {
        this.quantityDigits = quantityDigits;
    }

    public void setAmountDigits(int amountDigits) {
        this.amountDigits = amountDigits;
    }

}
