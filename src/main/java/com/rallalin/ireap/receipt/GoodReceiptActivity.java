/*
 * Shows the good receipts stored for one day and starts a new receipt for that day. The day comes
 * from the application's report date at creation; picking a date calls onDateSelected, which
 * updates receiptDate and the shared report date and reloads the list through onResume. Adding a
 * receipt, from the button or the menu, asks first when the date is backdated, then prepares the
 * application's selected receipt with a number from nextDocNumber before opening
 * GoodReceiptAddActivity. Tapping a listed receipt makes it the selected receipt and opens
 * GoodReceiptViewActivity.
 */
package com.rallalin.ireap.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import adapters.GoodReceiptAdapter;

import org.joda.time.Days;
import org.joda.time.LocalDate;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Lists the good receipts saved for one selected date and starts new ones. The chosen date is
 * written back to the application's report date, so other screens share it.
 */
public class GoodReceiptActivity extends AppCompatActivity implements DatePickerFragment.DateSelectedListener {
    private ListView receiptList;
    private Button dateButton = null;
    private TextView dateText = null;
    private Toolbar toolbar;
    /**
     * The day whose receipts are listed and given to new receipts; kept in step with the
     * application's report date.
     */
    private Date receiptDate;
    /**
     * Filled by onResume; the row click handler indexes into it, so it must hold the same rows as
     * the adapter.
     */
    private List receipts = null;
    private iReapApplication app;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * True when the application's report date lies more than six days before today, compared at
     * day precision.
     */
    private boolean isBackdated(){
        Date recDate, today;
        // Formatting and then parsing drops the time of day, so the count below compares calendar
        // days only.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strRecDate = sdf.format(app.getReportDate());
        String strToday = sdf.format(new Date());
        try{
            recDate = sdf.parse(strRecDate);
        }catch(Exception e){
            recDate = new Date();
            e.printStackTrace();
        }

        try{
            today = sdf.parse(strToday);
        }catch(Exception e){
            today = new Date();
            e.printStackTrace();
        }

        LocalDate t_today = new LocalDate(today);
        LocalDate t_recDate = new LocalDate(recDate);

        // For example, a report date seven days before today gives 7 and returns true, and one six
        // days back returns false. A report date after today gives a negative count and is never
        // backdated.
        if(Days.daysBetween(t_recDate, t_today).getDays() > 6){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Reuses the application's selected good receipt when one exists, resetting it to a blank
     * receipt dated receiptDate with a fresh number. If no number can be made, nothing starts.
     */
    public void startNewGoodReceipt(){
        Intent i = new Intent(this,GoodReceiptAddActivity.class);
        String docNum = null;
        // The shared report date is set before numbering, so it matches the receipt being started.
        app = (iReapApplication) getApplication();
        app.setReportDate(receiptDate); //use receipt date
        docNum = nextDocNumber(receiptDate);

        // Returning here leaves the selected receipt unchanged and opens no screen.
        if(docNum == null){
            Log.e(this.getClass().getName(),"error creating next good receipt no for date "+receiptDate);
            return;
        }

        //check if an app has a selected good receipt object created
        if(app.getSelectedGoodReceipt() != null){
            // The existing object is reset in place instead of being replaced: its partner and old
            // lines are cleared and its totals recomputed before reuse.
            GoodReceipt gr = app.getSelectedGoodReceipt();
            gr.setCreateTime(new Date());
            gr.setDocDate(receiptDate);
            gr.setDocNum(docNum);
            gr.setPartner(null);
            gr.getLines().clear();
            gr.recalculate();
        }else{
            // A new receipt gets only its creation time, date and number here.
            GoodReceipt gr = new GoodReceipt();
            gr.setCreateTime(new Date());
            gr.setDocDate(receiptDate);
            gr.setDocNum(docNum);
            app.setSelectedGoodReceipt(gr);
        }
        // The add screen reads the receipt from the application, not from the intent, so it must
        // be stored before this call.
        startActivity(i);
    }

    /**
     * Builds "G" + year + two-digit month + two-digit day + the next sequence taken from the last
     * receipt saved on that date. If that number is taken, it is retried once from the last
     * receipt on the clashing receipt's date.
     */
    public String nextDocNumber(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added; with two as both the minimum and
        // maximum integer digits, the formatter pads month 3 to "03" and day 5 to "05".
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String nextNo = null;
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setMaximumIntegerDigits(2);
        formatter.setMinimumIntegerDigits(2);

        AppDatabase database = AppDatabase.getInstance(this);
        // The suffix comes from getNextNo of the last entry the DAO lists for this date; with no
        // receipts on the date, a blank GoodReceipt supplies it.
        List<GoodReceipt> grs = database.goodsReceiptDao.listByDate(date);
        if (grs != null && !grs.isEmpty()) {
            GoodReceipt gr = grs.get(grs.size()-1);
            nextNo = gr.getNextNo();
        } else {
            nextNo = new GoodReceipt().getNextNo();
        }

        if (nextNo != null) {
            String docNum = "G"
                    + String.valueOf(year) +  formatter.format(month) + formatter.format(day)
                    + nextNo;
            // A stored receipt with this number is a clash; the suffix is then taken again from
            // the last receipt on the clashing receipt's own date, still with this date's prefix.
            GoodReceipt gr = database.goodsReceiptDao.findByDocNum(docNum);
            if (gr != null) {
                docNum = null;
                // If that date lists no receipts, docNum stays null and the caller gives up.
                List<GoodReceipt> _grs = database.goodsReceiptDao.listByDate(gr.getDocDate());
                if(_grs != null && !_grs.isEmpty()){
                    gr = _grs.get(_grs.size()-1);
                    nextNo = gr.getNextNo();
                    docNum = "G"
                            + String.valueOf(year) +  formatter.format(month) + formatter.format(day)
                            + nextNo;
                }
            }
            // Only one retry is made; the rebuilt number is not looked up again.
            return docNum;
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_receipt);
        setupToolbar();
        app = (iReapApplication) getApplication();
        // The screen opens on the shared report date, so it shows the day last chosen on any
        // screen that sets it.
        receiptDate = app.getReportDate();
        dateText = (TextView) findViewById(R.id.receipt_date_text);
        dateText.setText(dateFormat.format(receiptDate));

        dateButton = (Button) findViewById(R.id.receipt_date_button);
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker starts at the current report date and is shown with the tag that
                // onDateSelected checks.
                DatePickerFragment datePickerFragment = new DatePickerFragment(app.getReportDate());
                datePickerFragment.show(getFragmentManager(),"goodReceiptDate");
            }
        });

