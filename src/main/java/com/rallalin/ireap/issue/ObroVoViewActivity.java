/*
 * Shows the good issue held by the application, with its number, date, partner, total quantity and
 * lines, and lets the user delete it from the menu. Delete goes straight to a confirmation dialog
 * when no discount password is set. Otherwise it first shows a PasswordConfirmDialog, whose
 * successful onResult leads to the same confirmation. The "origin" extra and the extras that go
 * with it are read in onCreate and used only by getParentActivityIntent, which rebuilds the screen
 * the user came from. ViewLinesFragment fills the header when its view is created and rebuilds the
 * line adapter on every resume, so changes made elsewhere appear on return.
 */
package com.rallalin.ireap.issue;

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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import app.adapter.ObroVoLineAdapter;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.report.ReportDailyIssuePerItemResult;
import com.rallalin.ireap.report.ReportTransactionResult;
import com.rallalin.ireap.sales.PasswordConfirmDialog;
import com.rallalin.ireap.sales.PasswordConfirmListener;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ObroVoViewActivity extends AppCompatActivity implements
	PasswordConfirmListener {

	private iReapApplication app;
	private AppDatabase dataHelper;

	/**
	 * From the "date" extra; on up navigation it is written back as the application's report date.
	 */
	private Date issueDate;
	/**
	 * Read only when the origin is TRXREPORT or REPORTPERITEM, and passed back to that report
	 * screen on up navigation.
	 */
	private Date fromDate, toDate;

	private String barcode;
	private String itemCode;
	private String itemDesc;
	private String origin;
	private Toolbar toolbar;

	/**
	 * On OK, deletes rows by the issue's doc number and returns to the existing ObroVoActivity
	 * through CLEAR_TOP. When the delete fails, the screen stays with a message.
	 */
	public void confirmDelete(ObroVo gi) {
		// Nothing is shown when the application holds no issue.
		if (gi == null) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(gi.getDocNum());
		builder.setMessage(R.string.dialog_confirm_delete);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!dataHelper.goodsIssueDao.deleteByDocNum(gi.getDocNum())) {
					Toast.makeText(ObroVoViewActivity.this, R.string.cancel_failed, Toast.LENGTH_LONG).show();
					return;
				}

				Toast.makeText(ObroVoViewActivity.this,
						R.string.post_success, Toast.LENGTH_LONG).show();
				Intent i = new Intent(ObroVoViewActivity.this, ObroVoActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});
		// The empty handler still closes the dialog, since AlertDialog buttons dismiss it by
		// default.
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		builder.create().show();
	}
	private void setupToolbar() {

        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.gi_view_lines);
        toolbar.setTitle(R.string.title_activity_gi_line_view);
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
	 * Chooses the up target from origin. REPORT and any other or missing origin both reset the
	 * report date to the issue date and go to ObroVoActivity. TRXREPORT sends from, to and barcode
	 * back to ReportTransactionResult. REPORTPERITEM sends from, to, itemcode and itemdesc to
	 * ReportDailyIssuePerItemResult. The report-screen cases leave the report date unchanged.
	 */
	@Override
	public Intent getParentActivityIntent() {
		if ("REPORT".equals(origin)) {
			// reset app report date to gi doc date
			app.setReportDate(issueDate);
			return new Intent(this, ObroVoActivity.class);
		}

		if ("TRXREPORT".equals(origin)) {
			Intent i = new Intent(this, ReportTransactionResult.class);
			i.putExtra("from", fromDate);
			i.putExtra("to", toDate);
			i.putExtra("barcode", barcode);
			return i;
		}

		if ("REPORTPERITEM".equals(origin)) {
			Intent i = new Intent(this, ReportDailyIssuePerItemResult.class);
			i.putExtra("from", fromDate);
			i.putExtra("to", toDate);
			i.putExtra("itemcode", itemCode);
			i.putExtra("itemdesc", itemDesc);
			return i;
		}

		app.setReportDate(issueDate);
		return new Intent(this, ObroVoActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gi_line_view);
		setupToolbar();
		
		app = (iReapApplication) getApplication();
		dataHelper = AppDatabase.getInstance(this);

		Bundle bundle = getIntent().getExtras();

		// Without extras, issueDate and origin stay null, so up navigation takes the default
		// branch.
		if (bundle != null) {

			if (bundle.containsKey("date")) {
				// bundle.get returns the extra as Object, so it is cast back to Date.
				issueDate = (Date) bundle.get("date");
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

		// A restored instance already has its fragment, so it is added only on first creation.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new ViewLinesFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gi_view_lines, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_gi_view_lines_delete) {
			final ObroVo gi = app.getSelectedObroVo();

			// An empty discount password skips the password step. Otherwise onResult is called
			// back with the outcome, and deletion goes on only on success.
			if (app.getDiscountPassword().isEmpty()) {
				confirmDelete(gi);
			} else {
				Dialog dialog = new PasswordConfirmDialog(this, app, this);
				dialog.setTitle(R.string.gi_line_delete);
				dialog.show();
			}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fragment showing the lines of the selected good issue.
	 */
	public static class ViewLinesFragment extends Fragment {

		private iReapApplication app = null;
		private ListView lineList;
		private TextView emptyView, totalQuantityView;
		/**
		 * A doc date shows as year-month-day with dashes.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd");
		private ObroVoLineAdapter adapter;
		private TextView docNumView, docDateView;
		private LinearLayout partnerLayout;
		private TextView partnerNameView;

		/**
		 * Fills the header once from the selected issue. The adapter is attached in onResume,
		 * which runs after this method.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_gi_view_lines,
					container, false);

			setHasOptionsMenu(true);

			docDateView = (TextView) rootView
					.findViewById(R.id.fragment_gi_line_view_date);
			docNumView = (TextView) rootView
					.findViewById(R.id.fragment_gi_line_view_no);
			
			totalQuantityView = (TextView) rootView
					.findViewById(R.id.fragment_gi_line_view_qty);
			
			partnerLayout = (LinearLayout) rootView.findViewById(R.id.gi_view_layout_vendor);
			partnerNameView = (TextView) rootView.findViewById(R.id.gi_view_vendor_name);

			
			app = (iReapApplication) getActivity().getApplication();

			final ObroVo issue = app.getSelectedObroVo();

			if (issue != null) {
				docDateView.setText(dateFormat.format(issue.getDocDate()));
				docNumView.setText(issue.getDocNum());
				// Written with the amount format here; onResume overwrites it with the quantity
				// format.
				totalQuantityView.setText(app.getAmountFormat().format(issue.getTotalQuantity()));
				
				// The partner row is hidden and emptied when the issue has no partner.
				if (issue.getPartner() != null) {
					
					partnerLayout.setVisibility(View.VISIBLE);
					partnerNameView.setText(issue.getPartner().getName());
				} else {
					partnerLayout.setVisibility(View.GONE);
					partnerNameView.setText("");
				}

				// lineList is bound only when an issue exists; onResume uses it under the same
				// condition.
				lineList = (ListView) rootView
						.findViewById(R.id.fragment_gi_view_lines_list);
				lineList.setItemsCanFocus(false);

				lineList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				lineList.setEmptyView(emptyView);
				lineList.setLongClickable(true);

				// Only logs the line number. Returning true consumes the long press.
				lineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int index, long id) {

						ObroVo.Line line = issue.getLines().get(index);

						Log.v(getClass().getName(),
								"deleting gi line: " + line.getLineNo());
						

						return true;
					}
				});
			} else {
				Log.e(getClass().getName(),
						"Undefined gi object stored in application");
			}

			return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();

			// The two toggle items set the application's print-total flag to true and false
			// respectively, then redraw any attached adapter.
			if (id == R.id.menu_gi_view_lines_toggle_item) {
				app.setPrintTotal(true);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			else if (id == R.id.menu_gi_view_lines_toggle_total) {
				app.setPrintTotal(false);
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}

			return super.onOptionsItemSelected(item);
		}

		/**
		 * Rebuilds the adapter on each resume so the list matches the current issue. An issue
		 * without lines detaches the adapter and clears the field, which the toggle handlers check
		 * before redrawing.
		 */
		@Override
		public void onResume() {
			app = (iReapApplication) getActivity().getApplication();

			ObroVo issue = app.getSelectedObroVo();

			if (issue != null) {
				if (issue.getLines().isEmpty()) {
					lineList.setAdapter(null);
					adapter = null;
				} else {
					adapter = new ObroVoLineAdapter(
							getActivity(), app, issue);

					lineList.setAdapter(adapter);
				}

				totalQuantityView.setText(app.getQuantityFormat().format(issue.getTotalQuantity()));
			} else {
				Log.e(getClass().getName(),
						"null gi object on gi add line activity");
			}

			super.onResume();
		}
	}

	/**
	 * Callback from PasswordConfirmDialog. Only success opens the delete confirmation, so deleting
	 * needs both the password and OK; the tag is not read.
	 */
	@Override
	public void onResult(boolean success, String tag) {
		if (success) {
			final ObroVo gi = app.getSelectedObroVo();
			confirmDelete(gi);
		}

	}
}
