/*
 * Holds one per-article row of sales grouped by category: the article id, item code and
 * description, category name, and the quantity and amount. It has only getters and setters; every
 * field is stored as given and nothing is computed from another field.
 */
package com.rallalin.ireap.model;

public class SalesCategoryDetail {
	private int article_id;
	private String itemCode;
	private String itemDescription;
	private String categoryName;
	private double quantity;
	private double amount;
	
	
	
	public double getAmount() {
		return amount;
	}
	public int getArticle_id() {
		return article_id;
	}
	public String getCategoryName() {
		return categoryName;
	}
	public String getItemCode() {
		return itemCode;
	}
	public String getItemDescription() {
		return itemDescription;
	}
	public double getQuantity() {
		return quantity;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public void setArticle_id(int article_id) {
		this.article_id = article_id;
	}
	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}
	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
	}
	
	
}
