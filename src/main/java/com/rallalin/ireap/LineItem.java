/*
 * Plain holder pairing an article with a double quantity. Besides the direct constructor, three
 * constructors take the article and quantity from a Sales, GoodReceipt or ObroVo line, so lines of
 * those kinds can be handled through this one type.
 */
package com.rallalin.ireap;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.Sales;

public class LineItem {
    private Article article;
    private double quantity;

    public LineItem(Article article, double quantity) {
        this.article = article;
        this.quantity = quantity;
    }

    public Article getArticle() {
        return article;
    }

    public double getQuantity() {
        return quantity;
    }

    public LineItem(Sales.Line l) {
        article = l.getArticle();
        quantity = l.getQuantity();
    }

    public LineItem(ObroVo.Line l) {
        article = l.getArticle();
        quantity = l.getQuantity();
    }

    public LineItem(GoodReceipt.Line l) {
        article = l.getArticle();
        quantity = l.getQuantity();
    }
}
