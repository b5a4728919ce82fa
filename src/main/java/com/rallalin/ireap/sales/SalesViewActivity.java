/*
 * Shows one saved sale read-only and offers two actions on it: cancelling it and printing its
 * receipt again. onCreate reads the "origin" extra and the extras that go with it into fields. It
 * then adds ViewLinesFragment, which draws the sale that the application object holds as selected.
 * getParentActivityIntent uses those fields to rebuild the screen that opened this one. A cancel
 * asks for the discount password first when one is set, then passes through confirmCancel. A
 * reprint goes through a chain of printer-model checks that picks a print service or a print task.
 */
package com.rallalin.ireap.sales;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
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
import com.rallalin.ireap.MessageUtils;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.printing.EpsonPrintService;
import com.rallalin.ireap.printing.PandaPrinterService;
import com.rallalin.ireap.report.ReportCustomerSalesDetail;
import com.rallalin.ireap.report.ReportTransactionResult;
import com.rallalin.ireap.utils.BluetoothConnector;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import printing.BluetoothEposReceiptTask;
import printing.BluetoothPrintTask;
import printing.BluetoothPrintTask2;
import printing.BluetoothPrinterTask;
import printing.BluetoothReceiptTask;
import printing.ImageReceiptPrintTask;
import printing.InvoicePrintTask;
import printing.LogoReceiptPrintTask;
import printing.PrintTask;
import printing.PrintTask2;
import printing.PrintTask3;
import printing.ReceiptImagePrintTask;
import printing.ReceiptPrintTask;
import printing.ReceiptPrintTask2;
import printing.ReceiptPrintTask3;
import printing.ReceiptPrintTask4;
import printing.ReceiptPrintTaskAlt;
import printing.ReceiptTextBuilder;
import printing.ReceiptTextPrintTask;
import printing.SalesReceiptPrintTask;
import printing.SalesReceiptPrintTaskAlt;
import printing.SimplePrintTask;
import printing.SmallReceiptPrintTask;
import printing.TextReceiptPrintTask;
import printing.WideReceiptPrintTask;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows the sale held in iReapApplication.getSelectedSales(), read only: header, lines and
 * payment. It is opened from the day's sales list and from the report screens; the "origin" extra
 * says which, and Up goes back there. Cancelling the sale goes through a password dialog when a
 * discount password is set; the receipt can be printed again, marked as a copy.
 */
public class SalesViewActivity extends AppCompatActivity implements PasswordConfirmListener {

    /**
     * Application-wide state: printer settings, formats, the selected sale, and the start date
     * handed to the sales list.
     */
    private iReapApplication app;
    /**
     * Used only to cancel the sale in confirmCancel.
     */
    private AppDatabase dataHelper;

    /**
     * From the "date" extra; read only when Up falls back to the sales list, and left null when
     * the extra is missing.
     */
    private Date salesDate;
    /**
     * Chooses both the Up target and which group of report extras onCreate reads; null when no
     * "origin" extra was passed.
     */
    private String origin;

    // extras of the "TRXREPORT" origin
    private Date fromDate, toDate;
    /**
     * Passed back unchanged to the transaction report on Up.
     */
    private String barcode;

    // extras of the "REPORT_CUSTOMER" origin
    private double total;
    /**
     * Customer name, returned to the customer report on Up together with the total and the partner
     * id.
     */
    private String name;
    /**
     * Date range, returned to the customer report on Up.
     */
    private Date startDate, endDate;
    /**
     * Read with getInt, so it is 0 when the extra is missing.
     */
    private int partnerId;

    private Toolbar toolbar;

