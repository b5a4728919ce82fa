/*
 * Lists the sales documents of one selected day and starts new sales or return documents for it.
 * The day is kept both in selectedDate and in the application's start date, which the date picker,
 * the age check and the add flows read. A new document gets a number built from a prefix, the date
 * and a sequence taken from the day's existing documents, is stored on the application as the
 * selected sales and is then handed to the add screen. Adding for a day more than six days back
 * first asks for confirmation. Print status broadcasts are shown as toasts while the screen is in
 * the foreground, and a BlueBamboo printer connection is closed when the screen is destroyed.
 */
package com.rallalin.ireap.sales;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import bluebamboo.BlueBambooPrinterManager;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The date picker reports its choice through onDateSelected, and the password confirmation reports
 * through onResult.
 */
public class SalesActivity extends androidx.appcompat.app.AppCompatActivity
        implements DatePickerFragment.DateSelectedListener, PasswordConfirmListener {

    private iReapApplication application;
    private AppDatabase dataManager;

    private Button dateButton = null;
    private ImageButton salesButton = null;
    private ImageButton returnButton = null;
    private TextView dateLabel = null;
    private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    private ImageView filterIcon;
    private ListView salesListView;

    /**
     * Registered in onResume and unregistered in onPause, so print messages are shown only while
     * the screen is visible.
     */
    private BroadcastReceiver printReceiver;
    private Date selectedDate;
    /**
     * Mirrors the adapter's data, so list positions index it directly.
     */
    private List salesList = null;
    /**
     * Passed to the sales query as its second argument; it starts true and is toggled by the
     * filter icon.
     */
    private boolean showAll;
    private Toolbar toolbar;

    /**
     * Reuses the application's selected sales object when one exists, changing it in place into an
     * empty return: type, create time, date and new number are set, the lines are cleared and the
     * totals recalculated. Unlike startSales, the partner is left as it was. If no number can be
     * made, it logs and nothing opens.
     */
    private void startReturn() {
        iReapApplication application = (iReapApplication) getApplication();
        application.setStartDate(this.selectedDate);

        String returnNo = this.nextDocumentNo(this.selectedDate, "R");
        if (returnNo == null) {
            Log.e(this.getClass().getName(), "error creating next return no for date " + this.selectedDate);
            return;
        }

        // setup return and save as selected sales
        if (application.getSelectedSales() != null) {
            Sales sales = application.getSelectedSales();
            sales.setType("RETURN");
            sales.setCreateTime(new Date());
            sales.setDocDate(this.selectedDate);
            sales.setDocNum(returnNo);
            // The lines are cleared before recalculating so the totals reflect an empty document.
            sales.getLines().clear();
            sales.recalculate();
        } else {
            // A new object only gets type, times and number before being stored as the selected
            // sales.
            Sales sales = new Sales();
            sales.setType("RETURN");
            sales.setCreateTime(new Date());
            sales.setDocDate(this.selectedDate);
            sales.setDocNum(returnNo);
            application.setSelectedSales(sales);
        }

        Intent intent = new Intent(SalesActivity.this, ReturnAddActivity.class);
        startActivity(intent);

    }
    /**
     * Same flow as startReturn with type SALES and prefix "S", and it also clears the partner so a
     * previous document's partner is not carried into the new one.
     */
    private void startSales() {
        iReapApplication application = (iReapApplication) getApplication();
        application.setStartDate(this.selectedDate);

        String salesNo = this.nextDocumentNo(this.selectedDate, "S");
        if (salesNo == null) {
            Log.e(this.getClass().getName(), "error creating next sales no for date " + this.selectedDate);
            return;
        }

        // setup sales and save as selected sales
        if (application.getSelectedSales() != null) {
            Sales sales = application.getSelectedSales();
            sales.setType("SALES");
            sales.setCreateTime(new Date());
            sales.setDocDate(this.selectedDate);
            sales.setDocNum(salesNo);
            sales.getLines().clear();
            sales.setPartner(null);
            sales.recalculate();
        } else {
            Sales sales = new Sales();
            sales.setType("SALES");
            sales.setCreateTime(new Date());
            sales.setDocDate(this.selectedDate);
            sales.setDocNum(salesNo);
            application.setSelectedSales(sales);
        }

        Intent intent = new Intent(SalesActivity.this, SalesAddActivity.class);
        startActivity(intent);

    }

    /**
     * Compares the application's start date with today at day precision. Each date is formatted to
     * yyyy-MM-dd and parsed back to drop the time of day; if a parse fails the variable keeps the
     * current time. A start date seven days before today gives 7 and returns true, six days gives
     * 6 and returns false, and future dates give negative counts and return false.
     */
    private boolean isDateTooOld() {
        Date sale_date = new Date();
        String d_sale_date = new SimpleDateFormat("yyyy-MM-dd").format(application.getStartDate());

        try {
            sale_date = new SimpleDateFormat("yyyy-MM-dd").parse(d_sale_date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Date current_date = new Date();
        String d_current_date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        try {
            current_date = new SimpleDateFormat("yyyy-MM-dd").parse(d_current_date);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LocalDate currentDay = new LocalDate(current_date);
        LocalDate saleDay = new LocalDate(sale_date);
        // Counted from the sale day to today, so a day in the past gives a positive count.
        Days period = Days.daysBetween(saleDay, currentDay);

        if (period.getDays() > 6) {
            return true;
        }

        return false;
    }

    /**
     * Reloads the day's documents using the current filter; an empty or null result clears the
     * adapter so the empty view set in onCreate appears. A query failure is only logged and the
     * list keeps its previous adapter.
     */
    private void refreshList() {
        application = (iReapApplication) getApplication();

        try {
            this.salesList = this.dataManager.salesDao.getSalesByDateSorted(this.selectedDate, this.showAll);

            if(salesList != null && !salesList.isEmpty()) {
                SalesListAdapter salesListAdapter = new SalesListAdapter(SalesActivity.this, application, salesList);

                salesListView.setAdapter(salesListAdapter);
            } else {
                salesListView.setAdapter(null);
            }
        } catch (Exception ex) {
            Log.e(this.getClass().getName(), "refresh caused exception", ex);
        }
    }

    /**
     * next document no will contain prefix "S" or "R" + year + 2 digit month + 2 digit day + incrementing number
     *
     * @return Incremented number combined with year, month and day, or null if none could be made.
     */
    public String nextDocumentNo(Date date, String prefix) {
        // The month and day are padded to two digits, for example month 3 and day 7 become "03"
        // and "07", so a sales number reads S, the year, 03, 07 and then the sequence part.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);

        NumberFormat monthFormatter = NumberFormat.getIntegerInstance();
        monthFormatter.setMaximumIntegerDigits(2);
        monthFormatter.setMinimumIntegerDigits(2);

        AppDatabase dataManager = AppDatabase.getInstance(this);
        // All of the date's documents are loaded, whatever the filter; the last element of that
        // list supplies the sequence part, and an empty day falls back to the sequence of a fresh
        // Sales object.
        List invoiceList = dataManager.salesDao.getSalesByDateSorted(date, true);

        String nextNo = null;

        if (invoiceList != null && !invoiceList.isEmpty()) {
            Sales lastSales = (Sales) invoiceList.get(invoiceList.size() - 1);
            nextNo = lastSales.getNextNo();
        } else {
            Sales newInvoice = new Sales();
            nextNo = newInvoice.getNextNo();
        }

        if (nextNo != null) {
            String docNo = prefix + String.valueOf(year) + monthFormatter.format(month) + monthFormatter.format(day)
                    + nextNo;

            // If the built number already exists, a new one is taken from the last entry on that
            // document's date. If the retried number also exists, or that date has no entries,
            // the result is null.
            Sales existingSales = dataManager.salesDao.getSalesByDocNum(docNo);
            if (existingSales != null) {

                List salesList = dataManager.salesDao.getSalesByDateSorted(existingSales.getDocDate(), true);
                if (salesList == null || salesList.isEmpty())
                    return null;

                Sales lastSales = (Sales) salesList.get(salesList.size() - 1);
                nextNo = lastSales.getNextNo();

                docNo = prefix + String.valueOf(year) + monthFormatter.format(month) + monthFormatter.format(day)
                        + nextNo;

                if (dataManager.salesDao.getSalesByDocNum(docNo) != null)
                    return null;
            }

            return docNo;
        } else {
            return null;
        }
    }

    /**
     * Same edge-to-edge setup as in the report screen, with the sales menu and title.
     */
    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.sales_menu);
        toolbar.setTitle(R.string.title_activity_sales);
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
        // The toolbar is set up before the fields are read, and showAll is true before any query
        // uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales);
        setupToolbar();
        application = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);
        this.showAll = true;

        selectedDate = application.getStartDate();
        dateLabel = (TextView) findViewById(R.id.saleslabelDate);
        dateLabel.setText(formatter.format(selectedDate));
        dateButton = (Button) findViewById(R.id.salesdateButton);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the application's start date, and its tag "salesDate" is the
                // one onDateSelected checks before updating the label.
                DatePickerFragment datePicker = new DatePickerFragment(application.getStartDate());
                datePicker.show(getFragmentManager(), "salesDate");
            }
        });

        salesButton = (ImageButton) findViewById(R.id.addsalesButton);
        returnButton = (ImageButton) findViewById(R.id.addreturnButton);

        // The sales and return buttons share one pattern: a day more than six days old needs the
        // positive answer of a confirm dialog, and the negative answer does nothing.
        salesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDateTooOld()) {
                    FileUtils.showConfirmDialog(SalesActivity.this, getResources().getString(R.string.dialog_message_32), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startSales();
                        }

                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });
                } else {
                    startSales();
                }
            }
        });

        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isDateTooOld()) {
                    FileUtils.showConfirmDialog(SalesActivity.this, getResources().getString(R.string.dialog_message_32), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startReturn();
                        }

                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }

                    });
                } else {
                    startReturn();
                }
            }
        });

        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.emptyView);
        salesListView = (ListView) findViewById(R.id.saleslist);
        salesListView.setEmptyView(emptyLayout);
        // The tapped document is fetched again by id, so the view screen gets the stored copy
        // rather than the list's object; documents whose items are not all valid show msg_104
        // instead.
        salesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (salesList != null && !salesList.isEmpty() && salesList.size() > position) {
                    Sales selectedSales = dataManager.salesDao.getSalesById(((Sales) salesList.get(position)).getId());
                    if (selectedSales.isAllItemValid()) {
                        application.setSelectedSales(selectedSales);
                        Intent intent = new Intent(SalesActivity.this, SalesViewActivity.class);
                        intent.putExtra("date", selectedSales.getDocDate());
                        intent.putExtra("origin", "SALES");
                        startActivity(intent);
                    } else {
                        String msg = SalesActivity.this.getString(R.string.msg_104);
                        Toast.makeText(SalesActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                }
            }

        });

        // Only broadcasts carrying a "PrintInfo" string produce a toast; others are ignored.
        printReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null && extras.containsKey("PrintInfo")) {
                        String printInfo = extras.getString("PrintInfo");
                        Toast.makeText(SalesActivity.this, printInfo, Toast.LENGTH_LONG).show();
                    }
                }
            }
        };

        // A blue icon marks that showAll is on, a grey one that it is off.
        this.filterIcon = (ImageView) findViewById(R.id.icon_filter);
        if (this.showAll) {
            this.filterIcon.setImageResource(R.drawable.ic_check_circle_blue_24dp);
        } else {
            this.filterIcon.setImageResource(R.drawable.ic_check_circle_grey_24dp);
        }

        // Toggles the filter and reloads the list the same way as refreshList, but reports a
        // failure as a toast with the exception message.
        this.filterIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (showAll) {
                    showAll = false;
                    filterIcon.setImageResource(R.drawable.ic_check_circle_grey_24dp);
                } else {
                    showAll = true;
                    filterIcon.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                }

                try {

                    salesList = dataManager.salesDao.getSalesByDateSorted(selectedDate, showAll);

                    if(salesList != null && !salesList.isEmpty()) {
                        SalesListAdapter salesListAdapter = new SalesListAdapter(SalesActivity.this, application, salesList);
                        salesListView.setAdapter(salesListAdapter);
                    } else {
                        salesListView.setAdapter(null);
                    }
                } catch (Exception ex) {
                    Toast.makeText(SalesActivity.this, String.valueOf(ex.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The "show_banner" extra only causes the analytics event "backup_later" to be logged.
        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey("show_banner")) {
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            firebaseAnalytics.logEvent("backup_later", null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sales_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // The model name is compared ignoring case, and a disconnect is attempted only when a
        // Bluetooth printer name is configured and a connection is open. Runtime errors while
        // disconnecting are swallowed so super.onDestroy always runs.
        if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(application.getPrinterModel())) {
            // only if configured
            if (!application.getPrinterBTName().isEmpty()) {
                try {
                    BlueBambooPrinterManager printerManager = BlueBambooPrinterManager.getInstance();
                    if (printerManager != null && printerManager.isConnected()) {
                        printerManager.disconnect();
                    }
                } catch (RuntimeException ex) {
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add and return menu items follow the same age check and flows as the buttons.
        if (item.getItemId() == R.id.menu_sales_add) {
            if (isDateTooOld()) {
                FileUtils.showConfirmDialog(SalesActivity.this, getResources().getString(R.string.dialog_message_32), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSales();
                    }

                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });
            } else {
                startSales();
            }
        } else if (item.getItemId() == R.id.menu_sales_return) {
            if (isDateTooOld()) {
                FileUtils.showConfirmDialog(SalesActivity.this, getResources().getString(R.string.dialog_message_32), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startReturn();
                    }

                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });
            } else {
                startReturn();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(printReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        application = (iReapApplication) getApplication();

        // Reloading on every resume shows documents saved on the add or view screens after
        // returning here.
        refreshList();

        // The receiver listens only for the "com.rallalin.ireappro.PrintFilter" action on the
        // local broadcast manager.
        LocalBroadcastManager.getInstance(this).registerReceiver(printReceiver, new IntentFilter("com.rallalin.ireappro.PrintFilter"));

        super.onResume();
    }

    @Override
    public void onDateSelected(Date date, String tag) {

        // selectedDate and the application start date change for any tag, and only the label
        // update is limited to "salesDate". The following refreshList() call reloads the list.
        selectedDate = date;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        if ("salesDate".equals(tag)) {
            dateLabel.setText(formatter.format(date));
        }

        // Keeps the application start date equal to selectedDate, since isDateTooOld and the date
        // picker read it.
        application.setStartDate(date);

        // refresh list again
        refreshList();
    }

    /**
     * Called by the password confirmation whatever its tag; a confirmed result goes through the
     * same age check and then starts a sales document, and a refusal does nothing.
     */
    @Override
    public void onResult(boolean confirmed, String tag) {
        if (confirmed) {
            if (isDateTooOld()) {
                FileUtils.showConfirmDialog(SalesActivity.this, getResources().getString(R.string.dialog_message_32), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSales();
                    }

                }, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }

                });
            } else {
                startSales();
            }
        }
    }

}
