package com.rallalin.ireap.sales;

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

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the sale held in iReapApplication.getSelectedSales(), read only: header, lines and
 * payment. It is opened from the day's sales list and from the report screens; the "origin" extra
 * says which, and Up goes back there. Cancelling the sale goes through a password dialog when a
 * discount password is set.
 */
public class SalesViewActivity extends AppCompatActivity implements PasswordConfirmListener {

    private iReapApplication app;
    private AppDatabase dataHelper;

    private Date salesDate;
    private String origin;

    // extras of the "TRXREPORT" origin
    private Date fromDate, toDate;
    private String barcode;

    // extras of the "REPORT_CUSTOMER" origin
    private double total;
    private String name;
    private Date startDate, endDate;
    private int partnerId;

    private Toolbar toolbar;

    /**
     * On OK, cancels the sale by its doc number, which puts the stock back, and returns to the
     * day's sales list through CLEAR_TOP.
     */
    public void confirmCancel(final Sales sales) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sales.getDocNum());
        builder.setMessage(R.string.dialog_confirm_cancel_sales);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dataHelper.salesDao.cancelSales(sales.getDocNum());

                Toast.makeText(SalesViewActivity.this, R.string.sales_cancelled, Toast.LENGTH_LONG).show();

                // The list, this screen's parent in the manifest, opens on the cancelled sale's day.
                app.setStartDate(sales.getDocDate());
                Intent i = SalesViewActivity.super.getParentActivityIntent();
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.sales_view);
        toolbar.setTitle(R.string.title_activity_sales_view);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.main_layout));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * The Up target depends on the "origin" extra. The transaction and customer reports get back
     * their own extras so they can be rebuilt; the day's sales list opens on the sale's date.
     */
    @Override
    public Intent getParentActivityIntent() {
        if ("TRXREPORT".equals(origin)) {
            Intent i = new Intent().setClassName(this, "com.rallalin.ireap.report.ReportTransactionResult");
            i.putExtra("from", fromDate);
            i.putExtra("to", toDate);
            i.putExtra("barcode", barcode);
            return i;
        }

        if ("REPORT_CUSTOMER".equals(origin)) {
            Intent i = new Intent().setClassName(this, "com.rallalin.ireap.report.ReportCustomerSalesDetail");
            i.putExtra("total", total);
            i.putExtra("name", name);
            i.putExtra("start", startDate);
            i.putExtra("end", endDate);
            i.putExtra("partner_id", partnerId);
            return i;
        }

        // "SALES" and any other origin go to the manifest parent, the day's sales list, on this
        // sale's date.
        if (salesDate != null) {
            app.setStartDate(salesDate);
        }
        return super.getParentActivityIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_view);
        setupToolbar();

        app = (iReapApplication) getApplication();
        dataHelper = AppDatabase.getInstance(this);

        Bundle bundle = getIntent().getExtras();

        // All extras are optional; a missing key leaves its field unset.
        if (bundle != null) {
            if (bundle.containsKey("date")) {
                salesDate = (Date) bundle.get("date");
            }

            if (bundle.containsKey("origin")) {
                origin = bundle.getString("origin");

                if ("TRXREPORT".equals(origin)) {
                    fromDate = (Date) bundle.get("from");
                    toDate = (Date) bundle.get("to");
                    barcode = bundle.getString("barcode");
                }

                if ("REPORT_CUSTOMER".equals(origin)) {
                    total = bundle.getDouble("total");
                    name = bundle.getString("name");
                    startDate = (Date) bundle.get("start");
                    endDate = (Date) bundle.get("end");
                    partnerId = bundle.getInt("partner_id");
                }
            }
        }

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ViewLinesFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sales_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The daily sales, payment and profit reports need their day's total to be rebuilt, which
        // these origins do not pass, so Up just closes this screen and shows them again.
        if (id == android.R.id.home && ("REPORT".equals(origin) || "PROFITREPORT".equals(origin))) {
            finish();
            return true;
        }

        if (id == R.id.menu_sales_view_cancel) {
            final Sales sales = app.getSelectedSales();

            if (app.getDiscountPassword().isEmpty()) {
                confirmCancel(sales);
            } else {
                Dialog dialog = new PasswordConfirmDialog(this, app, this);
                dialog.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by PasswordConfirmDialog. A failed check does nothing, and a successful one still
     * asks for confirmation.
     */
    @Override
    public void onResult(boolean success, String tag) {
        if (success) {
            confirmCancel(app.getSelectedSales());
        }
    }

    /**
     * Header, lines and payment of the selected sale.
     */
    public static class ViewLinesFragment extends Fragment {

        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sales_view, container, false);

            iReapApplication app = (iReapApplication) getActivity().getApplication();
            Sales sales = app.getSelectedSales();

            if (sales == null) {
                Log.e(getClass().getName(), "Undefined sales object stored in application");
                return rootView;
            }

            ((TextView) rootView.findViewById(R.id.sales_view_date)).setText(dateFormat.format(sales.getDocDate()));
            ((TextView) rootView.findViewById(R.id.sales_view_docnum)).setText(sales.getDocNum());

            LinearLayout partnerLayout = rootView.findViewById(R.id.sales_view_partner_layout);
            if (sales.getPartner() != null) {
                partnerLayout.setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.sales_view_partner_name)).setText(sales.getPartner().getName());
            } else {
                partnerLayout.setVisibility(View.GONE);
            }

            ((TextView) rootView.findViewById(R.id.sales_view_quantity))
                    .setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");
            ((TextView) rootView.findViewById(R.id.sales_view_total))
                    .setText(app.getCurrency() + " " + app.getAmountFormat().format(sales.getTotalAmount()));

            if (sales.getPayment() != null) {
                ((TextView) rootView.findViewById(R.id.sales_view_paytype)).setText(sales.getPayment().getType());
                ((TextView) rootView.findViewById(R.id.sales_view_paid))
                        .setText(app.getAmountFormat().format(sales.getPayment().getPaid()));
                ((TextView) rootView.findViewById(R.id.sales_view_change))
                        .setText(app.getAmountFormat().format(sales.getPayment().getChanges()));
            }

            SalesLinesAdapter adapter = new SalesLinesAdapter(getActivity(), app, sales);
            adapter.setShowExtraRow(app.isPrintBarcode());
            adapter.setShowNoteRow(app.isPrintCustomerName());
            ListView lineList = rootView.findViewById(R.id.sales_view_lines);
            lineList.setAdapter(adapter);

            return rootView;
        }
    }
}
