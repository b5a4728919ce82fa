/*
 * Maps an inventory balance row to INVBAL columns through getValue, and writes it as one
 * pipe-delimited export line. printCSVHeader and printCSVContent list the same seven columns in
 * the same order, each line ending in a newline. getValue needs the article and both dates. The
 * export allows a missing article and missing dates, writing a placeholder or an empty column for
 * them.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the INVBAL table: the stock change of one article in one month. mon runs 1 to 12;
 * mon 0 holds the opening balance. getValue never writes id, so updates match rows by getId().
 */
public class InvBalance {

    /**
     * Column separator of the export. Pipes inside an item code are turned into "-" so the column
     * count stays at seven.
     */
    private static final String delim = "|";
    private static final String linebreak = "\n";

    private int id;
    private int mon;
    private int year;
    private Article article;
    private double quantity;
    private Date docDate;
    private Date createTime;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * docdate is written to the day and createtime to the second, in the default time zone.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public InvBalance() {
    }

    /**
     * Leaves id at 0 and createTime null, so setCreateTime must be called before getValue.
     */
    public InvBalance(Article article, int mon, int year, Date docDate, double quantity) {
        this.article = article;
        this.mon = mon;
        this.year = year;
        this.docDate = docDate;
        this.quantity = quantity;
    }

    /**
     * Column order must match printCSVContent.
     */
    public static String printCSVHeader() {
        StringBuffer line = new StringBuffer();

        line.append("id").append(delim);
        line.append("mon").append(delim);
        line.append("year").append(delim);
        line.append("itemcode").append(delim);
        line.append("quantity").append(delim);
        line.append("docdate").append(delim);
        line.append("createtime").append(linebreak);

        return line.toString();
    }

    public Article getArticle() {
        return article;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getDocDate() {
        return docDate;
    }

    public int getId() {
        return id;
    }

    public int getMon() {
        return mon;
    }

    public double getQuantity() {
        return quantity;
    }

    public int getYear() {
        return year;
    }

    /**
     * Needs the article, docDate and createTime set.
     */
    public ContentValues getValue() {
        ContentValues value = new ContentValues();

        value.put("mon", getMon());
        value.put("year", getYear());
        value.put("article_id", getArticle().getId());
        value.put("quantity", getQuantity());
        value.put("docdate", dateFormat.format(getDocDate()));
        value.put("createtime", dateTimeFormat.format(getCreateTime()));

        return value;
    }

    /**
     * The item code stands in for article_id, as in the document line exports.
     */
    public String printCSVContent() {
        String itemcode = "Undefined";

        // With no article or an empty item code the column reads "Undefined". A code of only
        // spaces passes this check and trims to an empty column.
        if (getArticle() != null && !getArticle().getItemCode().isEmpty()) {
            // Example: " AB|1\n" trims to "AB|1" and becomes "AB-1".
            itemcode = getArticle().getItemCode().trim().replace("\n", "").replace("\r", "").replace(delim, "-");
        }

        StringBuffer line = new StringBuffer();

        line.append(getId()).append(delim);
        line.append(getMon()).append(delim);
        line.append(getYear()).append(delim);
        line.append(itemcode).append(delim);
        // Printed with Double's text form, so 5 becomes "5.0".
        line.append(getQuantity()).append(delim);
        // A missing date gives an empty column instead of the exception getValue would raise.
        line.append(getDocDate() == null ? "" : dateFormat.format(getDocDate())).append(delim);
        line.append(getCreateTime() == null ? "" : dateTimeFormat.format(getCreateTime())).append(linebreak);

        return line.toString();
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMon(int mon) {
        this.mon = mon;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setYear(int year) {
        this.year = year;
    }

}
