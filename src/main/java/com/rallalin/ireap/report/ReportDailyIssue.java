/*
 * Collects a date range, an optional item code and an optional supplier, then opens one of two
 * result screens: a per-item report when an entered item code matches an article, otherwise a
 * report over all items. Dates live as yyyy-MM-dd text in the inputs; the picker buttons seed a
 * DatePickerFragment from that text and receive the choice back through onDateSelected, routed by
 * the fragment tag. The item picker dialog fills code and description through onArticlePicked. The
 * supplier spinner shows an "any" entry at position 0 followed by the supplier partners in query
 * order, so spinner positions are one ahead of partner list indexes. As a LaunchableItem it also
 * supplies a name, a description and an intent that starts this screen.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportDailyIssue extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener, ArticleSelectionListener{

    EditText fromDateInput, toDateInput, itemCodeInput,descriptionInput;
    /**
     * One pattern shared by display, parsing and the picker callback; parsing is lenient by
     * default, so an out-of-range month such as 13 rolls into the following year instead of
     * raising an error.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    AppDatabase dataManager;
    ImageButton fromDateButton, toDateButton;
    Button itemPickerButton, searchButton;
    private Spinner partnerSpinner;
    private iReapApplication app;
    /**
     * name and description are set only by the two-argument constructor; an instance built through
     * the no-argument one returns null for both.
     */
    private String name;
    private String description;

    private Toolbar toolbar;

    /**
     * Android creates activities through a public no-argument constructor, so this one must stay.
     */
    public ReportDailyIssue() {}

    void setupToolbar(){
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.reports_issue_transaction);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Apply window inset handling
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.main));


        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));


    }

    public @Override String getDescription() {
        return this.description;
    }

    public @Override String getName() {
        return this.name;
    }

    /**
     * Uses the runtime class, so the intent always starts whatever class this instance actually
     * is.
     */
    public @Override Intent createIntent(Context context) {
        return new Intent(context, getClass());
    }

    @Override
    public void onArticlePicked(Article item) {
        // A null article leaves the inputs untouched; a real one clears any earlier invalid-code
        // error before filling code and description.
        if ( item != null ){
            itemCodeInput.setError(null);
            itemCodeInput.setText(item.getItemCode());
            descriptionInput.setText(item.getDescription());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_daily_issue);

        setupToolbar();
        app = (iReapApplication)getApplication();
        dataManager = AppDatabase.getInstance(this);
        fromDateInput = (EditText)findViewById(R.id.txtFromDate);
        toDateInput = (EditText)findViewById(R.id.txtToDate);
        fromDateButton = (ImageButton)findViewById(R.id.btnFromDate);
        toDateButton = (ImageButton)findViewById(R.id.btnToDate);
        searchButton = (Button)findViewById(R.id.btnSearch);
        itemCodeInput = (EditText)findViewById(R.id.txtItemNum);
        descriptionInput = (EditText)findViewById(R.id.txtDescription);
        itemPickerButton = (Button)findViewById(R.id.btnItemPicker);
        partnerSpinner = (Spinner)findViewById(R.id.spPartner);

        // Both ends of the range default to the current day, so an immediate search covers today
        // only.
        Date now = new Date();

        toDateInput.setText(dateFormat.format(now));
        fromDateInput.setText(dateFormat.format(now));

        fromDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Date initDate = new Date();

                // If the text does not parse, the picker opens on the current date and the field
                // is rewritten to match, so text and picker agree.
                try {
                    initDate = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(),"failed parsing from date: " + fromDateInput.getText().toString());

                    fromDateInput.setText(dateFormat.format(initDate));
                }

                DatePickerFragment picker = new DatePickerFragment(initDate);
                // The "fromDate" tag is what onDateSelected matches to send the chosen date back
                // to the right field.
                picker.show(getFragmentManager(),"fromDate");

            }
        });

        toDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Date initDate = new Date();

                try {
                    // Same fallback as the from field: unparsable text is replaced with the
                    // current date before the picker opens.
                    initDate = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(),"failed parsing from date: " + toDateInput.getText().toString());
                    toDateInput.setText(dateFormat.format(initDate));
                }

                DatePickerFragment picker = new DatePickerFragment(initDate);
                // The "toDate" tag routes the picked date to the to field in onDateSelected.
                picker.show(getFragmentManager(),"toDate");

            }
        });

        itemPickerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ItemPickerDialog dialog = new ItemPickerDialog(ReportDailyIssue.this,app,ReportDailyIssue.this);
                dialog.show();

            }
        });

        // Suppliers are loaded once here; the final list is captured by the search handler so it
        // resolves positions against the same list the spinner was built from.
        final List partners = dataManager.partnerDao.getPartnersByType("SUPPLIER");

        List<String> partnerNames = new ArrayList<String>();
        // Position 0 is the "any" entry, which shifts every supplier down by one position.
        partnerNames.add(getResources().getString(R.string.reports_any));

        for ( int i = 0; i<partners.size();i++ ){
            partnerNames.add(((Partner)partners.get(i)).getName());
        }

        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, partnerNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        partnerSpinner.setAdapter(adapter);

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 0 means no supplier filter; otherwise the supplier is partners.get(position -
                // 1), e.g. spinner position 2 maps to the partner at index 1.
                int selectedPartner = partnerSpinner.getSelectedItemPosition();

                Date fromDate, toDate;

                try {
                    // A parse failure flags the field, shows a toast and aborts the search; the to
                    // date is only checked after the from date passes.
                    fromDate = dateFormat.parse(fromDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportDailyIssue.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateInput.setError("Invalid date format");
                    return;
                }

                try {
                    toDate = dateFormat.parse(toDateInput.getText().toString());
                } catch (Exception e) {
                    Toast.makeText(ReportDailyIssue.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateInput.setError("Invalid date format");
                    return;
                }

                String itemCode = itemCodeInput.getText().toString();

                // getText().toString() never returns null, so emptiness is the test that chooses
                // between the per-item and all-items reports.
                if (itemCode != null && !itemCode.isEmpty()) {
                    // The typed code must match an existing article; on a miss both inputs are
                    // cleared, the code field is flagged and focused, and nothing is launched.
                    Article article = dataManager.articleDao.findArticleByItemCode(itemCode);

                    if (article == null) {
                        itemCodeInput.setError(getString(R.string.error_invalid_articlecode));
                        itemCodeInput.setText("");
                        descriptionInput.setText("");
                        itemCodeInput.requestFocus();
                        return;
                    } else {
                        descriptionInput.setText(article.getDescription());
                    }

                    // The per-item screen gets the description from the looked-up article, not
                    // from the description field's text.
                    Intent perItemIssue = new Intent(ReportDailyIssue.this, ReportDailyIssuePerItemResult.class);

                    perItemIssue.putExtra("from", fromDate);
                    perItemIssue.putExtra("to", toDate);

                    perItemIssue.putExtra("itemcode", itemCode);
                    perItemIssue.putExtra("itemdesc", article.getDescription());


                    if (selectedPartner > 0) {

                        Partner partner = (Partner) partners.get(selectedPartner - 1);

                        perItemIssue.putExtra("partner", partner.getId());
                    }

                    startActivity(perItemIssue);

                    // Returning here keeps the all-items report below from also being launched.
                    return;

                }

                // Reached only when the item code field is empty.
                Intent intent = new Intent(ReportDailyIssue.this, ReportDailyIssueResult.class);

                intent.putExtra("from", fromDate);
                intent.putExtra("to", toDate);

                if (selectedPartner > 0) {

                    Partner partner = (Partner) partners.get(selectedPartner - 1);

                    intent.putExtra("partner", partner.getId());
                }

                startActivity(intent);

            }
        });

    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    public void onDateSelected(Date d, String tag) {
        // Tags other than "fromDate" and "toDate" are ignored.
        if ( "fromDate".equals(tag))
            fromDateInput.setText(dateFormat.format(d));

        if ( "toDate".equals(tag))
            toDateInput.setText(dateFormat.format(d));

    }

    /**
     * Sets the name and description that getName and getDescription return when this class is
     * listed as a launchable item.
     */
    public ReportDailyIssue(String name,String description) {
        this.name = name;
        this.description = description;
    }
}
