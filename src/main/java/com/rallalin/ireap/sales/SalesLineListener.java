/*
 * Callbacks for a finished sales line entry and for a chosen article.
 */
package com.rallalin.ireap.sales;

import com.rallalin.ireap.model.Article;

public interface SalesLineListener {
    void onLineEntered(double price, double quantity, int pricetype, String note);
    void onArticleSelected(Article article);
}
