/*
 * Lets the user add one line to the good receipt held by iReapApplication. The item code can be
 * typed, scanned or picked from ItemPickerDialog, and each path looks the article up in
 * AppDatabase, rejects unknown and non-stock articles, then fills in the description, the cost and
 * a quantity of 1. The activity adds AddLineFragment under the tag "GR_LINE" and uses that tag to
 * pass scan results on to it. The Add button and the OK menu item both check the remark, write the
 * line into the receipt and return to GoodReceiptAddActivity.
 */
package com.rallalin.ireap.receipt;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.CustomScannerActivity;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.MessageUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts AddLineFragment, which adds a line with its purchase cost to the good receipt held by the
 * application and then returns to GoodReceiptAddActivity.
 */
public class GoodReceiptLineAddActivity extends AppCompatActivity {

	private Toolbar toolbar;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The scan is started with the activity as context, so its result arrives here and is
		// passed on to the fragment.
		super.onActivityResult(requestCode, resultCode, intent);
		FragmentManager fm = getFragmentManager();
		// The tag must match the one used when the fragment is added in onCreate, or no fragment
		// is found to receive the scan.
		Fragment f = fm.findFragmentByTag("GR_LINE");
		f.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gr_line_add);

		setupToolbar();

		// The fragment is added only on first creation; after recreation the FragmentManager
		// restores it, and adding it again would stack a second copy with the same tag.
		if (savedInstanceState == null) {

			getFragmentManager()
					.beginTransaction()
					.add(R.id.container, new AddLineFragment(), "GR_LINE")
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gr_add_line, menu);
		// Returning true shows the menu; its OK item is handled by the fragment's
		// onOptionsItemSelected, not by this activity.
		return true;
	}

	/**
	 * Fragment for entering a line of the selected good receipt.
	 */
	public static class AddLineFragment extends Fragment implements
			ArticleSelectionListener {
		EditText itemCodeInput;
		EditText descriptionInput;
		EditText costInput;
		EditText quantityInput;
		EditText remarkInput;

		/**
		 * Set in onCreateView and used by the scan, Done and focus-lost lookups.
		 */
		AppDatabase dataHelper;
		/**
		 * Formats the article cost shown in costInput; that text is later read back through
		 * app.parseMoney, so the format and the parser must agree.
		 */
		DecimalFormat priceFormat;
		iReapApplication app;

		/**
		 * Flow: look up the typed code, refuse unknown and non-stock articles, then require a
		 * parseable non-zero quantity and a parseable cost. A line for an article already in the
		 * receipt at the same cost has its quantity increased rather than being added again.
		 */
		private void addLineToReceipt() {
			iReapApplication app = (iReapApplication) getActivity()
					.getApplication();
			GoodReceipt gr = app.getSelectedGoodReceipt();

			AppDatabase db = AppDatabase.getInstance(getActivity());
			// The code is looked up again from the field text, because the field may have been
			// edited since any earlier lookup filled the other fields.
			Article article = db.articleDao.findArticleByItemCode(itemCodeInput.getText()
					.toString());

			if (article == null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle(itemCodeInput.getText().toString());
				builder.setMessage(getString(R.string.err_invalid_article));
				builder.setNeutralButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								itemCodeInput.setText("");
								itemCodeInput.requestFocus();
							}
						});

				builder.create().show();

			} else {

				if (article.isNonStock()) {

					FileUtils.showMessageDialog(getActivity(),
							getString(R.string.err_nonstock_select));

					return;
				}

				// Any parsed value is accepted except 0, so fractions such as 0.5 and negative
				// numbers pass; empty or non-numeric text throws and shows the quantity error.
				double quantity = 0;

				try {
					quantity = Double.parseDouble(quantityInput.getText()
							.toString());
				} catch (Exception e) {

					MessageUtils.showMessage(
							getString(R.string.err_invalid_quanitity),
							getActivity());

					return;
				}

				double cost = 0;
				try {
					// The cost goes through the application's money parser, not
					// Double.parseDouble, so that it reads text in the same form priceFormat
					// wrote.
					cost = app.parseMoney(costInput.getText().toString());
				} catch (Exception e) {
					MessageUtils.showMessage(
							getString(R.string.err_invalid_cost),
							getActivity());

					return;
				}

				// The line stores the article's effective price as its price and the typed cost as
				// its cost.
				double price = article.getEffectivePrice();
				// Quantity is checked before the cost sign, so a zero quantity with a negative
				// cost reports only the quantity error.
				if (quantity == 0) {
					MessageUtils.showMessage(
							getResources().getString(R.string.err_quantity),
							getActivity());
				} else if (cost < 0) {
					MessageUtils.showMessage(
							getString(R.string.err_invalid_cost),
							getActivity());
				} else {
					// An index of -1 means the receipt has no line for this article at this cost.
					int index = gr.getIndexWithArticleAndCost(article, cost);
					// Lines are matched on both article and cost, so the same article entered at a
					// different cost becomes a separate line.
					if (index == -1) {

						gr.addLine(article, quantity, price, cost,
								remarkInput.getText().toString());
					} else {
						// update quantity
						GoodReceipt.Line line = gr.getLines().get(index);
						// Example: a line holds 3 at cost 10 and 2 more are added at cost 10,
						// giving 5. The remark typed now is not stored in this case.
						double oldQuantity = line.getQuantity();

						line.setQuantity(oldQuantity + quantity);
						// Called after the direct setQuantity so the receipt's totals follow the
						// new quantity.
						gr.recalculate();
					}

					Intent i = new Intent(getActivity(),
							GoodReceiptAddActivity.class);
					// CLEAR_TOP returns to the GoodReceiptAddActivity already in the stack and
					// removes this activity from above it.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

				}
			}
		}

		/**
		 * Rejects any remark containing '|', and marks the field with an error.
		 */
		public boolean validateRemark() {
			// The class matches only '|'; an empty remark has nothing to match and passes.
			Pattern p = Pattern.compile("[|]");
			Matcher m = p.matcher(String.valueOf(remarkInput.getText()));
			if (m.find()) {
				remarkInput.setError(getResources().getString(
						R.string.err_invalid_character));
				return false;
			}
			return true;
		}

		/**
		 * Fills the description and the article's cost, resets quantity to 1.
		 */
		private void showArticle(Article article) {
			// Clears any error left on the field by an earlier failed lookup.
			itemCodeInput.setError(null);
			descriptionInput.setText(article.getDescription());
			// The article's stored cost becomes the default. If the user edits it, the line is
			// matched under the new cost.
			costInput.setText(priceFormat.format(article.getCost()));
			quantityInput.setText("1");
		}

		/**
		 * Called by ItemPickerDialog. It fills the fields and moves focus to quantity.
		 */
		@Override
		public void onArticlePicked(Article article) {
			// The picker can return non-stock articles, so they are refused here before any field
			// is touched.
			if (article.isNonStock()) {

				FileUtils.showMessageDialog(getActivity(),
						getString(R.string.err_nonstock_select));

				return;
			}

			itemCodeInput.setText(article.getItemCode());
			showArticle(article);
			quantityInput.requestFocus();
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent intent) {
			// retrieve scan result
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			if (scanningResult != null) {
				String scanContent = scanningResult.getContents();

				// Contents are null when the scan is cancelled, leaving the fields unchanged.
				if (scanContent != null) {
					// The scanned code is written to the field before the lookup and cleared again
					// if the lookup fails.
					itemCodeInput.setText(scanContent);

					Article article = dataHelper.articleDao
							.findArticleByItemCode(scanContent);

					if (article == null) {
						Log.v(getClass().getName(), "Barcode " + scanContent
								+ " not found");

						itemCodeInput
								.setError(getString(R.string.err_invalid_article));
						itemCodeInput.setText("");
						itemCodeInput.requestFocus();
					} else {

						if (article.isNonStock()) {
							itemCodeInput.setError(getString(R.string.err_nonstock_select));
							itemCodeInput.setText("");
							itemCodeInput.requestFocus();
						} else {
							showArticle(article);
							// After a scan, focus stays on the item code so the next item can be
							// scanned straight away.
							itemCodeInput.requestFocus();
						}
					}
				}
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_gr_add_line,
					container, false);

			// Needed for this fragment's onOptionsItemSelected to receive the OK item.
			setHasOptionsMenu(true);
			dataHelper = AppDatabase.getInstance(getActivity());
			app = (iReapApplication) getActivity().getApplication();
			priceFormat = app.getAmountFormat();

			itemCodeInput = (EditText) rootView
					.findViewById(R.id.gr_add_line_edit_item_code);
			descriptionInput = (EditText) rootView
					.findViewById(R.id.gr_add_line_edit_item_description);
			costInput = (EditText) rootView
					.findViewById(R.id.gr_add_line_edit_item_cost);
			quantityInput = (EditText) rootView
					.findViewById(R.id.gr_add_line_edit_item_quantity);
			remarkInput = (EditText) rootView
					.findViewById(R.id.gr_add_line_edit_remark);

			Button barcodeBtn = (Button) rootView
					.findViewById(R.id.gr_add_line_button_item_barcode);

			barcodeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Built with the activity, so the result goes to the activity's
					// onActivityResult; CustomScannerActivity is the capture screen and rotation
					// stays free.
					IntentIntegrator scanIntegrator = new IntentIntegrator(
							getActivity());
					scanIntegrator
					  .setOrientationLocked( false )
					  .setCaptureActivity( CustomScannerActivity.class )
					  .initiateScan();
				}
			});

			Button listArticleBtn = (Button) rootView
					.findViewById(R.id.gr_add_line_button_item_list);
			listArticleBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passes this fragment as the listener, so a pick comes back through
					// onArticlePicked.
					new ItemPickerDialog(getActivity(), app,
							AddLineFragment.this).show();
				}
			});

			Button addBtn = (Button) rootView
					.findViewById(R.id.gr_add_line_button_add);
			addBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A remark containing '|' leaves an error on the field and adds nothing.
					if (validateRemark())
						addLineToReceipt();
				}
			});

			itemCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					// Only the Done action triggers a lookup; other editor actions fall straight
					// through.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						String code = v.getText().toString();
						Article article = dataHelper.articleDao
								.findArticleByItemCode(code);

						if (article == null) {
							itemCodeInput
									.setError(getString(R.string.err_invalid_article));

							itemCodeInput.setText("");
							itemCodeInput.requestFocus();
						} else {
							if (article.isNonStock()) {
								itemCodeInput.setError(getString(R.string.err_nonstock_select));

								itemCodeInput.setText("");
								itemCodeInput.requestFocus();
							} else {
								showArticle(article);
								// Focus stays on the item code, so leaving the field later runs
								// the focus-lost lookup again.
								itemCodeInput.requestFocus();
							}
						}
					}
					// Returning false leaves the action unconsumed, so the system's default
					// handling for it still runs.
					return false;
				}
			});

			itemCodeInput
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// The lookup runs again when the field loses focus, so a code typed
							// without pressing Done is still checked.
							if (!hasFocus) {
								String code = ((EditText) v).getText()
										.toString();

								Article article = dataHelper.articleDao
										.findArticleByItemCode(code);

								// Unlike the Done and scan paths, focus is not pulled back here,
								// so the field is left empty while another field has focus.
								if (article == null) {
									itemCodeInput
											.setError(getString(R.string.err_invalid_article));

									itemCodeInput.setText("");
								} else {
									if (article.isNonStock()) {
										itemCodeInput.setError(getString(R.string.err_nonstock_select));

										itemCodeInput.setText("");
									} else {
										showArticle(article);
										// After a lookup triggered by leaving the field, focus
										// moves on to quantity.
										quantityInput.requestFocus();
									}
								}
							}
						}
					});

			// auto focus on
			itemCodeInput.requestFocus();

			return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();

			// Runs the same remark check and add as the Add button.
			if (id == R.id.menu_gr_add_line_ok) {
				if (validateRemark())
					addLineToReceipt();
			}

			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Draws the window edge to edge with transparent system bars; since content then lies under
	 * the bars, the toolbar gets top inset padding and main_layout gets bottom inset padding.
	 */
	private void setupToolbar() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.gr_add_line);
        toolbar.setTitle(R.string.title_activity_gr_line_add);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        View rootContent = findViewById(R.id.main_layout);
        InsetsPaddingHelper.applyBottomInsetPadding(rootContent);

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

}
