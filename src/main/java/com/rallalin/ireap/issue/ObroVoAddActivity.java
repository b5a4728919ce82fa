/*
 * Builds one goods issue draft and saves it. The draft is the application's selected ObroVo, set
 * by the list screen before this opens; the fragment shows its number, date, partner, lines and
 * total quantity and edits that object in place. Lines are added on a separate screen and the
 * fragment rebuilds its list in onResume; quantities change through QuantityEditDialog, lines are
 * removed by long press, and the partner comes from the supplier screen. Finishing checks for
 * lines, compares each line with its article's stock under the application's negative-stock
 * setting, and submitIssue stores the draft, replaces it with a blank ObroVo and returns to the
 * issue list.
 */
package com.rallalin.ireap.issue;

import app.adapter.ObroVoLineAdapter;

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
import com.rallalin.ireap.LineItem;
import com.rallalin.ireap.PaymentTypeDialog;
import com.rallalin.ireap.PaymentTypeListener;
import com.rallalin.ireap.QuantityEditDialog;
import com.rallalin.ireap.R;
import com.rallalin.ireap.ValueListener;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ObroVo;
import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.partner.SupplierActivity;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ObroVoAddActivity extends AppCompatActivity {
    private Toolbar toolbar;
    /**
     * Lets the layout draw behind the status and navigation bars, then pads the toolbar by the top
     * inset and the container by the bottom inset so content stays clear of them.
     */
    void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_good_issue_add);
        toolbar.setTitle(R.string.title_good_issue_add);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(),false);

        //expand toolbar to status bar color
        InsetsPaddingHelper.applyTopInsetPadding(toolbar);
        InsetsPaddingHelper.applyBottomInsetPadding(findViewById(R.id.good_issue_container));
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }
    private iReapApplication app;

    /**
     * Leaves at once when there is no issue or it has no lines; otherwise asks first. Discarding
     * leaves the lines in the selected issue; startNewObroVo clears them the next time an issue
     * starts.
     */
    @Override
    public void onBackPressed(){
        if(app.getSelectedObroVo() == null || app.getSelectedObroVo().getLines() == null || app.getSelectedObroVo().getLines().size() <= 0){
            super.onBackPressed();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.message_discard_changes));
        builder.setTitle(R.string.title_discard_changes);
        builder.setPositiveButton(R.string.title_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Calls the activity's own back handling directly; calling onBackPressed here
                // would reach this override again and, with lines still present, reopen the
                // dialog.
                ObroVoAddActivity.super.onBackPressed();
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
        setContentView(R.layout.activity_good_issue_add);
        setupToolbar();
        app = (iReapApplication) getApplication();

        // The fragment is added only on a fresh start; after recreation the framework restores the
        // existing one, so no second copy is stacked into the container.
        if ( savedInstanceState == null ) {
            getFragmentManager().beginTransaction().add(R.id.container, new ObroVoAddFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_good_issue_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Opens the line entry screen; the fragment's onResume rebuilds the list when it returns.
        if(id == R.id.menu_add_good_issue_line){
            Intent intent = new Intent(ObroVoAddActivity.this,ObroVoLineAddActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds the draft's screen state. As ValueListener it receives quantity edits from
     * QuantityEditDialog, and as PaymentTypeListener it receives the go-ahead from the stock
     * dialog to save.
     */
    public static class ObroVoAddFragment extends Fragment implements ValueListener, PaymentTypeListener{
        private ListView lineList;
        private LinearLayout supplierLayout;
        private iReapApplication app = null;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        private ObroVoLineAdapter adapter;
        /**
         * Cached reference to the draft; onResume and onActivityResult read the application's
         * selection afresh, while the click, menu and save handlers act on this field.
         */
        private ObroVo issue;
        private TextView docDateText, docNumText, totalQtyText, partnerText,emptyText;
        private AppDatabase database;
        /**
         * Time of the last accepted tap in milliseconds; starting at zero lets the first tap
         * through.
         */
        private long lastClickTime;
        private FirebaseAnalytics analytics;

        @Override
        public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ){
            View view = inflater.inflate( R.layout.fragment_main4, container, false );
            // Needed so this fragment's onOptionsItemSelected receives the finish, cancel and
            // print items.
            setHasOptionsMenu(true);
            docDateText = (TextView) view.findViewById(R.id.add_issue_doc_date);
            docNumText = (TextView) view.findViewById(R.id.add_issue_doc_no);
            totalQtyText = (TextView) view.findViewById(R.id.add_issue_total_qty);

            app = (iReapApplication) getActivity().getApplication();
            database = AppDatabase.getInstance(getActivity());
            issue = app.getSelectedObroVo();
            // Without a draft the view is returned bare, with no texts filled and no listeners
            // set.
            if(issue == null){
                Log.e(getClass().getName(),"Undefined gi object stored in application");
                return view;
            }

            analytics = FirebaseAnalytics.getInstance(getActivity());

            docDateText.setText(dateFormat.format(issue.getDocDate()));
            docNumText.setText(issue.getDocNum());
            // onResume later rewrites this text using the quantity format.
            totalQtyText.setText(app.getAmountFormat().format(issue.getTotalQuantity()));

            lineList = (ListView) view.findViewById(R.id.add_issue_line_list);
            lineList.setItemsCanFocus(false);
            lineList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lineList.setEmptyView(emptyText);
            lineList.setLongClickable(true);
            lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    long clickTime = System.currentTimeMillis();
                    // After an accepted tap at time T, a tap at T+800 ms is logged and ignored
                    // while one at T+1100 ms is accepted, so a quick double tap opens only one
                    // dialog.
                    if(clickTime - lastClickTime > 1000L){
                        lastClickTime = clickTime;
                        if(issue != null){
                            if(position < issue.getLines().size()){
                                ObroVo.Line line = issue.getLines().get(position);
                                // The dialog reports the new quantity and note through
                                // onValueChanged with this same position.
                                QuantityEditDialog qedit = new QuantityEditDialog(
                                        ObroVoAddFragment.this.getActivity(),
                                        app,
                                        position,
                                        line.getArticle().getDescription(),
                                        line.getQuantity(),
                                        false,0.0,
                                        line.getNote(),
                                        ObroVoAddFragment.this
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
                    final ObroVo.Line line = issue.getLines().get(position);
                    Log.v(this.getClass().getName(),"deleting gi line: "+line.getLineNo());
                    AlertDialog.Builder builder = new AlertDialog.Builder(ObroVoAddFragment.this.getActivity());
                    builder.setTitle("GI Line No "+line.getLineNo());
                    builder.setMessage("Remove "+line.getArticle().getDescription()+"?");

                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing by position and then calling onResume rebuilds the adapter
                            // and the total so the rows match the shortened list.
                            issue.removeLine(position);
                            Toast.makeText(ObroVoAddFragment.this.getActivity(),"Item removed successfully",Toast.LENGTH_SHORT).show();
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

                    return true;
                }
            });

            LinearLayout layIssueNew = view.findViewById(R.id.lay_good_issue_new);
            layIssueNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v(this.getClass().getName(),"add gi line");
                    Intent intent = new Intent(ObroVoAddFragment.this.getActivity(),ObroVoLineAddActivity.class);
                    startActivity(intent);
                }
            });

            Button btnIssueFinish = view.findViewById(R.id.lay_good_issue_finish);
            btnIssueFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(hasLines()){
                        // Same flow as the finish menu item: nothing happens without lines, and
                        // the stock check decides whether to save.
                        validateStock();
                    }
                }
            });

            partnerText = (TextView) view.findViewById(R.id.add_issue_partner_text);
            supplierLayout = (LinearLayout) view.findViewById(R.id.supplier_layout);
            supplierLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ObroVoAddFragment.this.getActivity(),SupplierActivity.class);
                    intent.putExtra("lookup",true);
                    // Request code 1 marks the supplier lookup and is matched in onActivityResult;
                    // the "lookup" extra is set to true for that screen.
                    startActivityForResult(intent,1);
                }
            });

            return view;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if(id == R.id.menu_add_issue_finish){
                if(hasLines()){
                    validateStock();
                }
            }else if(id == R.id.menu_add_issue_cancel){
                // Cancel empties the draft's lines but keeps its number, date and partner, then
                // refreshes the list and total.
                if(issue != null && issue.getLines() != null && !issue.getLines().isEmpty()){
                    issue.getLines().clear();
                    issue.recalculate();
                    onResume();
                }
            } else if(id == R.id.menu_add_issue_print_norm){
                // The print-total flag is kept on the application; the adapter is only notified so
                // its rows are redrawn.
                app.setPrintTotal(true);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            } else if(id == R.id.menu_add_issue_print_comp){
                app.setPrintTotal(false);
                if(adapter != null){
                    adapter.notifyDataSetChanged();
                }
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Rebuilt on each resume so lines added in ObroVoLineAddActivity appear on return. The
         * issue is re-read from the application rather than from the cached field.
         */
        @Override
        public void onResume(){
            app = (iReapApplication) getActivity().getApplication();
            ObroVo selectedIssue = app.getSelectedObroVo();
            if(selectedIssue != null){
                // An empty draft gets no adapter, leaving the list blank; otherwise a new adapter
                // wraps the current draft.
                if(selectedIssue.getLines().isEmpty()){
                    lineList.setAdapter(null);
                }else{
                    adapter = new ObroVoLineAdapter(this.getActivity(),app,selectedIssue);
                    lineList.setAdapter(adapter);
                }
                totalQtyText.setText(app.getQuantityFormat().format(selectedIssue.getTotalQuantity()));
                if(selectedIssue.getPartner() != null){
                    partnerText.setText(selectedIssue.getPartner().getName());
                }else{
                    partnerText.setText("");
                }
            }else{
                Log.e(this.getClass().getName(),"null gi object on gi add line activity");
            }
            super.onResume();
        }

        @Override
        public void onActivityResult(int requestCode, int returnCode, Intent intent){
            // if returning from supplier lookup activity
            if(requestCode == 1){
                if(returnCode == Activity.RESULT_OK){
                    // The partner id is read as an int and looked up through partnerDao. An
                    // unknown id leaves the partner unchanged.
                    Bundle bundle = intent.getExtras();
                    if(bundle != null){
                        if(bundle.containsKey("id")){
                            int id = bundle.getInt("id");
                            Partner p = database.partnerDao.findPartnerById(id);
                            if(p != null){
                                // The draft is read again from the application so the partner is
                                // set on the current selection.
                                issue = app.getSelectedObroVo();
                                if(issue != null){
                                    partnerText.setText(p.getName());
                                    issue.setPartner(p);
                                }
                            }
                        }
                    }
                }
            }
            super.onActivityResult(requestCode,returnCode,intent);
        }

        /**
         * Collects every line whose article stock is below the line quantity: stock 3 with
         * quantity 5 is listed, stock 5 with quantity 5 is not. With no such line the issue is
         * saved at once. Otherwise the negative-stock setting decides: "Warning" shows
         * PaymentTypeDialog with 1 and "Block" with 0, and saving then waits for
         * onPaymentTypeSelected; "Allow" saves directly; any other value leaves the draft unsaved.
         */
        public void validateStock(){
            List<LineItem> lineItems = new ArrayList<>();
            for(ObroVo.Line line : issue.getLines()){
                if(line.getArticle().getQuantity() < line.getQuantity()){
                    LineItem item = new LineItem(line);
                    lineItems.add(item);
                }
            }

            if(lineItems.size() > 0){
                if("Warning".equals(app.getNegativeStock())){
                    PaymentTypeDialog ptd = new PaymentTypeDialog(getActivity(),app,lineItems,1,this);
                    ptd.show();
                }

                if("Block".equals(app.getNegativeStock())){
                    PaymentTypeDialog ptd = new PaymentTypeDialog(getActivity(),app,lineItems,0,this);
                    ptd.show();
                }

                if("Allow".equals(app.getNegativeStock())){
                    // create a record
                    submitIssue();
                }

            }else{
                // create a record
                submitIssue();
            }
        }

        /**
         * Stores the draft and then makes a blank ObroVo the selection, so the saved object no
         * longer serves as the shared draft.
         */
        private void submitIssue(){
            AppDatabase database = AppDatabase.getInstance(ObroVoAddFragment.this.getActivity());
            database.goodsIssueDao.insert(issue);
            Toast.makeText(ObroVoAddFragment.this.getActivity(),getResources().getString(R.string.issue_successful_msg),Toast.LENGTH_SHORT).show();
            ObroVo newIssue = new ObroVo();
            app.setSelectedObroVo(newIssue);

            Intent intent = new Intent(ObroVoAddFragment.this.getActivity(),ObroVoActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing list screen in the
            // task, this one included, instead of stacking another list on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            Context context = getActivity();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            String key = "make_a_gi";
            // The "make_a_gi" flag in the default preferences makes the first-time event log only
            // once, as long as the flag stays stored.
            boolean actionDone = pref.getBoolean(key,false);
            if(!actionDone){
                analytics.logEvent("create_a_gi_the_first_time",null);
                editor.putBoolean(key,true);
                editor.apply();
            }
        }

        /**
         * Returns false quietly for a missing draft and, after showing a notice with its number,
         * for a draft with no lines; only true lets finishing go on.
         */
        public boolean hasLines() {
            if(issue == null){
                return false;
            }
            if(issue.getLines().isEmpty()){
                AlertDialog.Builder builder = new AlertDialog.Builder(ObroVoAddFragment.this.getActivity());
                builder.setTitle("GI NO: "+issue.getDocNum());
                builder.setMessage(getResources().getString(R.string.msg_one_line_gi));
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
//ValueListener and PaymentTypeListener
        @Override
        public void onValueChanged(int position, double value, String note) {
            if(issue != null){
                if(position < issue.getLines().size()){
                    ObroVo.Line line = issue.getLines().get(position);
                    line.setQuantity(value);
                    line.setNote(note);
                    issue.recalculate();
                    if(adapter != null)
                    adapter.notifyDataSetChanged();
                    totalQtyText.setText(app.getQuantityFormat().format(issue.getTotalQuantity()));
                }
            }
        }

        @Override
        public void onRangeChanged(int position, double start, double end, String note) {

        }

        @Override
        public void onPaymentTypeSelected(String type) {
            submitIssue();
        }
    }
}
