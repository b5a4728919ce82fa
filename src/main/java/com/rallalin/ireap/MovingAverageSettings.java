package com.rallalin.ireap;

/**
 * Process-wide settings read by the models and DAOs: the device label (ANDROID_ID), the number of
 * amount digits (period, the BigDecimal scale for money), the number of quantity digits (lag) and
 * the costing method ("Moving Average" or "Standard"). iReapApplication fills them from the
 * preferences; initInstance must run before the first getInstance.
 */
public class MovingAverageSettings {

    private static MovingAverageSettings instance;

    private String label;
    private int period = 0;
    private int lag = 0;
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

    public int getLag() {
        return lag;
    }

    public int getPeriod() {
        return period;
    }

    public void setCostingMethod(String costingMethod) {
        this.costingMethod = costingMethod;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLag(int lag) {
        this.lag = lag;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

}
