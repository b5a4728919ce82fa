/*
 * Holds one GI document in memory, shaped like GoodReceipt: header fields, stored totals and an
 * ordered list of Line items linked back to their header. addLine and removeLine keep line numbers
 * 1-based and rebuild totals through recalculate. getValue produces ContentValues for the GI and
 * GILINE tables. printCSVHeader and printCSVContent produce pipe-delimited export rows in which
 * the header row ends with partner_id, after createtime and note.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;
import android.util.Log;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObroVo {

    public static final String TABLE_NAME="GI";

    private int id;
    private String docNum;
    private Date docDate;
    private Date createTime;
    /**
     * Stored totals kept in step with the lines by recalculate; setTotalQuantity and
     * setTotalAmount overwrite them until the next recomputation.
     */
    private double totalQuantity;
    private double totalAmount;
    private Partner partner;
    /**
     * Empty by default, so the exports and getValue get "" rather than null unless setNote changes
     * it.
     */
    private String note="";

    /**
     * Field separator of every export row; notes and item codes have it replaced by "-" before
     * writing.
     */
    private static final String delim="|";
    private static final String linebreak="\n";

    /**
     * Order matters: lineNo mirrors list position plus one after addLine, removeLine or
     * reIndexLineNo.
     */
    private List<Line> lines=new ArrayList<>();

    /**
     * Per-document formatters in the default locale and time zone; dateFormat is for database
     * rows, exportDateFormat for the CSV docdate, dateTimeFormat for createtime in both.
     */
    private SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat exportDateFormat=new SimpleDateFormat("yyyy-MM-dd");

    /**
     * One item row; amount follows quantity times price through setQuantity and setPrice, e.g.
     * quantity 4 and price 1.5 give 6.0, while cost is separate and only enters getTotalCost.
     */
    public static class Line {

        public static final String TABLE_NAME="GILINE";

        private ObroVo header;
        private int lineNo;
        private Article article;
        private double quantity;
        private double price;
        private double cost;
        private double amount;
        private String note;

        /**
         * Same column order as this class's printCSVContent, ending with a newline.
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

        public ObroVo getHeader() {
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
         * Row for the GILINE table; the parent key is not put here and must be added by the
         * caller. The article must be set since its id is read.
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
         * The header must be set, because its docNum starts the row. The note loses CR, LF and
         * surrounding blanks, has pipes turned into "-", and is cut to at most 254 characters.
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
            // "Undefined" stands in when the article is missing or has an empty item code.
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
         * Overwritten again by any later setQuantity or setPrice.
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

        public void setHeader(ObroVo header) {
            this.header = header;
        }

        public void setLineNo(int lineNo) {
            this.lineNo = lineNo;
        }

        public void setNote(String note) {
            this.note = note;
        }

        /**
         * Recomputes amount with whatever quantity is set now, 0 by default.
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
     * partner_id is the last column here, so it pairs with printCSVContent, which appends the
     * partner id after the note.
     */
    public static String printCSVHeader(){
        StringBuffer buf=new StringBuffer();
        buf.append("id").append(delim)
                .append("docnum").append(delim)
                .append("docdate").append(delim)
                .append("totalquantity").append(delim)
                .append("totalamount").append(delim)
                .append("totalcost").append(delim)
                .append("createtime").append(delim)
                .append("note").append(delim)
                .append("partner_id").append(linebreak);
        return buf.toString();
    }

    /**
     * Links the line to this document, numbers it size+1 (third line with two present) and
     * rebuilds the totals.
     */
    public void addLine(Line line){
        line.setHeader(this);
        line.setLineNo(getLines().size()+1);
        getLines().add(line);
        recalculate();
    }

    /**
     * All values are set before the line is added, so recalculate includes its final amount of
     * quantity times price.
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
     * Logs header, lines and stored totals at verbose level; each line needs an article for its
     * description.
     */
    public void dump(){
        Log.v(getClass().getName(),"GI Document Date: "+this.docDate);
        Log.v(getClass().getName(),"GI Document No: "+this.docNum);
        Log.v(getClass().getName(),"GI Note: "+this.note);
        Log.v(getClass().getName(),"GI Create Time: "+this.createTime);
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
     * Returns the 0-based list index of the first line with the same article id, or -1; each line
     * must have an article.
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

    public List<Line> getLines() {
        return lines;
    }

    /**
     * Increments the three-digit tail of docNum: "XYZ998" gives "999", while "XYZ999" would give
     * 1000 and so returns null. A null or empty docNum yields "001", and a non-numeric tail logs
     * an error and returns null.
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
        // Three digits minimum and maximum, so 5 becomes "005".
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
     * Computed on each call rather than stored: the sum of quantity times cost, e.g. (3, cost 2)
     * plus (1, cost 4) gives 10.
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
     * Both docDate and createTime must be set, as both are formatted; partner_id is included only
     * when a partner is present.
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
     * Totals come from the stored fields except totalcost, which is computed now; the partner id
     * goes last and is 0 when there is no partner.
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
                .append(dateTimeFormat.format(getCreateTime())).append(delim)
                .append(note).append(delim)
                .append(getPartner()!=null?getPartner().getId():0).append(linebreak);
        return buf.toString();
    }

    public void reIndexLineNo(){
        for(int i=0;i<getLines().size();i++){
            Line line=getLines().get(i);
            line.setLineNo(i+1);
        }
    }

    /**
     * Totals start from zero each time, so calling it again does not double them.
     */
    public void recalculate(){
        this.totalQuantity=0d;
        this.totalAmount=0d;
        for(Line line:getLines()){
            this.totalQuantity+=line.getQuantity();
            this.totalAmount+=line.getAmount();
        }
    }

    /**
     * Index is a list position, not a lineNo; remaining lines are renumbered and totals resummed
     * afterwards.
     */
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
     * Stored as given: header links, line numbers and totals are left unchanged, so reIndexLineNo
     * and recalculate are needed to match the new lines.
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
     * Replaced by the line sum on the next addLine, removeLine or recalculate.
     */
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalQuantity(double totalQuantity) {
        this.totalQuantity = totalQuantity;
    }

}