    /**
     * On OK, cancels the sale by its doc number, which puts the stock back, and returns to the
     * day's sales list through CLEAR_TOP. When the cancel fails, the screen stays with a message.
     */
    public void confirmCancel(final Sales sales) {
        // The dialog is titled with the doc number, so the user sees which sale is about to be
        // cancelled.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(sales.getDocNum());
        builder.setMessage(R.string.dialog_confirm_cancel_sales);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A false result means nothing was changed, so the screen returns early and stays
                // on the same sale.
                if (!dataHelper.salesDao.cancelSales(sales.getDocNum())) {
                    Toast.makeText(SalesViewActivity.this, R.string.cancel_failed, Toast.LENGTH_LONG).show();
                    return;
                }

                Toast.makeText(SalesViewActivity.this, R.string.sales_cancelled, Toast.LENGTH_LONG).show();

                // The list, this screen's parent in the manifest, opens on the cancelled sale's day.
                app.setStartDate(sales.getDocDate());
                // This calls super's version on purpose, which skips the origin-based override
                // below. So after a cancel the user always lands on the sales list, even when this
                // screen was opened from a report.
                Intent i = SalesViewActivity.super.getParentActivityIntent();
                // CLEAR_TOP removes this screen and anything above the list from the back stack,
                // so Back cannot return to the cancelled sale.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        // Negative does nothing except let the dialog close.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * The bonded device named in the settings, also matching the stored address when there is
     * one; null when Bluetooth is off or no such printer is paired.
     */
    private BluetoothDevice pairedPrinter() {
        // Returns null when the device has no Bluetooth adapter.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        // Bonded devices are checked in the order the adapter returns them, and the first match
        // wins. With no stored address, any bonded device with the configured name (case ignored)
        // is accepted.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (app.getPrinterBTName().equalsIgnoreCase(device.getName())) {
                if (app.getPrinterBTAddress() == null || app.getPrinterBTAddress().isEmpty()
                        || app.getPrinterBTAddress().equalsIgnoreCase(device.getAddress())) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Prints the sale again on the printer model chosen in the settings, with the same print task
     * as the cash payment screen, each told to mark the receipt as a copy. Without a matching
     * paired printer nothing is printed.
     */
    public void reprint(Sales sales) {
        // The branches are checked in order. Service-based models come first, then the handheld
        // models and two special-cased ones. Only the remaining models need the paired device
        // found by pairedPrinter.
        String model = app.getPrinterModel();

        if ((model.startsWith("TM") && !"0.0.0.0".equals(app.getPrinterAddress())) || "EPSON P20 Bluetooth".equals(model)) {
            // The intent carries only the copy flag, so the sale reaches the service through the
            // application object. It must therefore be set before startService.
            app.setCurrentSales(sales);
            Intent i = new Intent(this, EpsonPrintService.class);
            i.putExtra("PrintServiceIsCopy", true);
            startService(i);
            return;
        }

        if ("SmartPOS Z91".equals(model) || "Sunmi V1 / V1s".equals(model) || "Sunmi V2".equals(model)) {
            try {
                // connect returns false when no bonded device matches, and then nothing is printed
                // and no message appears. When Bluetooth is off or the device does not answer, it
                // throws, and the message is shown by the catch below.
                if (BluetoothConnector.connect(this, app)) {
                    if ("Sunmi V2".equals(model)) {
                        TextReceiptPrintTask task = new TextReceiptPrintTask(this, sales, app);
                        task.setDuplicate(true);
                        task.execute();
                    } else {
                        ImageReceiptPrintTask task = new ImageReceiptPrintTask(this, sales, app);
                        task.setDuplicate(true);
                        task.execute();
                    }
                }
            } catch (Exception e) {
                // String.valueOf keeps a null exception message from failing here; the message
                // then shows as "null".
                MessageUtils.showMessage(String.valueOf(e.getMessage()), this);
            }
            return;
        }

        if ("BlueBamboo P25 Bluetooth".equals(model)) {
            // This model prints through ReceiptTextBuilder, which is given no device and needs no
            // lookup here.
            ReceiptTextBuilder builder = new ReceiptTextBuilder(sales, app);
            builder.setCopy(true);
            builder.print();
            return;
        }

        if ("SPRT T9 Bluetooth".equals(model)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // This model needs only an enabled adapter, not a matching paired device. When
            // Bluetooth is off it returns quietly.
            if (adapter != null && adapter.isEnabled()) {
                InvoicePrintTask task = new InvoicePrintTask(app, this, sales);
                task.setReprint(true);
                task.execute();
            }
            return;
        }

        // Every model below this point needs a bonded device that matches the settings. This
        // includes tasks such as ReceiptPrintTask2 that are not handed the device.
        BluetoothDevice device = pairedPrinter();
        if (device == null) {
            // A printer that is configured but missing gives a toast. The model "NONE" instead
            // gets the message that no printer is selected.
            if (!"NONE".equals(model)) {
                Toast.makeText(this, R.string.bluetoothPrinterNotFound, Toast.LENGTH_LONG).show();
            } else {
                MessageUtils.showMessage(getString(R.string.message_no_printer_selected), this);
            }
            return;
        }

        if ("BellaV SZZCS Bluetooth".equals(model)) {
            BluetoothPrintTask2 task = new BluetoothPrintTask2(device, this, sales, app);
            task.setDuplicate(true);
            task.execute();
        } else if ("BellaV EP-58A Bluetooth".equals(model)) {
            PrintTask2 task = new PrintTask2(device, this, sales, app);
            task.setEmphasized(true);
            task.execute();
        } else if ("BellaV EP-80AI Bluetooth".equals(model)) {
            SmallReceiptPrintTask task = new SmallReceiptPrintTask(device, this, sales, app);
            task.setCopy(true);
            task.execute();
        } else if ("Bixolon SPP-R200II Bluetooth".equals(model)) {
            ReceiptPrintTask2 task = new ReceiptPrintTask2(sales, app);
            task.setReprint(true);
            task.execute();
        } else if ("Star mPOP Bluetooth".equals(model)) {
            // This task is built without a flag setter call.
            new BluetoothPrinterTask(app, this, sales).execute();
        } else if ("Enibit JZ-SPT12BT Bluetooth".equals(model)) {
            PrintTask3 task = new PrintTask3(device, this, sales, app);
            task.setShowHeader(true);
            task.execute();
        } else if ("Enibit P 58-B Bluetooth".equals(model)) {
            SimplePrintTask task = new SimplePrintTask(device, this, sales, app);
            task.setShowHeader(true);
            task.execute();
        } else if ("BellaV ZCS103 Bluetooth".equals(model)) {
            ReceiptPrintTask4 task = new ReceiptPrintTask4(device, this, sales, app);
            task.setShowHeader(true);
            task.execute();
        } else if ("BellaV ZCS05 Bluetooth".equals(model)) {
            LogoReceiptPrintTask task = new LogoReceiptPrintTask(device, this, sales, app);
            task.setCopy(true);
            task.execute();
        } else if ("BellaV ZCS05_v2 Bluetooth".equals(model)) {
            WideReceiptPrintTask task = new WideReceiptPrintTask(device, this, sales, app);
            task.setShowHeader(true);
            task.execute();
        } else if ("Gowel MP-228N Bluetooth".equals(model)) {
            ReceiptTextPrintTask task = new ReceiptTextPrintTask(device, this, sales, app);
            task.setCopy(true);
            task.execute();
        } else if ("Bixolon SPP-R310 Bluetooth".equals(model)) {
            ReceiptPrintTask3 task = new ReceiptPrintTask3(sales, app);
            task.setDuplicate(true);
            task.execute();
        } else if ("Gowel 745 Bluetooth".equals(model)) {
            ReceiptPrintTaskAlt task = new ReceiptPrintTaskAlt(device, this, sales, app);
            task.setCopyMode(true);
            task.execute();
        } else if ("Panda PRJ 58B Bluetooth".equals(model)) {
            PrintTask task = new PrintTask(device, this, sales, app);
            task.setCopy(true);
            task.execute();
        } else if ("Panda PRJ 58D Bluetooth".equals(model)) {
            ReceiptPrintTask task = new ReceiptPrintTask(device, this, sales, app);
            task.setCopyMode(true);
            task.execute();
        } else if ("Panda PRJ-R80B Bluetooth".equals(model)) {
            BluetoothPrintTask task = new BluetoothPrintTask(device, this, sales, app);
            task.setReprint(true);
            task.execute();
        } else if ("BellaV Z58 Bluetooth".equals(model)) {
            SalesReceiptPrintTask task = new SalesReceiptPrintTask(device, this, sales, app);
            task.setShowTitle(true);
            task.execute();
        } else if ("BellaV Z80 Bluetooth".equals(model)) {
            SalesReceiptPrintTaskAlt task = new SalesReceiptPrintTaskAlt(device, this, sales, app);
            task.setShowTitle(true);
            task.execute();
        } else if ("Other 58 mm Bluetooth".equals(model) || "VSC MP-58X Bluetooth".equals(model)) {
            BluetoothReceiptTask task = new BluetoothReceiptTask(device, this, sales, app);
            task.setCopyMode(true);
            task.execute();
        } else if ("Other 80 mm Bluetooth".equals(model)) {
            BluetoothEposReceiptTask task = new BluetoothEposReceiptTask(device, this, sales, app);
            task.setCopyMode(true);
            task.execute();
        } else if ("Panda PRJ-80AT-BT".equals(model)) {
            ReceiptImagePrintTask task = new ReceiptImagePrintTask(device, this, sales, app);
            task.setCopy(true);
            task.execute();
        } else if ("Panda PRJ-80AT-BT v2".equals(model)) {
            // As in the first branch, the service gets the sale from the application object and
            // only the copy flag in the intent.
            app.setCurrentSales(sales);
            Intent i = new Intent(this, PandaPrinterService.class);
            i.putExtra("PrintServiceIsCopy", true);
            startService(i);
        } else {
            // Reached when a matching paired device exists but the model string matches none of
            // the branches above.
            MessageUtils.showMessage(getString(R.string.msgNoPrinterAutoPrint), this);
        }
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        // The menu is inflated onto the toolbar here and again in onCreateOptionsMenu.
        toolbar.inflateMenu(R.menu.sales_view);
        toolbar.setTitle(R.string.title_activity_sales_view);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Up is handled by onOptionsItemSelected and getParentActivityIntent.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Content draws under the system bars from here on, so the next two calls pad the toolbar
        // and the main layout by the bar sizes.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.main_layout));

        // The bars are transparent so the padded toolbar and content show through them.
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
            // The transaction report is rebuilt from the from/to dates and barcode that were saved
            // in onCreate.
            Intent i = new Intent(this, ReportTransactionResult.class);
            i.putExtra("from", fromDate);
            i.putExtra("to", toDate);
            i.putExtra("barcode", barcode);
            return i;
        }

        if ("REPORT_CUSTOMER".equals(origin)) {
            // The customer report gets back the same five extras it sent. A missing "total" or
            // "partner_id" comes back as 0.
            Intent i = new Intent(this, ReportCustomerSalesDetail.class);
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
            // This changes application state as a side effect: the sales list opens on this sale's
            // day. Without the "date" extra the list keeps whatever start date it had.
            app.setStartDate(salesDate);
        }
        return super.getParentActivityIntent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_view);
        // setupToolbar runs before app is assigned, so it must not use app.
        setupToolbar();

        app = (iReapApplication) getApplication();
        dataHelper = AppDatabase.getInstance(this);

        Bundle bundle = getIntent().getExtras();

        // All extras are optional; a missing key leaves its field unset.
        if (bundle != null) {
            if (bundle.containsKey("date")) {
                // The date arrives as a Serializable extra and is cast back. A missing key leaves
                // salesDate null.
                salesDate = (Date) bundle.get("date");
            }

            if (bundle.containsKey("origin")) {
                origin = bundle.getString("origin");

                // Only the extras that belong to the given origin are read; the other group stays
                // at null or 0.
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

        // After recreation the fragment manager restores the fragment itself. Adding it again
        // would stack a second copy in the container.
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

        if (id == R.id.menu_sales_view_reprint) {
            // The sale is read from the application object, which is the same sale the fragment
            // shows.
            reprint(app.getSelectedSales());
        }

        if (id == R.id.menu_sales_view_cancel) {
            final Sales sales = app.getSelectedSales();

            // An empty password skips the dialog. Otherwise onResult continues the cancel.
            if (app.getDiscountPassword().isEmpty()) {
                confirmCancel(sales);
            } else {
                // This activity is passed as the listener, so the result arrives in onResult.
                Dialog dialog = new PasswordConfirmDialog(this, app, this);
                dialog.show();
            }
        }

        // Reprint and cancel still pass through to super and return its result. For home, this is
        // the path that triggers Up navigation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by PasswordConfirmDialog. A failed check does nothing, and a successful one still
     * asks for confirmation.
     */
    @Override
    public void onResult(boolean success, String tag) {
        // The tag is ignored, since this screen opens only one password dialog.
        if (success) {
            confirmCancel(app.getSelectedSales());
        }
    }

    /**
     * Header, lines and payment of the selected sale.
     */
    public static class ViewLinesFragment extends Fragment {

        /**
         * Dates display as a four-digit year, month and day joined by dashes. The format is per
         * fragment instance, so it is not shared across threads.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sales_view, container, false);

            iReapApplication app = (iReapApplication) getActivity().getApplication();
            Sales sales = app.getSelectedSales();

            // Without a selected sale, the screen shows the inflated layout with its default
            // texts, and the cause goes only to the log.
            if (sales == null) {
                Log.e(getClass().getName(), "Undefined sales object stored in application");
                return rootView;
            }

            ((TextView) rootView.findViewById(R.id.sales_view_date)).setText(dateFormat.format(sales.getDocDate()));
            ((TextView) rootView.findViewById(R.id.sales_view_docnum)).setText(sales.getDocNum());

            LinearLayout partnerLayout = rootView.findViewById(R.id.sales_view_partner_layout);
            // The partner row takes no space when the sale has no partner.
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

            // Without a payment, the type, paid and change fields keep their layout defaults.
            if (sales.getPayment() != null) {
                ((TextView) rootView.findViewById(R.id.sales_view_paytype)).setText(sales.getPayment().getType());
                ((TextView) rootView.findViewById(R.id.sales_view_paid))
                        .setText(app.getAmountFormat().format(sales.getPayment().getPaid()));
                ((TextView) rootView.findViewById(R.id.sales_view_change))
                        .setText(app.getAmountFormat().format(sales.getPayment().getChanges()));
            }

            SalesLinesAdapter adapter = new SalesLinesAdapter(getActivity(), app, sales);
            // The extra row follows the print-barcode setting and the note row follows the
            // print-customer-name setting, so the screen matches what the printed receipt shows.
            adapter.setShowExtraRow(app.isPrintBarcode());
            adapter.setShowNoteRow(app.isPrintCustomerName());
            ListView lineList = rootView.findViewById(R.id.sales_view_lines);
            lineList.setAdapter(adapter);

            return rootView;
        }
    }
}
