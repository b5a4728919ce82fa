/*
 * Collects the input for a transaction report on one item over a date range. The item is chosen
 * either by typing its code, which is checked against articleDao on the keyboard's Done action and
 * on focus loss, or through an ItemPickerDialog that calls onArticlePicked. The view button checks
 * both dates and the item code again before starting ReportTransactionResult with the extras
 * "from", "to" and "barcode". Date fields hold yyyy-MM-dd text; their buttons open
 * DatePickerFragments tagged "fromDate" or "toDate", and onDateSelected writes the picked date
 * back by that tag. Like the other report forms, an instance built with a name and description
 * serves as a LaunchableItem entry.
 */
package com.rallalin.ireap.report;

import app.inventory.ui.LaunchableItem;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.DatePickerFragment;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportTransaction extends AppCompatActivity implements LaunchableItem, DatePickerFragment.DateSelectedListener, ArticleSelectionListener {

	EditText itemCodeEdit;
	EditText descriptionEdit;
	EditText fromDateEdit;
	EditText toDateEdit;
	ImageButton fromDateButton;
	ImageButton toDateButton;
	Button viewButton;
	Button itemLookupButton;
	/** The database manager. */
	AppDatabase dataManager;
	iReapApplication application;
    private Toolbar toolbar;
    /**
     * Fixed pattern used both to fill and to parse the date fields, so typed dates must look like
     * 2024-01-31.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private String reportName;
	private String reportDescription;

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.report_transaction);
        toolbar.setTitle(R.string.report_transaction);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.content_frame));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * The platform creates the activity with this constructor, so reportName and reportDescription
     * stay null in the running screen.
     */
    public ReportTransaction() {
    }

	public ReportTransaction(String reportName, String reportDescription) {
		this.reportName = reportName;
		this.reportDescription = reportDescription;
	}

	@Override
	public Intent createIntent(Context context) {
		// Uses the runtime class, so the intent targets whatever class this instance actually is.
		return new Intent(context, this.getClass());
	}

	@Override
	public String getDescription() {
		return this.reportDescription;
	}

	@Override
	public String getName() {
		return this.reportName;
	}

	@Override
	public void onArticlePicked(Article article) {
		// A null pick is ignored and the fields keep what they held.
		if (article != null) {
			// Clears any earlier not-found error once a valid article fills the field.
			itemCodeEdit.setError(null);
			itemCodeEdit.setText(article.getItemCode());
			descriptionEdit.setText(article.getDescription());
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_transaction);
		setupToolbar();
		application = (iReapApplication) getApplication();
		dataManager =  AppDatabase.getInstance(ReportTransaction.this);

		itemCodeEdit = (EditText) findViewById(R.id.item_code_edit);
		descriptionEdit = (EditText) findViewById(R.id.description_edit);
		fromDateEdit = (EditText) findViewById(R.id.trans_from_date_edit);
		toDateEdit = (EditText) findViewById(R.id.trans_to_date_edit);
		fromDateButton = (ImageButton) findViewById(R.id.trans_from_date_button);
		toDateButton = (ImageButton) findViewById(R.id.trans_to_date_button);
		viewButton = (Button) findViewById(R.id.view_button);
		itemLookupButton = (Button) findViewById(R.id.item_lookup_button);
		Date date = new Date();
		toDateEdit.setText(dateFormat.format(date));
		fromDateEdit.setText(dateFormat.format(date));

		fromDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Falls back to now: unparseable text is overwritten with today's date and the
				// picker opens on today.
				Date date = new Date();
				try {
					date = dateFormat.parse(fromDateEdit.getText().toString());
				} catch (Exception err) {
					Log.e(getClass().getName(), "failed parsing from date: " + fromDateEdit.getText().toString());
					fromDateEdit.setText(dateFormat.format(date));
				}
				DatePickerFragment newFragment = new DatePickerFragment(date);
				newFragment.show(getFragmentManager(), "fromDate");
			}
		});

		toDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Date date = new Date();
				try {
					date = dateFormat.parse(toDateEdit.getText().toString());
				} catch (Exception err) {
					Log.e(getClass().getName(), "failed parsing from date: " + toDateEdit.getText().toString());
					toDateEdit.setText(dateFormat.format(date));
				}
				DatePickerFragment newFragment = new DatePickerFragment(date);
				newFragment.show(getFragmentManager(), "toDate");
			}
		});

		itemLookupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This activity is passed twice, once as the context and once as the
				// ArticleSelectionListener that receives onArticlePicked.
				ItemPickerDialog dialog = new ItemPickerDialog(
						ReportTransaction.this, application,
						ReportTransaction.this);
				dialog.show();
			}
		});

		itemCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Only the Done action triggers a lookup; other editor actions pass through
				// untouched.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					String text = v.getText().toString();
					Article article = dataManager.articleDao.findArticleByItemCode(
							text);
					// An unknown code empties both fields and puts focus back so the user can
					// retype.
					if (article == null) {
						itemCodeEdit.setError("Item Code or Barcode not found!");
						itemCodeEdit.setText("");
						descriptionEdit.setText("");
						itemCodeEdit.requestFocus();
					} else {
						descriptionEdit.setText(article.getDescription());
						itemCodeEdit.setError(null);
						itemCodeEdit.requestFocus();
					}
				}
				// Returning false leaves the action unconsumed, so the default handling for it
				// still runs.
				return false;
			}
		});

		itemCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Lookup repeats on focus loss but does not take focus back, so the user can move
				// on with an empty, flagged field.
				if (!hasFocus) {
					// The cast is sound because this listener is attached only to itemCodeEdit.
					String text = ((EditText) v).getText().toString();
					Article article = dataManager.articleDao.findArticleByItemCode(text);
					if (article == null) {
						itemCodeEdit.setError("Item Code or Barcode not found!");
						itemCodeEdit.setText("");
						descriptionEdit.setText("");
					} else {
						itemCodeEdit.setError(null);
						descriptionEdit.setText(article.getDescription());

					}
				}
			}
		});


		viewButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Date fromDate = null;
				try {
					fromDate = dateFormat.parse(fromDateEdit.getText().toString());

				}
				catch (Exception e)	{
					Toast.makeText(ReportTransaction.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					fromDateEdit.setError("Invalid date format");
					return;
				}
				Date toDate = null;
				try {
					toDate = dateFormat.parse(toDateEdit.getText().toString());
				}
				catch (Exception e)	{
					Toast.makeText(ReportTransaction.this, "Invalid date format", Toast.LENGTH_SHORT).show();
					toDateEdit.setError("Invalid date format");
					return;
				}
				// The code is looked up again here because the user may press view without
				// triggering Done or a focus change; the typed text, not the article's stored
				// code, is what gets sent on.
				String barCode = itemCodeEdit.getText().toString();
				Article article = dataManager.articleDao.findArticleByItemCode(barCode);
				// An unknown code clears both fields and stops, so the result screen only starts
				// for an item that exists.
				if (article == null) {
					itemCodeEdit.setError("Item Code or Barcode not found!");
					itemCodeEdit.setText("");
					descriptionEdit.setText("");
					itemCodeEdit.requestFocus();
					return;
				}
				descriptionEdit.setText(article.getDescription());


				// The keys "from", "to" and "barcode" are what the result screen reads; the dates
				// travel as Serializable values.
				Intent intent = new Intent(ReportTransaction.this, ReportTransactionResult.class);
				intent.putExtra("from", fromDate);
				intent.putExtra("to", toDate);
				intent.putExtra("barcode", barCode);
				startActivity(intent);

			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.report_transaction, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings:
			// Settings is consumed here without doing anything.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDateSelected(Date date, String tag) {
		// Tags are checked separately, so an unknown tag changes no field.
		if ("fromDate".equals(tag)) {
			fromDateEdit.setText(dateFormat.format(date));
		}
		if ("toDate".equals(tag)) {
			toDateEdit.setText(dateFormat.format(date));
		}
	}

}