        LinearLayout layEmpty = findViewById(R.id.lay_receipt_list_empty);
        receiptList = (ListView) findViewById(R.id.receipt_list);
        receiptList.setEmptyView(layEmpty);
        receiptList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The checks skip a position that lies outside the current receipts list.
                if(receipts != null && !receipts.isEmpty()){
                    if(receipts.size() > position){
                        GoodReceipt receipt = (GoodReceipt) receipts.get(position);
                        app.setSelectedGoodReceipt(receipt);
                        Intent intent = new Intent(GoodReceiptActivity.this,GoodReceiptViewActivity.class);
                        // The receipt itself is passed through the application; the extras carry
                        // only its date and the origin "GR".
                        intent.putExtra("date",receipt.getDocDate());
                        intent.putExtra("origin","GR");
                        startActivity(intent);
                    }
                }
            }
        });

        ImageButton addButton = (ImageButton) findViewById(R.id.fab_plus);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When backdated, the receipt starts only after the user confirms, and the
                // negative button does nothing; the return stops the unconditional start below.
                if(isBackdated()){
                    FileUtils.showConfirmDialog(GoodReceiptActivity.this, getResources().getString(R.string.backdate_notice), (dialog, id) ->{
                        startNewGoodReceipt();
                    }, (dialog, id) ->{

                    } );
                    return;
                }
                startNewGoodReceipt();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Only the presence of the key matters; its value is never read.
            if(bundle.containsKey("show_banner")){
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
                analytics.logEvent("backup_later",null);
            }
        }
    }

    /**
     * Turns off decor fitting so the window draws behind the system bars, makes those bars
     * transparent, and applies the inset helpers to the toolbar and the container view.
     */
    void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_good_receipt_list);
        toolbar.setTitle(R.string.title_good_receipt_browse);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);

        //expand toolbar to status bar color
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.container));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_good_receipt_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menu_good_receipt_new){
            // The same backdate check as the add button, so both ways of starting a receipt behave
            // alike.
            if(isBackdated()){
                FileUtils.showConfirmDialog(this, getResources().getString(R.string.backdate_notice), (dialog, ids) ->{
                    startNewGoodReceipt();
                }, (dialog, ids) ->{

                } );
            }else{
                startNewGoodReceipt();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        app = (iReapApplication) getApplication();
        // Queried on every resume, so receipts saved in the add screen appear on return; an empty
        // result clears the adapter, which lets the empty view show.
        receipts = AppDatabase.getInstance(GoodReceiptActivity.this).goodsReceiptDao.listByDate(receiptDate);
        if(receipts != null && !receipts.isEmpty()){
            GoodReceiptAdapter receiptAdapter = new GoodReceiptAdapter(this,app,receipts);
            receiptList.setAdapter(receiptAdapter);
        }else{
            receiptList.setAdapter(null);
        }
        super.onResume();
    }
//DatePickerFragment.DateSelectedListener
    @Override
    public void onDateSelected(Date date, String tag) {
        // receiptDate changes for any tag, but the date text changes only for the picker this
        // screen opened.
        receiptDate = date;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        if("goodReceiptDate".equals(tag)){
            dateText.setText(df.format(date));
        }
        app.setReportDate(date);
        // Called directly, so the list is queried again for the new date without waiting for a
        // lifecycle change.
        onResume();
    }
}
