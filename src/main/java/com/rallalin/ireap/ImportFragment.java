/*
 * Imports articles from a CSV file, given as a content URI, on a background AsyncTask held by a
 * retained fragment, and hands the result to the hosting activity through ImportListener.
 * startImport creates an ImportTask only while the fragment is idle. The task's parseFile counts
 * the lines in one pass, then reads them again, checks the header row and turns each valid data
 * row into an Article built by the database's article DAO. Errors are collected as text in
 * messages instead of ending the import at the first bad row. The listener is the attached
 * activity and is cleared on detach, so every callback checks it for null, and state goes back to
 * idle when the task finishes or is cancelled.
 */
package com.rallalin.ireap;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ProgressMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports articles from a CSV file.
 *
 * The file must indicate the column names in the first row.
 * The columns must be <Category, ItemCode, Description, Unit (or UnitOfMeasure), NormalPrice, PromoPrice,
 * WholesalePrice, WholesalePromoPrice, Cost, Tax, NonStock>.
 * The separator of two columns must be a comma(,) or a semicolon(;).
 */
public class ImportFragment extends Fragment {

    /**
     * Callbacks to the hosting activity, made on the UI thread from the task's AsyncTask hooks:
     * onStart before reading, onProgress once per imported article, then either
     * onArticleImportCancelled or onFinished, never both. Any callback that comes while no
     * activity is attached is dropped.
     */
    public interface ImportListener {
        public void onStart(String title);
        public void onProgress(ProgressMessage message);
        public void onArticleImportCancelled();
        /**
         * fileOk is the parse result. articles holds every row that passed, even when fileOk is
         * false because other rows were rejected. messages holds the error texts or, on success,
         * the count of imported rows.
         */
        public void onFinished(boolean fileOk, List<String> messages, List<Article> articles);
    }

    /**
     * Reads and checks the file on a worker thread. The parsed articles and the messages live in
     * this task and are handed over by reference in finishImport, on the UI thread.
     */
    private class ImportTask extends AsyncTask<String, ProgressMessage, Boolean> {
        /**
         * Only used as the title passed to onStart; the data is read through fileUri.
         */
        private String fileName;
        private Uri fileUri;
        /**
         * Filled on the worker thread in file order, one entry per accepted row.
         */
        private List<Article> articles = new ArrayList<Article>();
        /**
         * Error texts collected on the worker thread. Each ends in a newline and, for data rows,
         * carries the row number and the raw line.
         */
        private List<String> messages = new ArrayList<String>();

        public ImportTask(String fileName, Uri fileUri) {
            this.fileName = fileName;
            this.fileUri = fileUri;
        }

        /**
         * The task reads its strings from the application: the retained fragment is detached from
         * its activity for a moment when the screen turns or is left, and the task runs on.
         */
        private Resources getResources() {
            return application.getResources();
        }

        /**
         * Removes the byte order mark U+FEFF that some editors write at the start of a UTF-8 file.
         * Without this it would stick to the first header name and make the Category check fail.
         * replace removes every occurrence, not only the leading one.
         */
        private String stripBom(String token) {
            if (token.startsWith("\uFEFF")) {
                token = token.replace("\uFEFF","");
            }
            return token;
        }

