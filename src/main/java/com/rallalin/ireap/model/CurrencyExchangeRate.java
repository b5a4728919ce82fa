package com.rallalin.ireap.model;

import com.google.gson.annotations.Expose;

/**
 * One entry of the Remote Config list "currency_exchange_rate": the value of one unit of a
 * currency in IDR. Read through the app's Gson, which reads only @Expose fields.
 */
public class CurrencyExchangeRate {

    @Expose
    private String currency;
    @Expose
    private double value;

    public String getCurrency() {
        return currency;
    }

    public double getValue() {
        return value;
    }

}
