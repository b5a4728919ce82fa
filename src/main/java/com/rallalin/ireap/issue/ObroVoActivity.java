/*
 * Lists the goods issues recorded for one chosen day and starts new ones. The day comes from the
 * application's report date and is written back to it whenever the picker changes it, so other
 * screens use the same day. onResume reloads the list for issueDate each time the screen returns,
 * and onDateSelected calls it directly after a new pick. Starting an issue, from the floating
 * button, the menu or a confirmed password result, passes the same backdating check and then
 * startNewObroVo, which prepares the shared selected ObroVo that the add screen works on.
 */
package com.rallalin.ireap.issue;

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
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.sales.PasswordConfirmListener;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import app.adapter.ObroVoAdapter;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.Days;
import org.joda.time.LocalDate;

public class ObroVoActivity extends AppCompatActivity implements DatePickerFragment.DateSelectedListener,PasswordConfirmListener {
    private ListView issueList;
    private Button dateButton = null;
    private TextView dateText = null;
    private Toolbar toolbar;
    /**
     * The day whose issues are shown and the date given to new issues; onCreate and onDateSelected
     * keep it equal to the application's report date.
     */
    private Date issueDate;
    /**
     * Raw list of ObroVo from the DAO, null until the first onResume; the item click handler
     * indexes it by row position, so it must hold the same items in the same order as the adapter.
     */
    private List issues = null;
    private iReapApplication app;

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * True when the report date is more than six whole days before today. Formatting both dates to
     * day text and parsing them back drops the time of day, so only calendar days count; a parse
     * failure falls back to the current moment. A report date seven days ago gives 7 > 6 and true,
     * six days ago gives false, and a date after today gives a negative count and false.
     */
    private boolean isBackdated(){
        Date reportDate, today;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String strReportDate = sdf.format(app.getReportDate());
        String strToday = sdf.format(new Date());
        try{
            reportDate = sdf.parse(strReportDate);
        }catch(Exception e){
            reportDate = new Date();
            e.printStackTrace();
        }

        try{
            today = sdf.parse(strToday);
        }catch(Exception e){
            today = new Date();
            e.printStackTrace();
        }

        LocalDate t_today = new LocalDate(today);
        LocalDate t_reportDate = new LocalDate(reportDate);

        if(Days.daysBetween(t_reportDate, t_today).getDays() > 6){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Resets or creates the shared selected ObroVo for issueDate and opens the add screen, which
     * takes that object from the application. If no document number can be made it logs and
     * returns without opening anything. Reusing the existing object drops its partner and lines
     * and recalculates its totals, so nothing from an earlier draft carries over.
     */
    public void startNewObroVo(){
        Intent i = new Intent(this,ObroVoAddActivity.class);
        String docNum = null;
        app = (iReapApplication) getApplication();
        app.setReportDate(issueDate); //use issue date
        docNum = nextDocNumber(issueDate);

        if(docNum == null){
            Log.e(this.getClass().getName(),"error creating next good issue no for date "+issueDate);
            return;
        }

        //check if an app has a selected good issue object created
        if(app.getSelectedObroVo() != null){
            ObroVo gi = app.getSelectedObroVo();
            gi.setCreateTime(new Date());
            gi.setDocDate(issueDate);
            gi.setDocNum(docNum);
            gi.setPartner(null);
            gi.getLines().clear();
            gi.recalculate();
        }else{
            ObroVo gi = new ObroVo();
            gi.setCreateTime(new Date());
            gi.setDocDate(issueDate);
            gi.setDocNum(docNum);
            app.setSelectedObroVo(gi);
        }
        startActivity(i);
    }

    /**
     * Builds "I", the four-digit year, the two-digit month and day, then the sequence from
     * getNextNo of the last issue stored on that date, or of a new ObroVo when the date has none.
     * The formatter pads to exactly two digits, so month 3 and day 5 give "0305". If that number
     * already exists, the sequence is taken again from the last issue on the existing issue's
     * date.
     */
    public String nextDocNumber(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int year = cal.get(Calendar.YEAR);
        // Calendar months start at zero, so one is added to get 1 to 12.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String nextNo = null;
        NumberFormat formatter = NumberFormat.getIntegerInstance();
        formatter.setMaximumIntegerDigits(2);
        formatter.setMinimumIntegerDigits(2);

        AppDatabase database = AppDatabase.getInstance(this);
        List<ObroVo> gis = database.goodsIssueDao.findByDocDate(date);
        if (gis != null && !gis.isEmpty()) {
            // The last element returned by findByDocDate is treated as the latest issue of the day,
            // so this depends on the order the DAO returns.
            ObroVo gi = gis.get(gis.size()-1);
            nextNo = gi.getNextNo();
        } else {
            // With no issue on that date, a fresh ObroVo supplies the first sequence.
            nextNo = new ObroVo().getNextNo();
        }

        if (nextNo != null) {
            String docNum = "I"
                    + String.valueOf(year) +  formatter.format(month) + formatter.format(day)
                    + nextNo;
            ObroVo gi = database.goodsIssueDao.findByDocNum(docNum);
            if (gi != null) {
                // The clashing number is dropped here, so null is returned unless the lookup below
                // finds issues to take a sequence from.
                docNum = null;
                List<ObroVo> _gis = database.goodsIssueDao.findByDocDate(gi.getDocDate());
                if(_gis != null && !_gis.isEmpty()){
                    gi = _gis.get(_gis.size()-1);
                    nextNo = gi.getNextNo();
                    docNum = "I"
                            + String.valueOf(year) +  formatter.format(month) + formatter.format(day)
                            + nextNo;
                }
            }
            return docNum;
        } else {
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_issue);
        setupToolbar();
        app = (iReapApplication) getApplication();
        issueDate = app.getReportDate();
        dateText = (TextView) findViewById(R.id.issue_date_text);
        dateText.setText(dateFormat.format(issueDate));

        dateButton = (Button) findViewById(R.id.issue_date_button);
        // The picker opens on the current report date, and its choice comes back through
        // onDateSelected with the tag "obroVoDate".
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerFragment datePickerFragment = new DatePickerFragment(app.getReportDate());
                datePickerFragment.show(getFragmentManager(),"obroVoDate");
            }
        });

