/*
 * Lets the user create a new article or edit the selected one, with the "mode" argument choosing
 * which: 0 creates and 1 updates. onCreateView binds the form widgets, fills the category spinner
 * from the database and sets the default tax. onResume then loads the application's selected
 * article in update mode, or a fresh Article otherwise. The save button leads to saveNewArticle or
 * updateArticle, and each of them runs validateForm, copies the fields into currentArticle through
 * readFormIntoArticle and writes through the article DAO. A barcode scan fills the item code
 * through onActivityResult, and the category picker dialog calls back into onCategoriesLoaded to
 * reload the spinner.
 */
package com.rallalin.ireap;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireap.CategoryListener;
import com.rallalin.ireap.CategoryPickerDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Category;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class ArticleEditFragment extends Fragment implements View.OnClickListener, CategoryListener {
	private Article currentArticle;
	EditText itemCodeInput;
	EditText descriptionInput;
	Spinner categorySpinner;
	EditText taxInput;
	TextView normalPriceCurrency;
	EditText normalPriceInput;
	EditText promoPriceInput;
	EditText wholesalePriceInput;
	EditText wholesalePromoPriceInput;
	EditText costInput;
	EditText noteInput;
	TextView promoPriceCurrency;
	TextView wholesalePromoPriceCurrency;
	TextView costCurrency;
	TextView wholesalePriceCurrency;
	TextView uomInput;
	CheckBox nonStockCheckBox;
	TextView quantityInput;
	TextView updateTimeView;
	/**
	 * Read from the arguments in onCreateView. It decides which save path the button takes,
	 * whether the item-code checks in validateForm run and whether scanning is offered.
	 */
	int mode = 0; // 0 - new item mode, 1 - update item mode
	private iReapApplication app;
	/**
	 * Raw list of Category rows from categoryDao.findAll. Spinner positions index straight into
	 * it, so it is reloaded whenever the spinner adapter is replaced, as in onCategoriesLoaded.
	 */
	private List categories;
	/**
	 * Configured in showArticle with no grouping and the fraction digits of the application's
	 * amount format. The non-stock listener also formats cost with it, so before showArticle has
	 * run it is still a default DecimalFormat.
	 */
	private DecimalFormat numberFormat = new DecimalFormat();
	/**
	 * 0 means no category has been picked through the picker dialog. onCategoriesLoaded sets it,
	 * and onResume and onCategoriesLoaded use it to reselect the spinner entry.
	 */
	private int selectedCategoryId = 0;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private FirebaseAnalytics analytics;

	/**
	 * Keeps mode in the arguments bundle rather than a field, so onCreateView can read it back
	 * when the system recreates the fragment.
	 */
	public static ArticleEditFragment newInstance(int mode) {
		ArticleEditFragment fragment = new ArticleEditFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onCategoriesLoaded(Category category) {
        AppDatabase db = AppDatabase.getInstance(getActivity());
        categories = db.categoryDao.findAll();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, AppUtils.categoryNames(categories));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        selectedCategoryId = category.getId();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = settings.edit();
        String event;
        if(settings.getBoolean("make_a_category", false) == false) { // User is creating first category
            event = "create_a_category_the_first_time";
            analytics.logEvent(event, null);
            editor.putBoolean("make_a_category", true);
            editor.apply();
        }

        // Re-apply selectedCategoryId to the spinner. The other form fields keep what was typed.
        int position = 0;
        // Linear search for the spinner index of selectedCategoryId. With ids [3, 7, 9] and
        // selectedCategoryId 7 the position is 1, and with no match it stays 0, so the first
        // category is shown.
        for (int i=0; i<categories.size(); i++) {
            if (((Category)categories.get(i)).getId() == selectedCategoryId) {
                position = i;
                break;
            }
        }
        categorySpinner.setSelection(position);
    }

	/**
	 * Validates, copies the form into currentArticle and inserts only if no stored article has the
	 * same item code. On success clearForm also replaces currentArticle with a new empty Article,
	 * ready for the next entry.
	 */
	public void saveNewArticle() {
		if (validateForm()) {
			readFormIntoArticle();
			Log.v(getClass().getName(), "inserting new article");
			if (currentArticle != null) {
                AppDatabase db = AppDatabase.getInstance(getActivity());
				Article articleWithSameCode = db.articleDao.findArticleByItemCode(currentArticle.getItemCode());
				// The lookup is repeated with the trimmed code, so a typed "A1 " collides with a
				// stored "A1". The trimmed code is the one that gets inserted.
				if (articleWithSameCode == null) {
                    articleWithSameCode = db.articleDao.findArticleByItemCode(currentArticle.getItemCode().trim());
				}
				if (articleWithSameCode != null) {
					Toast.makeText(getActivity(), getResources().getString(R.string.error_item_code_unique), android.widget.Toast.LENGTH_SHORT).show();
					itemCodeInput.requestFocus();
				} else {
					currentArticle.setItemCode(currentArticle.getItemCode().trim());
                    db.articleDao.insertArticle(currentArticle);
					MessageUtils.showMessage(getResources().getString(R.string.message_create_product_successful, currentArticle.getDescription()), getActivity());
					clearForm();
					// The make_a_product flag limits the analytics event to the first successful
					// insert. apply writes the flag without blocking the UI thread.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = settings.edit();
					String event;
					if(settings.getBoolean("make_a_product", false) == false) { // User is creating first product
						event = "create_a_product_the_first_time";
						analytics.logEvent(event, null);
						editor.putBoolean("make_a_product", true);
						editor.apply();
					}
				}
			} else {
				Toast.makeText(getActivity(), "Incomplete article information", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Refuses deletion while isArticleInUse reports the article as referenced. Otherwise it asks
	 * for confirmation, and only the OK button deletes anything.
	 */
	public void deleteArticle() {
		if (currentArticle != null) {
			Log.v(getClass().getName(), "deleting article id: "
					+ currentArticle.getId());
            AppDatabase db = AppDatabase.getInstance(getActivity());
			if (db.articleDao.isArticleInUse(currentArticle) == false) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						getActivity());
				dialog.setTitle(currentArticle.getDescription() + " ("
						+ currentArticle.getItemCode() + ")");
				dialog.setMessage("Delete this item?");
				dialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
                                AppDatabase db = AppDatabase.getInstance(getActivity());
								// currentArticle is read when OK is pressed, not when the dialog
								// was built.
								db.articleDao.deleteArticle(currentArticle);
								Toast.makeText(getActivity(),
										"Item deleted successfully", Toast.LENGTH_SHORT)
										.show();
								Intent i = new Intent(ArticleEditFragment.this
										.getActivity(), ArticleListActivity.class);
								// CLEAR_TOP brings back an existing ArticleListActivity in the
								// task and closes the screens above it, instead of stacking
								// another list.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
							}
						});
				dialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
							}
						});
				dialog.create().show();

			} else {
				Toast.makeText(getActivity(),
						getResources().getString(R.string.error_delete_item_not_possible), android.widget.Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Copies every form field into currentArticle, which must be non-null. An optional money field
	 * that fails to parse is only logged and keeps the article's previous value; validateForm has
	 * already refused a normal price that does not parse. A tax value that fails
	 * to parse shows a toast and is also left unchanged.
	 */
	public void readFormIntoArticle() {
		currentArticle.setItemCode(itemCodeInput.getText().toString());
		currentArticle.setDescription(descriptionInput.getText().toString());
		currentArticle.setCurrency(app.getCurrency());
		// amount is reused across fields, but each setter runs only after its own parseMoney
		// succeeded. A failed parse therefore never writes the amount left over from a previous
		// field.
		double amount = 0d;
		String currency = app.getCurrency();

		try {
			final String normalPrice = AppUtils
					.localizeDecimal(normalPriceInput.getText().toString());
			amount = app.parseMoney(normalPrice);
			currentArticle.setNormalPrice(amount);
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed converting price: " + normalPriceInput.getText().toString());
		}

		try {
			final String promoPrice = AppUtils.localizeDecimal(promoPriceInput
					.getText().toString());
			amount = app.parseMoney(promoPrice);
			currentArticle.setPromoPrice(amount);
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed converting promo: " + promoPriceInput.getText().toString());
		}

		try {
			final String wholesalePrice = AppUtils
					.localizeDecimal(wholesalePriceInput.getText().toString());
			amount = app.parseMoney(wholesalePrice);
			currentArticle.setWholesalePrice(amount);
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed converting wholesaleprice: " + wholesalePriceInput.getText().toString());
		}

		try {
			final String wholesalePromoPrice = AppUtils.localizeDecimal(wholesalePromoPriceInput.getText().toString());
			amount = app.parseMoney(wholesalePromoPrice);
			currentArticle.setWholesalePromoPrice(amount);
		} catch (Exception e) {
			Log.e(getClass().getName(), "failed converting wholesalepromoprice: " + wholesalePromoPriceInput.getText().toString());
		}

		// The spinner position indexes categories directly. An empty list would make get throw,
		// which is why validateForm rejects an empty category list before saveNewArticle or
		// updateArticle get here.
		int categoryIndex = categorySpinner.getSelectedItemPosition();
		currentArticle.setCategory((Category) categories.get(categoryIndex));

		currentArticle.setNote(noteInput.getText().toString());

		// Tax is parsed as a Double in percent, falling back to the locale's number format. For
		// example, "10" is stored as 10, not 0.1.
		final String taxString = taxInput.getText().toString();
		try {
			double tax;
			try {
				// Double.parseDouble accepts dot decimals such as "10.5". If it fails, a
				// DecimalFormat for the default locale tries forms like "10,5", and a
				// ParseException from that falls through to the outer catch.
				tax = Double.parseDouble(taxString);
			} catch (NumberFormatException nfe) {
				tax = new DecimalFormat().parse(taxString).doubleValue();
			}
			currentArticle.setTax(tax);
		} catch (Exception e) {
			Toast.makeText(ArticleEditFragment.this.getActivity(), "Error parsing tax value", android.widget.Toast.LENGTH_LONG).show();
		}

		try {
			// Cost is read even when the field is disabled, so whatever text it holds, such as the
			// value the non-stock listener restored, is saved.
			final String costString = AppUtils.localizeDecimal(costInput.getText().toString());
			amount = app.parseMoney(costString);
			currentArticle.setCost(amount);
		} catch (Exception e) {
			Log.v(getClass().getName(), "failed converting cost: " + costInput.getText().toString());
		}

		currentArticle.setUom(uomInput.getText().toString());

		currentArticle.setNonStock(nonStockCheckBox.isChecked() ? true : false);
	}

	/**
	 * Fills the form from currentArticle and does nothing when it is null. Money fields drop
	 * grouping, so with two fraction digits in a dot-decimal locale 1234.5 shows as 1234.50 rather
	 * than 1,234.50.
	 */
	public void showArticle() {
		if (currentArticle != null) {
			itemCodeInput.setText(currentArticle.getItemCode());
			descriptionInput.setText(currentArticle.getDescription());
			numberFormat.setGroupingUsed(false);
            numberFormat.setMaximumFractionDigits(app.getAmountFormat().getMaximumFractionDigits());
            numberFormat.setMinimumFractionDigits(app.getAmountFormat().getMinimumFractionDigits());
			normalPriceInput.setText(numberFormat.format(currentArticle.getNormalPrice()));
			promoPriceInput.setText(numberFormat.format(currentArticle.getPromoPrice()));
			wholesalePriceInput.setText(numberFormat.format(currentArticle.getWholesalePrice()));
			wholesalePromoPriceInput.setText(numberFormat.format(currentArticle.getWholesalePromoPrice()));
			noteInput.setText(currentArticle.getNote());
            int position = 0;
            // Same search as in onCategoriesLoaded, matching the article's category id. If the
            // category is not in the list, the first entry is selected.
            for (int i=0; i<categories.size(); i++) {
                if (((Category)categories.get(i)).getId() == currentArticle.getCategory().getId()) {
                    position = i;
                    break;
                }
            }
            categorySpinner.setSelection(position);

			costInput.setText(numberFormat.format(currentArticle.getCost()));
			// A separate default formatter for tax, so its digits are not limited by the amount
			// settings. A whole rate of 10.0 shows as 10.
			DecimalFormat numberFormat = new DecimalFormat();
			numberFormat.setDecimalSeparatorAlwaysShown(false);
			taxInput.setText(numberFormat.format(currentArticle.getTax()));
			uomInput.setText(currentArticle.getUom());
			// When this call changes the checkbox state, it also fires the non-stock listener set
			// in onCreateView, so a non-stock article opens with cost editable under non-Standard
			// costing.
			if (currentArticle.isNonStock()) {
				nonStockCheckBox.setChecked(true);
			} else {
				nonStockCheckBox.setChecked(false);
			}
			// Quantity is only displayed here; onResume disables the field.
			quantityInput.setText(app.getQuantityFormat().format(currentArticle.getQuantity()));
		}
	}

	/**
	 * Resets the form for the next new article. Tax goes back to "0", quantity to "0", and
	 * currentArticle to a new Article, so the next readFormIntoArticle starts from an empty
	 * object; the category spinner keeps its selection.
	 */
	public void clearForm() {
		itemCodeInput.setText("");
		descriptionInput.setText("");
		noteInput.setText("");
		normalPriceInput.setText("");
		promoPriceInput.setText("");
		wholesalePriceInput.setText("");
		wholesalePromoPriceInput.setText("");
		costInput.setText("");
		uomInput.setText("");
		taxInput.setText("0");
		itemCodeInput.requestFocus();
		nonStockCheckBox.setChecked(false);
		quantityInput.setText("0");
		currentArticle = new Article();
	}

	/**
	 * Loads the stored copy by id to compare the non-stock flag. Switching between stock and
	 * non-stock is refused while isArticleInUse is true. Any other change is written, followed by
	 * a return to the list and a one-time analytics event guarded by the update_a_product
	 * preference.
	 */
	public void updateArticle() {
		if (validateForm()) {
            String event;
			readFormIntoArticle();
			Log.v(getClass().getName(), "updating article id: " + currentArticle.getId());
			if (currentArticle != null) {
                AppDatabase db = AppDatabase.getInstance(getActivity());
				Article storedArticle = db.articleDao.findArticleById(currentArticle.getId());
				if ((storedArticle.isNonStock() != currentArticle.isNonStock())
						&& db.articleDao.isArticleInUse(currentArticle)) {
					MessageUtils.showMessage(getResources().getString(R.string.error_change_stock_mode_not_possible), getActivity());
				} else {
					db.articleDao.updateArticle(currentArticle);
					Toast.makeText(getActivity(), getResources().getString(R.string.message_update_product_successful), android.widget.Toast.LENGTH_SHORT).show();
					Intent i = new Intent(getActivity(), ArticleListActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
					SharedPreferences.Editor editor = settings.edit();
					if(settings.getBoolean("update_a_product", false) == false) { // User is updating first product
						event = "update_a_product_the_first_time";
						analytics.logEvent(event, null);
						editor.putBoolean("update_a_product", true);
						editor.apply();
					}
				}
			}
		}
	}

	/**
	 * Runs every rule instead of stopping at the first failure. Each failure sets an inline error
	 * on its field and appends its message on a new line to one toast. For example, an empty
	 * description plus an unparsable price give a two-line toast with both fields flagged.
	 */
	public boolean validateForm() {
		boolean valid = true;
		String errorMessage = "";
		if (mode == 0) {
			// Item code checks only apply to new articles
			if (String.valueOf(itemCodeInput.getText()).contains("|")) {
				errorMessage += getResources().getString(R.string.error_item_code_invalid_character);
				itemCodeInput.setError(getResources().getString(R.string.error_item_code_invalid_character));
				valid = false;
			}

			// Trimmed codes longer than 30 characters are accepted only when hasLongItemCodes
			// returns true. A 31-character code is refused otherwise.
			if (String.valueOf(itemCodeInput.getText()).trim().length() > 30 && AppDatabase.getInstance(getActivity()).articleDao.hasLongItemCodes() == false) {
				if (!errorMessage.isEmpty())
					errorMessage += "\n";
				errorMessage += getResources().getString(R.string.error_item_code_long);
				itemCodeInput.setError(getResources().getString(R.string.error_item_code_long));
				valid = false;
			}
		}

		// Description is mandatory
		if (descriptionInput.getText().toString().isEmpty()) {
			if (!errorMessage.isEmpty())
				errorMessage += "\n";
			errorMessage += getResources().getString(R.string.error_item_description_required);

			descriptionInput.setError(getResources().getString(R.string.error_item_description_required));
			valid = false;
		}

		if (String.valueOf(descriptionInput.getText()).contains("|")) {
			if (!errorMessage.isEmpty())
				errorMessage += "\n";
			errorMessage += getResources().getString(R.string.error_item_description_invalid_character);

			descriptionInput.setError(getResources().getString(R.string.error_item_description_invalid_character));
			valid = false;
		}

		// Normal price is mandatory and must read as money, as readFormIntoArticle reads it
		boolean priceValid = true;
		try {
			app.parseMoney(AppUtils.localizeDecimal(normalPriceInput.getText().toString()));
		} catch (Exception e) {
			priceValid = false;
		}
		if (!priceValid) {
			if (!errorMessage.isEmpty())
				errorMessage += "\n";
			errorMessage += getResources().getString(R.string.error_item_price_required);

			normalPriceInput.setError(getResources().getString(R.string.error_item_price_required));
			valid = false;
		}

		// Ensure at least one category is setup
		if (categories.isEmpty()) {
			if (!errorMessage.isEmpty())
				errorMessage += "\n";
			errorMessage += getResources().getString(R.string.error_category_not_selected);

			// With no categories, onCreateView gave the spinner a single empty entry, so the
			// selected view is a simple_spinner_item TextView that can carry the error.
			View selectedView = categorySpinner.getSelectedView();
			TextView errorText = (TextView) selectedView;
			errorText.setError(getResources().getString(R.string.error_category_not_selected));
			valid = false;
		}

		if (String.valueOf(noteInput.getText()).contains("|")) {
			if (!errorMessage.isEmpty())
				errorMessage += "\n";
			errorMessage += getResources().getString(R.string.error_item_note_invalid_character);

			noteInput.setError(getResources().getString(R.string.error_item_note_invalid_character));
			valid = false;
		}

		if (!valid) {
			Toast.makeText(this.getActivity(), errorMessage, android.widget.Toast.LENGTH_SHORT).show();			
		}
		return valid;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for results that do not belong to its scan request, and
		// a cancelled scan gives null contents; both leave the form untouched. Trimming and
		// removing line breaks turn a multi-line payload into a single item code.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String result = scanResult.getContents();
			if (result != null) {
				result = result.trim();
				result = result.replace("\n", "");
				result = result.replace("\r", "");
				itemCodeInput.setText(result);
				descriptionInput.requestFocus();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Save goes to insert or update according to mode. Scanning is ignored in update mode,
		// where onCreateView also disables the button.
		if (v.getId() == R.id.btn_save) {
			if (mode == 0) {
				saveNewArticle();
			} else {
				updateArticle();
			}

		} else if (v.getId() == R.id.btn_startScan) {
			if (mode == 0) {
                new IntentIntegrator(this.getActivity()).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// app and analytics are set first because the save, display and listener code all use
		// them.
		app = (iReapApplication) this.getActivity().getApplication();
		View v = inflater.inflate(R.layout.fragment_article_edit, container, false);
		analytics = FirebaseAnalytics.getInstance(getActivity());
		int tmpMode = getArguments().getInt("mode");
		mode = tmpMode;
		itemCodeInput = (EditText) v.findViewById(R.id.txt_itemCode);
		descriptionInput = (EditText) v.findViewById(R.id.txt_description);
		normalPriceCurrency = (TextView) v.findViewById(R.id.txt_normal_price_currency);
		normalPriceInput = (EditText) v.findViewById(R.id.txt_normal_price);
		promoPriceInput = (EditText) v.findViewById(R.id.txt_promo_price);
		wholesalePriceInput = (EditText) v.findViewById(R.id.txt_wholesale_price);
		wholesalePromoPriceInput = (EditText) v.findViewById(R.id.txt_wholesale_promo_price);
		costInput = (EditText) v.findViewById(R.id.txt_cost);
		noteInput = (EditText) v.findViewById(R.id.txt_note);
		taxInput = (EditText) v.findViewById(R.id.txt_tax);
		promoPriceCurrency = (TextView) v.findViewById(R.id.txt_promo_price_currency);
		wholesalePriceCurrency = (TextView) v.findViewById(R.id.txt_wholesale_price_currency);
		wholesalePromoPriceCurrency = (TextView) v.findViewById(R.id.txt_wholesale_promo_price_currency);
		costCurrency = (TextView) v.findViewById(R.id.txt_cost_currency);
		uomInput = (TextView) v.findViewById(R.id.txt_uom);
		nonStockCheckBox = (CheckBox) v.findViewById(R.id.checkbox_non_stock);
		quantityInput = (EditText) v.findViewById(R.id.txt_quantity);
		updateTimeView = (TextView) v.findViewById(R.id.labelUpdateTime);

		final TextView taxNotIncluded = (TextView) v.findViewById(R.id.statement_taxni);
		taxNotIncluded.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = getActivity().getResources().getString(R.string.article_edit_tax_not_included);
				new HtmlMessageDialog(getActivity(), message).show();
			}
		});

		final TextView promo = (TextView) v.findViewById(R.id.statement_promo_price);
		promo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MessageDialog(getActivity(), R.string.title_promo_price_info,
						R.string.message_promo_price_info).show();
			}
		});

		final TextView wholesaleNotLimited = (TextView) v.findViewById(R.id.statement_wholesale_not_limited);
		wholesaleNotLimited.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new MessageDialog(getActivity(), R.string.title_wholesale_not_limited_info,
						R.string.message_wholesale_not_limited_info).show();
			}
		});

		normalPriceCurrency.setText(app.getCurrency());
		promoPriceCurrency.setText(app.getCurrency());
		wholesalePriceCurrency.setText(app.getCurrency());
		wholesalePromoPriceCurrency.setText(app.getCurrency());
		costCurrency.setText(app.getCurrency());

		categorySpinner = (Spinner) v.findViewById(R.id.spinner_category);
		final AppDatabase db = AppDatabase.getInstance(getActivity());
		categories = db.categoryDao.findAll();
		ArrayAdapter<String> adapter;
		// With no categories the spinner still gets one empty entry so it can be drawn.
		// validateForm then blocks saving until a category exists.
		if (categories.isEmpty()) {
			adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item, new String[] { "" });
		} else {
			adapter = new ArrayAdapter<String>(this.getActivity(), android.R.layout.simple_spinner_item,
					AppUtils.categoryNames(categories));
		}
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categorySpinner.setAdapter(adapter);

		Button saveButton = (Button) v.findViewById(R.id.btn_save);
		saveButton.setOnClickListener(this);

		Button startScanButton = (Button) v.findViewById(R.id.btn_startScan);
		if (tmpMode == 1) {
			startScanButton.setEnabled(false);
		} else {
			startScanButton.setOnClickListener(this);
		}

		// Cost is editable only when the costing method is "Standard". Otherwise it stays locked
		// unless the non-stock box is checked.
		if ("Standard".equals(MovingAverageSettings.getInstance().getCostingMethod())) {
			costInput.setEnabled(true);
			costInput.setBackgroundResource(R.drawable.text_box_500px_bg);
		} else {
			costInput.setEnabled(false);
			costInput.setBackgroundResource(R.drawable.disabled_text_box_500px_bg);
		}

        DecimalFormat numberFormat = new DecimalFormat();
        numberFormat.setDecimalSeparatorAlwaysShown(false);
        // The default tax is the application's rate times 100, so a rate of 0.1 fills in "10", the
        // percent form that readFormIntoArticle stores.
        taxInput.setText(numberFormat.format(app.getTaxRate() * 100.0));

		// Acts only when the costing method is not "Standard". Checking non-stock unlocks cost.
		// Unchecking locks it again and refills it with the stored article's cost, found by item
		// code, in update mode, or with 0 for a new article or when no article is found.
		nonStockCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (!"Standard".equals(MovingAverageSettings.getInstance().getCostingMethod())) {
							if (isChecked) {
								costInput.setEnabled(true);
								costInput.setBackgroundResource(R.drawable.text_box_500px_bg);
							} else {
								if (mode == 1) {
									Article selectedArticle = db.articleDao.findArticleByItemCode(currentArticle.getItemCode());
									if (selectedArticle != null)
										costInput.setText(ArticleEditFragment.this.numberFormat.format(selectedArticle.getCost()));
									else
										costInput.setText(ArticleEditFragment.this.numberFormat.format(0));
								} else {
									costInput.setText(ArticleEditFragment.this.numberFormat.format(0));
								}
								costInput.setEnabled(false);
								costInput.setBackgroundResource(R.drawable.disabled_text_box_500px_bg);
							}
						}
					}
				});

		Button categoryButton = (Button) v.findViewById(R.id.btn_category);
		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The dialog receives this fragment as its CategoryListener, so its result comes
                // back through onCategoriesLoaded.
                new CategoryPickerDialog(getActivity(), ArticleEditFragment.this).show();
			}
		});

		itemCodeInput.requestFocus();
		// The update time stays hidden until onResume finds an article with an update time.
		updateTimeView.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onResume() {
		// The null check loads the selected article only once, so later resumes keep edits in
		// progress. If nothing is selected, an error is shown and the user is sent back to the
		// list. In create mode every resume replaces currentArticle with a new Article, while the
		// typed text stays and is read back on save.
		if (mode == 1 && currentArticle == null) {
			currentArticle = ((iReapApplication) getActivity().getApplication()).getSelectedArticle();
			if (currentArticle != null) {
				Log.v(getClass().getName(), "updating article id: " + currentArticle.getId());
				showArticle();
				// The item code is locked in update mode, matching validateForm, which checks
				// codes only for new articles.
				itemCodeInput.setEnabled(false);
				if (currentArticle.getUpdateTime() != null) {
					updateTimeView.setVisibility(View.VISIBLE);
					updateTimeView.setText(getResources().getString(R.string.label_item_last_update,
							dateFormat.format(currentArticle.getUpdateTime())));
				} else {
					updateTimeView.setVisibility(View.GONE);
				}
			} else {
				Toast.makeText(getActivity(), getResources().getString(R.string.error_select_item), android.widget.Toast.LENGTH_SHORT).show();
				Intent i = new Intent(this.getActivity(), ArticleListActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		} else if (mode != 1) {
			currentArticle = new Article();
		}
		quantityInput.setEnabled(false);
		quantityInput.setBackgroundResource(R.drawable.disabled_text_box_500px_bg);

		// Once a category has been picked, each resume sets the spinner back to it. Before that,
		// the spinner keeps its own selection.
		if (selectedCategoryId != 0) {
            int position = 0;
            for (int i=0; i<categories.size(); i++) {
                if (((Category)categories.get(i)).getId() == selectedCategoryId) {
                    position = i;
                    break;
                }
            }
            categorySpinner.setSelection(position);
		}
		super.onResume();
	}
}
