/*
 * Collects filters for a purchase report (a date range, an optional item and an optional supplier)
 * and launches one of two result screens. Dates are kept as yyyy-MM-dd text in two fields. Each
 * picker button opens a DatePickerFragment with the tag "fromDate" or "toDate", and onDateSelected
 * compares that tag to decide which field to fill. The item picker reports its choice through
 * onArticlePicked. Search goes to ReportDailyPurchaseResult when the item code is empty, or looks
 * the code up and goes to ReportDailyPurchasePerItemResult, flagging the field when no article
 * matches.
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

import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ReportDailyPurchase extends AppCompatActivity implements LaunchableItem,
        DatePickerFragment.DateSelectedListener, ArticleSelectionListener {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    EditText fromDateEdit;
    EditText toDateEdit;
    ImageButton fromDateButton;
    ImageButton toDateButton;
    Button searchButton;
    EditText itemCodeEdit;
    EditText itemDescEdit;
    Button itemSearchButton;
    private iReapApplication app;
    AppDatabase dataStore;
    private Spinner partnerSpinner;
    private List partners = new ArrayList();
    private List partnerNames = new ArrayList();
    private Toolbar toolbar;
    private String name;
    private String description;

    /**
     * No-argument constructor used when the activity is created to be launched; name and
     * description then stay null.
     */
    public ReportDailyPurchase() {
    }

    /**
     * Targets this.getClass(), so an instance built with the two-argument constructor still
     * launches this activity.
     */
    @Override
    public Intent createIntent(Context context) {
        return new Intent(context, this.getClass());
    }

    /**
     * Builds an instance that only carries a name and description for getName and getDescription;
     * its views are never set up.
     */
    public ReportDailyPurchase(String name, String description) {
        this.name = name;
        this.description = description;
    }

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.daily_purchase_report);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.activity_reports_layout));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getName() {
        return this.name;
    }

    /**
     * A null article changes nothing; a real one clears any earlier "not found" error and fills
     * both item fields.
     */
    @Override
    public void onArticlePicked(Article article) {
        if (null != article) {
            itemCodeEdit.setError(null);
            itemCodeEdit.setText(article.getItemCode());
            itemDescEdit.setText(article.getDescription());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_purchase);
        setupToolbar();
        this.app = (iReapApplication) getApplication();
        this.dataStore = AppDatabase.getInstance(this);

        this.fromDateEdit = (EditText) this.findViewById(R.id.fromDate);
        this.toDateEdit = (EditText) this.findViewById(R.id.toDate);
        this.fromDateButton = (ImageButton) this.findViewById(R.id.fromDateButton);
        this.toDateButton = (ImageButton) this.findViewById(R.id.toDateButton);
        this.searchButton = (Button) this.findViewById(R.id.searchButton);
        this.itemCodeEdit = (EditText) findViewById(R.id.itemCode);
        this.itemDescEdit = (EditText) findViewById(R.id.itemDescription);
        this.itemSearchButton = (Button) findViewById(R.id.itemSearchButton);
        this.partnerSpinner = (Spinner) findViewById(R.id.partnerSpinner);

        // set default date
        Date now = new Date();
        // Both ends default to today, so an untouched search covers a single day.
        this.toDateEdit.setText(this.dateFormat.format(now));
        this.fromDateEdit.setText(this.dateFormat.format(now));

        this.fromDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // If the field text does not parse, the picker opens on today and the field is
                // reset to today's date.
                Date initDate = new Date();
                try {
                    initDate = dateFormat.parse(fromDateEdit.getText().toString());
                } catch (Exception parseEx) {
                    Log.e(this.getClass().getName(), "failed parsing from date: " + fromDateEdit.getText().toString());
                    fromDateEdit.setText(dateFormat.format(initDate));
                }
                DatePickerFragment datePicker = new DatePickerFragment(initDate);
                // This tag is the value onDateSelected checks to route the chosen date to the from
                // field.
                datePicker.show(getFragmentManager(), "fromDate");
            }

        });

        this.toDateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Date initDate = new Date();
                try {
                    initDate = dateFormat.parse(toDateEdit.getText().toString());
                } catch (Exception parseEx) {
                    Log.e(this.getClass().getName(), "failed parsing from date: " + toDateEdit.getText().toString());
                    toDateEdit.setText(dateFormat.format(initDate));
                }
                DatePickerFragment datePicker = new DatePickerFragment(initDate);
                // This tag routes the chosen date to the to field in onDateSelected.
                datePicker.show(getFragmentManager(), "toDate");
            }

        });

        this.itemSearchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // This activity is passed as the listener, so the chosen article arrives in
                // onArticlePicked.
                new ItemPickerDialog(ReportDailyPurchase.this, app, ReportDailyPurchase.this).show();
            }

        });

        // setup the partner spinner adapter
        this.partners = dataStore.partnerDao.getPartnersByType("SUPPLIER");
        // Position 0 is the "all partners" label, so spinner position p > 0 maps to partners.get(p
        // - 1). With suppliers [A, B], the names become [all, A, B], and picking B (position 2)
        // sends the id of partners.get(1).
        this.partnerNames = new ArrayList();
        this.partnerNames.add(getResources().getString(R.string.all_partner));
        for (Iterator iter = this.partners.iterator(); iter.hasNext(); ) {
            Partner partner = (Partner) iter.next();
            this.partnerNames.add(partner.getName());
        }
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
                this.partnerNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        partnerSpinner.setAdapter(adapter);

        this.searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Position 0 means all suppliers, and no partner extra is sent in that case.
                int selectedPartnerIndex = partnerSpinner.getSelectedItemPosition();

                Date fromDate, toDate;
                try {
                    // An unparseable date shows a toast, marks the field and stops the search; the
                    // order of from and to is not checked.
                    fromDate = dateFormat.parse(fromDateEdit.getText().toString());
                } catch (Exception e1) {
                    Toast.makeText(ReportDailyPurchase.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    fromDateEdit.setError("Invalid date format");
                    return;
                }
                try {
                    toDate = dateFormat.parse(toDateEdit.getText().toString());
                } catch (Exception e1) {
                    Toast.makeText(ReportDailyPurchase.this, "Invalid date format", Toast.LENGTH_SHORT).show();
                    toDateEdit.setError("Invalid date format");
                    return;
                }
                String itemCode = itemCodeEdit.getText().toString();
                // An empty code searches all items; text made only of spaces counts as a code and
                // goes to the lookup.
                if (null == itemCode || itemCode.isEmpty()) {
                    Intent intent = new Intent(ReportDailyPurchase.this,
                            ReportDailyPurchaseResult.class);
                    // The dates travel as Serializable Date extras under "from" and "to".
                    intent.putExtra("from", fromDate);
                    intent.putExtra("to", toDate);
                    if (selectedPartnerIndex > 0) {
                        intent.putExtra("partner", ((Partner) partners.get(selectedPartnerIndex - 1)).getId());
                    }
                    startActivity(intent);
                } else {
                    // Exact lookup by item code; the description field is refreshed from the found
                    // article before launching.
                    Article article = dataStore.articleDao.findArticleByItemCode(itemCode);
                    if (null != article) {
                        itemDescEdit.setText(article.getDescription());
                        Intent intent = new Intent(ReportDailyPurchase.this, ReportDailyPurchasePerItemResult.class);
                        intent.putExtra("from", fromDate);
                        intent.putExtra("to", toDate);
                        intent.putExtra("itemcode", itemCode);
                        intent.putExtra("itemdesc", article.getDescription());
                        if (selectedPartnerIndex > 0) {
                            intent.putExtra("partner",
                                    ((Partner) partners.get(selectedPartnerIndex - 1)).getId());
                        }
                        startActivity(intent);
                    } else {
                        // No match: the code field shows an error, both item fields are cleared
                        // and focus returns to the code so it can be retyped.
                        itemCodeEdit.setError(ReportDailyPurchase.this.getString(R.string.article_not_found));
                        itemCodeEdit.setText("");
                        itemDescEdit.setText("");
                        itemCodeEdit.requestFocus();
                    }
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A tag that matches neither name leaves both fields unchanged.
     */
    @Override
    public void onDateSelected(Date selected, String tagName) {
        if ("fromDate".equals(tagName)) {
            fromDateEdit.setText(this.dateFormat.format(selected));
        }
        if ("toDate".equals(tagName)) {
            toDateEdit.setText(this.dateFormat.format(selected));
        }
    }
}
