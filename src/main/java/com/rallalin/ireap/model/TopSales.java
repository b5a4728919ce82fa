/*
 * Holds one item row of a top-sales report: item code, description, quantity, amount and
 * percentage, the start and end dates of the period, and sumtype choosing whether the total is by
 * quantity or amount. Every member is a plain accessor; no value is computed from another.
 */
package com.rallalin.ireap.model;

import java.util.Date;

public class TopSales {
	/**
	 * The two sumtype values; they are static but not final, so any code can reassign them.
	 */
	public static int SUM_BY_AMOUNT = 1;
	public static int SUM_BY_QUANTITY = 0;	
	
	private String itemCode;
	private String description;
	private double quantity;
	private double amount;
	private double percentage;
	private Date startDate;
	private Date endDate;
	/**
	 * Defaults to SUM_BY_QUANTITY (0) until setSumtype is called.
	 */
	private int sumtype = SUM_BY_QUANTITY;
	
		
	public double getAmount() {
		return amount;
	}
	
	public String getDescription() {
		return description;
	}
	public Date getEndDate() {
		return endDate;
	}
	
	public String getItemCode() {
		return itemCode;
	}
	public double getPercentage() {
		return percentage;
	}
	
	public double getQuantity() {
		return quantity;
	}
	public Date getStartDate() {
		return startDate;
	}
	
	public int getSumtype() {
		return sumtype;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
	public void setSumtype(int sumtype) {
		this.sumtype = sumtype;
	}	
	
	
}
