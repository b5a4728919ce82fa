/*
 * Models a sales or return document as a header holding totals, payment and partner, plus an
 * ordered list of Line objects. Each line's money fields are rounded with BigDecimal to the scales
 * from MovingAverageSettings. A line is built through setters that each recompute its tax and
 * amount, then added with addLine, which links it to this header, numbers it and calls recalculate
 * to rebuild the header totals from every line. removeLine renumbers and recalculates the same
 * way, while setLines and the total setters replace state without recalculating. getValue builds
 * ContentValues for database rows, and printCSVHeader and printCSVContent emit pipe-delimited
 * export rows whose column orders match each other.
 */
package com.rallalin.ireap.model;

import android.content.ContentValues;
import android.util.Log;

import com.rallalin.ireap.MovingAverageSettings;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Header totals are partly derived: recalculate sums amount and tax from the lines, then sets
 * netAmount to totalAmount minus tax and grossAmount to netAmount plus the summed line discounts.
 */
public class Sales {
	
	/**
	 * One sale line. Each money setter rounds to the scale given by MovingAverageSettings
	 * getAmountDigits() and recomputes tax and amount from the fields already set, so the order of
	 * setter calls matters.
	 */
	public static class Line {
		public final static String TABLE_NAME = "SALESLINE";
		
		/**
		 * Owning document, set by Sales.addLine; printCSVContent reads its docNum without a null
		 * check, so it must be set before export.
		 */
		private Sales header;
		/**
		 * 1-based position in the header's list, kept contiguous by addLine and reIndexLineNo.
		 */
		private int lineNo;
		private Article article;
		private double price;
		/**
		 * Sales.addLine(Article, ...) treats 0 as the article's normal price and any other value
		 * as its wholesale price.
		 */
		private int pricetype;
		private double quantity;
		/**
		 * Total discount for the whole line, not per unit; setQuantity rescales it to the new
		 * quantity.
		 */
		private double discount;
		/**
		 * Tax in currency, derived from the net amount and the article's tax percent; amount
		 * already includes it.
		 */
		private double tax;
		private double amount;
		private String note;
		/**
		 * Unit cost; getProfit and Sales.recalculate multiply it by quantity.
		 */
		private double cost;
		
		public Line(){
			this.pricetype = 0;
		}
		
		public double getAmount(){
			return amount;
		}
		
		public Article getArticle() {
			return article;
		}
		
		public double getCost() {
			return cost;
		}
		
		public double getDiscount() {
			return discount;
		}
		
		/**
		 * Quantity times price, rounded half-down to the getAmountDigits() scale, before any discount.
		 */
		public double getGrossAmount(){
			BigDecimal qtyValue = BigDecimal.valueOf(quantity);
			BigDecimal priceValue = BigDecimal.valueOf(price);
			BigDecimal grossValue = qtyValue.multiply(priceValue).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			return grossValue.doubleValue();
		}
		
		public Sales getHeader() {
			return header;
		}
		
		public int getLineNo() {
			return lineNo;
		}
		
