/*
 * Models one stock item with retail and wholesale prices, cost, quantity, tax and a category, and
 * turns it into ContentValues for the ARTICLE table. The price lookups pick the promotional price
 * over the regular one whenever the promotional value is nonzero, for both the retail pair and the
 * wholesale pair. Both getValue and dump read the category's id, so a category has to be set
 * before either is called. The row id and updateTime are kept on the object but are not written by
 * getValue.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Article {

    public static final String TABLE_NAME = "ARTICLE";
    public static final double TAX_PERCENT = 0; // percent = 0%
    /**
     * These are two distinct int codes, 0 and 1, named for the retail price and the wholesale
     * price.
     */
    public static final int RETAIL_PRICE = 0;
    public static final int WHOLESALE_PRICE = 1;
    private int id;
    private String itemCode;
    private String description;
    private String currency;
    private String uom;
    private double normalPrice;
    private double promoPrice;
    private double wholesalePrice;
    private double wholesalePromoPrice;
    private double quantity;
    private double cost;
    private String note;
    private Category category;
    private double tax;
    private boolean nonStock = false;


    private Date updateTime;
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



    /**
     * The no-argument constructor sets only note, uom and nonStock. Text fields such as itemCode
     * stay null, and all numbers start at 0 as Java defaults.
     */
    public Article() {
        note = "";
        uom = "";
        nonStock = false;
    }

    /**
     * Creates an item with a regular price and explicitly zeroes promo, wholesale, cost, quantity
     * and tax. The effective prices therefore fall back to normalPrice and to wholesalePrice,
     * which is 0.
     */
    public Article(String itemCode, String description, String currency, double normalPrice) {
        this.itemCode = itemCode;
        this.description = description;
        this.currency = currency;
        this.normalPrice = normalPrice;
        this.promoPrice = 0;
        wholesalePrice = 0;
        wholesalePromoPrice=0;
        this.cost = 0;
        this.quantity = 0;
        this.tax = 0;
        this.uom = "";
        this.note = "";
        this.nonStock = false;
    }

    /**
     * Logs every persisted field at verbose level under the class name. It throws a
     * NullPointerException if no category is set, since it reads the category id.
     */
    public void dump() {
        Log.v(getClass().getName(), "itemcode: " + getItemCode());
        Log.v(getClass().getName(), "description: " + getDescription());
        Log.v(getClass().getName(), "uom: " + getUom());
        Log.v(getClass().getName(), "currency: " + getCurrency());
        Log.v(getClass().getName(), "normalprice: " + getNormalPrice());
        Log.v(getClass().getName(), "promoprice: " + getPromoPrice());
        Log.v(getClass().getName(), "wholesaleprice: " + getWholesalePrice());
        Log.v(getClass().getName(), "wholesalepromoprice: " + getWholesalePromoPrice());
        Log.v(getClass().getName(), "cost: " + getCost());
        Log.v(getClass().getName(), "note: " + getNote());
        Log.v(getClass().getName(), "quantity: " + getQuantity());
        Log.v(getClass().getName(), "category_id: " + getCategory().getId());
        Log.v(getClass().getName(), "tax: " + getTax());
        Log.v(getClass().getName(), "nonstock: " + isNonStock());
    }

    public Category getCategory() {
        return category;
    }

    public double getCost() {
        return cost;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns promoPrice whenever it is not exactly 0, else normalPrice: normal 10000 with promo
     * 8500 gives 8500, and with promo 0 gives 10000. Any nonzero promo wins, even one above the
     * normal price.
     */
    public double getEffectivePrice() {
        if (promoPrice != 0) {
            return promoPrice;
        } else {
            return normalPrice;
        }
    }

    /**
     * The wholesale pair follows the same rule: wholesale 9000 with promo 0 gives 9000, and with
     * promo 8000 gives 8000.
     */
    public double getEffectiveWholesalePrice() {
        if (wholesalePromoPrice != 0) {
            return wholesalePromoPrice;
        } else {
            return wholesalePrice;
        }
    }

    public int getId() {
        return id;
    }

    public String getItemCode() {
        return itemCode;
    }

    public double getNormalPrice() {
        return normalPrice;
    }

    public String getNote() {
        return note;
    }

    public double getPromoPrice() {
        return promoPrice;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getTax() {
        return tax;
    }

    public String getUom() {
        return uom;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    /**
     * The keys are the ARTICLE column names. The category is stored by its id as category_id, and
     * nonStock is put as a boolean value.
     */
    public ContentValues getValue() {
        ContentValues cv = new ContentValues();

        cv.put("itemcode", getItemCode());
        cv.put("description", getDescription());
        cv.put("uom", getUom());
        cv.put("currency", getCurrency());
        cv.put("normalprice", getNormalPrice());
        cv.put("promoprice", getPromoPrice());
        cv.put("wholesaleprice", getWholesalePrice());
        cv.put("wholesalepromoprice", getWholesalePromoPrice());
        cv.put("cost", getCost());
        cv.put("note", getNote());
        cv.put("quantity", getQuantity());
        // Needs a non-null category; otherwise this line throws.
        cv.put("category_id", getCategory().getId());
        cv.put("tax", getTax());
        cv.put("nonstock", isNonStock());

        return cv;
    }

    public double getWholesalePrice() {
        return wholesalePrice;
    }

    public double getWholesalePromoPrice() {
        return wholesalePromoPrice;
    }

    public boolean isNonStock() {
        return nonStock;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    public void setNonStock(boolean nonStock) {
        this.nonStock = nonStock;
    }

    public void setNormalPrice(double normalPrice) {
        this.normalPrice = normalPrice;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPromoPrice(double promoPrice) {
        this.promoPrice = promoPrice;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setWholesalePrice(double wholesalePrice) {
        this.wholesalePrice = wholesalePrice;
    }

    public void setWholesalePromoPrice(double wholesalePromoPrice) {
        this.wholesalePromoPrice = wholesalePromoPrice;
    }

}
