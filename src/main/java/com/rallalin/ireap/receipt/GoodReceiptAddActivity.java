/*
 * Edits the good receipt the application holds as its selected receipt, up to the point it is
 * saved. The activity adds GoodReceiptAddFragment once, guards Back with a discard prompt, and
 * opens GoodReceiptLineAddActivity from its menu. The fragment reads the selected receipt in
 * onCreateView, refreshes lines, total quantity and partner in onResume, and changes lines through
 * QuantityEditDialog callbacks and a long-press delete. It picks the supplier through
 * SupplierActivity with request code 1. Finishing requires at least one line, then submitReceipt
 * writes the receipt through the goods receipt DAO, stores a fresh GoodReceipt in the application
 * and returns to GoodReceiptActivity.
 */
package com.rallalin.ireap.receipt;

import app.adapter.GoodReceiptLineAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.QuantityEditDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.ValueListener;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.GoodReceipt;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.partner.SupplierActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;

/**
 * Hosts the fragment that edits the application's selected good receipt, and asks before leaving
 * with unsaved lines.
 */
public class GoodReceiptAddActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Makes the toolbar the support action bar with Up enabled, turns off decor fitting so content
     * draws behind the now transparent system bars, and applies the inset helpers to the toolbar
     * and good_receipt_container.
     */
    void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_good_receipt_add);
        toolbar.setTitle(R.string.title_good_receipt_add);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);

        //expand toolbar to status bar color
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.good_receipt_container));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }
    /**
     * Set in onCreate; onBackPressed reads the selected receipt through it.
     */
    private iReapApplication app;

    /**
     * Leaves at once when there is no receipt or it has no lines; otherwise asks first.
     */
    @Override
    public void onBackPressed(){
        // A missing receipt, a null line list or an empty one means there is nothing to lose, so
        // no prompt is shown.
        if(app.getSelectedGoodReceipt() == null || app.getSelectedGoodReceipt().getLines() == null || app.getSelectedGoodReceipt().getLines().size() <= 0){
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.message_discard_changes));
        builder.setTitle(R.string.title_discard_changes);
        builder.setPositiveButton(R.string.title_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Calling the superclass directly finishes the screen without running this
                // override and its dialog again; the selected receipt stays in the application as
                // it is.
                GoodReceiptAddActivity.super.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.title_negative_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                //get out of dialog
            }
        });
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_receipt_add);
        setupToolbar();
        app = (iReapApplication) getApplication();

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if ( savedInstanceState == null ) {
            getFragmentManager().beginTransaction().add(R.id.container, new GoodReceiptAddFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_good_receipt_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the same line screen as the fragment's add row.
        if(id == R.id.menu_add_good_receipt_line){
            Intent intent = new Intent(GoodReceiptAddActivity.this,GoodReceiptLineAddActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the selected receipt's lines, partner and total quantity, edits quantity, cost and note
     * in place, and saves the receipt on finish.
     */
    public static class GoodReceiptAddFragment extends Fragment implements ValueListener {
        private ListView lineList;
        private LinearLayout supplierLayout;
        /**
         * The fragment keeps its own application reference; receipt is the selected receipt as
         * read in onCreateView and is read again in onActivityResult.
         */
        private iReapApplication app = null;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        private GoodReceiptLineAdapter adapter;
        private GoodReceipt receipt;
        private TextView docDateText, docNumText, totalQtyText, partnerText;
        private AppDatabase database;
        /**
         * Starts at zero, so the first tap on a line always passes the one-second check.
         */
        private long lastClickTime;
        private FirebaseAnalytics analytics;

        @Override
        public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
            View view = inflater.inflate( R.layout.fragment_good_receipt_add, container, false );
            // Needed so the finish, cancel and print items reach this fragment's
            // onOptionsItemSelected.
            setHasOptionsMenu(true);
            docDateText = (TextView) view.findViewById(R.id.add_receipt_doc_date);
            docNumText = (TextView) view.findViewById(R.id.add_receipt_doc_no);
            totalQtyText = (TextView) view.findViewById(R.id.add_receipt_total_qty);

            app = (iReapApplication) getActivity().getApplication();
            database = AppDatabase.getInstance(getActivity());
            receipt = app.getSelectedGoodReceipt();
            // Without a selected receipt, the view is returned before the list, buttons and
            // analytics are set up.
            if(receipt == null){
                Log.e(getClass().getName(),"Undefined gr object stored in application");
                return view;
            }

            analytics = FirebaseAnalytics.getInstance(getActivity());

            docDateText.setText(dateFormat.format(receipt.getDocDate()));
            docNumText.setText(receipt.getDocNum());
            // Quantities are shown through the application's shared quantity format, here and
            // after every change.
            totalQtyText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));

            lineList = (ListView) view.findViewById(R.id.add_receipt_line_list);
            // Single choice together with long-click support lets a tap edit a line and a long
            // press offer to remove it.
            lineList.setItemsCanFocus(false);
            lineList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lineList.setLongClickable(true);
            lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Clicks within one second of the last accepted click are ignored, so a double
                    // tap cannot open two edit dialogs.
                    long clickTime = System.currentTimeMillis();
                    if(clickTime - lastClickTime > 1000L){
                        lastClickTime = clickTime;
                        if(receipt != null){
                            // Positions past the end of the line list are ignored.
                            if(position < receipt.getLines().size()){
                                GoodReceipt.Line line = receipt.getLines().get(position);
                                // The extra row carries the line's purchase cost; the result comes
                                // back through onRangeChanged.
                                QuantityEditDialog qedit = new QuantityEditDialog(
                                        GoodReceiptAddFragment.this.getActivity(),
                                        app,
                                        position,
                                        line.getArticle().getDescription(),
                                        line.getQuantity(),
                                        true,line.getCost(),
                                        line.getNote(),
                                        GoodReceiptAddFragment.this
                                );
                                qedit.show();
                            }
                        }
                    }else{
                        Log.i(getClass().getName(),"Too fast!");
                    }
                }
            });
            lineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                    // position is captured for the OK handler below, which removes the line by
                    // that index.
                    final GoodReceipt.Line line = receipt.getLines().get(position);
                    Log.v(this.getClass().getName(),"deleting gr line: "+line.getLineNo());
                    AlertDialog.Builder builder = new AlertDialog.Builder(GoodReceiptAddFragment.this.getActivity());
                    builder.setTitle("GR Line No "+line.getLineNo());
                    builder.setMessage("Remove "+line.getArticle().getDescription()+"?");

                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // removeLine works by index on the receipt; onResume then rebuilds the
                            // adapter and the total so the row and its quantity disappear.
                            receipt.removeLine(position);
                            Toast.makeText(GoodReceiptAddFragment.this.getActivity(),"Item removed successfully",Toast.LENGTH_SHORT).show();
                            onResume();
                        }
                    });

                    builder.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //get out of this dialog
                        }
                    });

                    builder.create().show();

                    // Returning true consumes the long press, so no item click fires after it.
                    return true;
                }
            });

            LinearLayout layReceiptNew = view.findViewById(R.id.lay_good_receipt_new);
            layReceiptNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v(this.getClass().getName(),"add gr line");
                    Intent intent = new Intent(GoodReceiptAddFragment.this.getActivity(),GoodReceiptLineAddActivity.class);
                    startActivity(intent);
                }
            });

            Button btnReceiptFinish = view.findViewById(R.id.lay_good_receipt_finish);
            btnReceiptFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This button and the menu's finish item both go through hasLines, which
                    // blocks saving when there are no lines.
                    if(hasLines()){
                        submitReceipt();
                    }
                }
            });

            partnerText = (TextView) view.findViewById(R.id.add_receipt_partner_text);
            supplierLayout = (LinearLayout) view.findViewById(R.id.supplier_layout);
            supplierLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GoodReceiptAddFragment.this.getActivity(),SupplierActivity.class);
                    intent.putExtra("lookup",true);
                    // Request code 1 is matched in onActivityResult; the lookup extra is set to
                    // true for SupplierActivity.
                    startActivityForResult(intent,1);
                }
            });

            return view;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if(id == R.id.menu_add_receipt_finish){
                if(hasLines()){
                    submitReceipt();
                }
            }else if(id == R.id.menu_add_receipt_cancel){
                // Cancel empties the lines and recomputes the totals, but leaves the partner,
                // number and date as they are.
                if(receipt != null && receipt.getLines() != null && !receipt.getLines().isEmpty()){
                    receipt.getLines().clear();
                    receipt.recalculate();
                    onResume();
                }
            } else if(id == R.id.menu_add_receipt_print_norm){
                // The normal item sets print total to true and the compact item sets it to false;
                // the adapter is notified so rows redraw under the new setting.
                app.setPrintTotal(true);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else if(id == R.id.menu_add_receipt_print_comp){
                app.setPrintTotal(false);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Rebuilt on each resume so lines added in GoodReceiptLineAddActivity appear on return.
         */
        @Override
        public void onResume(){
            app = (iReapApplication) getActivity().getApplication();
            GoodReceipt selectedReceipt = app.getSelectedGoodReceipt();
            if(selectedReceipt != null){
                // An empty line list gets no adapter, so the list shows nothing.
                if(selectedReceipt.getLines().isEmpty()){
                    lineList.setAdapter(null);
                }else{
                    adapter = new GoodReceiptLineAdapter(this.getActivity(),app,selectedReceipt);
                    lineList.setAdapter(adapter);
                }
                totalQtyText.setText(app.getQuantityFormat().format(selectedReceipt.getTotalQuantity()));
                // The partner text is cleared when the receipt has none, as after a reset in
                // startNewGoodReceipt.
                if(selectedReceipt.getPartner() != null){
                    partnerText.setText(selectedReceipt.getPartner().getName());
                }else{
                    partnerText.setText("");
                }
            }else{
                Log.e(this.getClass().getName(),"null gr object on gr add line activity");
            }
            super.onResume();
        }

        @Override
        public void onActivityResult(int requestCode, int returnCode, Intent intent){
            // if returning from supplier lookup activity
            if(requestCode == 1){
                if(returnCode == Activity.RESULT_OK){
                    Bundle bundle = intent.getExtras();
                    if(bundle != null){
                        // The lookup returns the partner's id in the "id" extra, and the partner
                        // is then read through the partner DAO.
                        if(bundle.containsKey("id")){
                            int id = bundle.getInt("id");
                            Partner p = database.partnerDao.findPartnerById(id);
                            if(p != null){
                                // The selected receipt is read again before the partner is set,
                                // and the name is shown only when both the partner and the receipt
                                // exist.
                                receipt = app.getSelectedGoodReceipt();
                                if(receipt != null){
                                    partnerText.setText(p.getName());
                                    receipt.setPartner(p);
                                }
                            }
                        }
                    }
                }
            }
            super.onActivityResult(requestCode,returnCode,intent);
        }

        /**
         * Saves the receipt, which adds stock, and replaces the selected receipt with a new empty
         * one. It then returns to the list with CLEAR_TOP.
         */
        private void submitReceipt(){
            AppDatabase database = AppDatabase.getInstance(GoodReceiptAddFragment.this.getActivity());
            // This local database hides the field of the same name; both come from
            // AppDatabase.getInstance.
            database.goodsReceiptDao.saveReceipt(receipt);
            Toast.makeText(GoodReceiptAddFragment.this.getActivity(),getResources().getString(R.string.receipt_successful_msg),Toast.LENGTH_SHORT).show();
            GoodReceipt newReceipt = new GoodReceipt();
            // The fresh receipt is blank; startNewGoodReceipt in GoodReceiptActivity fills in its
            // time, date and number before it is used again.
            app.setSelectedGoodReceipt(newReceipt);

            Intent intent = new Intent(GoodReceiptAddFragment.this.getActivity(),GoodReceiptActivity.class);
            // CLEAR_TOP finishes the activities above GoodReceiptActivity in the task, so Back
            // from the list does not return to the saved receipt.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            Context context = getActivity();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            String key = "make_a_gr";
            // The first save logs create_a_gr_the_first_time and stores true under make_a_gr, so
            // later saves skip the event.
            boolean actionDone = pref.getBoolean(key,false);
            if(!actionDone){
                analytics.logEvent("create_a_gr_the_first_time",null);
                editor.putBoolean(key,true);
                editor.apply();
            }
        }

        /**
         * Returns false with no message when there is no receipt; a receipt without lines shows a
         * notice titled with its document number and also returns false.
         */
        public boolean hasLines() {
            if(receipt == null){
                return false;
            }
            if(receipt.getLines().isEmpty()){
                AlertDialog.Builder builder = new AlertDialog.Builder(GoodReceiptAddFragment.this.getActivity());
                builder.setTitle("GR NO: "+receipt.getDocNum());
                builder.setMessage(getResources().getString(R.string.msg_one_line_gr));
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        //do nothing
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                return false;
            }
            return true;
        }
//ValueListener
        @Override
        public void onValueChanged(int position, double value, String note) {
            // Updates only the quantity and the note, and leaves the line's cost as it was;
            // recalculate runs before the total is read, so the shown total includes the change.
            if(receipt != null){
                if(position < receipt.getLines().size()){
                    GoodReceipt.Line line = receipt.getLines().get(position);
                    line.setQuantity(value);
                    line.setNote(note);
                    receipt.recalculate();
                    if(adapter != null)
                    adapter.notifyDataSetChanged();
                    totalQtyText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
                }
            }
        }

        /**
         * Same as onValueChanged, but it also writes the edited cost to the line before the totals
         * are recomputed and the list and total are redrawn.
         */
        @Override
        public void onRangeChanged(int position, double quantity, double cost, String note) {
            if(receipt != null){
                // The position comes back from the dialog; the check skips it if it no longer
                // indexes a line.
                if(position < receipt.getLines().size()){
                    GoodReceipt.Line line = receipt.getLines().get(position);
                    line.setQuantity(quantity);
                    line.setCost(cost);
                    line.setNote(note);
                    receipt.recalculate();
                    if(adapter != null)
                    adapter.notifyDataSetChanged();
                    totalQtyText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
                }
            }
        }
    }
}