		/**
		 * Gross is rounded as in getGrossAmount, then the stored discount is subtracted with no
		 * tax added; discount already carries the same scale, so no rounding follows.
		 */
		public double getNetAmount(){
			BigDecimal qtyValue = BigDecimal.valueOf(quantity);
			BigDecimal priceValue = BigDecimal.valueOf(price);

			BigDecimal grossValue = qtyValue.multiply(priceValue).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			BigDecimal discountValue = BigDecimal.valueOf(discount);
			
			BigDecimal netValue = grossValue.subtract(discountValue);
			
			return netValue.doubleValue();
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
		
		/**
		 * Quantity times cost is plain double arithmetic, so the result is not rounded to the
		 * amount scale. Example: net 24, quantity 3, cost 5 gives 9.
		 */
		public double getProfit(){
			return this.getNetAmount() - (this.getQuantity() * this.getCost());
		}
		
		public double getQuantity() {
			return quantity;
		}
		
		public double getTax() {
			return tax;
		}
		
		/**
		 * Recovers the percent from stored amount and tax as tax*100/(amount-tax) at two decimals:
		 * amount 26.4 and tax 2.4 give net 24 and 10.00. When amount equals tax the divisor is
		 * zero and BigDecimal.divide throws ArithmeticException.
		 */
		public double getTaxPercent(){
			BigDecimal amountValue = BigDecimal.valueOf(amount);
			BigDecimal taxValue = BigDecimal.valueOf(tax);
			
					
			BigDecimal netValue = amountValue.subtract(taxValue);
			
			BigDecimal hundredfoldTax = taxValue.multiply(BigDecimal.valueOf(100));
			
			BigDecimal percent = hundredfoldTax.divide(netValue, 2, RoundingMode.HALF_DOWN);
			
			return percent.doubleValue();
		}
			
		/**
		 * Requires an article, since its id is read without a null check; no header id is put in
		 * the values.
		 */
		public ContentValues getValue() {
			ContentValues value = new ContentValues();
			value.put("lineno",getLineNo());
			value.put("article_id",getArticle().getId());
			value.put("quantity",getQuantity());
			value.put("price",getPrice());
			value.put("pricetype",getPricetype());
			value.put("cost",getCost());
			value.put("discount",getDiscount());
			value.put("tax", getTax());
			value.put("amount",getAmount());
			value.put("note",getNote());
			return value;
		}
		
		/*Parsing untuk mengambil seluruh data*/
		public String printCSVContent(){
			
			// The note becomes one CSV field: trimmed, line breaks removed, the pipe delimiter
			// replaced by a dash, then cut to 254 characters.
			String note = "";
			
			if (this.getNote() != null && !this.getNote().isEmpty()){
				note = this.getNote().trim();
				note = note.replace("\n", "");
				note = note.replace("\r", "");
				note = note.replace("|","-");
				
				if (note.length() >= 254)				
					note = note.substring(0, 254);
			}
			
			// Lines without an article, or whose article has an empty item code, export the
			// placeholder Undefined.
			String itemcode = "Undefined";
			
			if (this.getArticle() != null){
				// Expects the article's item code to be non-null, as isEmpty is called on it
				// directly.
				if (!this.getArticle().getItemCode().isEmpty()){					
						itemcode = this.getArticle().getItemCode().trim();
						itemcode = itemcode.replace("\n", "");
						itemcode = itemcode.replace("\r", "");
						itemcode = itemcode.replace("|","-");
				}
			}
			
			
			StringBuffer line = new StringBuffer();
			
			// Field order must match printCSVHeader; the header must be set or this call fails.
			line.append(this.getHeader().getDocNum()).append("|");
			line.append(this.getLineNo()).append("|");
			line.append(itemcode).append("|");
			line.append(this.getQuantity()).append("|");
			line.append(this.getPrice()).append("|");
			line.append(this.getDiscount()).append("|");
			line.append(this.getTax()).append("|");
			line.append(this.getAmount()).append("|");
			line.append(this.getCost()).append("|");
			line.append(this.getPricetype()).append("|");
			line.append(note).append("\n");
			
			return line.toString();
		}
		
		/*Parsing untuk mengambil nama kolom untuk parsing csv*/
		public static String printCSVHeader(){
			StringBuffer line = new StringBuffer();
			
			line.append("docnum").append("|");
			line.append("lineno").append("|");
			line.append("itemcode").append("|");
			line.append("quantity").append("|");
			line.append("price").append("|");
			line.append("discount").append("|");
			line.append("tax").append("|");
			line.append("amount").append("|");
			line.append("cost").append("|");
			line.append("pricetype").append("|");
			line.append("note").append("\n");
			
			return line.toString();
		}
		
		/**
		 * Stores the value as given, with no rounding and no change to tax.
		 */
		public void setAmount(double amount){
			this.amount = amount;
		}
		
		public void setArticle(Article article) {
			this.article = article;
		}
		
		public void setCost(double cost) {
			this.cost = cost;
		}
		
		/**
		 * The discount is rounded half-down, net is gross minus discount, tax is net times the
		 * article's tax percent rounded half-up, and amount is net plus tax. Example at scale 2:
		 * quantity 3, price 10, discount 6, tax 10% gives net 24, tax 2.40, amount 26.40. Without
		 * an article the rate is zero, so tax becomes 0.
		 */
		public void setDiscount(double discount) {
			BigDecimal discountValue = BigDecimal.valueOf(discount);
			discountValue = discountValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			this.discount = discountValue.doubleValue();
			
			BigDecimal qtyValue = BigDecimal.valueOf(quantity);
			BigDecimal priceValue = BigDecimal.valueOf(price);

			BigDecimal grossValue = qtyValue.multiply(priceValue).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			

			BigDecimal netValue = grossValue.subtract(discountValue);
			
			BigDecimal taxRate = this.getArticle() != null ? BigDecimal.valueOf(this.getArticle().getTax()/100.0) : BigDecimal.valueOf(0);
			
			BigDecimal taxValue = netValue.multiply(taxRate).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_UP);
			
			this.tax = taxValue.doubleValue();
			
			BigDecimal amountValue = netValue.add(taxValue);
			
			amountValue = amountValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			this.amount = amountValue.doubleValue();		
		}
		
