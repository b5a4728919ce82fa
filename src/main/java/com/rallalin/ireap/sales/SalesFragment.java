/*
 * Runs the sales screen for the Sale held by the application: it adds lines from category tabs and
 * the item picker, edits or removes lines through dialogs, keeps the totals labels current and
 * starts the cash or card payment screens. The fields sales, lineAdapter and the total views are
 * shared by every callback, so onCreateView must run first to fill them. lineAdapter is created
 * lazily and rebuilt in onResume, and is null while the sale is empty. The hold button saves a
 * copy of the sale as a Hold under a number the user types and then clears the sale. Picking a
 * hold loads its lines back into the sale and deletes the hold.
 */
package com.rallalin.ireap.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.rallalin.ireap.ArticleSelectionListener;
import com.rallalin.ireap.CategoryPagerAdapter;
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
import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SalesFragment extends Fragment implements SalesLineListener, SalesDialogListener, ArticleSelectionListener,
        PasswordConfirmListener, PaymentTypeListener {

    private ViewPager pager;
    private SlidingTabLayout tabLayout;
    private CategoryPagerAdapter pagerAdapter;
    /**
     * Raw list of categories from categoryDao.findAll(), used both as tab titles and as the pages
     * of the pager adapter.
     */
    private List tabTitles;

    private iReapApplication app;
    private AppDatabase database;
    private Sales sales;
    /**
     * Line last tapped in the list; set by the item click listener and read later by onLineEntered
     * and onResult.
     */
    private Sales.Line selectedLine;

    private TextView dateText;
    private TextView docNumText;
    private TextView storeText;
    private TextView totalAmountText;
    private TextView totalQuantityText;
    private TextView emptyText;
    private ListView lineList;
    private SalesLinesAdapter lineAdapter;
    private TextView totalCostText;
    private LinearLayout costRow;
    private LinearLayout customerRow;
    private TextView partnerNameText;

    /**
     * Time of the last accepted row tap, used for the one-second debounce; it starts at 0, so the
     * first tap is always accepted.
     */
    private long lastClickTime;

    @Override
    public void onPaymentTypeSelected(String type) {

        if (PaymentTypeDialog.PAYMENT_CASH.equals(type)) {

            Intent intent = new Intent(getActivity(), PayCashActivity.class);
            startActivity(intent);
        }

        if (PaymentTypeDialog.PAYMENT_CARD.equals(type)) {

            Intent intent = new Intent(getActivity(), PayCardActivity.class);
            startActivity(intent);
        }
    }

    // retrieve selected article and add to the line
    @Override
    public void onArticleSelected(Article article) {

        // Looks for a line with the same article at its current effective price; -1 means none.
        // For example, picking an article twice at 5.00 gives one line with quantity 2, not two
        // lines.
        int index = sales.getIndexWithArticlePrice(article, article.getEffectivePrice());

        if (index == -1) {
            // A new line starts with quantity 1, the effective price, zero discount and an empty
            // note.
            sales.addLine(article, 1, article.getEffectivePrice(), 0, "");
        } else {
            Sales.Line salesLine = sales.getLines().get(index);
            salesLine.setQuantity(salesLine.getQuantity() + 1);
            sales.recalculate();
        }

        // The adapter is null while the sale was empty at onResume, so the first added line
        // creates it and later additions only refresh it.
        if (lineAdapter == null) {
            lineAdapter = new SalesLinesAdapter(getActivity(), app, sales);

            // The extra row per line follows the print-barcode setting, as the cost row does.
            if (app.isPrintBarcode()) {
                lineAdapter.setShowExtraRow(true);
            } else {
                lineAdapter.setShowExtraRow(false);
            }

            lineList.setAdapter(lineAdapter);
        } else {
            lineAdapter.notifyDataSetChanged();
        }

        totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
        totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
        totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));
    }

    @Override
    public void onNumberEntered(String docNo) {

        Hold hold = new Hold();
        hold.setDocNum(docNo);
        hold.setDocDate(sales.getDocDate());
        hold.setCreateTime(new Date());
        hold.setType(sales.getType());
        hold.setNote(sales.getNote());
        hold.setTotalQuantity(sales.getTotalQuantity());
        hold.setGrossAmount(sales.getGrossAmount());
        hold.setNetAmount(sales.getNetAmount());
        hold.setTotalAmount(sales.getTotalAmount());
        hold.setTax(sales.getTax());
        hold.setPartner(sales.getPartner());

        // Each sales line is wrapped in a Hold.Line linked to the new hold, so the hold carries
        // its own copy of the lines.
        for (int i = 0; i < sales.getLines().size(); i++) {
            Sales.Line line = sales.getLines().get(i);
            Hold.Line holdLine = new Hold.Line(hold, line);
            hold.getLines().add(holdLine);
        }

        // Totals are recalculated after all lines are copied so the hold's figures match its
        // lines.
        hold.recalculate();

        try {
            database.holdRepository.save(hold);

            // The sale is cleared only after save returns, so a failed save leaves the sale as it
            // was for another try.
            sales.setPartner(null);
            sales.getLines().clear();
            sales.recalculate();

            lineAdapter.notifyDataSetChanged();

            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            // Resets the customer label to the whole-sales text to match the null partner.
            partnerNameText.setText(R.string.whole_sales);

            // Confirms the save with a toast that includes the hold's document number.
            String message = getResources().getString(R.string.label_hold_saved, hold.getDocNum());
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

        } catch (Exception e) {

            Log.e(getClass().getSimpleName(), "failed saving hold for sales no " + sales.getDocNum(), e);

            Toast.makeText(getActivity(), "failed saving hold no " + sales.getDocNum(), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onHoldPicked(String docNo) {

        // Looks up the hold by the sale's document date and the chosen number; if none is found
        // the sale is left unchanged.
        Hold hold = database.holdRepository.findByDocNumAndDate(sales.getDocDate(), docNo);

        if (hold != null) {

            // The current lines are replaced, not merged, by the hold's lines.
            sales.getLines().clear();

            for (int i = 0; i < hold.getLines().size(); i++) {
                Hold.Line holdLine = hold.getLines().get(i);
                Sales.Line salesLine = new Sales.Line(holdLine);
                sales.addLine(salesLine);
            }

            if (lineAdapter == null) {
                lineAdapter = new SalesLinesAdapter(getActivity(), app, sales);
                lineAdapter.setShowExtraRow(app.isPrintBarcode());
                lineList.setAdapter(lineAdapter);
            } else {
                lineAdapter.notifyDataSetChanged();
            }

            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));

            // The hold's partner replaces the sale's partner even when it is null, and a null
            // partner shows the whole-sales text.
            Partner partner = hold.getPartner();
            sales.setPartner(partner);

            if (partner != null) {
                partnerNameText.setText(partner.getName());
            } else {
                partnerNameText.setText(R.string.whole_sales);
            }

            // Deleting the hold once it is loaded keeps it from being picked again.
            database.holdRepository.deleteHold(hold);
        }
    }

    @Override
    public void onLineEntered(double price, double quantity, int priceType, String remark) {


        if (selectedLine != null) {
            selectedLine.setQuantity(quantity);
            // The list price follows the chosen price type: 0 is the normal price, any other
            // value the wholesale price.
            double listPrice = priceType == 0 ? selectedLine.getArticle().getNormalPrice() : selectedLine.getArticle().getWholesalePrice();
            selectedLine.setPrice(listPrice);
            // The discount is stored for the whole line: (list price minus entered price) times
            // quantity. For example, list 10, entered 8, quantity 3 gives price 10 and discount 6;
            // an entered price above list gives a negative discount.
            double unitDiscount = listPrice - price;
            selectedLine.setDiscount(unitDiscount * quantity);
            selectedLine.setNote(remark);
            selectedLine.setPricetype(priceType);

            lineAdapter.notifyDataSetChanged();
            // Recalculation runs after the line's fields are set so the totals below include the
            // edit.
            sales.recalculate();

            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
            totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));
        }

    }

    @Override
    public void onArticlePicked(Article article) {
        int index = sales.getIndexWithArticlePrice(article, article.getEffectivePrice());

        if (index == -1) {
            sales.addLine(article, 1, article.getEffectivePrice(), 0, "");
        } else {
            Sales.Line salesLine = sales.getLines().get(index);
            salesLine.setQuantity(salesLine.getQuantity() + 1);
            sales.recalculate();
        }

        if (lineAdapter == null) {
            lineAdapter = new SalesLinesAdapter(getActivity(), app, sales);
            lineAdapter.setShowExtraRow(app.isPrintBarcode());
            lineList.setAdapter(lineAdapter);
        } else {
            lineAdapter.notifyDataSetChanged();
        }

        totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
        totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
        totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the customer lookup started from customerRow.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    if (bundle.containsKey("id")) {
                        // The picked partner comes back as an int extra "id" and is loaded through
                        // partnerDao; a missing partner leaves the sale unchanged.
                        int partnerId = bundle.getInt("id");
                        Partner partner = database.partnerDao.findPartnerById(partnerId);
                        if (partner != null) {
                            // Re-reads the sale from the application before setting the partner,
                            // so the field and the label follow the application's current sale.
                            sales = app.getSelectedSales();
                            if (sales != null) {
                                sales.setPartner(partner);
                                partnerNameText.setText(partner.getName());
                            }
                        }
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sales, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_sales_2, container, false);

        // Needed so the fragment's options menu is created and its item selections reach
        // onOptionsItemSelected.
        setHasOptionsMenu(true);

        app = (iReapApplication) getActivity().getApplication();
        database = AppDatabase.getInstance(getActivity());

        tabTitles = database.categoryDao.findAll();
        pager = (ViewPager) v.findViewById(R.id.fragmentSales2Pager);
        // This fragment is passed to the pager adapter as the listener for article selection in
        // the category pages.
        pagerAdapter = new CategoryPagerAdapter(getFragmentManager(), tabTitles, this);
        pager.setAdapter(pagerAdapter);

        tabLayout = (SlidingTabLayout) v.findViewById(R.id.fragmentSales2Tab);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setViewPager(pager);

        dateText = (TextView) v.findViewById(R.id.texDate);
        docNumText = (TextView) v.findViewById(R.id.textDocNum);
        storeText = (TextView) v.findViewById(R.id.textStore);
        totalAmountText = (TextView) v.findViewById(R.id.textTotal);
        totalQuantityText = (TextView) v.findViewById(R.id.textQuantityTotal);
        emptyText = (TextView) v.findViewById(R.id.emptyText);
        totalCostText = (TextView) v.findViewById(R.id.textCostTotal);
        costRow = v.findViewById(R.id.tableRowCost);
        customerRow = v.findViewById(R.id.customerRow);
        partnerNameText = v.findViewById(R.id.customerText);

        // If the application holds no sale, the view returns here with only the header views found
        // and no list or button listeners set.
        sales = app.getSelectedSales();

        if (sales == null) {
            Log.e(getClass().getName(), "Undefined sales object stored in application");
            return v;
        }

        dateText.setText(app.getDateFormat().format(sales.getDocDate()));
        docNumText.setText(sales.getDocNum());
        storeText.setText(app.getCurrency());
        totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
        totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
        totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));

        lineList = (ListView) v.findViewById(R.id.listSalesLines);
        // Rows are not focusable so a tap reaches the list's click listener, and single choice
        // mode keeps one row marked at a time.
        lineList.setItemsCanFocus(false);
        lineList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lineList.setEmptyView(emptyText);
        lineList.setLongClickable(true);
        lineList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                long clickTime = System.currentTimeMillis();

                // ignore clicks that follow the previous one within a second
                if (clickTime - lastClickTime > 1000) {

                    lastClickTime = clickTime;

                    // The tapped position is used directly as an index into the sale's lines.
                    selectedLine = sales.getLines().get(position);

                    // With no discount password set, the line dialog opens at once with editing
                    // allowed (true). Otherwise a password dialog opens first, and its result
                    // comes back to onResult.
                    if (app.getDiscountPassword().isEmpty()) {
                        app.setSyncEnabled(true);

                        SalesLineDialog dialog = new SalesLineDialog(getActivity(), app, selectedLine, true, SalesFragment.this);
                        dialog.show();
                    } else {
                        PasswordConfirmDialog dialog = new PasswordConfirmDialog(getActivity(), app, SalesFragment.this);
                        dialog.show();
                    }
                }else {
                    Log.i("SalesTabletFragment", "Too fast!");
                }
            }
        });

        lineList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Long-press asks before removing the line; the final position is the one captured
                // when the press happened.
                final Sales.Line line = sales.getLines().get(position);
                Log.v(getClass().getName(), "deleting sales line: " + line.getLineNo());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Sales Line No " + line.getLineNo());
                builder.setMessage("Remove " + line.getArticle().getDescription() + "?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sales.removeLine(position);

                        lineAdapter.notifyDataSetChanged();

                        totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
                        totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
                        totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                Dialog dialog = builder.create();
                dialog.show();

                // Returning true consumes the long press, so the short-click listener does not
                // also fire.
                return true;
            }
        });

        Button payCashButton = (Button) v.findViewById(R.id.salesButtonCash);
        payCashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty or missing line list shows a toast and starts no payment.
                if (sales.getLines() == null || sales.getLines().isEmpty()) {
                    String message = getResources().getText(R.string.invalid_field_sales).toString();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                } else {

                    List<LineItem> lines = new ArrayList<>();

                    // Collects stock-tracked lines whose quantity exceeds the article's stock; for
                    // example, stock 2 and a line quantity of 3 adds that line.
                    for (Sales.Line line : sales.getLines()) {
                        if (!line.getArticle().isNonStock()) {
                            if (line.getArticle().getQuantity() < line.getQuantity()) {
                                lines.add(new LineItem(line));
                            }
                        }
                    }

                    if (lines.size() > 0) {

                        // With shortages, the negative-stock setting decides: "Warning" opens the
                        // payment dialog with 1 and "Block" with 0, while "Allow" goes straight to
                        // cash payment. Any other value does nothing.
                        if ("Warning".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, lines,
                                    1, PaymentTypeDialog.PAYMENT_CASH, SalesFragment.this);
                            dialog.show();
                        }

                        if ("Block".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, lines,
                                    0, PaymentTypeDialog.PAYMENT_CASH, SalesFragment.this);
                            dialog.show();
                        }

                        if ("Allow".equals(app.getNegativeStock())) {
                            onPaymentTypeSelected(PaymentTypeDialog.PAYMENT_CASH);
                        }

                    } else {
                        // With no shortages, cash payment starts without a dialog.
                        onPaymentTypeSelected(PaymentTypeDialog.PAYMENT_CASH);
                    }

                }
            }
        });

        Button payCardButton = (Button)v.findViewById(R.id.salesButtonCard);
        payCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same checks as the cash button, but the card type is passed to the dialog and to
                // onPaymentTypeSelected.
                if (sales.getLines() == null || sales.getLines().isEmpty()) {
                    String message = getResources().getText(R.string.invalid_field_sales).toString();
                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                } else {

                    List<LineItem> lines = new ArrayList<>();

                    for (Sales.Line line : sales.getLines()) {
                        if (!line.getArticle().isNonStock()) {
                            if (line.getArticle().getQuantity() < line.getQuantity()) {
                                lines.add(new LineItem(line));
                            }
                        }
                    }

                    if (lines.size() > 0) {

                        if ("Warning".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, lines,
                                    1, PaymentTypeDialog.PAYMENT_CARD, SalesFragment.this);
                            dialog.show();
                        }

                        if ("Block".equals(app.getNegativeStock())) {
                            PaymentTypeDialog dialog = new PaymentTypeDialog(getActivity(), app, lines,
                                    0, PaymentTypeDialog.PAYMENT_CARD, SalesFragment.this);
                            dialog.show();
                        }

                        if ("Allow".equals(app.getNegativeStock())) {
                            onPaymentTypeSelected(PaymentTypeDialog.PAYMENT_CARD);
                        }

                    } else {
                        onPaymentTypeSelected(PaymentTypeDialog.PAYMENT_CARD);
                    }
                }
            }
        });

        Button cancelSaleButton = (Button)v.findViewById(R.id.salesButtonCancel);
        cancelSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation is shown only when there is something to clear: lines or a
                // chosen partner.
                if ((sales.getLines() != null && !sales.getLines().isEmpty()) || sales.getPartner() != null) {
                    clearSale();
                }
            }
        });

        Button holdButton = (Button)v.findViewById(R.id.salesButtonHold);
        holdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                    // Holding needs at least one line; the typed number comes back through
                    // onNumberEntered.
                    if (sales.getLines().isEmpty()) {
                        Toast.makeText(getActivity(), R.string.invalid_lines, Toast.LENGTH_SHORT).show();
                    } else {
                        sales.getDocNum();
                        DocNumberDialog dialog = new DocNumberDialog(getActivity(), sales.getDocDate(), SalesFragment.this);
                        dialog.show();
                    }
            }
        });

        Button pickHoldButton = (Button)v.findViewById(R.id.salesButtonHoldList);
        pickHoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Lists holds for the application's start date, while onHoldPicked looks them
                    // up by the sale's document date.
                    List<Hold> holds = database.holdRepository.listByDate(app.getStartDate());
                    HoldPickerDialog dialog = new HoldPickerDialog(getActivity(), app, holds, SalesFragment.this);
                    dialog.show();
            }
        });

        Button addItemButton = (Button) v.findViewById(R.id.salesButtonItemAdd);
        addItemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ItemPickerDialog dialog = new ItemPickerDialog(getActivity(), app, SalesFragment.this);
                dialog.show();

            }
        });

        // Opens the customer list in lookup mode; the choice returns to onActivityResult with
        // request code 1.
        customerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CustomerActivity.class);
                intent.putExtra("lookup", true);
                startActivityForResult(intent, 1);
            }
        });

        if (app.isPrintBarcode()) {
            costRow.setVisibility(View.VISIBLE);
        } else {
            costRow.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Each barcode menu item stores the setting in the application and shows or hides both the
        // cost row and the adapter's extra row; the adapter may still be null.
        if (id == R.id.menuSalesBarcodeYes) {
            app.setPrintBarcode(true);
            costRow.setVisibility(View.VISIBLE);

            if (lineAdapter != null) {
                lineAdapter.setShowExtraRow(true);
                lineAdapter.notifyDataSetChanged();
            }

        } else if (id == R.id.menuSalesBarcodeNo) {
            app.setPrintBarcode(false);
            costRow.setVisibility(View.GONE);

            if (lineAdapter != null) {
                lineAdapter.setShowExtraRow(false);
                lineAdapter.notifyDataSetChanged();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {

        // The adapter is rebuilt on every resume, so lines and totals are re-read from the sale
        // after returning from another screen.
        if (sales == null) {
            Log.e(getClass().getName(), "null sales object on sales add line activity");
        } else {
            // With no lines the adapter is set to null, so the list shows emptyText and the next
            // added line creates a fresh adapter.
            if (sales.getLines().isEmpty()) {
                lineAdapter = null;
                lineList.setAdapter(lineAdapter);
            } else {
                lineAdapter = new SalesLinesAdapter(getActivity(), app, sales);

                if (app.isPrintBarcode()) {
                    lineAdapter.setShowExtraRow(true);
                } else {
                    lineAdapter.setShowExtraRow(false);
                }

                lineList.setAdapter(lineAdapter);
            }

            totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));
            totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
        }

        super.onResume();
    }

    public void clearSale() {
        // On OK, the partner is always cleared, but lines and totals are reset only when there are
        // lines; Cancel does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.menu_clear_sale);
        builder.setMessage(R.string.clear_sales);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sales.setPartner(null);
                partnerNameText.setText(R.string.whole_sales);

                if (sales.getLines() != null && !sales.getLines().isEmpty()) {
                    sales.getLines().clear();
                    sales.recalculate();

                    // The adapter is not null here, because the sale had lines when the fragment
                    // resumed or gained them through a callback that created it.
                    lineAdapter.notifyDataSetChanged();

                    totalAmountText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
                    totalCostText.setText(app.getAmountFormat().format(sales.getTotalCost()));
                    totalQuantityText.setText(app.getQuantityFormat().format(sales.getTotalQuantity()));
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onResult(boolean valid, String tag) {
        SalesLineDialog salesLineDialog = new SalesLineDialog(getActivity(), app, selectedLine, valid, SalesFragment.this);
        salesLineDialog.show();
    }
}
