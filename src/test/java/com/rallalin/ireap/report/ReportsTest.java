/*
 * Runs each report screen under Robolectric the way a user would. openReport taps a position in
 * ReportActivity, the form fields are typed, search is clicked, and next builds the screen that
 * was started. Each test checks the figures on the result screen, the CSV that the export menu
 * hands to the share chooser, and the drill-down from a row to a per-day or detail list and on to
 * the document view. Before every test, setUp resets the database, clears FileProvider's cached
 * roots and fills in ReportsTestData's documents; tearDown resets the database again.
 */
package com.rallalin.ireap.report;

import static com.rallalin.ireap.report.ReportsTestData.D1;
import static com.rallalin.ireap.report.ReportsTestData.D2;
import static com.rallalin.ireap.report.ReportsTestData.D3;
import static com.rallalin.ireap.report.ReportsTestData.click;
import static com.rallalin.ireap.report.ReportsTestData.export;
import static com.rallalin.ireap.report.ReportsTestData.next;
import static com.rallalin.ireap.report.ReportsTestData.openReport;
import static com.rallalin.ireap.report.ReportsTestData.openView;
import static com.rallalin.ireap.report.ReportsTestData.row;
import static com.rallalin.ireap.report.ReportsTestData.rows;
import static com.rallalin.ireap.report.ReportsTestData.tapRow;
import static com.rallalin.ireap.report.ReportsTestData.text;
import static com.rallalin.ireap.report.ReportsTestData.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import com.rallalin.ireap.AppDatabase;
import com.rallalin.ireap.CoreTestDatabase;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.issue.ObroVoViewActivity;
import com.rallalin.ireap.model.Article;
import com.rallalin.ireap.receipt.GoodReceiptViewActivity;
import com.rallalin.ireap.sales.SalesViewActivity;
import com.rallalin.ireap.view.PieChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Each report run from ReportActivity as a user would, on the documents of ReportsTestData:
 * figures on screen, the CSV handed to the share chooser, and the drill-down to the document view.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * The running Robolectric application, cast so the tests can read the document it holds as
     * selected after a drill-down, through getSelectedSales and the like.
     */
    private iReapApplication app;

    @Before
    public void setUp() throws Exception {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        // The database is wiped before ReportsTestData fills it, so every test sees exactly the
        // documents listed there, whatever an earlier test left behind.
        CoreTestDatabase.reset();
        // FileProvider keeps each authority's roots for the process; every test has its own cache folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // This relies on the reset above: create asserts that stock ends at 6 Coffee and 3 Bread,
        // which holds only when it starts from an empty database.
        ReportsTestData.create(AppDatabase.getInstance(app));
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /**
     * Fills a from/to pair of date fields with yyyy-MM-dd text. Each report form uses its own
     * field ids, so the ids are passed in.
     */
    private static void range(Activity form, int fromId, int toId, String from, String to) {
        type(form, fromId, from);
        type(form, toId, to);
    }

    @Test
    public void dailySales() throws Exception {
        // Position 0 of the report list opens the daily sales form, and this test also checks the
        // class it gets.
        Activity form = openReport(0);
        assertTrue(form instanceof ReportDailySales);
        RadioButton chart = form.findViewById(R.id.report_daily_sales_barchart);
        chart.performClick();
        // A range from 2024-02-01 to 2024-03-06 is longer than the bar chart accepts, so the form
        // shows the chart_too_many_days toast and starts nothing.
        range(form, R.id.report_daily_purchase_result_from_date, R.id.report_daily_purchase_result_to_date, "2024-02-01", D3);
        click(form, R.id.report_daily_purchase_result_search_button);
        assertEquals(app.getString(R.string.chart_too_many_days), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());

        // Only the start date changes; the bar-chart choice and the end date stay as set.
        type(form, R.id.report_daily_purchase_result_from_date, D1);
        click(form, R.id.report_daily_purchase_result_search_button);
        // Each point is one day's sales: 2024-03-04 has SA001 at 2×10 + 1×5 = 25, and 2024-03-05
        // has SA002's 10 plus SA003's 15 = 25.
        assertChart(next(form), R.id.report_daily_sales_chart_view, "barfull.html",
                "{x: '2024-03-04', y: 25.0},\n{x: '2024-03-05', y: 25.0}\n");

        // Switching the same form to the table choice gives a list screen instead of the chart
        // page.
        form.findViewById(R.id.report_daily_sales_table).performClick();
        click(form, R.id.report_daily_purchase_result_search_button);
        Activity result = next(form);
        assertEquals("IDR 50", shown(result, R.id.total));
        // There is one row per day with sales; 2024-03-06 has only a receipt and an issue, so it
        // gets no row.
        assertEquals(2, rows(result));
        View day2 = listRow(result, 1);
        assertEquals(D2, text(day2, R.id.daily_sales_date));
        // SA002 and SA003 both fall on 2024-03-05.
        assertEquals("(2 trx)", text(day2, R.id.daily_sales_trans));
        assertEquals("25", text(day2, R.id.daily_sales_amount));
        // The quantities 3.0 and 4.0 come from 2+1 and 1+3 items, and numbers are written with one
        // decimal place.
        assertEquals(Arrays.asList("Date,TotalAmount,TotalQuantity,NumOfTransaction",
                "2024-03-04,25.0,3.0,1", "2024-03-05,25.0,4.0,2"),
                export(result, R.id.menu_export, "salesreport.csv"));

        // Tapping row 1, the day 2024-03-05, opens the per-day list of its sales.
        tapRow(result, android.R.id.list, 1);
        Activity perDay = next(result);
        assertEquals("IDR 25", shown(perDay, R.id.datetotal));
        assertEquals(2, rows(perDay));
        List<String> csv = export(perDay, R.id.menu_export_perday, "salesreportperday.csv");
        // The CSV is a header plus one line for each of SA002's and SA003's single lines. Their
        // order is not asserted, so only membership is checked.
        assertEquals(3, csv.size());
        assertTrue(csv.contains("2024-03-05,SA002,1,C1,Coffee,1.0,10.0,0.0,0.0,10.0,,Bob"));
        // The check that follows requires row 0 to be SA002.
        tapRow(perDay, android.R.id.list, 0);
        assertSaleView(perDay, "REPORT", "SA002");
    }

    @Test
    public void salesByCategory() throws Exception {
        Activity form = openReport(1);
        range(form, R.id.from_date_input, R.id.to_date_input, D1, D3);
        click(form, R.id.search_button);
        Activity result = next(form);
        // The pie chart is added at run time as the first child of the piechart container.
        LinearLayout pie = result.findViewById(R.id.piechart);
        assertTrue(pie.getChildAt(0) instanceof PieChartView);
        assertEquals("Drinks", text(listRow(result, 0), R.id.salescat_name));
        // Drinks is 3 Coffee at 10 = 30 of the 50 sold, so 60 %; Food is 4 Bread at 5 = 20, so 40
        // %.
        assertEquals("(60 %)", text(listRow(result, 0), R.id.salescat_percent));
        assertEquals("(40 %)", text(listRow(result, 1), R.id.salescat_percent));
        assertEquals(Arrays.asList("CategoryName,Quantity,Amount", "Drinks,3.0,30.0", "Food,4.0,20.0"),
                export(result, R.id.EXPORT, "salesreportbycat.csv"));

        // Drinks drills down to its items, and since only Coffee is in Drinks there is one row.
        tapRow(result, android.R.id.list, 0);
        Activity items = next(result);
        assertEquals(1, rows(items));
        assertEquals(Arrays.asList("CategoryName,ItemCode,Description,Quantity,Amount", "Drinks,C1,Coffee,3.0,30.0"),
                export(items, R.id.send_button, "salesreportbycatperitem.csv"));
    }

    @Test
    public void dailyPayment() throws Exception {
        Activity form = openReport(2);
        range(form, R.id.fromDate, R.id.toDate, D1, D3);
        click(form, R.id.searchButton);
        Activity result = next(form);
        assertEquals("IDR 50", shown(result, R.id.total));
        View day2 = listRow(result, 1);
        // 2024-03-05 splits by payment type: SA003 paid 15 in cash and SA002 paid 10 by card.
        assertEquals("15", text(day2, R.id.payment_cash));
        assertEquals("10", text(day2, R.id.payment_card));
        assertEquals("25", text(day2, R.id.payment_total));
        assertEquals(Arrays.asList("Date,CashAmount,CardAmount,TotalAmount,NumOfTransaction",
                "2024-03-04,25.0,0.0,25.0,1", "2024-03-05,15.0,10.0,25.0,2"),
                export(result, R.id.action_export_payment, "paymentreport.csv"));

        tapRow(result, android.R.id.list, 1);
        Activity perDay = next(result);
        List<String> csv = export(perDay, R.id.toolbar_email_icon, "paymentreportperday.csv");
        // The per-day CSV has one line per payment, in an order the test does not fix.
        assertEquals("Date,DocNum,Type,Total", csv.get(0));
        assertTrue(csv.containsAll(Arrays.asList("2024-03-05,SA002,CARD,10.0", "2024-03-05,SA003,CASH,15.0")));
        tapRow(perDay, android.R.id.list, 0);
        assertSaleView(perDay, "REPORT", "SA002");
    }

    @Test
    public void topSales() throws Exception {
        Activity form = openReport(3);
        range(form, R.id.from_date_edit, R.id.to_date_edit, D1, D3);
        ((RadioButton) form.findViewById(R.id.sum_amount_radio)).performClick();
        // An empty top count puts an error on the field, and no result screen starts.
        type(form, R.id.top_count_edit, "");
        click(form, R.id.search_button);
        assertNotNull(((EditText) form.findViewById(R.id.top_count_edit)).getError());
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());

        // Top 1 by amount gives Coffee with 30, and the rest grouped as OTHERS with 20, each shown
        // with its share of 50.
        type(form, R.id.top_count_edit, "1");
        click(form, R.id.search_button);
        Activity result = next(form);
        assertEquals(2, rows(result));
        assertEquals("C1", text(listRow(result, 0), R.id.topsales_itemcode));
        assertEquals("IDR 30 (60 %)", text(listRow(result, 0), R.id.topsales_value));
        assertEquals("OTHERS", text(listRow(result, 1), R.id.topsales_itemcode));
        assertEquals("IDR 20 (40 %)", text(listRow(result, 1), R.id.topsales_value));
    }

    @Test
    public void inventory() throws Exception {
        // The comma in the new description makes the CSV writer quote that field, which the last
        // assertion checks.
        Article bread = AppDatabase.getInstance(app).articleDao.findArticleByItemCode("B1");
        bread.setDescription("Bread, white");
        AppDatabase.getInstance(app).articleDao.updateArticle(bread);
        Activity form = openReport(4);
        ((CheckBox) form.findViewById(R.id.ischeck)).setChecked(true);
        // With the quantity filter ticked and 5 as the limit, Bread at 3 is listed and Coffee at 6
        // is not.
        type(form, R.id.lessqty, "5");
        // The category spinner offers three entries, while the data holds two categories.
        assertEquals(3, ((Spinner) form.findViewById(R.id.category)).getCount());
        click(form, R.id.searchbtn);
        Activity result = next(form);
        assertEquals(1, rows(result));
        // Total cost is 3 Bread × cost 3 = 9, and the total quantity is 3.
        assertEquals("IDR 9", shown(result, R.id.inventory_totalcost));
        assertEquals("3", shown(result, R.id.inventory_totalquantity));
        List<String> csv = export(result, R.id.action_send_data, "inventoryreport.csv");
        assertEquals("PrintedDate,ItemCode,Description,Price,Cost,Quantity", csv.get(0));
        assertEquals(2, csv.size());
        // The printed date at the start of the line varies from run to run, so only the end of the
        // line is matched.
        assertTrue(csv.get(1), csv.get(1).endsWith(",B1,\"Bread, white\",5.0,3.0,3.0"));
    }

    @Test
    public void stockTransactions() throws Exception {
        Activity form = openReport(5);
        // X9 is not an article code, so the field gets an error and nothing starts.
        type(form, R.id.item_code_edit, "X9");
        range(form, R.id.trans_from_date_edit, R.id.trans_to_date_edit, D2, D3);
        click(form, R.id.view_button);
        assertNotNull(((EditText) form.findViewById(R.id.item_code_edit)).getError());
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());

        type(form, R.id.item_code_edit, "C1");
        click(form, R.id.view_button);
        Activity result = next(form);
        assertEquals("Coffee", shown(result, R.id.trxresult_description));
        // Coffee before 2024-03-05 is 10 received in GR001 less 2 sold in SA001 = 8. By 2024-03-06
        // it is 8 less 1 sold in SA002 and 1 issued in GI001 = 6.
        assertEquals("8", shown(result, R.id.trxresult_broughtforward));
        assertEquals("6", shown(result, R.id.trxresult_carryforward));
        assertEquals(2, rows(result));
        // The test does not rely on the order of the two rows, GI001 and SA002, so it finds the
        // issue row and uses the other row for the sale.
        int issue = "ISSUE".equals(text(listRow(result, 0), R.id.trans_type)) ? 0 : 1;
        assertEquals("GI001", text(listRow(result, issue), R.id.trans_docnum));
        assertEquals("-1", text(listRow(result, issue), R.id.trans_quantity));

        tapRow(result, android.R.id.list, issue);
        // An issue row opens the issue view and a sale row opens the sale view, both with origin
        // TRXREPORT.
        assertView(result, ObroVoViewActivity.class, "TRXREPORT", "GI001");
        assertEquals("GI001", app.getSelectedObroVo().getDocNum());
        tapRow(result, android.R.id.list, 1 - issue);
        assertSaleView(result, "TRXREPORT", "SA002");
    }

    @Test
    public void profit() throws Exception {
        Activity form = openReport(6);
        range(form, R.id.profitReport_fromDate, R.id.profitReport_toDate, D1, D3);
        click(form, R.id.searchDateButton);
        Activity result = next(form);
        // Profit over both days is (25 − 15) + (25 − 15) = 20.
        assertEquals("IDR 20", shown(result, R.id.total_label));
        View day1 = listRow(result, 0);
        assertEquals("IDR 25", text(day1, R.id.profit_amount));
        // Cost on 2024-03-04 is 2 Coffee × 6 + 1 Bread × 3 = 15; the profit of 10 is 40 % of 25.
        assertEquals("IDR 15", text(day1, R.id.profit_cost));
        assertEquals("IDR 10", text(day1, R.id.profit_value));
        assertEquals("40 %", text(day1, R.id.profit_percent));
        assertEquals(Arrays.asList("Date,TotalAmount,NetAmount,TotalCost,Profit,NumOfTransaction",
                "2024-03-04,25.0,25.0,15.0,10.0,1", "2024-03-05,25.0,25.0,15.0,10.0,2"),
                export(result, R.id.SEND, "profitreport.csv"));

        tapRow(result, android.R.id.list, 0);
        Activity perDay = next(result);
        assertEquals("IDR 10", shown(perDay, R.id.tv_total_report));
        // The CSV is a header plus SA001's two lines.
        assertEquals(3, export(perDay, R.id.action_sendreport, "profitreportperday.csv").size());
        tapRow(perDay, android.R.id.list, 0);
        assertSaleView(perDay, "PROFITREPORT", "SA001");
    }

    @Test
    public void profitChart() throws Exception {
        Activity form = openReport(7);
        // This range is too long for the line chart, so the max_days toast appears and no screen
        // starts.
        range(form, R.id.fromDate, R.id.toDate, "2024-02-01", D3);
        click(form, R.id.btn_view);
        assertEquals(app.getString(R.string.max_days), ShadowToast.getTextOfLatestToast());
        assertNull(Shadows.shadowOf(form).getNextStartedActivity());

        type(form, R.id.fromDate, D1);
        click(form, R.id.btn_view);
        Activity result = next(form);
        // These are the sums over both days: amount 50, cost 30, profit 20.
        assertEquals("IDR 50", shown(result, R.id.tv_total));
        assertEquals("IDR 30", shown(result, R.id.tv_cost));
        assertEquals("IDR 20", shown(result, R.id.tv_profit));
        assertChart(result, R.id.webvprofiteport, "profitlinefull.html",
                "{y: '2024-03-04', a: 25.0, b: 15.0},\n{y: '2024-03-05', a: 25.0, b: 15.0}\n");
    }

    @Test
    public void dailyPurchase() throws Exception {
        Activity form = openReport(8);
        range(form, R.id.fromDate, R.id.toDate, D1, D3);
        ((Spinner) form.findViewById(R.id.partnerSpinner)).setSelection(1);
        click(form, R.id.searchButton);
        Activity result = next(form);
        assertEquals("Supplier One", shown(result, R.id.partnerNameView));
        // GR001 costs 10 × 6 = 60 and GR003 costs 4 × 3 = 12; GR002 belongs to Supplier Two and is
        // left out.
        assertEquals("IDR 72", shown(result, R.id.totalCostView));
        View day1 = listRow(result, 0);
        assertEquals("60", text(day1, R.id.daily_detail_cost));
        assertEquals(Arrays.asList("Date,TotalAmount,TotalPurchase,TotalQuantity,NumOfTransaction",
                "2024-03-04,100.0,60.0,10.0,1", "2024-03-06,20.0,12.0,4.0,1"),
                export(result, R.id.action_email, "purchasereport.csv"));

        tapRow(result, android.R.id.list, 0);
        Activity perDay = next(result);
        assertEquals(1, rows(perDay));
        assertEquals(Arrays.asList("Date,DocNum,No,ItemCode,Description,Quantity,SellingPrice,PurchasePrice,Supplier",
                "2024-03-04,GR001,1,C1,Coffee,10.0,10.0,6.0,Supplier One"),
                export(perDay, R.id.report_daily_purchase_result_per_day_mail_menu, "purchasereportperday.csv"));
        tapRow(perDay, android.R.id.list, 0);
        assertView(perDay, GoodReceiptViewActivity.class, "REPORT", "GR001");
        assertEquals("GR001", app.getSelectedGoodReceipt().getDocNum());

        ((Spinner) form.findViewById(R.id.partnerSpinner)).setSelection(0);
        type(form, R.id.itemCode, "B1");
        click(form, R.id.searchButton);
        Activity perItem = next(form);
        assertEquals(2, rows(perItem));
        // 5 Bread × 3 + 4 Bread × 3 = 27.
        assertEquals("IDR 27", shown(perItem, R.id.totalCostView));
        assertEquals(Arrays.asList("DocNum,Date,ItemCode,Description,Quantity,Cost", "GR002,2024-03-04,B1,Bread,5.0,15.0",
                "GR003,2024-03-06,B1,Bread,4.0,12.0"), export(perItem, R.id.action_email, "purchasereport.csv"));
    }

    @Test
    public void dailyIssue() throws Exception {
        Activity form = openReport(9);
        range(form, R.id.txtFromDate, R.id.txtToDate, D1, D3);
        click(form, R.id.btnSearch);
        Activity result = next(form);
        assertEquals(2, rows(result));
        // GI002 on 2024-03-06 issues 2 Bread.
        assertEquals("2", text(listRow(result, 1), R.id.daily_detail_quantity));
        assertEquals(Arrays.asList("Date,TotalAmount,TotalQuantity,NumOfTransaction",
                "2024-03-05,10.0,1.0,1", "2024-03-06,10.0,2.0,1"),
                export(result, R.id.action_sendto, "issuereport.csv"));

        tapRow(result, android.R.id.list, 0);
        Activity perDay = next(result);
        List<String> csv = export(perDay, R.id.action_export_issue, "issuereportperday.csv");
        assertEquals(2, csv.size());
        // Only the start of the line is matched; its tail is not fixed by the test.
        assertTrue(csv.get(1), csv.get(1).startsWith("2024-03-05,GI001,1,C1,Coffee,1.0,"));
        tapRow(perDay, android.R.id.list, 0);
        assertView(perDay, ObroVoViewActivity.class, "REPORT", "GI001");
        assertEquals("GI001", app.getSelectedObroVo().getDocNum());

        // With an item code, the same search button gives the per-item list, which holds only
        // GI002.
        type(form, R.id.txtItemNum, "B1");
        click(form, R.id.btnSearch);
        Activity perItem = next(form);
        assertEquals(1, rows(perItem));
        assertEquals(Arrays.asList("DocNum,Date,ItemCode,Description,Quantity", "GI002,2024-03-06,B1,Bread,2.0"),
                export(perItem, R.id.action_sendto, "issuereport.csv"));
    }

    @Test
    public void salesByCustomer() throws Exception {
        Activity form = openReport(10);
        range(form, R.id.from_date_text, R.id.to_date_text, D1, D3);
        click(form, R.id.search_button);
        Activity result = next(form);
        assertEquals("IDR 50", shown(result, R.id.txtTotal));
        // Row 1 is Alice with SA001's 25; the rows follow the CSV order asserted below.
        assertEquals("Alice", text(listRow(result, 1), R.id.customer_sales_name));
        assertEquals("25", text(listRow(result, 1), R.id.customer_sales_amount));
        List<String> csv = export(result, R.id.menu_generic_report_send, "customersales.csv");
        // NONE is SA003, which has no customer (3 Bread = 15).
        assertEquals(Arrays.asList("Customer,Quantity,Amount,Transaction", "NONE,3.0,15.0,1", "Alice,3.0,25.0,1", "Bob,1.0,10.0,1"), csv);

        tapRow(result, android.R.id.list, 1);
        Activity detail = next(result);
        assertEquals("Alice", shown(detail, R.id.customer_name));
        assertEquals(1, rows(detail));
        // The CSV is a header plus SA001's two lines.
        assertEquals(3, export(detail, R.id.send, "customersalesdetail.csv").size());
        tapRow(detail, android.R.id.list, 0);
        assertSaleView(detail, "REPORT_CUSTOMER", "SA001");
    }

    /** The sale view opens on the tapped sale, with the report's origin. */
    private void assertSaleView(Activity from, String origin, String docNum) {
        // Besides the intent checks, the application must hold the tapped sale as its selected
        // sale.
        assertView(from, SalesViewActivity.class, origin, docNum);
        assertEquals(docNum, app.getSelectedSales().getDocNum());
    }

    /** The document view the screen started opens on docNum, with the report's origin. */
    private static void assertView(Activity from, Class<? extends Activity> cls, String origin, String docNum) {
        // openView also builds the view and fails unless the docNum text appears somewhere in it.
        Intent view = openView(from, docNum);
        assertEquals(cls.getName(), view.getComponent().getClassName());
        assertEquals(origin, view.getStringExtra("origin"));
    }

    /** The chart screen wrote the data lines into its page and shows that page. */
    private static void assertChart(Activity chart, int webViewId, String page, String data) throws Exception {
        // The chart screen writes its page into the app's files folder; it is read back as UTF-8
        // and searched for the exact data lines.
        String written = new String(Files.readAllBytes(new File(chart.getFilesDir(), page).toPath()), StandardCharsets.UTF_8);
        assertTrue(written, written.contains(data));
        WebView web = chart.findViewById(webViewId);
        // Only the end of the loaded URL is fixed; the folder part before the page name is left to
        // the screen.
        assertTrue(Shadows.shadowOf(web).getLastLoadedUrl().endsWith("/" + page));
    }

    private static String shown(Activity activity, int id) {
        // Searches the whole window, for values outside the list rows such as totals and headers.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static View listRow(Activity activity, int position) {
        // Every result screen here keeps its rows in a ListView with the id android.R.id.list.
        return row((ListView) activity.findViewById(android.R.id.list), position);
    }
}