		public void setHeader(Sales header) {
			this.header = header;
		}
		
		public void setLineNo(int lineNo) {
			this.lineNo = lineNo;
		}
		
		public void setNote(String note) {
			this.note = note;
		}
		
		/**
		 * Price is truncated toward zero (RoundingMode.DOWN) rather than rounded, so at scale 2 a
		 * price of 10.129 becomes 10.12. Tax and amount are then recomputed from the stored
		 * quantity and discount the same way setDiscount does.
		 */
		public void setPrice(double price) {
			BigDecimal priceValue = BigDecimal.valueOf(price);
			priceValue = priceValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.DOWN);
			
			this.price = priceValue.doubleValue();			
			
			BigDecimal qtyValue = BigDecimal.valueOf(this.quantity);
			BigDecimal discountValue = BigDecimal.valueOf(this.discount);

			BigDecimal taxRate = this.getArticle() != null ? BigDecimal.valueOf(this.getArticle().getTax()/100.0) : BigDecimal.valueOf(0);
			
			BigDecimal taxValue = qtyValue.multiply(priceValue).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			taxValue = taxValue.subtract(discountValue);
			
			taxValue = taxValue.multiply(taxRate);
			
			taxValue = taxValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_UP);
			
			this.tax = taxValue.doubleValue();
			
			BigDecimal amountValue = qtyValue.multiply(priceValue).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			amountValue = amountValue.subtract(discountValue);
			
