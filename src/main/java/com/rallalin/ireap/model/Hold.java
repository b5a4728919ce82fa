/*
 * Holds a held sale header and the list of its lines. Each Line takes every field from a
 * Sales.Line, and each getValue maps fields to HOLD or HOLDLINE columns. recalculate() rebuilds
 * the header totals from the current lines. getValue writes whatever totals were last set or
 * computed, so it should follow recalculate once the lines are final. docDate and createTime must
 * be set first, since formatting a null date throws.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A sale put on hold: a copy of a Sales header and its lines, stored in HOLD and HOLDLINE until
 * it is picked up again. Totals are rebuilt from the lines by recalculate().
 */
public class Hold {

    /**
     * One held line, a copy of a Sales.Line. The setters store values as given; tax and amount
     * are taken over from the sales line, not recomputed.
     */
    public static class Line {

        /**
         * Back-reference to the owning hold, set by the copy constructor or setHeader. It has no
         * getter and is not written to HOLDLINE.
         */
        private Hold header;
        private int lineNo;
        private Article article;
        private double quantity;
        private double price;
        private int pricetype;
        private double discount;
        private double tax;
        private double amount;
        private String note;

        public Line() {
            // Same as the int default, 0 is the price type a new line starts with.
            this.pricetype = 0;
        }

        /**
         * Copies field by field. The Article reference is shared with the sales line, so changes
         * to that article object show through both lines.
         */
        public Line(Hold header, Sales.Line line) {
            this.header = header;
            this.lineNo = line.getLineNo();
            this.article = line.getArticle();
            this.quantity = line.getQuantity();
            this.price = line.getPrice();
            this.pricetype = line.getPricetype();
            this.discount = line.getDiscount();
            this.tax = line.getTax();
            this.amount = line.getAmount();
            this.note = line.getNote();
        }

        public double getAmount() {
            return amount;
        }

        public Article getArticle() {
            return article;
        }

        public double getDiscount() {
            return discount;
        }

        public int getLineNo() {
            return lineNo;
        }

        public String getNote() {
            return note;
        }

        public double getPrice() {
            return price;
        }

        public int getPricetype() {
            return pricetype;
        }

        public double getQuantity() {
            return quantity;
        }

        public double getTax() {
            return tax;
        }

        /**
         * HOLDLINE values without hold_id, which the repository adds. Needs a non-null article.
         */
        public ContentValues getValue() {
            ContentValues value = new ContentValues();
            value.put("lineno", getLineNo());
            value.put("article_id", getArticle().getId());
            value.put("quantity", getQuantity());
            value.put("price", getPrice());
            value.put("pricetype", getPricetype());
            value.put("discount", getDiscount());
            value.put("tax", getTax());
            value.put("amount", getAmount());
            // A null note is stored as NULL in the column.
            value.put("note", getNote());
            return value;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public void setArticle(Article article) {
            this.article = article;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        public void setHeader(Hold header) {
            this.header = header;
        }

        public void setLineNo(int lineNo) {
            this.lineNo = lineNo;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public void setPricetype(int pricetype) {
            this.pricetype = pricetype;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
        }

        public void setTax(double tax) {
            this.tax = tax;
        }

    }

    private int id;
    private String type;
    private String docNum;
    private Date docDate;
    private String note;
    private double totalQuantity;
    private double grossAmount;
    private double netAmount;
    private double tax;
    private double totalAmount;
    private Partner partner;
    private Date createTime;
    /**
     * Starts empty, and getLines hands out this live list, so lines added through it are seen by
     * recalculate and by the repository that writes HOLDLINE.
     */
    private List<Line> lines = new ArrayList<Line>();

    /**
     * Each instance has its own formatters, since SimpleDateFormat must not be used by several
     * threads at once.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Dates are written as yyyy-MM-dd and createtime down to the second, both in the default time
     * zone.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public Hold() {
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

    public List<Line> getLines() {
        return lines;
    }

    public Partner getPartner() {
        return partner;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    public double getTotalQuantity() {
        return totalQuantity;
    }

    /**
     * HOLD values without id. docDate and createTime must be set. partner_id is left out when
     * there is no partner.
     */
    public ContentValues getValue() {
        ContentValues value = new ContentValues();

        value.put("type", type);
        value.put("docnum", docNum);
        value.put("docdate", dateFormat.format(docDate));
        value.put("note", note);
        value.put("totalquantity", totalQuantity);
        value.put("grossamount", grossAmount);
        value.put("netamount", netAmount);
        value.put("tax", tax);
        value.put("totalamount", totalAmount);
        value.put("createtime", dateTimeFormat.format(createTime));

        // With no partner the key is absent. An insert then leaves partner_id to the table's
        // default, and an update leaves the stored value as it was.
        if (partner != null)
            value.put("partner_id", partner.getId());

        return value;
    }

    /**
     * Totals are summed from the line fields as Sales.recalculate does: netAmount is amount minus
     * tax and grossAmount is net plus discounts.
     */
    public void recalculate() {
        // Every total is reset first, so repeated calls don't add up twice. An empty line list
        // leaves all totals at zero.
        this.totalQuantity = 0;
        this.grossAmount = 0;
        this.netAmount = 0;
        this.tax = 0;
        this.totalAmount = 0;
        // The discount sum is kept only for the gross figure below; it is not stored on the
        // header.
        double discount = 0;

        for (Line line : lines) {
            this.totalQuantity += line.getQuantity();
            discount += line.getDiscount();
            this.totalAmount += line.getAmount();
            this.tax += line.getTax();
        }

        // Example: lines (amount 110, tax 10, discount 5) and (amount 55, tax 5, discount 0) give
        // totalAmount 165 and tax 15. Net is then 165 - 15 = 150 and gross is 150 + 5 = 155.
        this.netAmount = this.totalAmount - this.tax;
        this.grossAmount = this.netAmount + discount;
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

    public void setGrossAmount(double grossAmount) {
        this.grossAmount = grossAmount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNetAmount(double netAmount) {
        this.netAmount = netAmount;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalQuantity(double totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

    public void setType(String type) {
        this.type = type;
    }

}
