/*
 * Shows the goods-issue lines for one item over a date range, optionally narrowed to one partner,
 * and can export them as CSV. onCreate reads the period, item code and description, and an
 * optional partner id from the launching intent. It queries the summaries once, fills the list,
 * and shows the summed quantity. Tapping a row looks up the issue document it names and opens it
 * in ObroVoViewActivity. The send menu action writes the same summaries to a cache file and offers
 * it through a share chooser.
 */
package com.rallalin.ireap.report;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import app.inventory.ui.DailyIssueAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.AppUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.issue.ObroVoViewActivity;
import com.rallalin.ireap.model.DailyIssueSummary;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.List;

public class ReportDailyIssuePerItemResult extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView periodText;
    private LinearLayout partnerLayout;
    private TextView partnerNameText;
    private TextView itemDescText;
    private TextView totalText;
    private ListView listView;
    private AppDatabase dataRepository;
    private iReapApplication app;
    /**
     * Raw list of DailyIssueSummary rows; it stays null unless onCreate finds all four required
     * extras. The row click handler indexes it and the export iterates it.
     */
    private List summaries;
    /**
     * Kept from the launching intent so the click handler can forward them and the export can fill
     * the subject and item columns.
     */
    private Date fromDate, toDate;
    private String itemCode;
    private String itemDesc;

    /**
     * Must run after setContentView because it looks views up. Making the toolbar the support
     * action bar is what puts the options menu and the up arrow on it.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.my_toolbar);
        toolbar.inflateMenu(R.menu.report_summary_menu);
        toolbar.setTitle(R.string.title_daily_issue);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Apply safe area insets
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // With decor fitting turned off, content draws under the system bars, so the toolbar is
        // padded by the top inset and the container by the bottom inset.
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.relativeLayoutContainer));

        // Set system bars to transparent for edge-to-edge
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_daily_total_result_per_item);
        dataRepository = AppDatabase.getInstance(this);
        app = (iReapApplication) getApplication();

        setupToolbar();
        periodText = findViewById(R.id.dateTextView);
        itemDescText = findViewById(R.id.itemDescText);
        totalText = findViewById(R.id.totalText);

        partnerLayout = findViewById(R.id.partnerLayout);
        partnerNameText = findViewById(R.id.partnerNameText);

        listView = findViewById(android.R.id.list);
        listView.setItemsCanFocus(false);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Relies on the adapter showing summaries in list order. getInfo supplies the
                // document number used for the lookup.
                final DailyIssueSummary summary = (DailyIssueSummary) summaries.get(position);
                final ObroVo issue = dataRepository.goodsIssueDao.findByDocNum(summary.getInfo());
                // A row whose document cannot be found is ignored. Otherwise the document is
                // stored on the application object, and the period and item are forwarded under
                // the same keys onCreate reads.
                if (issue != null) {
                    app.setSelectedObroVo(issue);
                    Intent intent = new Intent(ReportDailyIssuePerItemResult.this, ObroVoViewActivity.class);
                    intent.putExtra("from",fromDate );
                    intent.putExtra("to", toDate);
                    intent.putExtra("itemcode", itemCode);
                    intent.putExtra("itemdesc", itemDesc);
                    intent.putExtra("origin", "REPORTPERITEM");
                    startActivity(intent);
                }
            }
        });

        Bundle extras  = getIntent().getExtras();
        // All four keys are required. Without them nothing is queried, summaries stays null, the
        // list is empty and the export only shows the empty-list message.
        if (extras != null && extras.containsKey("from") && extras.containsKey("to") && extras.containsKey("itemcode") && extras.containsKey("itemdesc")) {
            fromDate = (Date) extras.get("from");
            toDate = (Date) extras.get("to");
            itemCode = extras.getString("itemcode");
            itemDesc = extras.getString("itemdesc");
            periodText.setText(app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate));
            itemDescText.setText(itemDesc);
            // The optional int partner id switches to the partner-filtered query and shows that
            // partner's name; without it the partner row is hidden.
            if (extras.containsKey("partner")){
                summaries = dataRepository.salesDao.getDailyIssuesByArticleAndPartner(fromDate, toDate, itemCode, extras.getInt("partner"));
                partnerLayout.setVisibility(View.VISIBLE);
                Partner partner = dataRepository.partnerDao.findPartnerById(extras.getInt("partner"));
                partnerNameText.setText(partner.getName());
            } else {
                summaries = dataRepository.salesDao.getDailyIssuesByArticle(fromDate, toDate, itemCode);
                partnerLayout.setVisibility(View.GONE);
            }

            if (summaries != null && !summaries.isEmpty()) {
                listView.setAdapter(new DailyIssueAdapter(this, app, summaries));
                // Adds up the quantities of all rows, e.g. 2.5, 3 and 1 give 6.5, shown in the
                // app's quantity format; an empty result shows 0 instead.
                double total = 0;
                for (DailyIssueSummary dailyTotalSummary : (List<DailyIssueSummary>) summaries){
                    total = total + dailyTotalSummary.getQuantity();
                }
                totalText.setText(app.getQuantityFormat().format(total));
            } else {
                listView.setAdapter(null);
                totalText.setText(app.getQuantityFormat().format(0L));
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.report_summary_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_sendto){
            // Fixed name in the external cache directory, so each export overwrites the previous
            // file.
            final File filePath = new File(getExternalCacheDir(), "issuereport.csv");
            if ( summaries != null && !summaries.isEmpty()) {
                PrintWriter writer = null;
                FileOutputStream fos = null;
                // Write the list as CSV, then share it through a chooser
                try {
                    Log.v(getClass().getName(), filePath.getAbsolutePath());
                    filePath.setReadable(true, false);
                    fos = new FileOutputStream(filePath);
                    writer = new PrintWriter(fos);
                    // Header first, then one row per summary. Text fields go through
                    // AppUtils.csvField while the quantity is appended as a plain double, so 4
                    // prints as 4.0. Item code and description repeat on every row because the
                    // whole report covers one item.
                    writer.write("DocNum,Date,ItemCode,Description,Quantity" + "\n");
                    for (DailyIssueSummary line : (List<DailyIssueSummary>) summaries) {
                        writer.write(AppUtils.csvField(line.getInfo()) + "," + AppUtils.csvField(app.getDateFormat().format(line.getDate())) + "," + AppUtils.csvField(itemCode) + "," + AppUtils.csvField(itemDesc) + "," + line.getQuantity() + "\n");
                    }
                    // PrintWriter swallows IOExceptions, so flushing and then calling checkError
                    // is the only way a failed write shows up; it is rethrown to reach the catch.
                    writer.flush();
                    if (writer.checkError()) {
                        throw new IOException("Write error");
                    }
                } catch (Exception ex) {
                    Toast.makeText(this, "Failed preparing purchase report " + ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    // Returns before sharing an incomplete file; the finally block still runs and
                    // closes the streams.
                    return super.onOptionsItemSelected(item);
                } finally {
                    // Closing the PrintWriter also closes fos. The separate close covers a failure
                    // before the writer was created, and close errors are ignored.
                    try {
                        if (writer != null)
                            writer.close();
                    } catch (Exception ex) {

                    }
                    try {
                        if (fos != null)
                            fos.close();
                    } catch (IOException e) {

                    }
                }

                try {
                    // The authority must match a FileProvider declared for this package;
                    // getUriForFile throws otherwise, which lands in the catch below. The
                    // read-grant flag lets the chosen app open the content URI.
                    final Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", filePath);
                    final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Issue Report " + itemDesc + " (" + app.getDateFormat().format(fromDate) + " - " + app.getDateFormat().format(toDate) + ")");
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "");
                    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(Intent.createChooser(sendIntent, "Sending report"), 103);
                } catch (Exception ex) {
                    Toast.makeText(this, "Cannot send report, no email apps installed", Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), ex.getLocalizedMessage());
                }
            } else {
                Toast.makeText(this, this.getResources().getString(R.string.empty_list), Toast.LENGTH_LONG).show();
            }
        }
        // Every item, including the handled send action, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

}
