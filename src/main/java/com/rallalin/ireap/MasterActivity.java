/*
 * Sends each menu row to its screen and drives the two CSV imports. An import row opens the
 * document picker with a request code, and onActivityResult gives the chosen URI to the fragment
 * found under the matching tag. That fragment calls back through the listener methods, which open,
 * update and close the one shared progressDialog. A readable file ends on its preview screen;
 * otherwise the messages are shown in a TextListDialog.
 */
package com.rallalin.ireap;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.rallalin.ireap.account.AccountActivity;
import com.rallalin.ireap.account.InitAccountService;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ProgressMessage;
import com.rallalin.ireap.partner.CustomerActivity;
import com.rallalin.ireap.partner.SupplierActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.util.List;

import app.source.UriSource;

/**
 * The master-data menu: categories, items, customers, suppliers, cash/bank accounts and the CSV
 * imports of items and customers. It hosts the two retained import fragments; a parsed file goes
 * to its preview screen through the application object (setItemList / setImportedPartners). Started
 * with the boolean extra "backup" set to true, it takes the user on to the backup settings.
 */
public class MasterActivity extends AppCompatActivity implements View.OnClickListener,
		ImportFragment.ImportListener, CustomerImportFragment.ImportListener {

	/**
	 * Request codes passed to pickFile; onActivityResult uses them to tell which importer gets the
	 * file.
	 */
	static final int PICK_ARTICLE_FILE = 1;
	static final int PICK_CUSTOMER_FILE = 2;
	/**
	 * Tags under which the import fragments are added once, then looked up from picker results and
	 * from the cancel button.
	 */
	static final String ARTICLE_IMPORT_TAG = "ARTICLE_IMPORT";
	static final String CUSTOMER_IMPORT_TAG = "CUSTOMER_IMPORT";

	private iReapApplication app;
	private ProgressDialog progressDialog;
	private Toolbar toolbar;

	void setupToolbar() {
		toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.master_title);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}

		// Draws behind the system bars; the insets helpers pad the toolbar and content so they are
		// not covered, and the transparent bar colours let the content show through.
		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		InsetsPaddingHelper.applyToolbarInsets(toolbar);
		InsetsPaddingHelper.applyContentInsets(findViewById(R.id.subcontent));

		getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_master);
		setupToolbar();
		app = (iReapApplication) getApplication();

		// Every row here needs a branch in onClick, and a new row needs an entry in both places.
		int[] rows = { R.id.master_categories, R.id.master_articles, R.id.master_customers, R.id.master_suppliers,
				R.id.master_accounts, R.id.master_import_articles, R.id.master_import_customers };
		for (int row : rows) {
			findViewById(row).setOnClickListener(this);
		}

		// The import fragments are retained, so after recreation they are already there.
		FragmentManager fm = getFragmentManager();
		// Only the article tag is checked because both fragments are added in one transaction and
		// so exist together.
		if (fm.findFragmentByTag(ARTICLE_IMPORT_TAG) == null) {
			fm.beginTransaction()
					.add(new ImportFragment(), ARTICLE_IMPORT_TAG)
					.add(new CustomerImportFragment(), CUSTOMER_IMPORT_TAG)
					.commit();
		}

		// Seeds the default cash, card and bank accounts once.
		startService(new Intent(this, InitAccountService.class));

		// savedInstanceState is null only on first creation, so recreating the activity does not
		// open the settings screen again.
		if (savedInstanceState == null && getIntent().getBooleanExtra("backup", false)) {
			// The backup lives in the settings screen.
			startActivity(new Intent(this, SettingActivity.class));
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.master_categories) {
			startActivity(new Intent(this, CategoryListActivity.class));
		} else if (id == R.id.master_articles) {
			startActivity(new Intent(this, ArticleListActivity.class));
		} else if (id == R.id.master_customers) {
			startActivity(new Intent(this, CustomerActivity.class));
		} else if (id == R.id.master_suppliers) {
			startActivity(new Intent(this, SupplierActivity.class));
		} else if (id == R.id.master_accounts) {
			startActivity(new Intent(this, AccountActivity.class));
		} else if (id == R.id.master_import_articles) {
			pickFile(PICK_ARTICLE_FILE);
		} else if (id == R.id.master_import_customers) {
			pickFile(PICK_CUSTOMER_FILE);
		}
	}

	private void pickFile(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("text/*");
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Falls back to the last path segment when UriSource gives no display name.
	 */
	private String displayName(Uri uri) {
		String name = UriSource.create(getApplicationContext(), uri).getDisplayName();
		return name != null ? name : uri.getLastPathSegment();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or an empty result returns here without starting any import.
		if (resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		Uri uri = data.getData();
		if (requestCode == PICK_ARTICLE_FILE) {
			ImportFragment importer = (ImportFragment) getFragmentManager().findFragmentByTag(ARTICLE_IMPORT_TAG);
			// With no fragment under the tag, the chosen file is ignored.
			if (importer != null) {
				importer.startImport(displayName(uri), uri);
			}
		} else if (requestCode == PICK_CUSTOMER_FILE) {
			CustomerImportFragment importer = (CustomerImportFragment) getFragmentManager().findFragmentByTag(CUSTOMER_IMPORT_TAG);
			if (importer != null) {
				importer.startImport(displayName(uri), uri);
			}
		}
	}

	/**
	 * Makes a new dialog on each call; setCancelable(false) stops Back from closing it, leaving
	 * the Cancel button.
	 */
	private void showProgress(String title) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(getString(R.string.importing_label));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(false);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button does not track which import is running, so it asks each fragment that
				// exists to cancel.
				ImportFragment articleImporter = (ImportFragment) getFragmentManager().findFragmentByTag(ARTICLE_IMPORT_TAG);
				CustomerImportFragment customerImporter = (CustomerImportFragment) getFragmentManager().findFragmentByTag(CUSTOMER_IMPORT_TAG);
				if (articleImporter != null) {
					articleImporter.cancelImport();
				}
				if (customerImporter != null) {
					customerImporter.cancelImport();
				}
			}
		});
		progressDialog.show();
	}

	private void dismissProgress() {
		// Null-checked and cleared, so a second finish or cancel callback does nothing.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void showMessages(List messages) {
		new TextListDialog(this, getString(R.string.import_failed_title), messages).show();
	}

	// ImportFragment.ImportListener and CustomerImportFragment.ImportListener

	@Override
	public void onStart(String title) {
		// onStart and onImportStarted come from the two listener interfaces; both open the same
		// dialog, titled by the given title or the file name.
		showProgress(title);
	}

	@Override
	public void onImportStarted(String fileName) {
		showProgress(fileName);
	}

	@Override
	public void onProgress(ProgressMessage message) {
		// Updates that arrive after the dialog was dismissed are dropped.
		if (progressDialog != null) {
			progressDialog.setMax(message.getMax());
			progressDialog.setProgress(message.getProgress());
			progressDialog.setMessage(message.getMessage());
		}
	}

	@Override
	public void onArticleImportCancelled() {
		dismissProgress();
	}

	@Override
	public void onImportCancelled() {
		dismissProgress();
	}

	@Override
	public void onFinished(boolean fileOk, List<String> messages, List<Article> articles) {
		dismissProgress();
		if (fileOk) {
			// Set before startActivity, as the preview gets the list only through the application
			// object.
			app.setItemList(articles);
			startActivity(new Intent(this, ImportPreviewActivity.class));
		} else {
			showMessages(messages);
		}
	}

	@Override
	public void onImportFinished(boolean isSuccess, List errors, List partners) {
		dismissProgress();
		// When isSuccess is false, the errors are shown and no preview starts.
		if (isSuccess) {
			app.setImportedPartners(partners);
			startActivity(new Intent(this, ImportCustomerPreviewActivity.class));
		} else {
			showMessages(errors);
		}
	}
}
