/*
 * Lets the user choose an article by typing its code, scanning a barcode or picking from a list,
 * shows its description and price, and adds it to the good issue held by the application.
 * Whichever way the article is chosen, pressing Add or the menu OK checks the remark, looks the
 * article up again from the code text, and reads the quantity. It then either appends a new line
 * or adds to the quantity of the line that already holds that article, and returns to
 * ObroVoAddActivity. The barcode scan is started against the activity, so the activity passes scan
 * results on to the fragment it registered under the tag "GI_LINE". The ObroVo from the
 * application is changed in place; nothing is saved from this screen.
 */
package com.rallalin.ireap.issue;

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
import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.CustomScannerActivity;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.MessageUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts AddLineFragment, which adds a line to the good issue held by the application and then
 * returns to ObroVoAddActivity.
 */
public class ObroVoLineAddActivity extends AppCompatActivity {

	/**
	 * Assigned in setupToolbar, which onCreate calls right after setting the layout that contains
	 * R.id.toolbar.
	 */
	private Toolbar toolbar;

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The scanner is started with the activity as its host, so its result lands here. The tag
		// must match the one used when the fragment is added in onCreate.
		FragmentManager fm = getFragmentManager();
		Fragment f = fm.findFragmentByTag("GI_LINE");
		f.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gi_line_add);
		
		setupToolbar();

		// On recreation the FragmentManager restores the fragment under the same tag, so adding
		// another copy here would stack a second one.
		if (savedInstanceState == null) {

			getFragmentManager()
					.beginTransaction()
					.add(R.id.container, new AddLineFragment(), "GI_LINE")
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gi_add_line, menu);
		return true;
	}

	/**
	 * Only logs the id; the OK item is handled in AddLineFragment.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		Log.v(getClass().getName(), "option menu id: " + id);

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fragment for entering a line of the selected good issue.
	 */
	public static class AddLineFragment extends Fragment implements
			ArticleSelectionListener {
		/**
		 * Description and price are only ever written to for display; the price stored on a line
		 * comes from the article, not from priceInput.
		 */
		EditText itemCodeInput;
		EditText descriptionInput;
		EditText priceInput;
		EditText quantityInput;
		EditText remarkInput;

		/**
		 * Set in onCreateView before any listener is attached, so every handler below can use
		 * them.
		 */
		AppDatabase dataHelper;
		DecimalFormat priceFormat;
		iReapApplication app;

		/**
		 * Relies only on the code text at the moment it runs, not on what the lookup listeners
		 * filled in earlier. It stops at the first failure: unknown code, non-stock article,
		 * unparsable quantity or zero quantity.
		 */
		private void addLineToIssue() {
			iReapApplication app = (iReapApplication) getActivity()
					.getApplication();
			ObroVo gi = app.getSelectedObroVo();

			AppDatabase db = AppDatabase.getInstance(getActivity());
			Article article = db.articleDao.findArticleByItemCode(itemCodeInput.getText()
					.toString());

			// Unknown code: the dialog is titled with the typed code, and its OK button clears the
			// field and puts focus back on it.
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
				
				double quantity = 0;

				// Double.parseDouble throws on empty or non-numeric text, which shows
				// err_invalid_quanitity and aborts. Text such as "1.5" or "-2" parses.
				try {
					quantity = Double.parseDouble(quantityInput.getText()
							.toString());
				} catch (Exception e) {

					quantityInput.getText().toString();
					
					MessageUtils.showMessage(
							getString(R.string.err_invalid_quanitity),
							getActivity());

					return;
				}

				double price = article.getEffectivePrice();
				// Only exactly zero is rejected here; the screen stays open with a message.
				if (quantity == 0) {
					MessageUtils.showMessage(
							getResources().getString(R.string.err_quantity),
							getActivity());
				} else {
					// When the article is already on the issue, the new quantity is added to the
					// existing line. For example, 3 on the line plus 2 entered gives 5. The remark
					// and price passed to addLine are not used on that path.
					int index = gi.getIndexWithArticle(article);
					if (index == -1) {
						
						gi.addLine(article, quantity, price, article.getCost(),
								remarkInput.getText().toString());
					} else {
						// update quantity

						ObroVo.Line line = gi.getLines().get(index);
						double oldQuantity = line.getQuantity();

						line.setQuantity(oldQuantity + quantity);
						// Called after changing the line directly, whereas the new-line branch
						// goes through addLine instead.
						gi.recalculate();
					}

					Intent i = new Intent(getActivity(),
							ObroVoAddActivity.class);
					// CLEAR_TOP returns to the existing ObroVoAddActivity and drops this screen
					// from the back stack.
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);

				}
			}
		}

		/**
		 * Returns false and sets an inline error when the remark contains a pipe character; the
		 * class [|] matches only a literal '|'. For example, "box|2" fails and "box 2" passes.
		 * Both the Add button and the menu OK run this before addLineToIssue.
		 */
		public boolean validateRemark() {
			Pattern p = Pattern.compile("[|]");
			Matcher m = p.matcher(String.valueOf(remarkInput.getText()));
			if (m.find()) {
				getResources().getString(R.string.err_invalid_character);
				remarkInput.setError(getResources().getString(
						R.string.err_invalid_character));
				return false;
			}
			return true;
		}

		
		/**
		 * Called back by ItemPickerDialog. A non-stock article is refused with a dialog and no
		 * field changes. Otherwise the fields are filled, the quantity defaults to 1, and focus
		 * moves to the quantity field.
		 */
		@Override
		public void onArticlePicked(Article article) {
			if (article.isNonStock()) {
				
				FileUtils.showMessageDialog(getActivity(),
						getString(R.string.err_nonstock_select));
				
				return;
			}
			
			itemCodeInput.setError(null);
			itemCodeInput.setText(article.getItemCode());
			descriptionInput.setText(article.getDescription());
			priceInput.setText(app.getCurrency() + " "
					+ priceFormat.format(article.getEffectivePrice()));
			quantityInput.setText("1");
			quantityInput.requestFocus();
		}

		/**
		 * parseActivityResult returns null for results that are not from the scanner. getContents
		 * is null when no code was read, so both cases leave the form unchanged.
		 */
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent intent) {
			// retrieve scan result
			IntentResult scanningResult = IntentIntegrator.parseActivityResult(
					requestCode, resultCode, intent);
			if (scanningResult != null) {
				// we have a result
				String scanContent = scanningResult.getContents();
				scanningResult.getFormatName();

				if (scanContent != null) {
					// process argument
					itemCodeInput.setText(scanContent);

					// check item code and get article object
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
							Log.e(getClass().getName(),
									"cannot use non stock item");

							itemCodeInput.setError(getString(R.string.err_nonstock_select));
							itemCodeInput.setText("");
							itemCodeInput.requestFocus();
						} else {
							itemCodeInput.setError(null);
							descriptionInput.setText(article.getDescription());
							// This path formats with app.getAmountFormat() directly. The other
							// paths use priceFormat, which onCreateView takes from the same call.
							priceInput.setText(app.getCurrency()
									+ " "
									+ app.getAmountFormat().format(
											article.getEffectivePrice()));
							quantityInput.setText("1");
							// Focus goes back to the item code field here, while the picker and
							// focus-loss paths move it to quantity.
							itemCodeInput.requestFocus();
						}
					}
				}
			}
		}
		
		
		
		/**
		 * Initialises the shared fields first, because every listener wired below reads
		 * dataHelper, app or priceFormat.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_gi_add_line,
					container, false);

			setHasOptionsMenu(true);
			dataHelper = AppDatabase.getInstance(getActivity());
			app = (iReapApplication) getActivity().getApplication();
			priceFormat = app.getAmountFormat();

			itemCodeInput = (EditText) rootView
					.findViewById(R.id.sales_add_line_edit_item_code_2);
			descriptionInput = (EditText) rootView
					.findViewById(R.id.sales_add_line_edit_item_description);
			priceInput = (EditText) rootView
					.findViewById(R.id.sales_add_line_edit_item_price);
			quantityInput = (EditText) rootView
					.findViewById(R.id.sales_add_line_edit_item_quantity);

			remarkInput = (EditText) rootView
					.findViewById(R.id.sales_add_line_edit_remark);

			Button barcodeBtn = (Button) rootView
					.findViewById(R.id.invoice_add_line_button_item_barcode);

			barcodeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The activity, not the fragment, is passed as host, which is why
					// ObroVoLineAddActivity forwards onActivityResult. Orientation is left
					// unlocked and CustomScannerActivity is used as the capture screen.
					IntentIntegrator scanIntegrator = new IntentIntegrator(
							getActivity());
					scanIntegrator
					  .setOrientationLocked( false )
					  .setCaptureActivity( CustomScannerActivity.class )
					  .initiateScan();
				}
			});

			// Item List Support
			Button listArticleBtn = (Button) rootView
					.findViewById(R.id.invoice_add_line_button_item_list_2);
			listArticleBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Passing this fragment as the ArticleSelectionListener routes the picked
					// article to onArticlePicked.
					new ItemPickerDialog(getActivity(), app,
							AddLineFragment.this).show();
				}
			});

			Button addBtn = (Button) rootView
					.findViewById(R.id.invoice_add_line_button_add_2);
			addBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (validateRemark())
						addLineToIssue();
				}
			});

			itemCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {

					// Only the Done action triggers a lookup. Returning false leaves the default
					// handling of the action in place.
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
								itemCodeInput.setError(null);
								descriptionInput.setText(article
										.getDescription());
								priceInput.setText(app.getCurrency()
										+ " "
										+ priceFormat.format(article
												.getEffectivePrice()));

								quantityInput.setText("1");
								itemCodeInput.requestFocus();
							}
						}
					}
					return false;
				}
			});

			itemCodeInput
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Looks the code up whenever the field loses focus, including when
							// focus is moved away by the other handlers. Unlike the Done handler,
							// a failed lookup here clears the field without taking focus back.
							if (!hasFocus) {
								String code = ((EditText) v).getText()
										.toString();

								Article article = dataHelper.articleDao
										.findArticleByItemCode(code);

								if (article == null) {
									itemCodeInput
											.setError(getString(R.string.err_invalid_article));

									itemCodeInput.setText("");
								} else {
									if (article.isNonStock()) {
										itemCodeInput.setError(getString(R.string.err_nonstock_select));

										itemCodeInput.setText("");
									} else {
										itemCodeInput.setError(null);
										descriptionInput.setText(article
												.getDescription());
										priceInput.setText(app.getCurrency()
												+ " "
												+ priceFormat.format(article
														.getEffectivePrice()));
										quantityInput.setText("1");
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

			// Same path as the Add button: the remark check first, then addLineToIssue.
			if (id == R.id.menu_gi_add_line_ok) {
				if (validateRemark())
					addLineToIssue();
			}

			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Draws edge to edge: the window no longer fits system windows, so the toolbar is padded by
	 * the top inset and main_layout by the bottom inset. The status and navigation bars are made
	 * transparent. The toolbar also becomes the support action bar with the up arrow shown.
	 */
	private void setupToolbar() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.gi_add_line);
        toolbar.setTitle(R.string.title_activity_gi_line_add);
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
