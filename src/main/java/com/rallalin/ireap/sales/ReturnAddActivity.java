/*
 * Builds a sales return on the Sales object held by the application: the activity sets up an
 * edge-to-edge toolbar and adds one ReturnAddFragment under a fixed tag, and that fragment shows
 * the lines, adds articles with negative quantities and saves the document. Articles come from a
 * typed code, BarcodeKeyListener bursts, the camera scan dialog, the item picker, or a scanner
 * result that the activity forwards from onActivityResult. Each path looks up the item code, then
 * either lowers an existing line with the same article and price by one or adds a new line at -1,
 * and then refreshes the list and total. Editing a line may pass through a password dialog before
 * the line dialog, and both depend on selectedLine being set first. Checkout stores a cash payment
 * equal to the total, saves, and reopens SalesActivity with a new empty Sales.
 */
package com.rallalin.ireap.sales;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.FileUtils;
import com.rallalin.ireap.ItemPickerDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Payment;
import com.rallalin.ireap.model.Sales;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;

/**
 * Owns only the toolbar and the fragment container; all return editing is done by the nested
 * fragment.
 */
public class ReturnAddActivity extends AppCompatActivity {
    /**
     * The same tag is used to add the fragment in onCreate and to find it in onActivityResult, so
     * scan results only reach the fragment while the two agree.
     */
    private String fragmentTag= "ChildFragment";
    private Toolbar toolbar;

    /**
     * Acts as the callback target for the item picker, the line dialog, the password dialog and
     * the camera scan dialog, so results from all of them land on this fragment's shared sales and
     * selectedLine state.
     */
    public static class ReturnAddFragment extends Fragment implements ArticleSelectionListener, SalesLineListener, PasswordConfirmListener, BarcodeScanDialog.BarcodeScanListener{
        private iReapApplication app= null;
        private Sales sales;
        private SalesLinesAdapter adapter;
        private ListView salesLineList;
        private TextView emptyView;

        /**
         * Matched in onRequestPermissionsResult to tell this camera request apart from others.
         */
        private static final int CAMERA_PERMISSION_REQUEST = 111;
        private ImageView scanButton;

        private TextView docNumText;
        private TextView dateText;
        private TextView nameText;
        private TextView totalText;
        /**
         * Formats only the document date for the header, as four-digit year, month and day.
         */
        private SimpleDateFormat dateFormat= new SimpleDateFormat("yyyy-MM-dd");

        private AppDatabase dataManager;
        /**
         * Line currently being edited. It is set by a list click or by onArticlePicked, and is
         * read later by onLineEntered and onResult, so those callbacks only act on a line chosen
         * beforehand.
         */
        private Sales.Line selectedLine;

        private LinearLayout barcodeLayout;
        private ImageView clearButton;
        private ImageView searchButton;
        /**
         * Package-private because BarcodeKeyListener writes the scanned burst into this field
         * before calling addScannedArticle.
         */
        EditText barcodeEdit;

        /**
         * Scan state read and written directly by BarcodeKeyListener: the time of the last key,
         * the characters of the current burst, whether a fast burst is in progress, and the
         * delayed submit task.
         */
        long lastKeyTime = 0;
        StringBuilder scanBuffer = new StringBuilder();
        boolean scanning = false;
        /**
         * The no-argument Handler binds to the looper of the thread that creates the fragment, so
         * the delayed scan task and the field resets run on that thread.
         */
        Handler handler = new Handler();
        Runnable pendingScan;

        private FirebaseAnalytics analytics;
        /**
         * Time of the last accepted list click, used to ignore repeated clicks within one second.
         */
        private long lastClickTime=0;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reuses the sales entry layout, so the views found below have the same ids as on the
            // sales screen.
            View view= inflater.inflate(R.layout.activity_sales_add, container, false);
            setHasOptionsMenu(true);
            dateText= (TextView) view.findViewById(R.id.dateText);
            docNumText= view.findViewById(R.id.receiptNumText);
            nameText= (TextView) view.findViewById(R.id.nameText);
            totalText= (TextView) view.findViewById(R.id.totalText);

