/*
 * Shows an inventory report for the articles chosen by the launching intent's extras and lets the
 * user share it as a CSV file. onCreate reads the category, the quantity-filter flag and its
 * threshold, then runs one of four article queries. It fills the list and shows the cost and
 * quantity totals. The loaded list stays in the articles field, and the send menu action reuses it
 * for the CSV rows, so the export matches what the screen shows. Without a category extra nothing
 * is loaded, and the send action then reports that there is no data.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.InventoryArticleAdapter;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportInventoryResult extends AppCompatActivity {

    private ListView listView;
    private TextView totalCostText;
    private TextView totalQuantityText;

    private AppDatabase database;
    /**
     * Raw list of Article rows, filled once in onCreate and still null when the category extra is
     * absent. Both the list display and the CSV export read it.
     */
    private List articles;
    private iReapApplication app;

    /**
     * An empty category means all categories. When filterByQuantity is set, the below-quantity
     * queries are used with lessQty as the threshold.
     */
    private String category;
    private boolean filterByQuantity;
    private double lessQty;
    private Toolbar toolbar;

    /**
     * Turns on edge-to-edge drawing, so the content extends under the status and navigation bars.
     * The toolbar then gets top inset padding and the ad container bottom inset padding to stay
     * clear of those bars, and both bars are made transparent. It looks views up by id, so it must
     * run after setContentView.
     */
    void setupToolbar() {
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.toolbar.inflateMenu(R.menu.inventory_report_menu);
        this.toolbar.setTitle(R.string.inventory_report);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(this.toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.ad_container));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_inventory_result);
        database = AppDatabase.getInstance(this);

        app = (iReapApplication) getApplication();

        setupToolbar();

        listView = (ListView) findViewById (android.R.id.list);
        listView.setItemsCanFocus (false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        totalCostText = (TextView) findViewById(R.id.inventory_totalcost);
        totalQuantityText = (TextView) findViewById(R.id.inventory_totalquantity);

        // The extras bundle is read without a null check, so this screen expects to be started
        // with "category", "ischeck" and "lessqty" set.
        Bundle extras = getIntent().getExtras();
        category = extras.getString("category");
        filterByQuantity = extras.getBoolean("ischeck");
        lessQty = extras.getDouble("lessqty");


        if(category != null) {

            // The two flags select one of four queries: all categories or one category, each with
            // or without the below-threshold filter.
            if("".equals(category)) {
                if(filterByQuantity) {
                    articles = database.articleDao.listArticlesBelowQuantity(lessQty, true);
                } else {
                    articles = database.articleDao.listArticles(true);
                }
            } else {
                if(filterByQuantity) {
                    articles = database.articleDao.findArticlesByCategoryBelowQuantity(category, lessQty, true);
                } else {
                    articles = database.articleDao.findArticlesByCategory(category, true);
                }
            }

            // With no rows, both totals show a formatted zero and the adapter is cleared, so no
            // rows appear.
            if(articles == null || articles.isEmpty()) {

                totalCostText.setText(app.getCurrency() + " " + app.getAmountFormat().format(0.0));
                totalQuantityText.setText(app.getQuantityFormat().format(0.0));

                listView.setAdapter(null);

            } else {
                // Stock value is the sum of cost times quantity for each article. For example,
                // cost 2.5 with quantity 4 plus cost 1.0 with quantity 3 gives a total cost of
                // 13.0 and a total quantity of 7.0.
                double totalCost = 0.0;
                double totalQuantity = 0;

                for(Article article: (List<Article>) articles) {
                    totalCost += (article.getCost() * article.getQuantity());
                    totalQuantity += article.getQuantity();
                }

                totalCostText.setText(app.getCurrency() + " " + app.getAmountFormat().format(totalCost));
                totalQuantityText.setText(app.getQuantityFormat().format(totalQuantity));

                // The adapter receives the same list that was summed, so the rows and the totals
                // agree.
                listView.setAdapter(new InventoryArticleAdapter(this, app, articles));

            }

        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.inventory_report_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Writes the loaded articles as CSV to a fixed file in the app's external cache, which
            // replaces the previous export each time. It then offers the file to other apps
            // through a content URI.
            case R.id.action_send_data:

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                PrintWriter printWriter = null;
                FileOutputStream out = null;

                File outputFile = new File(getExternalCacheDir(), "inventoryreport.csv");

                // This check runs before the file is opened, so an empty report writes nothing and
                // offers no share.
                if(articles == null || articles.isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.report_has_no_data), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                }

                try {
                    // The timestamp is taken once before the loop, so every row carries the same
                    // printed date.
                    String printedDate = dateFormat.format(new Date());
                    Log.v(getClass().getName(), outputFile.getAbsolutePath());
                    outputFile.setReadable(true, false);
                    out = new FileOutputStream(outputFile);
                    printWriter = new PrintWriter(out);

                    printWriter.write("PrintedDate,ItemCode,Description,Price,Cost,Quantity\n");

                    for(Article article: (List<Article>) articles) {
                        // The item code and the description pass through AppUtils.csvField. Price,
                        // cost and quantity are appended as plain double text, and the price
                        // column comes from getEffectivePrice.
                        String data = printedDate + "," + AppUtils.csvField(article.getItemCode()) + "," + AppUtils.csvField(article.getDescription()) +
                                "," + article.getEffectivePrice() + "," + article.getCost() +
                                "," + article.getQuantity() + "\n";
                        printWriter.write(data);
                    }

                    // PrintWriter records write failures instead of throwing them. flush pushes
                    // the buffered text out and checkError reveals any failure. That failure is
                    // rethrown so the catch shows a toast and skips sharing.
                    printWriter.flush();
                    if (printWriter.checkError()) {
                        throw new IOException("Failed writing " + outputFile.getName());
                    }

                } catch(Exception ex) {
                    Toast.makeText(this, "Failed preparing sales by category report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    if (printWriter != null) {
                        try {
                            printWriter.close();
                        } catch (Exception ex) {
                        }
                    }

                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ex) {
                        }
                    }
                }

                try {
                    // The authority is the package name plus ".provider" and has to match a
                    // FileProvider declared for this app. If getUriForFile fails, the catch below
                    // shows the toast.
                    Uri uri = FileProvider.getUriForFile(ReportInventoryResult.this, getApplicationContext().getPackageName() + ".provider", outputFile);

                    Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "" });
                    // The subject depends on category and filter. For example, category "Drinks"
                    // with the filter on and lessQty 5.0 gives "Inventory Report Drinks (quantity
                    // less than 5.0)". An empty category leaves the name out.
                    sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "".equals(category) ? (filterByQuantity ? "Inventory Report (quantity less than " + lessQty +")" : "Inventory Report") : (filterByQuantity ? "Inventory Report " + category + " (quantity less than " + lessQty +")" : "Inventory Report " + category));
                    sendIntent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
                    sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    // Grants the chosen app temporary read access to the content URI. Without it
                    // the receiver cannot open the attached file.
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(sendIntent, "Sending report"), 103);
                } catch (Exception ex) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), ex.getLocalizedMessage());
                }

                break;
            default:
                break;
        }

        // Reached after the export and for every other item, so the superclass still sees each
        // selection.
        return super.onOptionsItemSelected(item);
    }



}
