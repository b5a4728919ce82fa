/*
 * Runs the screen where the cashier builds the current sale. The sale itself comes from the
 * application object, and only one of two fragments is put into the container: a SalesFragment
 * when the transaction_mode string is "Multi", otherwise a SalesLineFragment. SalesLineFragment
 * adds lines from typed or scanned codes and from the item picker, edits and removes lines, and
 * keeps the totals and customer name on screen up to date. It also parks the sale as a hold and
 * resumes one, and spreads a sale-wide discount over the lines. Before opening PayCashActivity or
 * PayCardActivity, both the activity menu and the fragment buttons check stock and apply the
 * application's negative-stock setting, which may show a PaymentTypeDialog first.
 */
package com.rallalin.ireap.sales;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.CoordinateListener;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.LineItem;
import com.rallalin.ireap.PaymentTypeDialog;
import com.rallalin.ireap.PaymentTypeListener;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Hold;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.partner.CustomerActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @class SalesAddActivity
 * @brief Entry screen for the lines of the current sales transaction.
 */

public class SalesAddActivity extends AppCompatActivity implements PaymentTypeListener {
    /**
     * Cached in onCreate and read by onBackPressed; onOptionsItemSelected reads the application
     * into its own local variable instead.
     */
    private iReapApplication	application;

    /**
     * Decides which fragment onCreate adds and whether menu_saleline_page is inflated; onCreate
     * overwrites this initial value from the transaction_mode string resource.
     */
    private String 				mode = "Normal";

    /**
     * Tag the SalesLineFragment is added under, so onActivityResult can find it again to forward
     * scan results.
     */
    private String 				fragmentTag = "ChildFragment";
    private Toolbar toolbar;

    /**
     * Called back when a PaymentTypeDialog opened from this activity's menu passes this activity
     * as its listener; any type other than the cash and card constants is ignored.
     */
    @Override
    public void onPaymentTypeSelected(String paymentType) {
        if (PaymentTypeDialog.PAYMENT_CASH.equals(paymentType)) {
            Intent newIntent = new Intent(this, PayCashActivity.class);
            this.startActivity(newIntent);
        } else if (PaymentTypeDialog.PAYMENT_CARD.equals(paymentType)) {
            Intent newIntent = new Intent(this, PayCardActivity.class);
            this.startActivity(newIntent);
        }
    }