            barcodeEdit= (EditText) view.findViewById(R.id.barcode_text);
            barcodeLayout= (LinearLayout) view.findViewById(R.id.barcode_layout);
            scanButton= (ImageView) view.findViewById(R.id.scan_btn);
            clearButton= (ImageView) view.findViewById(R.id.clear_btn);
            searchButton= (ImageView) view.findViewById(R.id.search_btn);

            app= (iReapApplication) getActivity().getApplication();
            dataManager= AppDatabase.getInstance(getActivity());

            // Without a selected Sales the view is returned before any listener is attached, so
            // the buttons stay inert and onResume only logs.
            sales= app.getSelectedSales();
            if(sales==null){
                Log.e(getClass().getName(), "Undefined sales object stored in application");
                return view;
            }

            // Analytics is only obtained when a Sales exists, which is the only case where
            // checkout can reach the event logging.
            analytics = FirebaseAnalytics.getInstance(getActivity());

            dateText.setText(dateFormat.format(sales.getDocDate()));
            docNumText.setText(sales.getDocNum());

            nameText.setText(app.getCurrency());
            totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));

            salesLineList = (ListView)view.findViewById(R.id.listLines);
            salesLineList.setItemsCanFocus(false);
            salesLineList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            salesLineList.setEmptyView(emptyView);
            salesLineList.setLongClickable(true);
            // Opens the line dialog for the tapped line, using a one-second guard so a double tap
            // does not open two dialogs.
            salesLineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only accepted clicks move lastClickTime. Example: clicks at 0 and 600 ms
                    // give a difference of 600, so the second is ignored; a click at 1200 ms gives
                    // 1200 and is accepted.
                    long currentTime = System.currentTimeMillis();
                    if (currentTime - lastClickTime > 1000) {
                        lastClickTime = currentTime;

                        // Guards against a position past the end of the lines, for example after
                        // lines were removed while the list was still showing.
                        if(sales!=null && position<sales.getLines().size()){
                            selectedLine = sales.getLines().get(position);
                            selectedLine.getNote();
                            // The dialog gets a copy with quantity and discount sign-flipped, so a
                            // stored quantity of -2 shows as 2; the stored line is only changed
                            // later in onLineEntered.
                            Sales.Line line = new Sales.Line();
                            line.setLineNo(selectedLine.getLineNo());
                            line.setArticle(selectedLine.getArticle());
                            line.setPrice(selectedLine.getPrice());
                            line.setCost(selectedLine.getCost());
                            line.setQuantity(selectedLine.getQuantity() * -1.0);
                            line.setAmount(selectedLine.getAmount());
                            line.setDiscount(selectedLine.getDiscount() * -1.0);
                            line.setTax(selectedLine.getTax());
                            line.setNote(selectedLine.getNote());
                            line.setPricetype(selectedLine.getPricetype());


                            // With no discount password the line dialog opens editable at once;
                            // otherwise the password dialog opens and its answer comes back
                            // through onResult.
                            if (app.getDiscountPassword().isEmpty()) {
                                app.setSyncEnabled(true);
                                new SalesLineDialog(getActivity(), app, line, true, ReturnAddFragment.this).show();
                            } else {
                                new PasswordConfirmDialog(getActivity(), app, ReturnAddFragment.this).show();
                            }
                        }
                    } else {
                        Log.i(getClass().getName(), "Too fast!");
                    }
                }
            });
            // A long press asks for confirmation and then removes the line at that position.
            salesLineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Sales.Line line= sales.getLines().get(position);
                    Log.v(getClass().getName(), "deleting sales line: "+line.getLineNo());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Sales Line No "+line.getLineNo());
                    builder.setMessage("Remove "+line.getArticle().getDescription()+"?");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // onResume is called directly afterwards to rebuild the adapter and
                            // total, which leaves the list with no adapter when the last line was
                            // removed.
                            sales.removeLine(position);
                            Toast.makeText(getActivity(), "Item removed successfully", Toast.LENGTH_SHORT).show();
                            onResume();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    return true;
                }

            });
            LinearLayout addLineButton= (LinearLayout) view.findViewById(R.id.addLineButton);
            // The picked article comes back through onArticlePicked.
            addLineButton.setOnClickListener(new View.OnClickListener() {
					 
					 @Override
					 public void onClick(View v) {  
                         Log.v(getClass().getName(), "add return line");
                         new ItemPickerDialog(getActivity(), app, ReturnAddFragment.this).show();
						 
					 }
            });
 
            Button checkoutBtn= (Button) view.findViewById(R.id.checkoutBtn);
            checkoutBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // A return without lines is refused with a warning before any dialog is shown.
                    if(sales.getLines()==null || sales.getLines().isEmpty()){
                        String msg= getResources().getText(R.string.empty_sales_return_warning).toString();
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
                    builder.setTitle(getResources().getText(R.string.confirm_refund).toString());
                    // The total is multiplied by -1 for the prompt, so a total of -15 is shown as
                    // 15.
                    builder.setMessage(app.getCurrency()+" "+app.getAmountFormat().format(sales.getTotalAmount()*-1.00)+" ?");

                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            // Any exception in payment creation, saving or navigation is caught,
                            // logged and shown; because the new Sales is set only after saveSales
                            // returns, a failing save keeps the current return selected.
                            try {
                                // The refund is recorded as cash for the full total, with paid
                                // equal to amount and no change.
                                Payment payment= new Payment();
                                payment.setType("CASH");
                                payment.setSales(sales);
                                payment.setPaid(sales.getTotalAmount());
                                payment.setAmount(sales.getTotalAmount());
                                payment.setChanges(0.00);

                                sales.setPayment(payment);
                                dataManager.salesDao.saveSales(sales);

                                Toast.makeText(getActivity(), getResources().getString(R.string.sales_return_success), Toast.LENGTH_SHORT).show();
                                // A fresh Sales replaces the saved one so the next document starts
                                // empty.
                                Sales newSales= new Sales();
                                app.setSelectedSales(newSales);

                                Intent intent= new Intent(getActivity(), SalesActivity.class);
                                // With CLEAR_TOP, an existing SalesActivity in the task is brought
                                // forward and the screens above it, including this one, are
                                // finished.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);

                                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = sharedPref.edit();

                                // The flag defaults to false, so the first-return event is logged
                                // once and then the stored flag stops it.
                                boolean isUserFirstTime = sharedPref.getBoolean("make_a_return", false);
                                if(!isUserFirstTime) {
                                    analytics.logEvent("create_a_return_the_first_time", null);
                                    editor.putBoolean("make_a_return", true);
                                    editor.apply();
                                }
                            } catch (Exception e) {
                                Log.e(getClass().getName(), "Failed saving sales return", e);
                                Toast.makeText(getActivity(), "Failed saving sales return: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // nothing to do
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });

            barcodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action adds the typed code; returning false leaves the
                    // editor's default handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        addTypedArticle();
                    }
                    return false; // Return true if you want to consume the event
                }
            });
            // The listener is given this fragment and reads and writes its scan fields and
            // barcodeEdit directly.
            barcodeEdit.setOnKeyListener(new BarcodeKeyListener(this));

            // With camera permission the scan dialog opens at once; otherwise the permission is
            // requested and the dialog opens from onRequestPermissionsResult.
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(hasCameraPermission()){
                        new BarcodeScanDialog(getActivity(), ReturnAddFragment.this).show();
                    } else {
                        requestCameraPermission();
                    }
                }
            });


            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing an already empty field does nothing, so focus is not requested
                    // again.
                    if(!barcodeEdit.getText().toString().isEmpty()){
                        barcodeEdit.setText("");
                        barcodeEdit.requestFocus();;
                    }
                }
            });

            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addTypedArticle();
                }
            });
            
            // Check if the "ShowBarcode" preference is set to true
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored ShowBarcode value decides at creation whether the barcode bar is shown; the
        // menu action flips and stores the same key.
        if (defaultSharedPreferences.getBoolean("ShowBarcode", false) == true) {
                barcodeLayout.setVisibility(View.VISIBLE);
                barcodeEdit.requestFocus();
            } else {
                barcodeLayout.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Handles the menu inflated by the activity; setHasOptionsMenu(true) in onCreateView makes
         * this fragment receive the item selections.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_add_line) {
                new ItemPickerDialog(getActivity(), app, this).show();

            } else if (itemId == R.id.action_clear_lines) {
                // Clearing an empty return does nothing beyond the default handling.
                if (sales.getLines() == null || sales.getLines().isEmpty()) {
                    return super.onOptionsItemSelected(item);
                }
                // Lines are cleared in place and the total is recalculated before onResume redraws
                // the list and total text.
                sales.getLines().clear();
                sales.recalculate();
                onResume();
            } else if (itemId == R.id.action_show_barcode) {
                // Toggles the stored ShowBarcode flag and the bar visibility together, focusing
                // the field when the bar appears.
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = defaultSharedPreferences.edit();

                // Check if the "ShowBarcode" preference is set to true
                if (defaultSharedPreferences.getBoolean("ShowBarcode", false) == true) {
                    // Change the visibility of the barcodeLayout
                    editor.putBoolean("ShowBarcode", false);
                    // commit writes the preference synchronously, so the new value is stored
                    // before the layout changes.
                    editor.commit();
                    barcodeLayout.setVisibility(View.GONE);
                } else {
                    // Change the visibility of the barcodeLayout
                    editor.putBoolean("ShowBarcode", true);
                    editor.commit();
                    barcodeLayout.setVisibility(View.VISIBLE);
                    barcodeEdit.requestFocus();
                }
            }
            return super.onOptionsItemSelected(item);
        }

        private boolean hasCameraPermission() {
            int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            return result == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Requests go through the fragment so the answer returns to this fragment's
         * onRequestPermissionsResult with CAMERA_PERMISSION_REQUEST.
         */
        private void requestCameraPermission() {
            String[] PERMISSIONS = {
                    Manifest.permission.CAMERA
            };
            // The explanation is also shown once the user has declined before; the permission is
            // asked for in both cases. Requesting through the fragment brings the result to its
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)){
                FileUtils.showTitledDialog(getActivity(), getResources().getString(R.string.permission_camera_title), getResources().getString(R.string.permission_camera));
                requestPermissions(PERMISSIONS, CAMERA_PERMISSION_REQUEST);

            } else {
                requestPermissions(PERMISSIONS, CAMERA_PERMISSION_REQUEST);
            }
        }

        /**
         * Only the camera request code is handled here; other codes go to the default handling.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode == CAMERA_PERMISSION_REQUEST) {
               // The current permission state is checked instead of reading grantResults; when it
               // is still denied nothing happens and no message is shown.
               if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                new BarcodeScanDialog(getActivity(), this).show();
            } else {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        /**
         * Rebuilds the list from the current sales on every call; other methods call it directly
         * after changing lines so the list and total match the lines.
         */
        @Override
        public void onResume() {
            if(sales!=null){
                // An empty return gets no adapter, which the add paths rely on when they check
                // whether to create one.
                if(sales.getLines().isEmpty()) {
                    adapter= null;
                    salesLineList.setAdapter(null);
                } else {
                    adapter= new SalesLinesAdapter(getActivity(), app, sales);
                    salesLineList.setAdapter(adapter);
                }
                totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            } else {
                Log.e(getClass().getName(), "null sales object on sales add line activity");
            }

            super.onResume();
        }
        /**
         * Receives activity results that the activity forwards for request codes other than 1, and
         * adds the scanned code through the same path as a key-listener burst.
         */
        public void onScanResult(int requestCode, int resultCode, Intent intent) {
            Log.v(getClass().getName(), "return from scanner");
            // A null result or null contents leaves the return unchanged.
            IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

            if (intentResult != null) {
                String contents = intentResult.getContents();
                String format = intentResult.getFormatName();

                if (contents != null) {
                    barcodeEdit.setText(contents);
                    addScannedArticle();
                }
            }

        }

        /**
         * Looks up the code in barcodeEdit and adds one unit as a return line. It is called by
         * BarcodeKeyListener after a burst or Enter and by onScanResult.
         */
        final void addScannedArticle() {
            Article article = dataManager.articleDao.findArticleByItemCode(barcodeEdit.getText().toString());
            // A code with spaces around it fails the first lookup and is retried trimmed, so " 123
            // " can still match "123".
            if (article == null) article = dataManager.articleDao.findArticleByItemCode(barcodeEdit.getText().toString().trim());

            // An unknown code shows a dialog titled with that code; its OK button clears the field
            // and refocuses it for the next scan.
            if(article==null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(barcodeEdit.getText().toString());
                builder.setMessage(R.string.item_not_found);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        barcodeEdit.setText("");
                        barcodeEdit.requestFocus();
                    }
                });
                builder.create().show();
                return;
            }

            // getIndexWithArticlePrice returns -1 when no line holds this article at its effective
            // price, which decides between adding a new line and lowering an existing one.
            int index= sales.getIndexWithArticlePrice(article, article.getEffectivePrice());
            if(index==-1){
                sales.addLine(article, -1.00, article.getEffectivePrice(), 0, "");
            } else {
                // Scanning the same article twice gives one line with quantity -2 rather than two
                // lines at -1.
                Sales.Line line = sales.getLines().get(index);
                line.setQuantity(line.getQuantity()-1.00);

                // Needed because the quantity was changed directly on the line, which does not by
                // itself update the sales total.
                sales.recalculate();
            }

            // The adapter is null when the list was empty, so the first added line creates it and
            // sets the barcode and note rows from the application settings.
            if(adapter!=null){
                adapter.notifyDataSetChanged();
            } else{
                adapter= new SalesLinesAdapter(getActivity(), app, sales);
                if(app.isPrintBarcode()) {
                    adapter.setShowExtraRow(true);
                } else {
                    adapter.setShowExtraRow(false);
                }

                if(app.isPrintCustomerName()) {
                    adapter.setShowNoteRow(true);
                } else {
                    adapter.setShowNoteRow(false);
                }

                salesLineList.setAdapter(adapter);
            }
            // A new line is appended, so the last row is selected; otherwise the row of the
            // changed line is selected.
            if(index==-1){
                salesLineList.setSelection(adapter.getCount()-1);
            } else {
                salesLineList.setSelection(index);
            }
            totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            // The code stays visible for half a second, then the field is cleared and refocused so
            // the next scan starts on an empty field.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    barcodeEdit.setText("");
                    barcodeEdit.requestFocus();
                }
            }, 500);
        }
        /**
         * Same add path as addScannedArticle for a code typed and confirmed with Done or the
         * search button; an unknown code opens the item picker instead of showing an error.
         */
        private void addTypedArticle() {
            Article article = dataManager.articleDao.findArticleByItemCode(barcodeEdit.getText().toString());
            if (article == null) article = dataManager.articleDao.findArticleByItemCode(barcodeEdit.getText().toString().trim());

            if(article==null) {
                new ItemPickerDialog(getActivity(), app, this).show();
                return;
            }

            int index= sales.getIndexWithArticlePrice(article, article.getEffectivePrice());
            if(index==-1){
                sales.addLine(article, -1.00, article.getEffectivePrice(), 0, "");
            } else {
                Sales.Line line = sales.getLines().get(index);
                line.setQuantity(line.getQuantity()-1.00);

                sales.recalculate();
            }

            if(adapter!=null){
                adapter.notifyDataSetChanged();
            } else{
                adapter= new SalesLinesAdapter(getActivity(), app, sales);
                if(app.isPrintBarcode()) {
                    adapter.setShowExtraRow(true);
                } else {
                    adapter.setShowExtraRow(false);
                }

                if(app.isPrintCustomerName()) {
                    adapter.setShowNoteRow(true);
                } else {
                    adapter.setShowNoteRow(false);
                }

                salesLineList.setAdapter(adapter);
            }
            if(index==-1){
                salesLineList.setSelection(adapter.getCount()-1);
            } else {
                salesLineList.setSelection(index);
            }
            totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    barcodeEdit.setText("");
                    barcodeEdit.requestFocus();
                }
            }, 500);
        }
        /**
         * Called by the camera scan dialog with the decoded code. It uses the same lookup and add
         * steps but never writes the code into barcodeEdit, and on success shows a toast and plays
         * the notification sound.
         */
        @Override
        public void onBarcodeScanned(String barcode) {
            Article article = dataManager.articleDao.findArticleByItemCode(barcode);
            if (article == null) article = dataManager.articleDao.findArticleByItemCode(barcode.trim());

            if(article==null) {
                String msg= getResources().getString(R.string.error_invalid_barcode, barcode);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                return;
            }

            int index= sales.getIndexWithArticlePrice(article, article.getEffectivePrice());
            if(index==-1){
                sales.addLine(article, -1.00, article.getEffectivePrice(), 0, "");
            } else {
                Sales.Line line = sales.getLines().get(index);
                line.setQuantity(line.getQuantity()-1.00);

                sales.recalculate();
            }

            if(adapter!=null){
                adapter.notifyDataSetChanged();
            } else{
                adapter= new SalesLinesAdapter(getActivity(), app, sales);
                if(app.isPrintBarcode()) {
                    adapter.setShowExtraRow(true);
                } else {
                    adapter.setShowExtraRow(false);
                }

                if(app.isPrintCustomerName()) {
                    adapter.setShowNoteRow(true);
                } else {
                    adapter.setShowNoteRow(false);
                }

                salesLineList.setAdapter(adapter);
            }
            if(index==-1){
                salesLineList.setSelection(adapter.getCount()-1);
            } else {
                salesLineList.setSelection(index);
            }
            totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));

            // The sound is played inside its own try so that a failure to play it does not affect
            // the line that was already added.
            String msg= getResources().getString(R.string.item_added_successfully, barcode);
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            try {
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(getActivity(), notification);
                ringtone.play();
            } catch (Exception e) {
                e.printStackTrace();;
            }
        }

        /**
         * Does nothing; picked articles are handled in onArticlePicked.
         */
        @Override
        public void onArticleSelected(Article article) {
        }

        /**
         * Applies the line dialog's values to selectedLine. The dialog works with positive
         * numbers, and the stored line keeps quantity and discount negative.
         */
        @Override
        public void onLineEntered(double netPrice, double quantity, int priceType, String note){
            // Does nothing when no line was selected first.
            if(selectedLine!=null) {
                selectedLine.setQuantity(quantity * -1.00);

                // A price type of 0 takes the article's normal price; any other value takes the
                // wholesale price, and that price becomes the gross price used for the discount.
                double grossPrice=0;
                if (priceType==0) {
                    selectedLine.setPrice(selectedLine.getArticle().getNormalPrice());
                    grossPrice= selectedLine.getArticle().getNormalPrice();
                }
                else {
                    selectedLine.setPrice(selectedLine.getArticle().getWholesalePrice());
                    grossPrice= selectedLine.getArticle().getWholesalePrice();
                }

                // Discount per unit is gross minus net price, multiplied by quantity and negated.
                // Example: gross 10, net 8 and quantity 3 store quantity -3 and discount -6.
                double discount= grossPrice-netPrice;
                selectedLine.setDiscount(discount * quantity * -1.00);
                selectedLine.setNote(note);
                selectedLine.setPricetype(priceType);
                selectedLine.getNote();

                if(adapter!=null) adapter.notifyDataSetChanged();

                sales.recalculate();
                totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            }
        }

        /**
         * Adds one unit of the picked article as a return line, or lowers the matching line by
         * one, and finally redraws the list through onResume.
         */
        @Override
        public void onArticlePicked(Article article) {
            int index= sales.getIndexWithArticlePrice(article, article.getEffectivePrice());

            if(index==-1){
                // Only a newly added line can open the quantity dialog; picking an article that
                // already has a line just lowers its quantity.
                sales.addLine(article, -1.00, article.getEffectivePrice(), 0, "");

                if (app.isQtyPopUp()) {
                    if(sales!=null){
                        // The new line is the last one, so it becomes selectedLine for
                        // onLineEntered or for onResult after the password dialog.
                        selectedLine = sales.getLines().get(sales.getLines().size() - 1);

                        Sales.Line line = new Sales.Line();
                        line.setLineNo(selectedLine.getLineNo());
                        line.setArticle(selectedLine.getArticle());
                        line.setPrice(selectedLine.getPrice());
                        line.setCost(selectedLine.getCost());
                        line.setQuantity(selectedLine.getQuantity() * -1.0);
                        line.setAmount(selectedLine.getAmount());
                        line.setDiscount(selectedLine.getDiscount() * -1.0);
                        line.setTax(selectedLine.getTax());
                        line.setNote(selectedLine.getNote());
                        line.setPricetype(selectedLine.getPricetype());

                        if (app.getDiscountPassword().isEmpty()) {
                            app.setSyncEnabled(true);
                            new SalesLineDialog(getActivity(), app, line, true, ReturnAddFragment.this).show();
                        } else {
                            new PasswordConfirmDialog(getActivity(), app, ReturnAddFragment.this).show();
                        }
                    }
                }

            } else {
                // Same merge as the scan paths: a line at -1 becomes -2.
                Sales.Line line = sales.getLines().get(index);
                line.setQuantity(line.getQuantity()-1.00);

                sales.recalculate();
            }
            onResume();
        }

        @Override
        public void onResult(boolean isEditable, String tag) {
            // Called after the password dialog. It relies on selectedLine having been set first by
            // a list click or by onArticlePicked. isEditable is passed straight to the line
            // dialog.
            Sales.Line line = new Sales.Line();
            // Same sign-flipped copy as in the click handler, so the dialog shows positive
            // quantity and discount.
            line.setLineNo(selectedLine.getLineNo());
            line.setArticle(selectedLine.getArticle());
            line.setPrice(selectedLine.getPrice());
            line.setCost(selectedLine.getCost());
            line.setQuantity(selectedLine.getQuantity() * -1.0);
            line.setAmount(selectedLine.getAmount());
            line.setDiscount(selectedLine.getDiscount() * -1.0);
            line.setTax(selectedLine.getTax());
            line.setNote(selectedLine.getNote());
            line.setPricetype(selectedLine.getPricetype());

            new SalesLineDialog(getActivity(), app, line, isEditable, ReturnAddFragment.this).show();
        }


    }

    /**
     * Adds the fragment only on the first creation; after a recreation the fragment manager
     * restores the existing fragment under the same tag, and adding again would create a second
     * one.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return_add);
        setupToolbar();

        if(savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.content_sales_order_add, new ReturnAddFragment(), fragmentTag).commit();
        }
    }


    /**
     * Inflates the menu whose items the fragment handles in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sales_order_add, menu);
        return true;
    }
    /**
     * Must run after setContentView, since it finds the toolbar and the confirm button layout in
     * that layout.
     */
    void setupToolbar() {
        toolbar= findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_sales_order_add);
        toolbar.setTitle(R.string.title_sales_return);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Lets content draw behind the system bars; the inset padding below keeps the toolbar and
        // the confirm button layout clear of those bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Apply padding to toolbar to respect system bars
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        View confirmBtnLayout = findViewById(R.id.confirmBtnLayout);
        InsetsPaddingHelper.applyBottomInsetPadding(confirmBtnLayout);


        // Transparent system bars
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Results with request code 1 are not forwarded; every other code goes to the fragment found
     * by tag, and the default handling always runs afterwards.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != 1) {
            ReturnAddFragment f = (ReturnAddFragment) getFragmentManager().findFragmentByTag(fragmentTag);
            if(f!=null) f.onScanResult(requestCode, resultCode, intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