			amountValue = amountValue.add(taxValue);
			amountValue = amountValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			this.amount = amountValue.doubleValue();			
		}
		
		public void setPricetype(int pricetype) {
			this.pricetype = pricetype;
		}
		
		public void setQuantity(double quantity) {
						
			// The discount keeps its per-unit value across a quantity change: quantity 3 with
			// discount 1, set to 6, gives discount 2.00. From a zero quantity, as on a fresh Line,
			// the discount becomes 0.
			BigDecimal oldQuantity = BigDecimal.valueOf(this.quantity);
			BigDecimal oldDiscount = BigDecimal.valueOf(this.discount);
			BigDecimal unitDiscount = new BigDecimal(0);
			
			// discount per unit, scaled to the new quantity below; kept at 34 digits so that a
			// quotient such as 1 / 3 does not end the division
			if (this.quantity != 0)
				unitDiscount = oldDiscount.divide(oldQuantity, MathContext.DECIMAL128);
			
			BigDecimal qtyValue = BigDecimal.valueOf(quantity);
			
			// Quantity uses the getQuantityDigits() scale, not the getAmountDigits() scale used for money.
			qtyValue = qtyValue.setScale(MovingAverageSettings.getInstance().getQuantityDigits(), RoundingMode.HALF_DOWN);
			
			this.quantity = qtyValue.doubleValue();
			
			BigDecimal discountValue = unitDiscount.multiply(qtyValue);
			discountValue = discountValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			this.discount = discountValue.doubleValue();
			
			BigDecimal taxValue = qtyValue.multiply(BigDecimal.valueOf(this.price)).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);			
			taxValue = taxValue.subtract(discountValue);
			
			// Without an article the previously stored tax is kept, then rounded, instead of being
			// derived from the new net.
			if (this.getArticle() != null){
				BigDecimal taxRate = BigDecimal.valueOf(this.getArticle().getTax()/100.0);
				
				taxValue = taxValue.multiply(taxRate);
			}else{
				taxValue = BigDecimal.valueOf(this.tax);
			}
			
			taxValue = taxValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_UP);
			
			this.tax = taxValue.doubleValue();
			
			BigDecimal amountValue = qtyValue.multiply(BigDecimal.valueOf(this.price)).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			amountValue = amountValue.subtract(discountValue);
			
			amountValue = amountValue.add(taxValue);
			
			amountValue = amountValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			this.amount = amountValue.doubleValue();
		}
		
		/**
		 * Amount becomes quantity x price - discount + the given tax, rounded to the getAmountDigits()
		 * scale.
		 */
		public void setTax(double tax) {
			BigDecimal taxValue = BigDecimal.valueOf(tax);
			taxValue = taxValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_UP);
			
			this.tax = taxValue.doubleValue();
			
			BigDecimal qtyValue = BigDecimal.valueOf(this.quantity);
			BigDecimal priceValue = BigDecimal.valueOf(this.price);
			BigDecimal discountValue = BigDecimal.valueOf(this.discount);
			
			BigDecimal amountValue = qtyValue.multiply(priceValue).setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			amountValue = amountValue.subtract(discountValue).add(taxValue);
			amountValue = amountValue.setScale(MovingAverageSettings.getInstance().getAmountDigits(), RoundingMode.HALF_DOWN);
			
			this.amount = amountValue.doubleValue();
		}

		/**
		 * Copies the held line's values as stored, with no rounding or recomputation, and leaves
		 * header unset. Cost comes from the article's current cost, so the held line needs a
		 * non-null article.
		 */
		public Line(Hold.Line line) {
			
			this.lineNo = line.getLineNo();
			this.article = line.getArticle();
			this.quantity = line.getQuantity();
			this.price = line.getPrice();
			this.pricetype = line.getPricetype();
			this.discount = line.getDiscount();
			this.tax = line.getTax();
			this.amount = line.getAmount();
			this.note = line.getNote();
			this.cost = line.getArticle().getCost();
			
		}

	}
	
	public static final String TABLE_NAME = "SALES";
	/**
	 * Values stored in type; the constructor defaults to TYPE_SALES.
	 */
	public static final String TYPE_RETUR = "RETURN";
	public static final String TYPE_SALES = "SALES";
	
	/**
	 * Delimiter for the header CSV; Line's CSV methods use the same pipe as a literal.
	 */
	private static final String delim = "|";
	private static final String linebreak = "\n";
	
	
	/**
	 * Column order must match printCSVContent; the last column ends with the line break instead of
	 * a delimiter.
	 */
	public static String printCSVHeader() {
		StringBuffer line = new StringBuffer();
		
		line.append("id").append(delim);
		line.append("type").append(delim);			
		line.append("docnum").append(delim);
		line.append("docdate").append(delim);
		line.append("totalquantity").append(delim);
		line.append("grossamount").append(delim);
		line.append("netamount").append(delim);
		line.append("tax").append(delim);
		line.append("totalamount").append(delim);
		line.append("totalcost").append(delim);
		line.append("partner_id").append(delim);
		line.append("createtime").append(delim);
		line.append("note").append(delim);
		line.append("paytype").append(delim);
		line.append("cardno").append(delim);				
		line.append("cardname").append(delim);
		line.append("amount").append(delim);
		line.append("changes").append(delim);
		line.append("paid"); 
		
		line.append(linebreak);
		
		return line.toString();
	}
	
	private int id;
	private String type;
	private String docNum;
	private Date docDate;
	private String note;
	private double totalQuantity;
	/**
	 * Totals below are rebuilt by recalculate from the lines; their setters overwrite them without
	 * any check.
	 */
	private double totalAmount;
	private double netAmount;
	private double grossAmount;
	private double tax;
	private double totalCost;
	private Payment payment;	
	private Partner partner;
	private Date createTime;
	/**
	 * Starts empty so addLine works on a new document; setLines replaces it without setting
	 * headers, numbering or totals.
	 */
	private List<Line> lines = new ArrayList<Line>();
	
	/**
	 * Per-instance formatters: dateFormat feeds the stored docdate, dateTimeFormat both createtime
	 * outputs, and exportDateFormat the CSV docdate.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat exportDateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * A new document is a sale with an empty note.
	 */
	public Sales(){
		this.setNote("");
		this.setType(Sales.TYPE_SALES);
	}
	
	/**
	 * Line numbers are 1-based: with two lines present the new one gets 3. Totals are recalculated
	 * at once.
	 */
	public void addLine(Line line){		
		line.setHeader(this);		
		line.setLineNo(this.getLines().size() + 1);		
		this.getLines().add(line);		
		this.recalculate();		
	}
	
	/**
	 * Writes the header, each line and the totals to the verbose log; lines without an article
	 * print Undefined Article.
	 */
	public void dump(){
		Log.v(this.getClass().getName(), "Sales Document Type: " + type );
		Log.v(this.getClass().getName(), "Sales Document Date: " + docDate );
		Log.v(this.getClass().getName(), "Sales Document No: " + docNum );
		Log.v(this.getClass().getName(), "Sales Note: " + note);
		Log.v(this.getClass().getName(), "Sales Create Time: " + createTime);		
		
		for(Line line : lines){
			if (line.getArticle() != null)
			Log.v(this.getClass().getName(), line.getLineNo() + " " + line.getArticle().getDescription()
					+ " " + line.getQuantity() + " " + line.getPrice() + " " + line.getCost());
			else
				Log.v(this.getClass().getName(), line.getLineNo() + " " + "Undefined Article"
						+ " " + line.getQuantity() + " " + line.getPrice() + " " + line.getCost());
		}
		
		Log.v(this.getClass().getName(), "Gross Amount: " + grossAmount);
		Log.v(this.getClass().getName(), "Net Amount: " + netAmount);
		Log.v(this.getClass().getName(), "Tax: " + tax);
		Log.v(this.getClass().getName(), "Total Quantity: " + totalQuantity);			
		Log.v(this.getClass().getName(), "Total Amount: " + totalAmount);
		Log.v(this.getClass().getName(), "Total Cost: " + totalCost);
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
	
	public double getGrossAmount() {
		return grossAmount;
	}

	public int getId() {
		return id;
	}
	
	/**
	 * Returns the index of the first line with the same article id and a zero discount, or -1;
	 * article must be non-null.
	 */
	public int getIndexWithArticleNoDiscount(Article article){
		for (int cnt=0; cnt < this.getLines().size(); cnt++){
			Line line = this.getLines().get(cnt);
			
			if (line.getArticle() != null){				
				if (line.getArticle().getId() == article.getId() && line.getDiscount() == 0)
					return cnt;
			}
		}
		
		return -1;
	}
	
	/**
	 * Matches the first line for the article whose net amount per unit equals price, compared with
	 * == on the double quotient: net 24 over quantity 3 matches 8.0. A zero quantity yields NaN or
	 * infinity, which equal no finite price.
	 */
	public int getIndexWithArticlePrice(Article article, double price){
		for (int cnt=0; cnt < this.getLines().size(); cnt++){
			Line line = this.getLines().get(cnt);
			
			double netamount = line.getNetAmount();
			double quantity = line.getQuantity();
			netamount = netamount / (quantity);
			
			if (line.getArticle() != null){				
				if (line.getArticle().getId() == article.getId() && netamount == price)					
					return cnt;
			}
		}
		
		return -1;
	}
	
	/**
	 * Returns the live list; changing it directly skips numbering and recalculate.
	 */
	public List<Line> getLines() {
		return lines;
	}
	
	public double getNetAmount() {
		return netAmount;
	}
	
	/**
	 * Returns only the next three-digit suffix, not a full number: a docNum ending in 041 gives
	 * 042. No docNum gives 001, and a non-numeric suffix or a value past 999 gives null. A docNum
	 * shorter than three characters makes substring throw.
	 */
	public String getNextNo() {
		
		if (this.docNum == null || "".equals(this.docNum))
			return "001";
		
		String last3 = this.docNum.substring(this.docNum.length() - 3, this.docNum.length());
		
		Log.v(this.getClass().getName(), "last num: " + last3);
		
		int lastNo = 0;

		try {
			lastNo = Integer.parseInt(last3);
		} catch (NumberFormatException nfe) {
			Log.e(this.getClass().getName(), "failed parsing current docnum: " + this.docNum);
			return null;
		}
		
		lastNo++;
		
		if (lastNo > 999)
			return null;
		
		// Minimum and maximum of three digits pad with leading zeros, and since lastNo is at most
		// 999 no digit is dropped.
		NumberFormat format = NumberFormat.getIntegerInstance();
		format.setMaximumIntegerDigits(3);
		format.setMinimumIntegerDigits(3);
		
		return format.format(lastNo);
	}
	
	public String getNote() {
		return note;
	}	
	
	public Partner getPartner() {
		return partner;
	}

	public Payment getPayment() {
		return payment;
	}

	public double getTax() {
		return tax;
	}

	public double getTotalAmount() {
		return totalAmount;
	}

	public double getTotalCost() {
		return totalCost;
	}

	public double getTotalQuantity() {
		return totalQuantity;
	}

	public String getType() {
		return type;
	}

	/**
	 * Expects docDate and createTime to be set; id is left out, and partner_id appears only when a
	 * partner is set.
	 */
	public ContentValues getValue() {
		ContentValues value = new ContentValues();
		
		value.put("type",this.getType());
		value.put("docnum",this.getDocNum());
		value.put("docdate",dateFormat.format(this.getDocDate()));
		value.put("note",this.getNote());
		value.put("totalQuantity",this.getTotalQuantity());
		value.put("totalAmount",this.getTotalAmount());
		value.put("netAmount",this.getNetAmount());
		value.put("grossAmount",this.getGrossAmount());
		value.put("tax", this.getTax());
		value.put("totalCost",this.getTotalCost());
		value.put("createtime",dateTimeFormat.format(this.getCreateTime()));
		
		if (this.partner != null)
			value.put("partner_id", this.getPartner().getId());
		
		return value;
	}

	/**
	 * True for an empty document; false once any line lacks an article.
	 */
	public boolean isAllItemValid() {
		for (Line line : this.getLines())
			if (line.getArticle() == null)
				return false;

		return true;
	}

	/*Parsing untuk mengambil seluruh data*/
	public String printCSVContent() {
		
		// Same note flattening as Line.printCSVContent.
		String note = "";
		
		if (this.getNote() != null && !this.getNote().isEmpty()){
			note = this.getNote().trim();
			note = note.replace("\n", "");
			note = note.replace("\r", "");
			note = note.replace("|","-");
			
			if (note.length() >= 254)				
				note = note.substring(0, 254);
		}
		
		StringBuffer line = new StringBuffer();
		
		line.append(this.getId()).append(delim);
		line.append(this.getType()).append(delim);			
		line.append(this.getDocNum()).append(delim);
		line.append(exportDateFormat.format(this.getDocDate())).append(delim);
		line.append(this.getTotalQuantity()).append(delim);
		line.append(this.getGrossAmount()).append(delim);
		line.append(this.getNetAmount()).append(delim);
		line.append(this.getTax()).append(delim);
		line.append(this.getTotalAmount()).append(delim);
		line.append(this.getTotalCost()).append(delim);
		// A document without a partner exports 0 as partner_id.
		if (this.getPartner() != null){			
			line.append(this.getPartner().getId()).append(delim);
		}else 
			line.append(0).append(delim);
		 
		line.append(dateTimeFormat.format(this.getCreateTime())).append(delim);
		line.append(note).append(delim);
		// Requires a payment; null card number or name export as empty strings.
		line.append(this.getPayment().getType()).append(delim);
		
		String cardno = this.getPayment().getCardno() == null ? "" : this.getPayment().getCardno();
		
		line.append(cardno).append(delim);
		
		String cardname = this.getPayment().getCardname() == null ? "" : this.getPayment().getCardname();
		
		line.append(cardname).append(delim);
		line.append(this.getPayment().getAmount()).append(delim);
		line.append(this.getPayment().getChanges()).append(delim);
		line.append(this.getPayment().getPaid()); 
		
		line.append(linebreak);
		
		return line.toString();
	}

	public void reIndexLineNo() {
		for (int cnt=0; cnt < this.getLines().size(); cnt++){
			Line line = this.getLines().get(cnt);
			
			line.setLineNo(cnt + 1);
		}
	}

	/**
	 * Sums line quantity, discount, amount, tax, and quantity times cost; net and gross are
	 * derived, not summed. Example with one line of amount 26.4, tax 2.4 and discount 6: net 24,
	 * gross 30.
	 */
	public void recalculate() {
		this.totalCost = 0;
		this.totalQuantity = 0;
		this.grossAmount = 0;
		this.netAmount = 0;
		this.tax = 0;
		this.totalAmount = 0;
		double discount = 0;
		
		for (Line line:this.getLines()){
			this.totalQuantity += line.getQuantity();
			discount += line.getDiscount();
			this.totalAmount += line.getAmount();
			this.tax += line.getTax();			
			this.totalCost += line.getQuantity() * line.getCost();
		}
		
		this.netAmount = this.totalAmount - this.tax;
		
		this.grossAmount = (this.netAmount + discount);
	}
	
	/**
	 * pos is a 0-based list index, not a line number.
	 */
	public void removeLine(int pos){
		this.getLines().remove(pos);
		this.reIndexLineNo();
		this.recalculate();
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

	public void setLines(List<Line> lines) {
		this.lines = lines;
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

	public void setPayment(Payment payment) {
		this.payment = payment;
	}

	public void setTax(double tax) {
		this.tax = tax;
	}

	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public void setTotalCost(double totalCost) {
		this.totalCost = totalCost;
	}

	public void setTotalQuantity(double totalQuantity) {
		this.totalQuantity = totalQuantity;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Prices the line at the article's list price, normal for pricetype 0 and wholesale otherwise,
	 * and records the gap to the given price as discount. Quantity is set first while price and
	 * discount are still 0, so setPrice and setDiscount then recompute tax and amount with the
	 * final quantity. Example: normal price 10, price 8, quantity 3, tax 10% gives discount 6, tax
	 * 2.40, amount 26.40.
	 */
	public void addLine(Article article, double qty, double price, int pricetype, String note) {
		
		Line line = new Line();
		line.setArticle(article);
		line.setQuantity(qty);
		if (pricetype==0){
			line.setPrice(article.getNormalPrice());
			line.setDiscount(qty * (article.getNormalPrice() - price));
		}
		else {
			line.setPrice(article.getWholesalePrice());		
			line.setDiscount(qty * (article.getWholesalePrice() - price));
		}
			
		line.setCost(article.getCost());
		line.setHeader(this);		
		line.setLineNo(this.getLines().size() + 1);
		line.setNote(note);
		line.setPricetype(pricetype);
		this.getLines().add(line);
		this.recalculate();	
	}

}
