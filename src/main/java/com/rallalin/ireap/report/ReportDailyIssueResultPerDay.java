/*
 * Lists the issue documents of one day, optionally narrowed to one partner, and lets the user open
 * one or export every document line as CSV. onCreate reads the "date" extra and an optional
 * "partner" int, then loads the matching ObroVo records into the issues field. Both the row click
 * handler and the export menu read that field. A tap stores the chosen ObroVo on the application
 * object before it starts the viewer. Export writes one row per line of every document to the
 * external cache dir and shares it through a FileProvider URI in an ACTION_SEND chooser.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.issue.ObroVoViewActivity;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.utils.InsetsPaddingHelper;
import app.adapter.ObroVoAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportDailyIssueResultPerDay extends androidx.appcompat.app.AppCompatActivity {
    private iReapApplication app;
    private AppDatabase repository;

    /**
     * Raw list of ObroVo filled in onCreate; it stays null when no "date" extra arrives, which is
     * why the click handler and the export both test it before use.
     */
    private List issues;
    private TextView dateText;
    private TextView partnerNameText;
    private ListView listView;
    /**
     * Day the report covers; set only from the "date" extra and reused later in the e-mail subject
     * of the export.
     */
    private Date date;
    /**
     * Used only for the on-screen header date, while the CSV rows and the share subject use the
     * application's own date format instead.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private LinearLayout partnerLayout;
    private Toolbar toolbar;

    /**
     * The menu is inflated onto the toolbar here and again into the action bar by
     * onCreateOptionsMenu.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.daily_issue_report_per_day);
        toolbar.setTitle(R.string.report_daily_issue_resul_per_day_name);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        View rootView = findViewById(R.id.root_view);
        // Content is drawn behind the system bars, so the two padding calls below push the toolbar
        // down by the top inset and the root view up by the bottom inset; the bars are then made
        // transparent.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(rootView);

        getWindow().setStatusBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(androidx.core.content.ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_daily_issue_result_per_day);

        // Must follow setContentView, because setupToolbar looks up views in the inflated layout.
        setupToolbar();

        repository = AppDatabase.getInstance(this);

        app = (iReapApplication) getApplication();

        dateText = findViewById(R.id.date);
        partnerLayout = findViewById(R.id.layoutPartner);
        partnerNameText = findViewById(R.id.partner);
        listView = findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Positions beyond the loaded list are ignored; e.g. with 3 issues a click
                // reporting position 3 does nothing.
                if (issues != null && issues.size() > position) {
                    ObroVo issue = (ObroVo) issues.get(position);
                    // The viewer takes the selected document from the application object, so it is
                    // stored before the activity starts; the extras only add its date and an
                    // origin marker of "REPORT".
                    app.setSelectedObroVo(issue);
                    Intent intent = new Intent(ReportDailyIssueResultPerDay.this, ObroVoViewActivity.class);
                    intent.putExtra("date", issue.getDocDate());
                    intent.putExtra("origin", "REPORT");
                    startActivity(intent);
                }
            }

        });

        Bundle bundle = getIntent().getExtras();
        // Without a "date" extra nothing is queried, issues stays null, the list stays empty and
        // the export shows the empty-record toast.
        if (bundle != null && bundle.containsKey("date")) {
            date = (Date) bundle.get("date");
            dateText.setText(dateFormat.format(date));

            if (bundle.containsKey("partner")) {
                // The same partner id is read twice: once to filter the documents and once to look
                // up the name shown above the list.
                issues = repository.goodsIssueDao.findByDocDateAndPartner(date, bundle.getInt("partner"));

                partnerLayout.setVisibility(View.VISIBLE);
                Partner partner = repository.partnerDao.findPartnerById(bundle.getInt("partner"));
                partnerNameText.setText(partner.getName());
            } else {
                issues = repository.goodsIssueDao.findByDocDate(date);
                partnerLayout.setVisibility(View.GONE);
            }

            // An empty or null result clears the adapter instead of building one over no rows.
            if (issues == null || issues.isEmpty()) {
                listView.setAdapter(null);
            } else {
                listView.setAdapter(new ObroVoAdapter(this, app, issues));
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.daily_issue_report_per_day, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only this menu item id starts the export; every other id goes straight to the
        // superclass.
        if (item.getItemId() == 2131296388) {
            String fileName = "issuereportperday.csv";
            // The file name is fixed, so each export overwrites the previous file in the external
            // cache dir.
            File file = new File(getExternalCacheDir(), fileName);

            if (issues != null && !issues.isEmpty()) {
                PrintWriter out = null;
                FileOutputStream fo = null;

                try {
                    Log.v(getClass().getName(), file.getAbsolutePath());

                    // Passing false as ownerOnly asks for the file to be readable by everyone, not
                    // just this app.
                    file.setReadable(true, false);

                    fo = new FileOutputStream(file);

                    out = new PrintWriter(fo);

                    // Nine columns; both row formats below write their values in this exact order.
                    out.write("Date,DocNum,No,ItemCode,Description,Quantity,SellingPrice,PurchasePrice,Supplier\n");

                    // One CSV row per line of each document, so a document with no lines adds
                    // nothing and a document with 3 lines adds 3 rows sharing Date and DocNum.
                    Iterator i = issues.iterator();
                    while (i.hasNext()) {
                        ObroVo issue = (ObroVo) i.next();
                        List lines = issue.getLines();
                        Iterator j = lines.iterator();
                        while (j.hasNext()) {
                            ObroVo.Line line = (ObroVo.Line) j.next();
                            // With a partner the last column holds its name; without one the row
                            // ends with a bare comma, so it still has nine fields with an empty
                            // Supplier.
                            if (issue.getPartner() != null) {
                                // Text fields pass through AppUtils.csvField, while quantity,
                                // price and cost use Java's default string conversion rather than
                                // the app's amount format.
                                out.write(app.getDateFormat().format(issue.getDocDate()) + ","
                                        + issue.getDocNum() + ","
                                        + line.getLineNo() + ","
                                        + AppUtils.csvField(line.getArticle().getItemCode()) + ","
                                        + AppUtils.csvField(line.getArticle().getDescription()) + ","
                                        + line.getQuantity() + ","
                                        + line.getPrice() + ","
                                        + line.getCost() + ","
                                        + AppUtils.csvField(issue.getPartner().getName()) + "\n");
                            } else {
                                out.write(app.getDateFormat().format(issue.getDocDate()) + ","
                                        + issue.getDocNum() + ","
                                        + line.getLineNo() + ","
                                        + AppUtils.csvField(line.getArticle().getItemCode()) + ","
                                        + AppUtils.csvField(line.getArticle().getDescription()) + ","
                                        + line.getQuantity() + ","
                                        + line.getPrice() + ","
                                        + line.getCost() + ",\n");
                            }
                        }
                    }

                    // The data is flushed and the writer's error state checked here so that a write
                    // error is caught before the file is shared.
                    out.flush();
                    if (out.checkError()) {
                        throw new IOException("Write error");
                    }

                } catch (Exception e) {
                    // On failure the toast is shown and the method returns early, skipping the
                    // share step; the finally block still closes both streams.
                    Toast.makeText(this, "Failed preparing sales report " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Writer and underlying stream are closed separately, and errors from either
                    // close are swallowed.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception e) {

                        }
                    }
                    if (fo != null) {
                        try {
                            fo.close();
                        } catch (IOException e) {

                        }
                    }

                }
                try {
                    // The authority is the package name plus ".provider" and must match a
                    // FileProvider declared for the app; if it does not, getUriForFile throws and
                    // the catch below shows the toast.
                    Uri _uri = FileProvider.getUriForFile(this, getApplicationContext()
                            .getPackageName()
                            + ".provider", file);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Daily Issue Report (" + app.getDateFormat().format(date) + ")");
                    intent.putExtra(Intent.EXTRA_STREAM, _uri);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");

                    // The read grant lets the app the user picks open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The chooser wraps the send intent so the user picks the receiving app each
                    // time.
                    startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
                } catch (Exception e) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(getClass().getName(), e.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.empty_record), Toast.LENGTH_LONG).show();
            }

            // Both branches return the superclass result, whether or not the export ran.
            return super.onOptionsItemSelected(item);
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

}
