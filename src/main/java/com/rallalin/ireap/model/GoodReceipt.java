/*
 * Holds one receipt document in memory: header fields (number, dates, partner, note, stored
 * totals) and an ordered list of Line items that each point back to the header. Lines enter
 * through addLine and leave through removeLine, and both keep 1-based line numbers and the stored
 * totalQuantity and totalAmount in step through recalculate. getValue builds ContentValues rows
 * for the GR and GRLINE tables. The two printCSVHeader/printCSVContent pairs emit matching
 * pipe-delimited export rows. getNextNo derives the next three-digit sequence from the current
 * docNum.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;
import android.util.Log;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GoodReceipt {

    public static final String TABLE_NAME="GR";

    private int id;
    private String docNum;
    private Date docDate;
    private Date createTime;
    /**
     * Stored totals rebuilt from the lines by recalculate; the setters overwrite them directly
     * until the next add or remove recomputes them.
     */
    private double totalQuantity;
    private double totalAmount;
    private Partner partner;
    /**
     * Starts empty, so getValue and printCSVContent see "" rather than null unless setNote stores
     * something else.
     */
    private String note="";

    /**
     * Column separator for every CSV row, in both header and line exports; text fields turn it
     * into "-" so a value cannot split a row.
     */
    private static final String delim="|";
    private static final String linebreak="\n";

    /**
     * Kept in insertion order; after addLine, removeLine or reIndexLineNo each line's lineNo
     * equals its list position plus one.
     */
    private List<Line> lines=new ArrayList<Line>();

    /**
     * Each document has its own formatters, built with the default locale and time zone;
     * dateFormat serves database rows, exportDateFormat the CSV date column, and dateTimeFormat
     * createtime in both.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat exportDateFormat=new SimpleDateFormat("yyyy-MM-dd");

    /**
     * One item row of the document. amount is derived: setQuantity and setPrice each recompute it
     * as quantity times price, so either call order ends with the product, e.g. quantity 3 and
     * price 2.5 give 7.5; cost is kept apart and only feeds the header's getTotalCost.
     */
    public static class Line {

        public static final String TABLE_NAME="GRLINE";

        private GoodReceipt header;
        private int lineNo;
        private Article article;
        private double quantity;
        private double price;
        private double cost;
        private double amount;
        private String note;

        /**
         * Column names in the same order that printCSVContent writes the values, ending with a
         * newline.
         */
        public static String printCSVHeader(){
            StringBuffer buf=new StringBuffer();
            buf.append("docnum").append(delim)
                    .append("lineno").append(delim)
                    .append("itemcode").append(delim)
                    .append("quantity").append(delim)
                    .append("price").append(delim)
                    .append("cost").append(delim)
                    .append("amount").append(delim)
                    .append("note").append(linebreak);
            return buf.toString();
        }

        public double getAmount() {
            return amount;
        }

        public Article getArticle() {
            return article;
        }

        public double getCost() {
            return cost;
        }

        public GoodReceipt getHeader() {
            return header;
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

        public double getQuantity() {
            return quantity;
        }

        /**
         * Row for the line table; it carries no key of the header, so the caller has to add the
         * parent link. The article must be set, since its id is read.
         */
        public ContentValues getValue(){
            ContentValues v=new ContentValues();
            v.put("lineno",getLineNo());
            v.put("article_id",getArticle().getId());
            v.put("quantity",getQuantity());
            v.put("price",getPrice());
            v.put("cost",getCost());
            v.put("amount",getAmount());
            v.put("note",getNote());
            return v;
        }

        /**
         * Builds one export row; the header must be set because its docNum leads the row. The note
         * is trimmed, has CR and LF removed and pipes turned into "-", then is cut to 254
         * characters, so a 300-character note exports only its first 254.
         */
        public String printCSVContent(){
            StringBuffer buf=new StringBuffer();
            String note="";
            if(getNote()!=null && !getNote().isEmpty()){
                note=getNote().trim().replace("\n","").replace("\r","").replace(delim,"-");
                if(note.length()>=254){
                    note=note.substring(0,254);
                }
            }
            // Falls back to "Undefined" when there is no article or its item code is empty; a real
            // code gets the same newline and delimiter cleanup as the note.
            String itemCode="Undefined";
            if(getArticle()!=null && !getArticle().getItemCode().isEmpty()){
                itemCode=getArticle().getItemCode().trim().replace("\n","").replace("\r","").replace(delim,"-");
            }
            buf.append(getHeader().getDocNum()).append(delim)
                    .append(getLineNo()).append(delim)
                    .append(itemCode).append(delim)
                    .append(getQuantity()).append(delim)
                    .append(getPrice()).append(delim)
                    .append(getCost()).append(delim)
                    .append(getAmount()).append(delim)
                    .append(note).append(linebreak);
            return buf.toString();
        }

        /**
         * Overwrites the derived amount; a later setQuantity or setPrice replaces it again with
         * quantity times price.
         */
        public void setAmount(double amount) {
            this.amount = amount;
        }

        public void setArticle(Article article) {
            this.article = article;
        }

        public void setCost(double cost) {
            this.cost = cost;
        }

        public void setHeader(GoodReceipt header) {
            this.header = header;
        }

        public void setLineNo(int lineNo) {
            this.lineNo = lineNo;
        }

        public void setNote(String note) {
            this.note = note;
        }

        /**
         * Uses the current quantity, which is 0 until setQuantity has been called, so amount is 0
         * until both are set.
         */
        public void setPrice(double price) {
            this.price = price;
            this.amount=this.quantity*this.price;
        }

        public void setQuantity(double quantity) {
            this.quantity = quantity;
            this.amount=this.quantity*this.price;
        }

    }

    /**
     * Here partner_id comes before createtime and note, and printCSVContent follows the same
     * order. ObroVo places partner_id last.
     */
    public static String printCSVHeader(){
        StringBuffer buf=new StringBuffer();
        buf.append("id").append(delim)
                .append("docnum").append(delim)
                .append("docdate").append(delim)
                .append("totalquantity").append(delim)
                .append("totalamount").append(delim)
                .append("totalcost").append(delim)
                .append("partner_id").append(delim)
                .append("createtime").append(delim)
                .append("note").append(linebreak);
        return buf.toString();
    }

    public void addLine(Line line){
        line.setHeader(this);
        line.setLineNo(getLines().size()+1);
        getLines().add(line);
        recalculate();
    }

    /**
     * All fields are set before the line joins the list, so recalculate sees the final amount;
     * cost and note play no part in amount.
     */
    public void addLine(Article article, double quantity, double price, double cost, String note){
        Line line=new Line();
        line.setArticle(article);
        line.setQuantity(quantity);
        line.setPrice(price);
        line.setCost(cost);
        line.setNote(note);
        line.setHeader(this);
        line.setLineNo(getLines().size()+1);
        getLines().add(line);
        recalculate();
    }

    /**
     * Writes the header, each line and the stored totals to the verbose log; every line needs an
     * article because its description is read.
     */
    public void dump(){
        Log.v(getClass().getName(),"GR Document Date: "+this.docDate);
        Log.v(getClass().getName(),"GR Document No: "+this.docNum);
        Log.v(getClass().getName(),"GR Note: "+this.note);
        Log.v(getClass().getName(),"GR Create Time: "+this.createTime);
        for(Line line:lines){
            Log.v(getClass().getName(),line.getLineNo()+" "+line.getArticle().getDescription()+" "+line.getQuantity()+" "+line.getPrice());
        }
        Log.v(getClass().getName(),"Total Quantity: "+this.totalQuantity);
        Log.v(getClass().getName(),"Total Amount: "+this.totalAmount);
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

    /**
     * Linear scan returning the list index (0-based, not lineNo) of the first line whose article
     * id equals the given one, or -1 when none does; each line must have an article.
     */
    public int getIndexWithArticle(Article article) {
        for(int i=0;i<getLines().size();i++){
            Line line=getLines().get(i);
            if(line.getArticle().getId() == article.getId()){
                return i;
            }
        }
        return -1;
    }

    /**
     * Also requires an exact double match on cost, so lines for one article at different costs
     * stay apart, e.g. cost 10.0 does not match 10.0000001.
     */
    public int getIndexWithArticleAndCost(Article article, double cost) {
        for(int i=0;i<getLines().size();i++){
            Line line=getLines().get(i);
            if(line.getArticle().getId() == article.getId() && line.getCost()==cost){
                return i;
            }
        }
        return -1;
    }

    public List<Line> getLines() {
        return lines;
    }

    /**
     * Reads the last three characters of docNum as a number and returns it plus one, zero-padded
     * to three digits: "ABC041" gives "042". A null or empty docNum starts at "001", while a
     * non-numeric tail or a result above 999 returns null, so callers must handle null.
     */
    public String getNextNo(){
        if(docNum==null || "".equals(docNum)){
            return "001";
        }
        String lastnum=docNum.substring(docNum.length()-3,docNum.length());
        Log.v(getClass().getName(),"last num: "+lastnum);
        int res;
        try {
            res=Integer.parseInt(lastnum);
        }catch (NumberFormatException e){
            Log.e(getClass().getName(),"failed parsing current docnum: "+docNum);
            return null;
        }
        res++;
        if(res>999){
            return null;
        }
        // Fixing both the minimum and the maximum integer digits at 3 pads 8 to "008".
        NumberFormat nf=NumberFormat.getIntegerInstance();
        nf.setMaximumIntegerDigits(3);
        nf.setMinimumIntegerDigits(3);
        return nf.format(res);
    }

    public String getNote() {
        return note;
    }

    public Partner getPartner() {
        return partner;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * Unlike the other totals this is not stored; each call sums quantity times cost, e.g. lines
     * (2, cost 5) and (1, cost 3) give 13.
     */
    public double getTotalCost(){
        double totalCost=0d;
        for(Line line:getLines()){
            totalCost+=line.getQuantity()*line.getCost();
        }
        return totalCost;
    }

    public double getTotalQuantity() {
        return totalQuantity;
    }

    /**
     * Header row for the GR table; docDate and createTime must both be set because both are
     * formatted. partner_id is put only when a partner exists, otherwise the row leaves that
     * column out.
     */
    public ContentValues getValue(){
        ContentValues val=new ContentValues();
        val.put("docnum",getDocNum());
        val.put("docdate",dateFormat.format(getDocDate()));
        val.put("note",getNote());
        val.put("totalQuantity",getTotalQuantity());
        val.put("totalAmount",getTotalAmount());
        val.put("createtime",dateTimeFormat.format(getCreateTime()));
        if(partner!=null){
            val.put("partner_id",partner.getId());
        }
        return val;
    }

    /**
     * quantity and amount come from the stored totals, while totalcost is computed fresh by
     * getTotalCost; a missing partner is written as 0. The note gets the same cleanup and
     * 254-character cut as line notes.
     */
    public String printCSVContent(){
        StringBuffer buf=new StringBuffer();
        String note="";
        if(getNote()!=null && !getNote().isEmpty()){
            note=getNote().trim().replace("\n","").replace("\r","").replace(delim,"-");
            if(note.length()>=254){
                note=note.substring(0,254);
            }
        }
        buf.append(getId()).append(delim)
                .append(getDocNum()).append(delim)
                .append(exportDateFormat.format(getDocDate())).append(delim)
                .append(getTotalQuantity()).append(delim)
                .append(getTotalAmount()).append(delim)
                .append(getTotalCost()).append(delim)
                .append(getPartner()!=null?getPartner().getId():0).append(delim)
                .append(dateTimeFormat.format(getCreateTime())).append(delim)
                .append(note).append(linebreak);
        return buf.toString();
    }

    public void reIndexLineNo(){
        for(int i=0;i<getLines().size();i++){
            Line line=getLines().get(i);
            line.setLineNo(i+1);
        }
    }

    /**
     * Resets both totals before summing, so repeated calls give the same result instead of adding
     * up.
     */
    public void recalculate(){
        this.totalQuantity=0d;
        this.totalAmount=0d;
        for(Line line:getLines()){
            this.totalQuantity+=line.getQuantity();
            this.totalAmount+=line.getAmount();
        }
    }

    public void removeLine(int index){
        getLines().remove(index);
        reIndexLineNo();
        recalculate();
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

    /**
     * Stores the list as given: header links, line numbers and stored totals are left as they
     * were, so reIndexLineNo and recalculate are needed to bring them in line with the new lines.
     */
    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    /**
     * The next addLine, removeLine or recalculate replaces this value with the sum of the line
     * amounts.
     */
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalQuantity(double totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

}
