/*
 * Shows one good receipt, taken from iReapApplication's selected receipt, with its date, number,
 * optional vendor, lines and total quantity, and lets the user cancel it. The delete menu item
 * calls confirmDelete directly when the discount password is empty, and otherwise opens
 * PasswordConfirmDialog, whose onResult leads to the same confirmation. The launch extras read in
 * onCreate are kept in fields and used only by getParentActivityIntent to rebuild the screen that
 * Up returns to. ViewLinesFragment fills the header when its view is built and rebuilds the line
 * list on each onResume.
 */
package com.rallalin.ireap.receipt;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import app.adapter.GoodReceiptLineAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.report.ReportDailyPurchasePerItemResult;
import com.rallalin.ireap.report.ReportTransactionResult;
import com.rallalin.ireap.sales.PasswordConfirmDialog;
import com.rallalin.ireap.sales.PasswordConfirmListener;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the lines of the selected good receipt. Cancelling goes through a password dialog when a
 * password is set, and reverses the receipt's stock.
 */
public class GoodReceiptViewActivity extends AppCompatActivity implements
	PasswordConfirmListener {

	private iReapApplication app;
	private AppDatabase dataHelper;

	/**
	 * Null when the activity was started without a "date" extra; it is then passed as null to
	 * setReportDate on Up.
	 */
	private Date receiptDate;
	/**
	 * Set only for the TRXREPORT and REPORTPERITEM origins and passed back to those report
	 * screens.
	 */
	private Date fromDate, toDate;

	/**
	 * Each of these is set only for the origin whose report uses it.
	 */
	private String barcode;
	private String itemCode;
	private String itemDesc;
	private String origin;
	private Toolbar toolbar;

	/**
	 * On OK, cancels the receipt by its doc number and returns to the existing GoodReceiptActivity
	 * through CLEAR_TOP. When the cancel fails, the screen stays with a message.
	 */
	public void confirmDelete(GoodReceipt gr) {
		// With no selected receipt, no dialog is shown.
		if (gr == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(gr.getDocNum());
		builder.setMessage(R.string.dialog_confirm_delete);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling goes by doc number; a false result keeps this screen open and only
				// shows cancel_failed.
				if (!dataHelper.goodsReceiptDao.cancelReceipt(gr.getDocNum())) {
					Toast.makeText(GoodReceiptViewActivity.this, R.string.cancel_failed, Toast.LENGTH_LONG).show();
					return;
				}

				Toast.makeText(GoodReceiptViewActivity.this,
						R.string.post_success, Toast.LENGTH_LONG).show();
				Intent i = new Intent(GoodReceiptViewActivity.this, GoodReceiptActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		// The Cancel button only closes the dialog.
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}
	/**
	 * Same edge-to-edge toolbar setup as the line-add screen, with this screen's menu and title.
	 */
	private void setupToolbar() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.gr_view_lines);
        toolbar.setTitle(R.string.title_activity_gr_line_view);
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
	/**
	 * The Up target depends on the "origin" extra. Report origins get back the from/to range and
	 * their own filter extras, so the report screen can be rebuilt.
	 */
	@Override
	public Intent getParentActivityIntent() {
		// Calling equals on the literal lets a missing origin fall through to the default target
		// instead of throwing.
		if ("TRXREPORT".equals(origin)) {
			Intent i = new Intent(this, ReportTransactionResult.class);
			i.putExtra("from", fromDate);
			i.putExtra("to", toDate);
			i.putExtra("barcode", barcode);
			return i;
		}

		if ("REPORTPERITEM".equals(origin)) {
			Intent i = new Intent(this, ReportDailyPurchasePerItemResult.class);
			i.putExtra("from", fromDate);
			i.putExtra("to", toDate);
			i.putExtra("itemcode", itemCode);
			i.putExtra("itemdesc", itemDesc);
			return i;
		}

		// Any other origin goes to the receipt list, opened on this receipt's date.
		app.setReportDate(receiptDate);
		return new Intent(this, GoodReceiptActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gr_line_view);
		setupToolbar();

		app = (iReapApplication) getApplication();
		dataHelper = AppDatabase.getInstance(this);

		// getExtras returns null when no extras were given; all the launch fields then stay null.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {

			if (bundle.containsKey("date")) {
				// Dates are read with get and cast, since they were put as Serializable extras.
				receiptDate = (Date) bundle.get("date");
			}

			if (bundle.containsKey("origin")) {
				origin = bundle.getString("origin");

				if ("TRXREPORT".equals(origin)) {
					fromDate = (Date) bundle.get("from");
					toDate = (Date) bundle.get("to");
					barcode = bundle.getString("barcode");
				}

				if ("REPORTPERITEM".equals(origin)) {
					fromDate = (Date) bundle.get("from");
					toDate = (Date) bundle.get("to");
					itemCode = bundle.getString("itemcode");
					itemDesc = bundle.getString("itemdesc");
				}
			}
		}

		// Skipped after recreation, when the FragmentManager restores the fragment itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new ViewLinesFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gr_view_lines, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_gr_view_lines_delete) {
			final GoodReceipt gr = app.getSelectedGoodReceipt();

			// An empty discount password means no check: confirmation is asked for directly.
			if (app.getDiscountPassword().isEmpty()) {
				confirmDelete(gr);
			} else {
				// This activity is both the context and the listener, so the check's outcome
				// arrives in onResult.
				Dialog dialog = new PasswordConfirmDialog(this, app, this);
				dialog.setTitle(R.string.gr_line_delete);
				dialog.show();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fragment showing the lines of the selected good receipt.
	 */
	public static class ViewLinesFragment extends Fragment {

		private iReapApplication app = null;
		private ListView lineList;
		private TextView totalQuantityView;
		private SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		private GoodReceiptLineAdapter adapter;
		private TextView docNumView, docDateView;
		private LinearLayout partnerLayout;
		private TextView partnerNameView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_gr_view_lines,
					container, false);

			setHasOptionsMenu(true);

			docDateView = (TextView) rootView
					.findViewById(R.id.fragment_gr_line_view_date);
			docNumView = (TextView) rootView
					.findViewById(R.id.fragment_gr_line_view_no);

			totalQuantityView = (TextView) rootView
					.findViewById(R.id.fragment_gr_line_view_qty);

			partnerLayout = (LinearLayout) rootView.findViewById(R.id.gr_view_layout_vendor);
			partnerNameView = (TextView) rootView.findViewById(R.id.gr_view_vendor_name);

			app = (iReapApplication) getActivity().getApplication();

			// Read once for the header; the list and total are filled in onResume so they refresh
			// each time the screen returns.
			final GoodReceipt receipt = app.getSelectedGoodReceipt();

			lineList = (ListView) rootView
					.findViewById(R.id.fragment_gr_view_lines_list);

			if (receipt != null) {
				docDateView.setText(dateFormat.format(receipt.getDocDate()));
				docNumView.setText(receipt.getDocNum());

				if (receipt.getPartner() != null) {
					partnerLayout.setVisibility(View.VISIBLE);
					partnerNameView.setText(receipt.getPartner().getName());
				} else {
					partnerLayout.setVisibility(View.GONE);
					partnerNameView.setText("");
				}

				// Rows take no focus, so touches reach the list itself; at most one row can be
				// checked at a time.
				lineList.setItemsCanFocus(false);
				lineList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			} else {
				Log.e(getClass().getName(),
						"Undefined gr object stored in application");
			}

			return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();

			if (id == R.id.menu_gr_view_lines_toggle_item) {
				// The item toggle sets print-total to true and the total toggle sets it to false;
				// the adapter, which holds app, is redrawn so its rows follow the flag.
				app.setPrintTotal(true);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if (id == R.id.menu_gr_view_lines_toggle_total) {
				app.setPrintTotal(false);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onResume() {
			app = (iReapApplication) getActivity().getApplication();

			GoodReceipt receipt = app.getSelectedGoodReceipt();

			if (receipt != null) {
				// With no lines, the adapter is dropped, so the list is empty and the menu toggles
				// skip the redraw.
				if (receipt.getLines().isEmpty()) {
					lineList.setAdapter(null);
					adapter = null;
				} else {
					adapter = new GoodReceiptLineAdapter(
							getActivity(), app, receipt);

					lineList.setAdapter(adapter);
				}

				// The total is shown even for an empty receipt, formatted with the application's
				// quantity format.
				totalQuantityView.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
			} else {
				Log.e(getClass().getName(),
						"null gr object on gr view line activity");
			}

			// super.onResume runs last, after the list and total are filled.
			super.onResume();
		}
	}

	/**
	 * Called by PasswordConfirmDialog. A successful check still asks for confirmation.
	 */
	@Override
	public void onResult(boolean success, String tag) {
		// A failed check does nothing; the tag is not used.
		if (success) {
			final GoodReceipt gr = app.getSelectedGoodReceipt();
			confirmDelete(gr);
		}

	}
}