    /**
     * Builds the toolbar, makes it the action bar with an up arrow, and lets content draw edge to
     * edge behind transparent system bars. It needs the layout from setContentView to be in place,
     * so onCreate calls it right after that.
     */
    void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);

        // Inflate custom menu if needed
        if ("Normal".equals(mode)) {
            // This tests mode as it stands when the method runs; onCreate calls this before it
            // reads transaction_mode into mode.
            toolbar.inflateMenu(R.menu.menu_saleline_page);

        }

        toolbar.setTitle(R.string.sales);

        // Set as ActionBar
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null, which is why each call to it is guarded.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Once the window no longer fits itself to the system bars, the toolbar and the main
        // layout must take the inset padding themselves, or they would sit under the status and
        // navigation bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyToolbarInsets(toolbar);
        InsetsPaddingHelper.applyContentInsets(findViewById(R.id.mainLayout));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    /**
     * Results with any request code other than 1 are treated as barcode scanner results and handed
     * to the line fragment. Request code 1 is the customer lookup, which the fragment handles in
     * its own onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode != 1) {
            // In Multi mode no fragment carries fragmentTag, so this lookup returns null and the
            // result is not forwarded.
            SalesLineFragment childFragment = (SalesLineFragment)
                    getFragmentManager().findFragmentByTag(fragmentTag);
            if (childFragment != null) {
                childFragment.handleScanResult(requestCode, resultCode, intent);
            }

        }

        // The superclass is always called, whether or not the result was forwarded.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Asks before leaving when the sale has at least one line, because going back leaves the lines
     * that are on screen. With no sale, no line list or zero lines, it goes straight back.
     */
    @Override
    public void onBackPressed() {
        // Check if transaction has items
        if (application.getSelectedSales() == null ||
                application.getSelectedSales().getLines() == null ||
                application.getSelectedSales().getLines().size() <= 0) {
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(getString(R.string.leave_sales_confirmation));
        builder.setTitle(R.string.clear_sales_title);
        // The outer class's onBackPressed is named here because inside the listener plain super
        // would refer to the anonymous class.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SalesAddActivity.super.onBackPressed();
            }
        });

        // Choosing No only closes the dialog and keeps the user on this screen.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means state saved before a recreation is not
        // handed to the superclass, so no old fragment is restored and the steps below always add
        // a fresh one.
        super.onCreate(null);

        setContentView(R.layout.sales_add_activity);
        setupToolbar();
        // The sale shown is whatever the application holds as selected sales; both fragments and
        // the back check read it from there.
        application = (iReapApplication)getApplication();

        mode = getString(R.string.transaction_mode);

        // In Multi mode the SalesFragment is added under the tag "Multi" and the method returns
        // before the line fragment is created.
        if ("Multi".equals(mode)) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            SalesFragment fragment = new SalesFragment();
            transaction.add(R.id.fragmentContainer, fragment,"Multi");
            transaction.commit();
            return;
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        SalesLineFragment childFragment = new SalesLineFragment();
        transaction.add(R.id.fragmentContainer,childFragment,fragmentTag);
        transaction.commit();

    }

    /**
     * The action bar menu is inflated only in Normal mode; returning true still shows the menu,
     * which is empty in other modes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if ("Normal".equals(mode)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_saleline_page, menu);
        }

        return true;
    }

    /**
     * Handles the cash and card menu items; both refuse an empty sale, check stock, and then
     * either open the payment screen or show a PaymentTypeDialog. Other item ids fall through to
     * the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        iReapApplication application = (iReapApplication)getApplication();
        Sales sales = application.getSelectedSales();
        AppDatabase repository = AppDatabase.getInstance(this);

        int itemId = item.getItemId(); // Get the ID of the clicked item
        List<LineItem> negativeItems = null;

        // Cash and card share the same steps and differ only in the payment constant and the
        // activity opened.
        if (itemId == R.id.action_cash) {
            if (sales.getLines() == null || sales.getLines().isEmpty()) {
                String errorMsg = getResources().getText(R.string.error_transaction_empty).toString();
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);  // Return early if no items
            }

            // A line counts as short when its article tracks stock and the stock on hand is below
            // the line quantity. For example, an article with 3 in stock on a line for 5 is added
            // to the list.
            negativeItems = new ArrayList<>();

            for (Sales.Line line : sales.getLines()) {
                if (!line.getArticle().isNonStock()
                        && line.getArticle().getQuantity() < line.getQuantity()) {

                    LineItem lineItem = new LineItem(line);

                    negativeItems.add(lineItem);
                }
            }

            // The negative-stock setting decides what a short sale does: "Warning" shows the
            // dialog with 1, "Block" shows it with 0, and "Allow" opens the payment screen
            // directly. With short lines and any other setting value, nothing happens.
            if (negativeItems.size() > 0) {
                if ("Warning".equals(application.getNegativeStock())) {
                    // The activity is passed as the dialog's PaymentTypeListener.
                    PaymentTypeDialog dialog = new PaymentTypeDialog(this, application, negativeItems, 1, PaymentTypeDialog.PAYMENT_CASH, this);
                    dialog.show();
                }
                if ("Block".equals(application.getNegativeStock())) {
                    PaymentTypeDialog dialog = new PaymentTypeDialog(this, application, negativeItems, 0, PaymentTypeDialog.PAYMENT_CASH, this);
                    dialog.show();
                }
                if ("Allow".equals(application.getNegativeStock())) {
                    Intent newIntent = new Intent(this, PayCashActivity.class);
                    this.startActivity(newIntent);
                }
            } else {
                // No line is short, so the setting is not consulted and payment opens directly.
                Intent newIntent = new Intent(this, PayCashActivity.class);
                this.startActivity(newIntent);
            }

        } else if (itemId == R.id.action_card) {
            // This is the same empty check and short-stock scan as the cash branch, but it leads
            // to PayCardActivity.
            if (sales.getLines() == null || sales.getLines().isEmpty()) {
                String errorMsg = getResources().getText(R.string.error_transaction_empty).toString();
                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return super.onOptionsItemSelected(item);  // Return early if no items
            }

            negativeItems = new ArrayList<>();
            for (Sales.Line line : sales.getLines()) {
                if (!line.getArticle().isNonStock()
                        && line.getArticle().getQuantity() < line.getQuantity()) {
                    LineItem lineItem = new LineItem(line);

                    negativeItems.add(lineItem);
                }
            }

            // The same three-way choice on the negative-stock setting as for cash, with
            // PAYMENT_CARD passed to the dialog.
            if (negativeItems.size() > 0) {
                if ("Warning".equals(application.getNegativeStock())) {
                    PaymentTypeDialog dialog = new PaymentTypeDialog(this, application, negativeItems, 1, PaymentTypeDialog.PAYMENT_CARD, this);
                    dialog.show();
                }

                if ("Block".equals(application.getNegativeStock())) {
                    PaymentTypeDialog dialog = new PaymentTypeDialog(this, application, negativeItems, 0, PaymentTypeDialog.PAYMENT_CARD, this);
                    dialog.show();
                }

                if ("Allow".equals(application.getNegativeStock())) {
                    Intent newIntent = new Intent(this, PayCardActivity.class);
                    this.startActivity(newIntent);
                }
            } else {
                Intent newIntent = new Intent(this, PayCardActivity.class);
                this.startActivity(newIntent);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing beyond the superclass; refreshing the lines is done in the fragment's own
     * onResume.
     */
    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * @class SalesAddActivity.SalesLineFragment
     * @brief Fragment that edits the lines of the current sales transaction.
     */

    public static class SalesLineFragment extends Fragment implements SalesDialogListener,
            SalesLineListener,
            PasswordConfirmListener,
            PaymentTypeListener,
            ArticleSelectionListener,
            BarcodeScanDialog.BarcodeScanListener,
            CoordinateListener {
        /**
         * Set in onCreateView from the hosting activity's application; every method that reads
         * settings or formats totals uses it.
         */
        private iReapApplication 		app = null;
        /**
         * Database handle whose articleDao, partnerDao and holdRepository serve all lookups and
         * hold storage in this fragment.
         */
        private AppDatabase 		repository;
        /**
         * Reference to the sale held by the application. It is read in onCreateView and again
         * after a customer lookup, so the lines edited here are the application's own lines.
         */
        private Sales 					sales;
        /**
         * Line that a line edit applies to. It is set when a row is tapped or a new article is
         * picked with the quantity popup, and read by onResult and onLineEntered.
         */
        private Sales.Line 				selectedLine;
        /**
         * Null while the sale has no lines, because onResume clears it then; each add path builds
         * a new adapter if it finds none.
         */
        private SalesLinesAdapter 		adapter;

        private LinearLayout			customerLayout;
        private TextView 				customerNameText;

        private TextView 				dateText;
        private TextView 				docNumText;
        private TextView 				headerText;
        private TextView				totalAmountText;
        private TextView 				totalQtyText;
        private TextView				totalCostText;
        private TextView 				emptyView;
        private LinearLayout			discountLayout;
        private LinearLayout			barcodeLayout;

        /**
         * Format for the document date in the header.
         */
        private SimpleDateFormat 		dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        private ListView lineListView;
        /**
         * Time of the last accepted row tap, used to ignore taps that come within 1000 ms of it.
         */
        private long 					lastClickTime;

        /**
         * Request code for the camera permission request; onRequestPermissionsResult only acts on
         * results with this code.
         */
        private static final int 		cameraRequestCode = 111;

        EditText 						barcodeInput;

        private ImageView				clearButton;
        private ImageView				searchButton;
        private ImageView				cameraButton;

        long 							lastKeyTime = 0;
        StringBuilder 					barcodeBuffer = new StringBuilder();
        Handler 						handler = new Handler();
        Runnable 						scanTask;
        boolean 						barcodeReady = false;

        /**
         * Adds one unit of the article whose item code is in barcodeInput, reached from a camera
         * scan result through handleScanResult. An unknown code shows an alert titled with the
         * code.
         */
        final void addArticleFromBarcode() {
            // The code is looked up first exactly as typed and then trimmed, so a code entered
            // with leading or trailing spaces still matches.
            Article article = repository.articleDao.findArticleByItemCode(barcodeInput.getText().toString());
            if (article == null) {
                article = repository.articleDao.findArticleByItemCode(barcodeInput.getText().toString().trim());
            }

            if (article == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(barcodeInput.getText().toString());
                builder.setMessage(R.string.error_barcode_not_found);
                // Pressing OK empties the input and gives it focus again, ready for the next code.
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        barcodeInput.setText("");
                        barcodeInput.requestFocus();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                return;
            }

            // A line counts as the same line only when both article and price match. The same
            // article at another price gets a new line at the effective price, with quantity 1,
            // discount 0 and an empty note.
            int lineIndex = sales.getIndexWithArticlePrice(article, article.getEffectivePrice());

            if (lineIndex == -1) {
                this.sales.addLine(article, 1, article.getEffectivePrice(), 0, "");
            } else {
                // This raises the quantity on the existing line by one, then recalculates so the
                // sale totals include the change.
                sales.getLines().get(lineIndex).setQuantity(sales.getLines().get(lineIndex).getQuantity() + 1);
                sales.recalculate();
            }

            // Refresh views
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                // A new adapter shows the barcode row and the note row according to the
                // application's print settings, the same way onResume builds it.
                adapter = new SalesLinesAdapter(getActivity(), app, sales);
                if (app.isPrintBarcode()) {
                    adapter.setShowExtraRow(true);
                } else {
                    adapter.setShowExtraRow(false);
                }

                if (app.isPrintCustomerName()) {
                    adapter.setShowNoteRow(true);
                } else {
                    adapter.setShowNoteRow(false);
                }

                lineListView.setAdapter(adapter);
            }

            // LineIndex -1 is a new line
            if (lineIndex == -1) {
                // A new line is added at the end of the list, so the last row is selected;
                // otherwise the row that was increased is selected.
                lineListView.setSelection(adapter.getCount()-1);
            } else {
                lineListView.setSelection(lineIndex);
            }

            // The totals are shown with the application's amount and quantity formats; the
            // quantity is shown in parentheses.
            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");

            // Clear the input after a short delay
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Clear barcode input
                    barcodeInput.setText("");
                    barcodeInput.requestFocus();
                }
            };
            // The input is cleared 500 ms later instead of straight away, so the code stays
            // visible for a moment after it is added.
            handler.postDelayed(runnable, 500);
        }

        /**
         * Called for typed input from the keyboard done action and from the search button. It
         * works like addArticleFromBarcode, except that an unknown code opens the item picker
         * instead of an alert.
         */
        private void addArticleFromInput() {
            Article article = repository.articleDao.findArticleByItemCode(barcodeInput.getText().toString());
            if (article == null) {
                article = repository.articleDao.findArticleByItemCode(barcodeInput.getText().toString().trim());
            }

            // The picker gets this fragment as its listener, so a choice made there is added
            // through onArticlePicked.
            if (article == null) {
                // Pick from article list instead
                ItemPickerDialog dialog = new ItemPickerDialog(getActivity(), app,
                        this);
                dialog.show();
                return;
            }

            int lineIndex = sales.getIndexWithArticlePrice(article, article.getEffectivePrice());

            if (lineIndex == -1) {
                this.sales.addLine(article, 1, article.getEffectivePrice(), 0, "");
            } else {
                sales.getLines().get(lineIndex).setQuantity(sales.getLines().get(lineIndex).getQuantity() + 1);
                sales.recalculate();
            }

            // Refresh views
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new SalesLinesAdapter(getActivity(), app, sales);
                if (app.isPrintBarcode()) {
                    adapter.setShowExtraRow(true);
                } else {
                    adapter.setShowExtraRow(false);
                }

                if (app.isPrintCustomerName()) {
                    adapter.setShowNoteRow(true);
                } else {
                    adapter.setShowNoteRow(false);
                }

                lineListView.setAdapter(adapter);
            }

            // LineIndex -1 is a new line
            if (lineIndex == -1) {
                lineListView.setSelection(adapter.getCount()-1);
            } else {
                lineListView.setSelection(lineIndex);
            }

            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");

            // Clear the input after a short delay
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Clear barcode input
                    barcodeInput.setText("");
                    barcodeInput.requestFocus();
                }
            };
            handler.postDelayed(runnable, 500);
        }

        /**
         * Returns true only when the camera permission is granted now; the camera button checks
         * this before opening the scanner.
         */
        private boolean hasCameraPermission() {
            return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED;
        }

        private void requestCameraPermission() {
            String[] permissions = { Manifest.permission.CAMERA };

            // The explanation is shown once the user has declined before, and the permission is
            // asked for in either case. Requesting through the fragment brings the result to its
            // onRequestPermissionsResult.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
                requestPermissions(permissions,cameraRequestCode);
            } else {
                FileUtils.showTitledDialog(getActivity(), getResources().getString(R.string.alert_camera_permission),
                        getResources().getString(R.string.alert_camera_permission_message));
                requestPermissions(permissions,cameraRequestCode);
            }
        }

        /**
         * Payment type selection handling
         */
        @Override
        public void onPaymentTypeSelected(String paymentType) {
            // Called back by PaymentTypeDialogs opened from this fragment's pay buttons. It starts
            // the payment screen from the fragment, and any type other than cash or card is
            // ignored.
            if (PaymentTypeDialog.PAYMENT_CASH.equals(paymentType)) {
                Intent newIntent = new Intent(getActivity(), PayCashActivity.class);
                this.startActivity(newIntent);
            } else if (PaymentTypeDialog.PAYMENT_CARD.equals(paymentType)) {
                Intent newIntent = new Intent(getActivity(), PayCardActivity.class);
                this.startActivity(newIntent);
            }
        }

        /**
         * Called by the activity for results whose request code is not 1. parseActivityResult
         * returns null when the request code is not the scanner's.
         */
        public void handleScanResult(int requestCode, int resultCode, Intent intent) {
            Log.v(getClass().getName(), "return from scanner");

            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String code = result.getContents();
                String format = result.getFormatName();

                // The contents are null when the scan was cancelled. Otherwise the code is put
                // into the input, so that addArticleFromBarcode reads it from there.
                if (code != null ) {
                    barcodeInput.setText(code);
                    addArticleFromBarcode();
                }
            }
        }

        /**
         * Asks before emptying the sale; OK clears every line and the customer, and Cancel changes
         * nothing.
         */
        public void confirmClearLines() {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(R.string.clear_sales_title);
            alertDialog.setMessage(R.string.clear_sales_message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int id) {
                            // The lines are cleared in place, so the application's sale is emptied
                            // as well.
                            sales.getLines().clear();
                            sales.recalculate();

                            // Remove customer selection
                            sales.setPartner(null);

                            // onResume is called directly to refresh; with no lines left it drops
                            // the adapter and shows the cleared totals and customer.
                            onResume();
                        }
                    });

            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }

        /**
         * Barcode listener events
         */
        @Override
        public void onBarcodeScanned(String barcode) {
            // Receives a code from BarcodeScanDialog and adds one unit of the matching article,
            // with the same lookup and merge rules as addArticleFromBarcode. Unlike that method,
            // it reports the result with toasts and plays the notification sound.
            Article article = repository.articleDao.findArticleByItemCode(barcode);
            if (article == null) {
                article = repository.articleDao.findArticleByItemCode(barcode.trim());
            }

            if (article == null) {
                // Warn: invalid barcode
                String errorMsg = getResources().getString(R.string.error_invalid_barcode, barcode);
                Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // Merge step: an existing line with the same article and effective price gets +1;
            // otherwise a new line is added at the end.
            int lineIndex = sales.getIndexWithArticlePrice(article, article.getEffectivePrice());

            if (lineIndex == -1) {
                this.sales.addLine(article, 1, article.getEffectivePrice(), 0, "");
            } else {
                sales.getLines().get(lineIndex).setQuantity(sales.getLines().get(lineIndex).getQuantity() + 1);
                sales.recalculate();
            }

            // Refresh views
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            } else {
                adapter = new SalesLinesAdapter(getActivity(), app, sales);
                if (app.isPrintBarcode()) {
                    adapter.setShowExtraRow(true);
                } else {
                    adapter.setShowExtraRow(false);
                }

                if (app.isPrintCustomerName()) {
                    adapter.setShowNoteRow(true);
                } else {
                    adapter.setShowNoteRow(false);
                }

                lineListView.setAdapter(adapter);
            }

            // LineIndex -1 is a new line
            if (lineIndex == -1) {
                lineListView.setSelection(adapter.getCount()-1);
            } else {
                lineListView.setSelection(lineIndex);
            }

            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");

            // Success: barcode added
            String successMsg = getResources().getString(R.string.success_barcode_added, barcode);
            Toast.makeText(getActivity(), successMsg, Toast.LENGTH_SHORT).show();

            // A sound that cannot be played, including a null ringtone from getRingtone, ends up
            // in the catch and only prints a stack trace, so the line that was already added
            // stays.
            try {
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), notificationSound);
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Receives the customer lookup started from customerLayout with request code 1. Only an OK
         * result whose extras carry the int "id" of a partner found in the database changes the
         * sale.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Customer picked from the lookup screen
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                Bundle extras = intent.getExtras();
                // Without an "id" extra, or when no partner has that id, the sale keeps its
                // current customer.
                if (extras != null && extras.containsKey("id")) {
                    int partnerId = extras.getInt("id");
                    Partner partner = repository.partnerDao.findPartnerById(partnerId);
                    if (partner != null) {
                        // The sale is read again from the application before the partner is set,
                        // so the customer goes onto the sale that is current now.
                        this.sales = app.getSelectedSales();
                        if (this.sales != null) {
                            this.sales.setPartner(partner);
                            customerNameText.setText(partner.getName());
                        }
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, intent);
        }


        /**
         * Builds the line screen: it binds the header and totals from the sale and wires the list,
         * buttons, customer picker and barcode input. When the application holds no sale, the view
         * is returned early without any of this, and the listeners stay unset.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Inflate the layout for this fragment
            View 		v =  inflater.inflate(R.layout.sales_line, container, false);
            // This lets the fragment receive the menu items handled in its onOptionsItemSelected.
            setHasOptionsMenu(true);
            View row;

            dateText = v.findViewById(R.id.dateText);
            docNumText = v.findViewById(R.id.docNumText);
            headerText = v.findViewById(R.id.headerText);
            totalAmountText = v.findViewById(R.id.amountText);
            totalQtyText = v.findViewById(R.id.totalQtyText);
            totalCostText = v.findViewById(R.id.costText);
            discountLayout = v.findViewById(R.id.discountLayout);
            customerLayout = v.findViewById(R.id.customerLayout);
            customerNameText = v.findViewById(R.id.customerNameText);

            barcodeInput = v.findViewById(R.id.barcodeInput);
            barcodeLayout = v.findViewById(R.id.barcodePane);

            cameraButton = v.findViewById(R.id.cameraButton);
            clearButton = v.findViewById(R.id.clearButton);
            searchButton = v.findViewById(R.id.searchButton);

            // The application and repository are fetched here, so other methods can use them only
            // after the view has been created.
            this.app = (iReapApplication)getActivity().getApplication();
            repository = AppDatabase.getInstance(getActivity());

            this.sales = app.getSelectedSales();

            if (this.sales == null) {
                Log.e(getClass().getName(), "Undefined sales object stored in application");
                return v;
            }

            // The header shows the document date as yyyy-MM-dd, the document number and the
            // currency.
            dateText.setText(dateFormat.format(this.sales.getDocDate()));
            docNumText.setText(this.sales.getDocNum());
            headerText.setText(app.getCurrency());

            totalAmountText.setText(app.getAmountFormat().format(this.sales.getTotalAmount()));
            totalQtyText.setText("(" + app.getQuantityFormat().format(this.sales.getTotalQuantity()) + ")");
            totalCostText.setText(app.getAmountFormat().format(this.sales.getTotalCost()));

            // Single choice mode and item focus turned off let a tap on a row reach the item click
            // listener below.
            lineListView = v.findViewById(R.id.lineslistview);
            lineListView.setItemsCanFocus(false); // to let the cell itself handle focus
            lineListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lineListView.setEmptyView(emptyView);
            lineListView.setLongClickable(true);
            lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                    // Mis-click prevention, using a threshold of 1000 ms
                    long now = System.currentTimeMillis();
                    if (now - lastClickTime > 1000) {
                        lastClickTime = now;
                    } else {
                        Log.i(getClass().getName(), "Too fast!");
                        return;
                    }

                    // Editing lines in transaction
                    if (sales != null && index < sales.getLines().size()) {
                        // Without a discount password the line dialog opens at once with true.
                        // With a password the confirm dialog comes first, and onResult opens the
                        // line dialog with the status it reports.
                        selectedLine = sales.getLines().get(index);

                        String note = selectedLine.getNote();

                        if (app.getDiscountPassword().isEmpty() ) {
                            app.setSyncEnabled(true);
                            SalesLineDialog dialog = new SalesLineDialog(getActivity(), app, selectedLine, true, SalesAddActivity.SalesLineFragment.this);
                            dialog.show();

                        } else {
                            PasswordConfirmDialog passDialog = new PasswordConfirmDialog(getActivity(), app, SalesAddActivity.SalesLineFragment.this);
                            passDialog.show();
                        }
                    }

                }
            });

            // A long press asks to remove that row's line. The position is taken when the press
            // happens and is used by removeLine when OK is pressed.
            lineListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Sales.Line salesLine = sales.getLines().get(position);

                    Log.v(getClass().getName(), "deleting sales line: " + salesLine.getLineNo());

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Sales Line No " + salesLine.getLineNo());
                    alertDialog.setMessage("Remove " + salesLine.getArticle().getDescription() + "?")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                                public void onClick(DialogInterface dialog, int id) {
                                    // onResume below rebuilds the list and totals after the
                                    // removal; with the last line gone, the adapter is dropped.
                                    sales.removeLine(position);

                                    String info = "Item removed successfully";
                                    Toast.makeText(getActivity(), info, Toast.LENGTH_SHORT).show();

                                    // Refresh views
                                    onResume();
                                }
                            });

                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });

                    AlertDialog alert = alertDialog.create();
                    alert.show();

                    return true;
                }
            });

            /**
             * Define listeners
             */

            // Add sales line
            row = v.findViewById(R.id.addLineRow);
            // Opens the item picker; the article picked arrives in onArticlePicked.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v(getClass().getName(), "add sales line");
                    ItemPickerDialog dialog = new ItemPickerDialog(getActivity(), app,
                            SalesAddActivity.SalesLineFragment.this );
                    dialog.show();
                }
            });

            // Pay in card
            Button payButton = v.findViewById(R.id.payButton);
            // The card button runs the same empty check, short-stock scan and negative-stock
            // choice as the activity's card menu item, with this fragment as the dialog's
            // listener.
            payButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sales.getLines() == null || sales.getLines().isEmpty()) {
                        String errorMsg = getResources().getText(R.string.error_transaction_empty).toString();
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Short lines are lines whose stock-tracked article has less stock than the
                    // line quantity.
                    List<LineItem> negativeItems = new ArrayList<>();
                    for (Sales.Line line : sales.getLines()) {
                        if (!line.getArticle().isNonStock()
                                && line.getArticle().getQuantity() < line.getQuantity()) {
                            LineItem lineItem = new LineItem(line);

                            negativeItems.add(lineItem);
                        }
                    }

                    app.getNegativeStock();

                    // "Warning" shows the dialog with 1, "Block" shows it with 0, and "Allow" goes
                    // straight to PayCardActivity; with short lines and any other setting value,
                    // nothing opens.
                    if (negativeItems.size() > 0) {
                        if ("Warning".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, negativeItems, 1, PaymentTypeDialog.PAYMENT_CARD, SalesAddActivity.SalesLineFragment.this);
                            dialog.show();
                        }

                        if ("Block".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, negativeItems, 0, PaymentTypeDialog.PAYMENT_CARD, SalesAddActivity.SalesLineFragment.this);
                            dialog.show();
                        }

                        if ("Allow".equals(app.getNegativeStock())) {
                            Intent newIntent = new Intent(getActivity(), PayCardActivity.class);
                            startActivity(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent(getActivity(), PayCardActivity.class);
                        startActivity(newIntent);
                    }
                }
            });

            // Pay in cash
            Button cashButton = v.findViewById(R.id.cashButton);
            // The cash button follows the card button step for step but uses PAYMENT_CASH and
            // PayCashActivity.
            cashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sales.getLines() == null || sales.getLines().isEmpty()) {
                        String errorMsg = getResources().getText(R.string.error_transaction_empty).toString();
                        Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    List<LineItem> negativeItems = new ArrayList<>();
                    for (Sales.Line line : sales.getLines()) {
                        if (!line.getArticle().isNonStock()
                                && line.getArticle().getQuantity() < line.getQuantity()) {
                            LineItem lineItem = new LineItem(line);

                            negativeItems.add(lineItem);
                        }
                    }

                    String negativeStock = app.getNegativeStock();

                    // The setting is matched against "Warning", "Block" and "Allow" in turn, and
                    // only a match opens something.
                    if (negativeItems.size() > 0) {
                        if ("Warning".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, negativeItems, 1, PaymentTypeDialog.PAYMENT_CASH, SalesAddActivity.SalesLineFragment.this);
                            dialog.show();
                        }
                        if ("Block".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, negativeItems, 0, PaymentTypeDialog.PAYMENT_CASH, SalesAddActivity.SalesLineFragment.this);
                            dialog.show();
                        }
                        if ("Allow".equals(app.getNegativeStock())) {
                            Intent newIntent = new Intent(getActivity(), PayCashActivity.class);
                            startActivity(newIntent);
                        }
                    } else {
                        Intent newIntent = new Intent(getActivity(), PayCashActivity.class);
                        startActivity(newIntent);
                    }
                }
            });

            // discountLayout's visibility follows the application's print-barcode setting; the
            // show and hide barcode menu items change both together.
            if (app.isPrintBarcode()) {
                discountLayout.setVisibility(View.VISIBLE);
            } else {
                discountLayout.setVisibility(View.GONE);
            }

            customerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Update partner selection
                    Intent intent = new Intent(getActivity(), CustomerActivity.class);
                    // The lookup extra is set on the customer screen's intent, and request code 1
                    // brings the result to this fragment's onActivityResult.
                    intent.putExtra("lookup", true);
                    startActivityForResult(intent, 1);
                }
            });

            // The keyboard's done action adds the typed code. Returning false leaves the editor's
            // default handling of the action in place.
            barcodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        addArticleFromInput();
                    }

                    return false;
                }
            });

            // The input also gets a BarcodeKeyListener built around this fragment, for key events.
            barcodeInput.setOnKeyListener(new BarcodeKeyListener(this));

            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With permission granted the scanner dialog opens now; otherwise it opens
                    // from onRequestPermissionsResult once the permission is granted.
                    if (hasCameraPermission()) {
                        // Open barcode scanner
                        BarcodeScanDialog dialog = new BarcodeScanDialog(getActivity(), SalesAddActivity.SalesLineFragment.this);
                        dialog.show();
                    } else {
                        // Check permissions
                        requestCameraPermission();
                    }
                }
            });

            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = barcodeInput.getText().toString();
                    // Clearing only acts when there is text, and focus goes back to the input for
                    // the next entry.
                    if (!text.isEmpty()) {
                        barcodeInput.setText("");
                        barcodeInput.requestFocus();
                    }
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addArticleFromInput();
                }
            });

            // The ShowBarcode preference, false by default, decides whether the barcode pane is
            // shown; the barcode input menu item flips the same key.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

            if (preferences.getBoolean("ShowBarcode", false)) {
                barcodeLayout.setVisibility(View.VISIBLE);
                barcodeInput.requestFocus();
            } else {
                barcodeLayout.setVisibility(View.GONE);
            }

            return v;
        }

        /**
         * Top bar menu listeners
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Handle item selection
            int itemId = item.getItemId(); // Get the ID of the clicked item

            // Routes the fragment's menu items; every branch ends in the superclass call.
            if (itemId == R.id.action_clear_sales) {
                // Clearing is only offered when there is at least one line; an empty sale does
                // nothing.
                if ( sales.getLines() != null  && !sales.getLines().isEmpty()) {
                    confirmClearLines();
                }
            } else if (itemId == R.id.action_add_sales) {
                ItemPickerDialog dialog = new ItemPickerDialog(getActivity(), app,
                        SalesAddActivity.SalesLineFragment.this );
                dialog.show();
            } else if (itemId == R.id.action_hold_sales) {
                // An empty sale is not held; for a non-empty one, DocNumberDialog asks for the
                // hold number with the sale's date, and onNumberEntered stores the hold.
                if (sales.getLines().isEmpty()) {
                    Toast.makeText(getActivity(), R.string.error_hold_empty, Toast.LENGTH_SHORT).show();
                    return super.onOptionsItemSelected(item);
                    // Return immediately if there are no lines to hold
                }
                String holdNo = sales.getDocNum();

                DocNumberDialog dialog = new DocNumberDialog(getActivity(), sales.getDocDate(), this);
                dialog.show();
            } else if (itemId == R.id.action_sales_discount) {
                // The sale discount is a discount too: with a password set, the password dialog
                // comes first and onResult opens the discount dialog for the "discount" tag.
                if (sales.getLines().isEmpty()) {
                    return super.onOptionsItemSelected(item);
                }
                // Without a discount password the sale discount opens directly; with one, the
                // confirm dialog carries the "discount" tag so onResult knows which dialog to
                // open.
                if (app.getDiscountPassword().isEmpty()) {
                    showSalesDiscount();
                } else {
                    PasswordConfirmDialog passDialog = new PasswordConfirmDialog(getActivity(), app, this);
                    passDialog.setPendingTag("discount");
                    passDialog.show();
                }
            } else if (itemId == R.id.action_resume_sales) {
                // Only holds listed for the application's start date are offered; a hold picked
                // there is loaded by onHoldPicked.
                List<Hold> queue = repository.holdRepository.listByDate(app.getStartDate());
                HoldPickerDialog holdPicker = new HoldPickerDialog(getActivity(), app, queue, this);
                holdPicker.show();
            } else if (itemId == R.id.action_show_barcode) {
                // The setting is stored on the application, so adapters built later in onResume
                // and the add paths show the extra row too.
                app.setPrintBarcode(true);
                discountLayout.setVisibility(View.VISIBLE);

                if (adapter != null) {
                    adapter.setShowExtraRow(true);
                    adapter.notifyDataSetChanged();
                }

            } else if (itemId == R.id.action_hide_barcode) {
                app.setPrintBarcode(false);
                discountLayout.setVisibility(View.GONE);

                if (adapter != null) {
                    adapter.setShowExtraRow(false);
                    adapter.notifyDataSetChanged();
                }
            } else if (itemId == R.id.action_show_customer) {
                // The customer and note toggles only change the adapter's note row and the
                // application setting.
                app.setPrintCustomerName(true);
                if (adapter != null) {
                    adapter.setShowNoteRow(true);
                    adapter.notifyDataSetChanged();
                }
            } else if (itemId == R.id.action_hide_customer) {
                app.setPrintCustomerName(false);
                if (adapter != null) {
                    adapter.setShowNoteRow(false);
                    adapter.notifyDataSetChanged();
                }
            } else if (itemId == R.id.action_barcode_input) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();

                // Each press flips the stored ShowBarcode value and updates the pane at once.
                // commit writes the change synchronously, so onCreateView reads the new value next
                // time.
                boolean showBarcode = preferences.getBoolean("ShowBarcode", false);

                if (showBarcode) {
                    editor.putBoolean("ShowBarcode", false);
                    editor.commit();

                    barcodeLayout.setVisibility(View.GONE);
                } else {
                    editor.putBoolean("ShowBarcode", true);

                    editor.commit();

                    barcodeLayout.setVisibility(View.VISIBLE);
                    barcodeInput.requestFocus();
                }
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Only the camera request code is handled here. The permission is checked again instead of
         * reading grantResults, and a refusal does nothing.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == cameraRequestCode) {
                int hasPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Open barcode scanner
                BarcodeScanDialog dialog = new BarcodeScanDialog(getActivity(), SalesAddActivity.SalesLineFragment.this);
                dialog.show();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        @Override
        public void onResult(boolean status, String tag) {
            // The "discount" tag comes from the sale discount menu item. A confirmed password
            // opens the discount dialog, and a refusal ends here without opening anything.
            if ("discount".equals(tag)) {
                if (status) {
                    showSalesDiscount();
                }
                return;
            }
            // Any other tag belongs to a line edit: the line dialog opens for selectedLine with
            // the password status, whereas the no-password path passes true.
            SalesLineDialog dialog = new SalesLineDialog(getActivity(), app, selectedLine, status, SalesAddActivity.SalesLineFragment.this);
            dialog.show();
        }

        /**
         * Rebuilds the list and refreshes totals and customer name from the sale. Besides the
         * lifecycle call, other methods call it directly after they change lines.
         */
        @Override
        public void onResume() {
            // Transaction lines modified, refresh view
            if (sales != null) {
                if (sales.getLines().isEmpty()) {
                    // An empty sale leaves no adapter, which is why each add path checks for null
                    // and builds one.
                    adapter = null;
                    lineListView.setAdapter(null);
                } else {
                    adapter = new SalesLinesAdapter(getActivity(), app, sales);

                    if (app.isPrintBarcode()) {
                        adapter.setShowExtraRow(true);
                    } else {
                        adapter.setShowExtraRow(false);
                    }

                    if (app.isPrintCustomerName()) {
                        adapter.setShowNoteRow(true);
                    } else {
                        adapter.setShowNoteRow(false);
                    }

                    lineListView.setAdapter(adapter);
                }

                totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
                totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");
                totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));

                // A sale without a partner shows an empty customer name, for example after a clear
                // or a hold.
                if (sales.getPartner() != null) {
                    customerNameText.setText(sales.getPartner().getName());
                } else {
                    customerNameText.setText("");
                }
            } else {
                Log.e(getClass().getName(), "null sales object on sales add line activity");
            }

            super.onResume();
        }

        /**
         * Opens the sale discount on the sale's gross amount, with its current discount percent
         * and the net amount left after it.
         */
        private void showSalesDiscount() {
            // The sale is recalculated first, so gross and net reflect the latest line changes.
            sales.recalculate();
            double gross = sales.getGrossAmount();
            // The percent is the share of gross taken off to reach net. For example, gross 200 and
            // net 170 give (200 - 170) / 200 * 100 = 15. A gross of 0 gives 0, which avoids
            // dividing by zero.
            double percent = gross == 0 ? 0 : (gross - sales.getNetAmount()) / gross * 100;
            SalesDiscountDialog dialog = new SalesDiscountDialog(getActivity(), app, percent,
                    sales.getNetAmount(), gross, this);
            dialog.show();
        }

        /**
         * Receives the net amount the sale is to come to and spreads the difference to the gross
         * amount over the lines as line discounts, each in step with its gross amount; the last
         * line takes what rounding leaves.
         */
        @Override
        public void onCoordinatesChanged(double netAmount, double unused) {
            // The second argument is ignored. Each line's discount is replaced, not added to, so
            // calling this again with the same net gives the same split.
            double gross = sales.getGrossAmount();
            double discount = gross - netAmount;
            double given = 0;
            List<Sales.Line> lines = sales.getLines();
            // For example, with gross 300 from lines of 100 and 200 and a target net of 270, the
            // discount is 30: the first line gets 100 * 30 / 300 = 10, and the last line gets 30 -
            // 10 = 20.
            for (int i = 0; i < lines.size(); i++) {
                Sales.Line line = lines.get(i);
                // The last line takes what the others leave, so the line discounts add up to the
                // whole discount even after rounding. A single line takes it all, and an empty
                // sale changes nothing.
                line.setDiscount(i == lines.size() - 1 ? discount - given
                        : gross == 0 ? 0 : line.getGrossAmount() * discount / gross);
                given += line.getDiscount();
            }
            // Totals are recalculated after every line discount is set, then shown.
            sales.recalculate();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");
        }

        /**
         * Sales lines listeners
         */
        @Override
        public void onLineEntered(double price, double qty, int type, String note) {
            // With no selected line the edit has nothing to apply to and is dropped.
            if (selectedLine == null) {
                return;
            }

            selectedLine.setQuantity(qty);

            // Type 0 uses the article's normal price as the line price, and any other type its
            // wholesale price. The entered price is kept as a discount against that list price.
            if (type == 0) {
                selectedLine.setPrice(selectedLine.getArticle().getNormalPrice());
                // The discount is quantity times the gap between list and entered price. For
                // example, a normal price of 10, an entered price of 8 and a quantity of 3 give
                // price 10 and discount 6. An entered price above list gives a negative discount.
                selectedLine.setDiscount(qty * (selectedLine.getArticle().getNormalPrice() - price));
            } else {
                selectedLine.setPrice(selectedLine.getArticle().getWholesalePrice());
                selectedLine.setDiscount(qty * (selectedLine.getArticle().getWholesalePrice() - price));
            }

            // The note and price type are stored on the line with the price and discount.
            selectedLine.setNote(note);
            selectedLine.setPricetype(type);

            note = selectedLine.getNote();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            // Recalculation makes the sale totals include the edited line before they are shown.
            sales.recalculate();

            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");
        }

        /**
         * Left empty; selections are handled in onArticlePicked.
         */
        @Override
        public void onArticleSelected(Article article) {

        }

        /**
         * Adds the article chosen in the item picker. A line with the same article and effective
         * price is increased by one; otherwise a new line at quantity 1 is appended.
         */
        @Override
        public void onArticlePicked(Article article) {
            // Update sales lines
            int lineIndex = sales.getIndexWithArticlePrice(article, article.getEffectivePrice());

            if (lineIndex == -1) {
                this.sales.addLine(article, 1, article.getEffectivePrice(), 0, "");

                // When the quantity popup is on, a newly added line opens for editing straight
                // away, behind the password dialog if one is set. A merged line gets no popup.
                if (app.isQtyPopUp()) {
                    if (sales != null) {
                        // The new line is taken as the last in the list, where addLine is expected
                        // to put it.
                        selectedLine = sales.getLines().get(sales.getLines().size() - 1);
                        String note = selectedLine.getNote();
                        if (app.getDiscountPassword().isEmpty() ) {
                            app.setSyncEnabled(true);
                            SalesLineDialog dialog = new SalesLineDialog(getActivity(), app, selectedLine, true, SalesAddActivity.SalesLineFragment.this);
                            dialog.show();
                        } else {
                            PasswordConfirmDialog dialog = new PasswordConfirmDialog(getActivity(), app, SalesAddActivity.SalesLineFragment.this);
                            dialog.show();
                        }
                    }
                }
            } else {
                // This raises the quantity of the matching line and recalculates totals.
                sales.getLines().get(lineIndex).setQuantity(sales.getLines().get(lineIndex).getQuantity() + 1);
                sales.recalculate();
            }

            // onResume rebuilds the list so the added or updated line and the new totals are
            // shown.
            onResume();
        }

        /**
         * @brief Saves the current lines as a hold under the given number
         * and clears the transaction.
         */
        @Override
        public void onNumberEntered(String holdNo) {
            // Hold sales
            Hold hold = new Hold();
            // The hold copies the sale's header, date, type, note, totals, tax and partner, and
            // stamps the current time as its creation time.
            hold.setDocNum(holdNo);
            hold.setDocDate(sales.getDocDate());
            hold.setCreateTime(new java.util.Date());
            hold.setType(sales.getType());
            hold.setNote(sales.getNote());

            hold.setTotalQuantity(sales.getTotalQuantity());
            hold.setGrossAmount(sales.getGrossAmount());
            hold.setNetAmount(sales.getNetAmount());
            hold.setTotalAmount(sales.getTotalAmount());
            hold.setTax(sales.getTax());

            hold.setPartner(sales.getPartner());

            Sales.Line currentLine;

            // Each sale line is copied into a Hold.Line tied to this hold, in list order.
            for (int i = 0; i < sales.getLines().size(); i ++) {
                currentLine = sales.getLines().get(i);

                Hold.Line holdLine = new Hold.Line(hold, currentLine);

                hold.getLines().add(holdLine);
            }

            // The hold recalculates its own totals from the copied lines before it is saved.
            hold.recalculate();


            try {
                // The sale is only cleared after save returns, so a save that throws leaves every
                // line and the customer in place.
                repository.holdRepository.save(hold);

                // If saving hold successful, remove lines from sales header
                sales.getLines().clear();
                // Clearing the lines in place also empties the application's sale, so the screen
                // and payment paths see an empty sale.
                sales.recalculate();

                adapter.notifyDataSetChanged();

                totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
                totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
                totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");

                // Remove customer selection
                sales.setPartner(null);
                customerNameText.setText("");

                Toast.makeText(getActivity(), getResources()
                        .getString(R.string.hold_saved, hold.getDocNum()), Toast.LENGTH_LONG).show();
            } catch (Exception ex) {
                // On failure, the error is logged with the sale's document number and the user
                // sees a short toast.
                Log.e(getClass().getSimpleName(), "failed saving hold for sales no " + sales.getDocNum(), ex);

                Toast.makeText(getActivity(), "failed saving hold no " + sales.getDocNum(), Toast.LENGTH_SHORT).show();
            }

        }

        /**
         * Loads the hold with this number and the sale's document date into the current sale. A
         * number that matches no hold changes nothing.
         */
        @Override
        public void onHoldPicked(String holdNo) {
            Hold hold = repository.holdRepository.findByDocNumAndDate(sales.getDocDate(), holdNo);

            if (hold != null) {
                // The hold replaces the current lines; it is not added to them.
                sales.getLines().clear();

                Hold.Line currentLine;
                Sales.Line newLine;

                // Each hold line becomes a new Sales.Line and is added in the order it was held.
                for (int i = 0; i < hold.getLines().size(); i ++) {
                    currentLine = hold.getLines().get(i);

                    newLine = new Sales.Line(currentLine);

                    sales.addLine(newLine);
                }

                // If the sale was empty the adapter may be null, so a new one is built with the
                // current print settings; otherwise the existing one is refreshed.
                if (adapter == null) {
                    adapter = new SalesLinesAdapter(getActivity(), app, sales);
                    adapter.setShowExtraRow(app.isPrintBarcode());
                    adapter.setShowNoteRow(app.isPrintCustomerName());
                    lineListView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
                totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
                totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");

                // The held customer, or none, replaces the sale's customer.
                Partner customer = hold.getPartner();

                // Copy partner info to sales object
                sales.setPartner(customer);

                if (customer != null) {
                    customerNameText.setText(customer.getName());
                } else {
                    customerNameText.setText("");
                }

                // The hold is deleted once it is loaded, so the same hold cannot be resumed a
                // second time.
                repository.holdRepository.deleteHold(hold);
            }
        }

    }

}
