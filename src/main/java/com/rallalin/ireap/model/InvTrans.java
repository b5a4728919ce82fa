/*
 * Maps a stock movement to INVTRANS columns through getValue, and writes it as one pipe-delimited
 * export line whose ten columns follow the order of printCSVHeader. The constructor takes the
 * document identity, article and quantity. Cost and costing method are set afterwards with their
 * setters. getValue and printCSVContent write the same fallback "S" when no method is set, so a
 * stored row and its export agree. Both need docDate set; only the export allows a null article or
 * createTime.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One row of the INVTRANS table: the stock movement of one document line. The quantity is signed,
 * so sales and issues carry negative values and receipts positive ones. getValue never writes id.
 */
public class InvTrans {

    /**
     * Column separator of the export. Pipes inside item codes are replaced by "-" so each line
     * keeps ten columns.
     */
    private static final String delim = "|";
    private static final String linebreak = "\n";

    private int id;
    private String transType;
    private Date docDate;
    private String docNum;
    private int lineNo;
    private Article article;
    private double quantity;
    /**
     * Stays 0 until setCost is called, since the constructor doesn't take a cost.
     */
    private double cost;
    private String method;
    private Date createTime;

    /**
     * Each instance has its own formatters, since SimpleDateFormat must not be used by several
     * threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public InvTrans() {
    }

    /**
     * Leaves id at 0, cost at 0, and method and createTime null. createTime has to be set before
     * getValue.
     */
    public InvTrans(String transType, Date docDate, String docNum, int lineNo, Article article, double quantity) {
        this.transType = transType;
        this.docDate = docDate;
        this.docNum = docNum;
        this.lineNo = lineNo;
        this.article = article;
        this.quantity = quantity;
    }

    /**
     * Column order must match printCSVContent.
     */
    public static String printCSVHeader() {
        StringBuffer line = new StringBuffer();

        line.append("id").append(delim);
        line.append("transtype").append(delim);
        line.append("docdate").append(delim);
        line.append("docnum").append(delim);
        line.append("lineno").append(delim);
        line.append("itemcode").append(delim);
        line.append("quantity").append(delim);
        line.append("cost").append(delim);
        line.append("cmethod").append(delim);
        line.append("createtime").append(linebreak);

        return line.toString();
    }

    public Article getArticle() {
        return article;
    }

    public double getCost() {
        return cost;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getDocDate() {
        return docDate;
    }

    public String getDocNum() {
        return docNum;
    }

    public int getId() {
        return id;
    }

    public int getLineNo() {
        return lineNo;
    }

    public String getMethod() {
        return method;
    }

    public double getQuantity() {
        return quantity;
    }

    public String getTransType() {
        return transType;
    }

    /**
     * Needs the article, docDate and createTime set. A missing method is stored as "S", the
     * column default.
     */
    public ContentValues getValue() {
        ContentValues value = new ContentValues();

        value.put("transtype", getTransType());
        value.put("docdate", dateFormat.format(getDocDate()));
        value.put("docnum", getDocNum());
        value.put("lineno", getLineNo());
        value.put("article_id", getArticle().getId());
        value.put("quantity", getQuantity());
        value.put("cost", getCost());
        value.put("cmethod", getMethod() == null ? "S" : getMethod());
        value.put("createtime", dateTimeFormat.format(getCreateTime()));

        return value;
    }

    /**
     * The item code stands in for article_id, as in the document line exports.
     */
    public String printCSVContent() {
        String itemcode = "Undefined";

        // With no article or an empty item code the column reads "Undefined". A code of only
        // spaces trims to an empty column.
        if (getArticle() != null && !getArticle().getItemCode().isEmpty()) {
            // Example: "X|9\r\n" trims to "X|9" and is written as "X-9".
            itemcode = getArticle().getItemCode().trim().replace("\n", "").replace("\r", "").replace(delim, "-");
        }

        StringBuffer line = new StringBuffer();

        line.append(getId()).append(delim);
        // A null transType or docNum is appended as the text "null".
        line.append(getTransType()).append(delim);
        // docDate is formatted without a null check, so it must be set for the export too.
        line.append(dateFormat.format(getDocDate())).append(delim);
        line.append(getDocNum()).append(delim);
        line.append(getLineNo()).append(delim);
        line.append(itemcode).append(delim);
        // The signed quantity is printed as a double, so an issue of 3 units reads "-3.0".
        line.append(getQuantity()).append(delim);
        line.append(getCost()).append(delim);
        // Uses the same "S" substitution as getValue, so the export matches the stored cmethod.
        line.append(getMethod() == null ? "S" : getMethod()).append(delim);
        // A missing createTime gives an empty last column.
        line.append(getCreateTime() == null ? "" : dateTimeFormat.format(getCreateTime())).append(linebreak);

        return line.toString();
    }

    public void setArticle(Article article) {
        this.article = article;
    }

    public void setCost(double cost) {
        this.cost = cost;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setDocDate(Date docDate) {
        this.docDate = docDate;
    }

    public void setDocNum(String docNum) {
        this.docNum = docNum;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLineNo(int lineNo) {
        this.lineNo = lineNo;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

}
