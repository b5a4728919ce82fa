/*
 * Lists the individual sales of one day and exports their lines as CSV for sharing. The day and
 * its total arrive as "date" and "total" extras, the same keys the daily summary screen puts.
 * onCreate shows them, loads that day's sales through the sales DAO into the sales field, and
 * binds them to a SalesListAdapter. Tapping a sale stores it on the application object and opens
 * the sale view. The export menu item walks the same sales list, writes one row per sale line to a
 * cache file, and offers the file through a share chooser.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.sales.SalesListAdapter;
import com.rallalin.ireap.sales.SalesViewActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class ReportDailySalesResultPerDay extends AppCompatActivity {

    private ListView listView;
    private AppDatabase dataStore;
    private iReapApplication app;
    private TextView dateText;
    private TextView totalText;
    private Toolbar toolbar;
    
    private Date date;
    /**
     * Shown as received from the caller; it is not recomputed from the loaded sales.
     */
    private double total;
    private List sales;
    
    /**
     * Year-month-day pattern used only for the header date. The export rows and the subject line
     * use the app's own date format instead.
     */
    private SimpleDateFormat dateFormat;

    public ReportDailySalesResultPerDay() {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    }


    /**
     * Same edge-to-edge setup as the summary screen, with this screen's menu and title. The
     * toolbar gets top inset padding, the drawer view gets bottom inset padding, and both system
     * bars are made transparent.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.reportdailysaleresultperdaymenu);
        toolbar.setTitle(R.string.title_sales_per_day);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        
        View drawer = findViewById(R.id.drawer);
        InsetsPaddingHelper.applyBottomInsetPadding(drawer);
        
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reportdailysalesresultperdayactivity);
        
        dataStore = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();
        setupToolbar();
        
        dateText = (TextView) findViewById(R.id.date);
        totalText = (TextView) findViewById(R.id.datetotal);
        
        listView = (ListView) findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view,
                                    int position, long id) {
                // The bounds check ignores taps when no sales are loaded or when the position lies
                // past the list. A sale that fails isAllItemValid is not opened, and a short toast
                // is shown instead.
                if (sales != null && sales.size() > position) {
                    Sales sale = (Sales) sales.get(position);
                    if (sale.isAllItemValid()) {
                        // The sale itself is handed over by storing it on the application object.
                        // The intent carries only its document date and the "REPORT" origin.
                        app.setSelectedSales(sale);
                        Intent intent = new Intent(ReportDailySalesResultPerDay.this, SalesViewActivity.class);
                        intent.putExtra("date", sale.getDocDate());
                        intent.putExtra("origin", "REPORT");
                        startActivity(intent);
                    } else {
                        Toast.makeText(ReportDailySalesResultPerDay.this, R.string.error_invalid_data, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Bundle bundle = getIntent().getExtras();
        // Both extras are required; otherwise nothing is shown or loaded and sales stays null,
        // which the click handler and the export both check.
        if (bundle != null && bundle.containsKey("date") && bundle.containsKey("total")) {
            date = (Date) bundle.get("date");
            // Bundle.getDouble returns 0.0 if the value under "total" was not stored as a double.
            total = bundle.getDouble("total");
            dateText.setText(dateFormat.format(date));
            totalText.setText(app.getCurrency() + " " + app.getAmountFormat().format(total));
            
            sales = dataStore.salesDao.getSalesByDate(date);
            if (sales != null && !sales.isEmpty()) {
                SalesListAdapter adapter = new SalesListAdapter(this, app, sales);
                listView.setAdapter(adapter);
            } else {
                // An empty or null result clears the list, while the header total still shows the
                // value from the caller.
                listView.setAdapter(null);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reportdailysaleresultperdaymenu, menu);
        return true;
    }

    /**
     * Acts only on the per-day export item. It writes every line of every loaded sale to a fixed
     * cache file, replacing any earlier export, then shares it. Every path ends by returning the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_export_perday) {
            File file = new File(getExternalCacheDir(), "salesreportperday.csv");
            // Without loaded sales, an error toast is shown and nothing is written.
            if (sales != null && !sales.isEmpty()) {
                PrintWriter writer = null;
                FileOutputStream stream = null;
                try {
                    Log.v(getClass().getName(), file.getAbsolutePath());
                    file.setReadable(true, false);
                    stream = new FileOutputStream(file);
                    writer = new PrintWriter(stream);
                    // There are twelve columns, and each row describes one line of a sale. A sale
                    // with three lines gives three rows that share its date and document number,
                    // and a sale with no lines gives no rows.
                    writer.write("Date,DocNum,No,ItemCode,Description,Quantity,Price,Discount,Tax,Total,Notes,Customer\n");
                    for (Object obj : sales) {
                        Sales sale = (Sales) obj;
                        for (Sales.Line line : sale.getLines()) {
                            // Text fields go through AppUtils.csvField, while numbers are
                            // concatenated with default string conversion. When the sale has no
                            // partner, the row ends with an empty Customer field, and the trailing
                            // comma keeps the count at twelve columns to match the header.
                            if (sale.getPartner() != null) {
                                writer.write(app.getDateFormat().format(sale.getDocDate()) + "," + sale.getDocNum() + "," + line.getLineNo() + "," + AppUtils.csvField(line.getArticle().getItemCode()) + "," + AppUtils.csvField(line.getArticle().getDescription()) + "," + line.getQuantity() + "," + line.getPrice() + "," + line.getDiscount() + "," + line.getTax() + "," + line.getAmount() + "," + AppUtils.csvField(line.getNote()) + "," + AppUtils.csvField(sale.getPartner().getName()) + "\n");
                            } else {
                                writer.write(app.getDateFormat().format(sale.getDocDate()) + "," + sale.getDocNum() + "," + line.getLineNo() + "," + AppUtils.csvField(line.getArticle().getItemCode()) + "," + AppUtils.csvField(line.getArticle().getDescription()) + "," + line.getQuantity() + "," + line.getPrice() + "," + line.getDiscount() + "," + line.getTax() + "," + line.getAmount() + "," + AppUtils.csvField(line.getNote()) + "," + "\n");
                            }
                        }
                    }
                    writer.flush();
                    // PrintWriter hides I/O errors, so this check after flush is what routes a
                    // failed write into the catch block.
                    if (writer.checkError()) {
                        throw new IOException("Write error");
                    }
                } catch (Exception exception) {
                    Toast.makeText(this, "Failed preparing sales report " + exception.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // A failed write returns here, so no share is attempted.
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Closing the writer also closes the stream it wraps. The extra stream close
                    // has no further effect, and errors from both closes are ignored.
                    if (writer != null) {
                        try {
                            writer.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException ignore) {
                        }
                    }
                }

                try {
                    // The authority must match the app's declared FileProvider. Otherwise
                    // getUriForFile throws, and the catch shows the toast.
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    // The subject names the single day, using the app date format rather than the
                    // header pattern.
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Daily Sales Report (" + app.getDateFormat().format(date) + ")");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // This flag lets the chosen app read the shared content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
                } catch (Exception exception) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), exception.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.errorinventoryresult), Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
