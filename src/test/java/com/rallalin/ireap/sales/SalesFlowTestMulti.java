package com.rallalin.ireap.sales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallalin.ireap.R;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.model.Sales;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 3 in the "Multi" line mode of a tablet: articles from the category tabs, a wholesale edit,
 * hold and resume from the buttons, then payment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class SalesFlowTestMulti extends SalesFlowTestBase {

    private void addFromTab(GridView grid, int position) {
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.btnAddToCart).performClick();
    }

    @Test
    public void categoryTabsAddLinesWholesaleEditHoldAndPay() {
        Article bread = article("B002");
        bread.setWholesalePrice(15);
        db.articleDao.updateArticle(bread);

        SalesAddActivity screen = startSale();
        assertNotNull(screen.getFragmentManager().findFragmentByTag("Multi"));
        ShadowLooper.idleMainLooper();
        Sales sale = app.getSelectedSales();

        GridView grid = screen.findViewById(R.id.article_grid);
        assertEquals(2, grid.getAdapter().getCount());
        addFromTab(grid, 0);
        addFromTab(grid, 0);
        addFromTab(grid, 1);
        assertEquals(2, sale.getLines().size());
        assertEquals(2, sale.getLines().get(0).getQuantity(), 0);
        assertEquals("40", ((TextView) screen.findViewById(R.id.textTotal)).getText().toString());

        // the Bread at the wholesale price of 15
        ListView lines = screen.findViewById(R.id.listSalesLines);
        clickRow(lines, 1);
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals(SalesLineDialog.class, editor.getClass());
        ((Spinner) editor.findViewById(R.id.price_type_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        type(editor, R.id.net_price, "15");
        editor.findViewById(R.id.add_to_cart_button).performClick();
        Sales.Line line = sale.getLines().get(1);
        assertEquals(1, line.getPricetype());
        assertEquals(15, line.getPrice(), 0);
        assertEquals(0, line.getDiscount(), 0);
        assertEquals(35, sale.getTotalAmount(), 0);

        // hold and resume from the buttons
        screen.findViewById(R.id.salesButtonHold).performClick();
        Dialog number = ShadowDialog.getLatestDialog();
        type(number, R.id.docnumberdialogtxtDocNumber, "T2");
        number.findViewById(R.id.docnumberdialogbtOK).performClick();
        assertTrue(sale.getLines().isEmpty());
        assertEquals(1, count("select count(*) from HOLD where docnum = 'T2'"));

        screen.findViewById(R.id.salesButtonHoldList).performClick();
        clickRow((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.holds_listView), 0);
        assertEquals(2, sale.getLines().size());
        assertEquals(35, sale.getTotalAmount(), 0);
        assertEquals(0, count("select count(*) from HOLD"));

        // the cash button opens the payment screen with its keyboard already up
        screen.findViewById(R.id.salesButtonCash).performClick();
        PayCashActivity pay = follow(screen, PayCashActivity.class);
        assertEquals(android.view.View.VISIBLE, pay.findViewById(R.id.keyboardview).getVisibility());
        pay.findViewById(R.id.saveCashButton).performClick();
        assertEquals(1, count("select count(*) from SALES where totalamount = 35"));
        assertEquals(4, article("B002").getQuantity(), 0);
    }
}