        LinearLayout layEmpty = findViewById(R.id.lay_issue_list_empty);
        issueList = (ListView) findViewById(R.id.issue_list);
        // When no adapter is set, as onResume does for an empty day, the list shows layEmpty
        // instead.
        issueList.setEmptyView(layEmpty);
        issueList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(issues != null && !issues.isEmpty()){
                    // The click position is used directly on issues, so it is checked against that
                    // list's size first.
                    if(issues.size() > position){
                        ObroVo issue = (ObroVo) issues.get(position);
                        // The chosen issue is passed through the application; the intent carries
                        // only its date and the origin tag "GI".
                        app.setSelectedObroVo(issue);
                        Intent intent = new Intent(ObroVoActivity.this,ObroVoViewActivity.class);
                        intent.putExtra("date",issue.getDocDate());
                        intent.putExtra("origin","GI");
                        startActivity(intent);
                    }
                }
            }
        });

        ImageButton addButton = (ImageButton) findViewById(R.id.fab_plus);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A backdated report date needs the notice confirmed first; declining does
                // nothing, and the early return stops startNewObroVo from also running at once.
                if(isBackdated()){
                    FileUtils.showConfirmDialog(ObroVoActivity.this, getResources().getString(R.string.backdate_notice), (dialog, id) ->{
                        startNewObroVo();
                    }, (dialog, id) ->{

                    } );
                    return;
                }
                startNewObroVo();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            // Only the presence of the "show_banner" key matters, not its value; it logs the
            // "backup_later" event on each creation that carries it.
            if(bundle.containsKey("show_banner")){
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(this);
                analytics.logEvent("backup_later",null);
            }
        }
    }

    void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_good_issue_list);
        toolbar.setTitle(R.string.title_good_issue_browse);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Drawing behind the system bars needs the inset padding below, and the transparent bar
        // colours let the toolbar show through.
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
        getMenuInflater().inflate(R.menu.menu_good_issue_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if(id == R.id.menu_good_issue_new){
            if(isBackdated()){
                FileUtils.showConfirmDialog(this, getResources().getString(R.string.backdate_notice), (dialog, ids) ->{
                    startNewObroVo();
                }, (dialog, ids) ->{

                } );
            }else{
                startNewObroVo();
            }
        }

        // Every item, handled above or not, still goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        app = (iReapApplication) getApplication();
        // Reloaded from the database on every resume, so an issue saved on the add screen appears
        // when the list comes back.
        issues = AppDatabase.getInstance(ObroVoActivity.this).goodsIssueDao.findByDocDate(issueDate);
        if(issues != null && !issues.isEmpty()){
            ObroVoAdapter issueAdapter = new ObroVoAdapter(this,app,issues);
            issueList.setAdapter(issueAdapter);
        }else{
            // A null adapter for an empty day lets the empty view appear and drops the rows of the
            // day shown before.
            issueList.setAdapter(null);
        }
        super.onResume();
    }
//DatePickerFragment.DateSelectedListener
    @Override
    public void onDateSelected(Date date, String tag) {
        // issueDate changes for every tag, but only the "obroVoDate" tag updates the label.
        issueDate = date;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        if("obroVoDate".equals(tag)){
            dateText.setText(df.format(date));
        }
        // The report date is updated so the picker, the backdating check and new issues all use
        // the chosen day; onResume is then called directly to reload the list.
        app.setReportDate(date);
        onResume();
    }

    @Override
    public void onResult(boolean result, String tag) {
        if(result){
            if(isBackdated()){
                FileUtils.showConfirmDialog(ObroVoActivity.this, getResources().getString(R.string.backdate_notice), (dialog, id) ->{
                    startNewObroVo();
                }, (dialog, id) ->{

                } );
            }else{
                startNewObroVo();
            }
        }
    }
}