        /**
         * Makes two passes over the same URI. The first only counts lines, which gives the maximum
         * for progress reports and catches an empty file; the second checks the rows and builds
         * articles. Returns false on any open or read failure, a bad header or a rejected row, and
         * in each of those cases leaves at least one entry in messages. params is not read.
         */
        private Boolean parseFile(String... params) {
            //verify the file.
            int rows = 0;
            // Shared by both passes so the finally blocks can close whichever reader is open; the
            // first reader is closed before the second one is assigned.
            BufferedReader input = null;
            try {
                InputStream is = application.getContentResolver().openInputStream(fileUri);

                input = new BufferedReader(
                        new InputStreamReader(is, Charset.forName("UTF-8")));

                // rows counts every line, header included: a header with three data rows gives 4.
                String line = input.readLine();
                while (line != null) {
                    rows++;
                    line = input.readLine();
                }

            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                messages.add(getResources().getString(R.string.file_not_found));
                return false;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                messages.add(getResources().getString(R.string.file_io_error));
                return false;
            } finally {
                try {
                    if (input != null)
                        input.close();
                } catch (Exception e) {
                    //ignore
                }
            }

            // A file with no lines at all. A file holding only a header passes here and later
            // imports nothing, with a true result.
            if (rows == 0) {
                messages.add(getResources().getString(R.string.file_is_empty));
                return false;
            }

            // Reopens the URI because the first pass used up and closed its stream.
            try {
                InputStream is = application.getContentResolver().openInputStream(fileUri);

                input = new BufferedReader(
                        new InputStreamReader(is, Charset.forName("UTF-8")));

                // One-based number of the line being read, with the header as row 1, so it matches
                // the row numbers in error messages and the progress measured against rows.
                int row = 0;
                String[] fields;
                // Lower-cased codes and descriptions of earlier rows, used for duplicate checks
                // that ignore case; contains scans the whole list for each row.
                List<String> articleCodes = new ArrayList<String>();
                List<String> descriptions = new ArrayList<String>();
                // set once a row was rejected; the rows after it are still checked
                boolean hasError = false;
                String priceStr, promoPriceStr, wholesalePriceStr, wholesalePromoPriceStr, costPriceStr, taxStr, nonStockStr;
                double price, promoPrice, wholesalePrice, wholesalePromoPrice, costPrice, tax;
                String line;

                while ((line = input.readLine()) != null) {
                    row++;
                    // Comma is tried first; only when that does not give exactly 11 fields is the
                    // same line split on semicolons. The separator is therefore chosen per line,
                    // and the header and the data rows need not share one.
                    fields = line.split(",");
                    // The header row must name all 11 columns; any mismatch ends the import before
                    // any data row is read.
                    if (row == 1) {
                        if (fields.length != 11) {
                            // Semicolon-separated header.
                            fields = line.split(";");
                            if (fields.length != 11) {
                                StringBuffer message = new StringBuffer();
                                message.append(getResources().getString(R.string.file_columns_are_wrong) + "\n");
                                messages.add(message.toString());
                                return false;
                            }
                            // Only the first field of the header can carry the byte order mark, so
                            // only it is stripped.
                            String category = stripBom(fields[0]);
                            // Names are matched ignoring case and surrounding spaces, and the
                            // fourth column accepts either Unit or UnitOfMeasure.
                            if (!"Category".equalsIgnoreCase(category.trim())
                                    || !"ItemCode".equalsIgnoreCase(fields[1].trim())
                                    || !"Description".equalsIgnoreCase(fields[2].trim())
                                    || (!"Unit".equalsIgnoreCase(fields[3].trim()) && !"UnitOfMeasure".equalsIgnoreCase(fields[3].trim()))
                                    || !"NormalPrice".equalsIgnoreCase(fields[4].trim())
                                    || !"PromoPrice".equalsIgnoreCase(fields[5].trim())
                                    || !"WholesalePrice".equalsIgnoreCase(fields[6].trim())
                                    || !"WholesalePromoPrice".equalsIgnoreCase(fields[7].trim())
                                    || !"Cost".equalsIgnoreCase(fields[8].trim())
                                    || !"Tax".equalsIgnoreCase(fields[9].trim())
                                    || !"NonStock".equalsIgnoreCase(fields[10].trim())) {
                                // Adds a general message first, then one message per wrong column
                                // quoting the name found. A header with Cost and Tax swapped
                                // therefore yields three messages.
                                StringBuffer message = new StringBuffer();
                                message.append(getResources().getString(R.string.file_columns_are_wrong) + "\n");
                                messages.add(message.toString());
                                if (!"Category".equalsIgnoreCase(category.trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.first_column_name_must_be_s, category.trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"ItemCode".equalsIgnoreCase(fields[1].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.second_column_name_must_be_s, fields[1].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Description".equalsIgnoreCase(fields[2].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.sencond_column_name_must_be_s, fields[2].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Unit".equalsIgnoreCase(fields[3].trim()) && !"UnitOfMeasure".equalsIgnoreCase(fields[3].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.unit_column_name_must_be_s, fields[3].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"NormalPrice".equalsIgnoreCase(fields[4].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.fourth_column_name_must_be_s, fields[4].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"PromoPrice".equalsIgnoreCase(fields[5].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.fifth_column_name_must_be_s, fields[5].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"WholesalePrice".equalsIgnoreCase(fields[6].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.sixth_column_name_must_be_s, fields[6].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"WholesalePromoPrice".equalsIgnoreCase(fields[7].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.seventh_column_name_must_be_s, fields[7].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Cost".equalsIgnoreCase(fields[8].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.third_column_name_must_be_s, fields[8].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Tax".equalsIgnoreCase(fields[9].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.eighth_column_name_must_be_s, fields[9].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"NonStock".equalsIgnoreCase(fields[10].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.ninth_column_name_must_be_s, fields[10].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                // A bad header ends the import at once.
                                return false;
                            }
                        } else {
                            // Comma-separated header. It runs the same checks and adds the same
                            // messages as the semicolon branch above, so a change to the expected
                            // columns has to be made in both.
                            String category = stripBom(fields[0]);
                            if (!"Category".equalsIgnoreCase(category.trim())
                                    || !"ItemCode".equalsIgnoreCase(fields[1].trim())
                                    || !"Description".equalsIgnoreCase(fields[2].trim())
                                    || (!"Unit".equalsIgnoreCase(fields[3].trim()) && !"UnitOfMeasure".equalsIgnoreCase(fields[3].trim()))
                                    || !"NormalPrice".equalsIgnoreCase(fields[4].trim())
                                    || !"PromoPrice".equalsIgnoreCase(fields[5].trim())
                                    || !"WholesalePrice".equalsIgnoreCase(fields[6].trim())
                                    || !"WholesalePromoPrice".equalsIgnoreCase(fields[7].trim())
                                    || !"Cost".equalsIgnoreCase(fields[8].trim())
                                    || !"Tax".equalsIgnoreCase(fields[9].trim())
                                    || !"NonStock".equalsIgnoreCase(fields[10].trim())) {
                                StringBuffer message = new StringBuffer();
                                message.append(getResources().getString(R.string.file_columns_are_wrong) + "\n");
                                messages.add(message.toString());
                                if (!"Category".equalsIgnoreCase(category.trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.first_column_name_must_be_s, category.trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"ItemCode".equalsIgnoreCase(fields[1].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.second_column_name_must_be_s, fields[1].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Description".equalsIgnoreCase(fields[2].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.sencond_column_name_must_be_s, fields[2].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Unit".equalsIgnoreCase(fields[3].trim()) && !"UnitOfMeasure".equalsIgnoreCase(fields[3].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.unit_column_name_must_be_s, fields[3].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"NormalPrice".equalsIgnoreCase(fields[4].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.fourth_column_name_must_be_s, fields[4].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"PromoPrice".equalsIgnoreCase(fields[5].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.fifth_column_name_must_be_s, fields[5].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"WholesalePrice".equalsIgnoreCase(fields[6].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.sixth_column_name_must_be_s, fields[6].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"WholesalePromoPrice".equalsIgnoreCase(fields[7].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.seventh_column_name_must_be_s, fields[7].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Cost".equalsIgnoreCase(fields[8].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.third_column_name_must_be_s, fields[8].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"Tax".equalsIgnoreCase(fields[9].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.eighth_column_name_must_be_s, fields[9].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                if (!"NonStock".equalsIgnoreCase(fields[10].trim())) {
                                    message = new StringBuffer();
                                    message.append(getResources().getString(R.string.ninth_column_name_must_be_s, fields[10].trim()) + "\n");
                                    messages.add(message.toString());
                                }
                                return false;
                            }
                        }
                    } else {
                        // stop collecting errors once there are too many messages
                        if (hasError && messages.size() > 100) {
                            // This limit applies only once a data row has failed. At this point
                            // messages holds nothing but row errors, one per rejected row, so
                            // after 101 rejected rows the rest of the file is skipped and the
                            // result is false.
                            break;
                        }

                        // A data row with neither 11 comma fields nor 11 semicolon fields is
                        // rejected with its row number and raw text, and reading moves on to the
                        // next line.
                        if (fields.length != 11) {
                            fields = line.split(";");
                            if (fields.length != 11) {
                                StringBuffer message = new StringBuffer();
                                message.append(getResources().getString(R.string.file_columns_are_different) + "\n")
                                        .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                        .append(line);
                                messages.add(message.toString());
                                hasError = true;
                                continue;
                            }
                        }

                        // The text fields are trimmed. The numeric strings below reach parseDouble
                        // untrimmed, and parseDouble itself ignores leading and trailing
                        // whitespace.
                        String category = fields[0].trim();
                        String articleCode = fields[1].trim();
                        String description = fields[2].trim();
                        String unit = fields[3].trim();

                        priceStr = fields[4];
                        promoPriceStr = fields[5];
                        wholesalePriceStr = fields[6];
                        wholesalePromoPriceStr = fields[7];
                        costPriceStr = fields[8];
                        taxStr = fields[9];
                        nonStockStr = fields[10];

                        // Cost must be a number on every row, even though it is stored only under
                        // the Standard costing method further down.
                        try {
                            costPrice = Double.parseDouble(costPriceStr);
                        } catch (NumberFormatException e) {
                            Log.e(getClass().getSimpleName(), "cost: " + costPriceStr);
                            StringBuffer message = new StringBuffer();
                            message.append(getResources().getString(R.string.cost_price_must_be_double_type) + "\n")
                                    .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                    .append(line);
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }
                        // Duplicate codes are found ignoring case. An empty code is never
                        // recorded, so any number of rows may leave the code blank. A code is
                        // recorded before the later checks run: if this row is then rejected for a
                        // bad price, a later row with the same code is still reported as a
                        // duplicate.
                        if (!articleCodes.contains(articleCode.toLowerCase())) {
                            if (!articleCode.trim().isEmpty()) {
                                articleCodes.add(articleCode.toLowerCase());
                            }
                        } else {
                            StringBuffer message = new StringBuffer();
                            message.append(getResources().getString(R.string.article_code_s_is_used, articleCode) + "\n")
                                    .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                    .append(line);
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }

                        // A repeated description, ignoring case, is rejected only when the row has
                        // no article code; with a code it is accepted. Empty descriptions are
                        // never recorded.
                        if (!descriptions.contains(description.toLowerCase())) {
                            if (!description.trim().isEmpty()) {
                                descriptions.add(description.toLowerCase());
                            }
                        } else {
                            if (articleCode.isEmpty()) {
                                StringBuffer message = new StringBuffer();
                                message.append(getResources().getString(R.string.article_description_s_is_used, description) + "\n")
                                        .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                        .append(line);
                                messages.add(message.toString());
                                hasError = true;
                                continue;
                            }
                        }

                        // The four prices are parsed in order, and the first bad one rejects the
                        // row. All four use the same message, so the message does not say which
                        // price column failed.
                        try {
                            price = Double.parseDouble(priceStr);
                        } catch (NumberFormatException e) {
                            Log.e(getClass().getSimpleName(), "price: " + priceStr);
                            StringBuffer message = new StringBuffer();
                            message.append(getResources().getString(R.string.price_must_be_double_type) + "\n")
                                    .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                    .append(line);
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }

                        try {
                            promoPrice = Double.parseDouble(promoPriceStr);
                        } catch (NumberFormatException e) {
                            Log.e(getClass().getSimpleName(), "promo: " + promoPriceStr);
                            StringBuffer message = new StringBuffer();
                            message.append(getResources().getString(R.string.price_must_be_double_type) + "\n")
                                    .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                    .append(line);
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }

                        try {
                            wholesalePrice = Double.parseDouble(wholesalePriceStr);
                        } catch (NumberFormatException e) {
                            Log.e(getClass().getSimpleName(), "wholesaleprice: " + wholesalePriceStr);
                            StringBuffer message = new StringBuffer();
                            message.append(getResources().getString(R.string.price_must_be_double_type) + "\n")
                                    .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                    .append(line);
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }

                        try {
                            wholesalePromoPrice = Double.parseDouble(wholesalePromoPriceStr);
                        } catch (NumberFormatException e) {
                            Log.e(getClass().getSimpleName(), "wholesalepromoprice: " + wholesalePromoPriceStr);
                            StringBuffer message = new StringBuffer();
                            message.append(getResources().getString(R.string.price_must_be_double_type) + "\n")
                                    .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                    .append(line);
                            messages.add(message.toString());
                            hasError = true;
                            continue;
                        }

                        // category was trimmed above, so a blank category rejects the row.
                        // NonStock and Tax are only checked for rows that have a category.
                        if (category != null && !category.trim().isEmpty()) {
                            boolean nonStock;
                            // An empty NonStock field means the article is a stock article.
                            if (nonStockStr == null || nonStockStr.isEmpty()) {
                                nonStock = false;
                            } else {
                                try {
                                    // parseBoolean gives true only for the text true in any case.
                                    // Any other text, including true with surrounding spaces,
                                    // gives false rather than an error.
                                    nonStock = Boolean.parseBoolean(nonStockStr);
                                } catch (Exception e) {
                                    Log.e(getClass().getSimpleName(), "non stock: " + nonStockStr);
                                    StringBuffer message = new StringBuffer();
                                    message.append(getResources().getString(R.string.non_stock_must_be_boolean) + "\n")
                                            .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                            .append(line);
                                    messages.add(message.toString());
                                    hasError = true;
                                    continue;
                                }
                            }

                            try {
                                tax = Double.parseDouble(taxStr);
                            } catch (NumberFormatException e) {
                                Log.e(getClass().getSimpleName(), "tax: " + taxStr);
                                StringBuffer message = new StringBuffer();
                                message.append(getResources().getString(R.string.tax_must_be_double_type) + "\n")
                                        .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                        .append(line);
                                messages.add(message.toString());
                                hasError = true;
                                continue;
                            }
                            // The DAO builds the article from the category, code, description, the
                            // application's currency and the normal price; the other fields are
                            // set on it afterwards.
                            Article article = repository.articleDao.buildArticle(category, articleCode, description, application.getCurrency(), price);
                            article.setPromoPrice(promoPrice);
                            // Cost from the file is kept only when the global costing method is
                            // Standard. Under any other method the article keeps whatever cost
                            // buildArticle gave it.
                            String costingMethod = MovingAverageSettings.getInstance().getCostingMethod();
                            if ("Standard".equals(costingMethod)) {
                                article.setCost(costPrice);
                            }
                            article.setUom(unit);
                            article.setWholesalePrice(wholesalePrice);
                            article.setWholesalePromoPrice(wholesalePromoPrice);
                            article.setTax(tax);
                            article.setNonStock(nonStock);
                            articles.add(article);

                            // Sends one progress report per imported article, on a scale of all
                            // lines in the file with the header included. When the file's last
                            // line is a valid article, the final report shows progress equal to
                            // max.
                            ProgressMessage pm = new ProgressMessage();
                            pm.setMax(rows);
                            pm.setProgress(row);
                            // The untrimmed description is shown as the progress text.
                            pm.setMessage(fields[2]);
                            publishProgress(pm);
                            // Cancellation is checked only after an article is imported, so
                            // rejected rows keep being read until the next good one. Once the task
                            // is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                            // whatever this method returns.
                            if (isCancelled()) {
                                break;
                            }
                        } else {
                            // This is the last step of the loop, so no continue is needed; the row
                            // is simply not added.
                            StringBuffer message = new StringBuffer();
                            message.append(getResources().getString(R.string.article_category_is_null) + "\n")
                                    .append(getResources().getString(R.string.row_no) + " " + row + "\n")
                                    .append(line);
                            messages.add(message.toString());
                            hasError = true;
                        }
                    }
                }

                // Any rejected row makes the whole import false. articles still holds the rows
                // that passed and is still given to onFinished.
                if (hasError) {
                    return false;
                }
                // The count reported is row, the number of lines read including the header: a
                // header and three articles report 4.
                messages.add(getResources().getString(R.string.rows_imported_s, String.valueOf(row)));
                return true;
            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                messages.add(getResources().getString(R.string.file_not_found));
                return false;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                messages.add(getResources().getString(R.string.file_io_error));
                return false;
            } finally {
                try {
                    if (input != null)
                        input.close();
                } catch (Exception e) {
                    //ignore
                }
            }
        }

        /**
         * params is empty because startImport calls execute with no arguments; all input comes
         * from the fields set in the constructor.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            return parseFile(params);
        }

        /**
         * Runs instead of onPostExecute after cancelImport. The listener gets onArticleImportCancelled and no
         * articles, and the fragment becomes idle again.
         */
        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onArticleImportCancelled();
            }
            state = idleState;
        }

        /**
         * Runs on the UI thread once parseFile returns and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            finishImport(result);
        }

        /**
         * Runs on the UI thread before doInBackground; the file name becomes the listener's title.
         */
        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onStart(fileName);
            }
        }

        /**
         * Runs on the UI thread for each publishProgress call in parseFile.
         */
        @Override
        protected void onProgressUpdate(ProgressMessage... values) {
            reportProgress(values);
        }

        /**
         * Hands both lists to the listener and frees the fragment for another import. If no
         * activity is attached at that moment the result is not delivered, but state is still
         * reset.
         */
        protected void finishImport(Boolean result) {
            if (listener != null) {
                listener.onFinished(result, messages, articles);
            }
            state = idleState;
        }

        /**
         * parseFile publishes one message per call, so only the first element is used.
         */
        protected void reportProgress(ProgressMessage... values) {
            if (listener != null) {
                listener.onProgress(values[0]);
            }
        }

    }

    /**
     * The attached activity, set in onAttach and cleared in onDetach. It is null while no activity
     * is attached, for example while the retained fragment waits for a recreated activity.
     */
    private ImportListener listener;
    /**
     * The last task started. It is kept after it ends, so calling cancelImport after a task has
     * finished does nothing.
     */
    private ImportTask importTask;

    /**
     * Constants compared against state. state is changed only in startImport, finishImport and
     * onCancelled.
     */
    public final int busyState = 0;
    public final int idleState = 1;
    private int state = idleState;

    /**
     * Both are set once in onCreate from the activity and used by the task on its worker thread.
     * Because the fragment is retained, onCreate does not run again and they are kept across
     * activity recreation.
     */
    private AppDatabase repository;
    private iReapApplication application;

    public ImportFragment() {

    }

    /**
     * cancel(true) also asks AsyncTask to interrupt the worker thread. The import stops after the
     * next imported article or at the end of the file, and the listener then gets
     * onArticleImportCancelled instead of onFinished.
     */
    public void cancelImport() {
        if (importTask != null) {
            importTask.cancel(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement ImportListener, or this cast throws ClassCastException.
        listener = (ImportListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained so that the fragment and its running task survive activity recreation, with
        // listener swapped through onDetach and onAttach.
        setRetainInstance(true);

        // getActivity is non-null here because onCreate runs while the fragment is attached.
        repository = AppDatabase.getInstance(getActivity());
        application = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks reaching a detached fragment are dropped instead of going to
        // an activity that is gone.
        listener = null;
    }

    /**
     * Returns false and does nothing while an import is running, so a second request is refused,
     * not queued. When called on the UI thread, as AsyncTask.execute requires, state can be set
     * after execute: the callbacks that reset it, onPostExecute and onCancelled, are posted to
     * that thread and run only after this method returns.
     */
    public boolean startImport(String fileName, Uri fileUri) {
        if (state == idleState) {
            importTask = new ImportTask(fileName, fileUri);
            importTask.execute();
            state = busyState;
            return true;
        } else {
            return false;
        }
    }
}
