/*
 * Shows the stock movement of one article over a date range, taking the start date, end date and
 * barcode from the launching intent's extras. It computes an opening quantity from the stored
 * balance at the start date plus the transactions from the first of that month up to the day
 * before. It lists the transactions in the range and derives a closing quantity from the opening
 * one plus their sum. Tapping a row looks up the matching sales, receipt or issue document by its
 * number, stores it on the application object and opens its view screen.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.InvTransAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.issue.ObroVoViewActivity;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.InvTrans;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.receipt.GoodReceiptViewActivity;
import com.rallalin.ireap.sales.SalesViewActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportTransactionResult extends androidx.appcompat.app.AppCompatActivity {
    private AppDatabase dataManager;
    private iReapApplication application;

    private Date startDate;
    private Date endDate;
    private String barcode;

    private Toolbar toolbar;
    private TextView broughtForwardText;
    private TextView carryForwardText;
    private TextView barcodeText;
    private TextView dateIntervalText;
    private TextView descriptionText;
    private ListView listView;

    /**
     * Holds the same list that is handed to the adapter, so a tapped row's position indexes it
     * directly; it stays null when the extras or the article are missing, which makes row clicks
     * do nothing.
     */
    private List transactionList;

    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Draws the window edge to edge behind transparent status and navigation bars and pads the
     * toolbar top and the footer bottom by the system insets so neither sits under those bars.
     */
    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.trx_report_menu);
        toolbar.setTitle(R.string.menu_report_transaction);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.footerframe));
        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_transaction_result);
        dataManager = AppDatabase.getInstance(this);
        application = (iReapApplication) getApplication();

        setupToolbar();

        broughtForwardText = (TextView) findViewById(R.id.trxresult_broughtforward);
        carryForwardText = (TextView) findViewById(R.id.trxresult_carryforward);

        barcodeText = (TextView) findViewById(R.id.trxresult_barcode);
        dateIntervalText = (TextView) findViewById(R.id.trxresult_daterange);
        descriptionText = (TextView) findViewById(R.id.trxresult_description);

        listView = (ListView) findViewById(android.R.id.list);

        // Rows are not focusable, so a tap reaches the list's item click listener.
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
                // The list check guards against taps before the report is loaded.
                if (transactionList != null && !transactionList.isEmpty()) {
                    InvTrans trans = (InvTrans) transactionList.get(position);
                    // SALES and RETURN rows both resolve to a sales document; a document number
                    // with no stored document is silently ignored in every branch.
                    if ("SALES".equals(trans.getTransType()) || "RETURN".equals(trans.getTransType())) {
                        Sales sales = dataManager.salesDao.getSalesByDocNum(trans.getDocNum());
                        if (sales != null) {
                            // A sales document whose items are not all valid is not opened; a
                            // toast with message msg_104 is shown instead.
                            if (sales.isAllItemValid()) {
                                application.setSelectedSales(sales);
                                Intent intent = new Intent(ReportTransactionResult.this, SalesViewActivity.class);
                                // The row's date, the origin tag "TRXREPORT" and this report's
                                // range and barcode travel with the intent under "from", "to" and
                                // "barcode"; the same extras are passed for receipts and issues.
                                intent.putExtra("date", trans.getDocDate());
                                intent.putExtra("origin", "TRXREPORT");
                                intent.putExtra("from", startDate);
                                intent.putExtra("to", endDate);
                                intent.putExtra("barcode", barcode);
                                startActivity(intent);
                            } else {
                                String msg = ReportTransactionResult.this.getString(R.string.msg_104);
                                Toast.makeText(ReportTransactionResult.this, msg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if ("RECEIPT".equals(trans.getTransType())) {
                        // Receipt rows resolve through the goods receipt lookup and are passed on
                        // through the application's selected goods receipt.
                        GoodReceipt receipt = dataManager.goodsReceiptDao.findByDocNum(trans.getDocNum());
                        if (receipt != null) {
                            application.setSelectedGoodReceipt(receipt);
                            Intent intent = new Intent(ReportTransactionResult.this, GoodReceiptViewActivity.class);
                            intent.putExtra("date", trans.getDocDate());
                            intent.putExtra("origin", "TRXREPORT");
                            intent.putExtra("from", startDate);
                            intent.putExtra("to", endDate);
                            intent.putExtra("barcode", barcode);
                            startActivity(intent);
                        }
                    } else if ("ISSUE".equals(trans.getTransType())) {
                        // Issue rows resolve through the goods issue lookup into an ObroVo object.
                        ObroVo issue = dataManager.goodsIssueDao.findByDocNum(trans.getDocNum());
                        if (issue != null) {
                            application.setSelectedObroVo(issue);
                            Intent intent = new Intent(ReportTransactionResult.this, ObroVoViewActivity.class);
                            intent.putExtra("date", trans.getDocDate());
                            intent.putExtra("origin", "TRXREPORT");
                            intent.putExtra("from", startDate);
                            intent.putExtra("to", endDate);
                            intent.putExtra("barcode", barcode);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        Bundle extras = getIntent().getExtras();
        // All three extras are required; without any one of them the labels, totals and list stay
        // empty.
        if (extras != null && extras.containsKey("from") && extras.containsKey("to")
                && extras.containsKey("barcode")) {
            // The dates are read back as serialized Date objects, matching how this screen itself
            // puts them into its outgoing intents.
            startDate = (Date) extras.get("from");
            endDate = (Date) extras.get("to");
            barcode = extras.getString("barcode");

            // The barcode is looked up as an item code; when no article matches, the method
            // returns after the toast, leaving every label and the list empty.
            Article article = dataManager.articleDao.findArticleByItemCode(barcode);
            if (article == null) {
                Toast.makeText(this, "Article " + barcode + " not found!", Toast.LENGTH_SHORT).show();
                return;
            }

            dateIntervalText.setText( "(" + application.getDateFormat().format(startDate) + " - " + application.getDateFormat().format(endDate) + ")");
            barcodeText.setText(barcode);
            descriptionText.setText(article.getDescription());

            List invtrans = null;
            double qty = 0d;

            // brought forward quantity
            double baseQty = dataManager.invBalanceDao.getTotalQuantity(article, startDate);

            // cal becomes the day before startDate and monthStart the first day of startDate's
            // month, both keeping startDate's time of day. When startDate is itself the first of a
            // month, the day before lies in the previous month and so precedes monthStart.
            Calendar cal = Calendar.getInstance();
            cal.setTime(startDate);
            cal.add(Calendar.DATE, -1);
            Calendar monthStart = Calendar.getInstance();
            monthStart.setTime(startDate);
            monthStart.set(Calendar.DAY_OF_MONTH, 1);
            // transactions from the first of the month to the day before the start date
            invtrans = dataManager.invTransDao.findByArticleAndDateRange(article, monthStart.getTime(), cal.getTime());
            // Quantities are summed as stored, so negative quantities lower the total.
            for (Iterator i = invtrans.iterator(); i.hasNext();) {
                InvTrans invTrans = (InvTrans) i.next();
                qty += invTrans.getQuantity();
            }

            // For example a base quantity of 10 plus earlier transactions of +5 and -2 gives a
            // brought-forward value of 13.
            double broughtForward = baseQty + qty;
            broughtForwardText.setText(application.getQuantityFormat().format(broughtForward));

            // qty is reused for the range total, so it must be reset after the brought-forward
            // sum.
            qty = 0d;
            transactionList = dataManager.invTransDao.findByArticleAndDateRange(article, startDate, endDate);
            if (transactionList != null && !transactionList.isEmpty()) {
                InvTransAdapter adapter = new InvTransAdapter(ReportTransactionResult.this, application, transactionList);
                listView.setAdapter(adapter);

                for (Iterator i = transactionList.iterator(); i.hasNext();) {
                    InvTrans invTrans = (InvTrans) i.next();
                    qty += invTrans.getQuantity();

                }
            } else {
                // With no transactions in range the adapter is cleared and the carry-forward value
                // equals the brought-forward value.
                listView.setAdapter(null);
            }

            // Continuing the example, range transactions of -4 and +1 give 13 - 3 = 10.
            double carryForward = broughtForward + qty;

            carryForwardText.setText(application.getQuantityFormat().format(carryForward));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.trx_report_menu, menu);
        return true;
    }

    /**
     * The next menu item is consumed without any action; other items go to the default handling,
     * which includes the home-as-up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_trx_next:
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }


}
