/*
 * Exercises the customer and supplier screens through their activities, using the navigation and
 * typing helpers from MasterDataTest. Forms are filled by typing into fields and confirmed through
 * menu items. Results are checked both in the database through the partner DAO and in the list
 * adapter. Lists are refreshed by pausing and resuming their controller, and rows are found by
 * name instead of by assumed position. In lookup mode, clicking a row should finish the list with
 * the partner id as its result.
 */
package com.rallalin.ireap;

import static com.rallalin.ireap.MasterDataTest.clickPositive;
import static com.rallalin.ireap.MasterDataTest.next;
import static com.rallalin.ireap.MasterDataTest.openFromMaster;
import static com.rallalin.ireap.MasterDataTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalin.ireap.model.Partner;
import com.rallalin.ireap.partner.CustomerActivity;
import com.rallalin.ireap.partner.CustomerAddActivity;
import com.rallalin.ireap.partner.CustomerEditActivity;
import com.rallalin.ireap.partner.SupplierActivity;
import com.rallalin.ireap.partner.SupplierAddActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * Customers and suppliers from the master menu: add, search, edit, delete, and the lookup mode of
 * the sales and goods-issue screens.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDataPartnerTest {

    /**
     * Application used to build the lookup intents.
     */
    private iReapApplication app;
    /**
     * Database fetched after the reset; its partner DAO checks what the screens saved.
     */
    private AppDatabase db;

    @Before
    public void setUp() {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        CoreTestDatabase.reset();
        db = AppDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /**
     * Scans the adapter's items for an exact name match, so case and spaces matter. Returns -1
     * when no row has that name.
     */
    private static int rowOf(ListView rows, String name) {
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (name.equals(((Partner) rows.getAdapter().getItem(i)).getName())) return i;
        }
        return -1;
    }

    /**
     * The customer list opens from master and the add screen from its button. This covers
     * validation, two saves from one form, search, editing through a row click, and deleting
     * through a long click.
     */
    @Test
    public void customersAreAddedSearchedEditedAndDeleted() {
        ActivityController<CustomerActivity> list = openFromMaster(R.id.master_customers, CustomerActivity.class);
        list.get().findViewById(R.id.add_customer).performClick();
        CustomerAddActivity add = next(list.get(), CustomerAddActivity.class).get();

        // A name of only spaces leaves an error on the field. The form stays open, so the
        // following entries are typed into the same activity.
        type(add, R.id.partner_name, "  ");
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertNotNull(((EditText) add.findViewById(R.id.partner_name)).getError());
        type(add, R.id.partner_name, "Ann Lee");
        type(add, R.id.partner_email, "ann@example.com");
        shadowOf(add).clickMenuItem(R.id.action_done);
        type(add, R.id.partner_name, "Bob Marsh");
        type(add, R.id.partner_phone, "555-2");
        shadowOf(add).clickMenuItem(R.id.action_done);
        List<Partner> customers = db.partnerDao.getPartnersByType("CUSTOMER");
        assertEquals(2, customers.size());
        // The second customer's email was never typed, so an empty value shows the form clears its
        // fields after each save. Index 1 relies on the DAO returning customers in the order they
        // were saved.
        assertEquals("", customers.get(1).getEmail());

        // pause and resume make the list reload from the database. The search ignores case, so the
        // upper-case word matches only the second customer's surname.
        list.pause().resume();
        ListView rows = list.get().findViewById(R.id.partner_list);
        assertEquals(2, rows.getAdapter().getCount());
        type(list.get(), R.id.search_edit, "MARSH");
        assertEquals(1, rows.getAdapter().getCount());
        // Clearing the search restores both rows before rows are looked up by name.
        type(list.get(), R.id.search_edit, "");

        // populateItems lays out the child views, so item clicks and getChildAt work on the list.
        shadowOf(rows).populateItems();
        int ann = rowOf(rows, "Ann Lee");
        shadowOf(rows).performItemClick(ann);
        ActivityController<CustomerEditActivity> editing = next(list.get(), CustomerEditActivity.class);
        CustomerEditActivity edit = editing.get();
        assertEquals("ann@example.com", ((EditText) edit.findViewById(R.id.partner_email)).getText().toString());
        type(edit, R.id.partner_city, "Springfield");
        // The edit screen goes through pause and resume before saving, so the typed city must
        // survive that lifecycle.
        editing.pause().resume();
        shadowOf(edit).clickMenuItem(R.id.action_done);
        assertTrue(edit.isFinishing());
        assertEquals("Springfield", db.partnerDao.findPartner("Ann Lee", "CUSTOMER").getCity());

        list.pause().resume();
        shadowOf(rows).populateItems();
        int bob = rowOf(rows, "Bob Marsh");
        // Calls the long-click listener directly with the row's position as both position and id;
        // confirming the dialog deletes the customer from the database and from the adapter.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(bob), bob, bob);
        clickPositive();
        assertEquals(1, db.partnerDao.getPartnersByType("CUSTOMER").size());
        assertEquals(1, rows.getAdapter().getCount());
    }

    /**
     * Suppliers are added from the list's menu and stored with the SUPPLIER type only. Both lists
     * are then opened in lookup mode to check the result they return.
     */
    @Test
    public void suppliersAreAddedAndBothListsAnswerALookup() {
        ActivityController<SupplierActivity> list = openFromMaster(R.id.master_suppliers, SupplierActivity.class);
        shadowOf(list.get()).clickMenuItem(R.id.action_add_supplier);
        SupplierAddActivity add = next(list.get(), SupplierAddActivity.class).get();
        type(add, R.id.partner_name, "Acme Foods");
        shadowOf(add).clickMenuItem(R.id.action_done);
        type(add, R.id.partner_name, "Best Drinks");
        shadowOf(add).clickMenuItem(R.id.action_done);
        assertEquals(2, db.partnerDao.getPartnersByType("SUPPLIER").size());
        assertEquals(0, db.partnerDao.getPartnersByType("CUSTOMER").size());

        Partner best = db.partnerDao.findPartner("Best Drinks", "SUPPLIER");
        // With the lookup extra, a row click sets RESULT_OK with the partner id and finishes the
        // list instead of opening the editor.
        SupplierActivity lookup = Robolectric.buildActivity(SupplierActivity.class,
                new Intent(app, SupplierActivity.class).putExtra("lookup", true)).setup().get();
        ListView rows = lookup.findViewById(R.id.partner_list);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(rowOf(rows, "Best Drinks"));
        ShadowActivity shadow = shadowOf(lookup);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(best.getId(), shadow.getResultIntent().getIntExtra("id", 0));
        assertTrue(lookup.isFinishing());

        // A customer saved directly through the DAO. The result check compares against getId, so
        // savePartner is expected to fill the id, and as the only customer it is row 0.
        Partner cara = new Partner();
        cara.setType("CUSTOMER");
        cara.setName("Cara");
        cara.setEmail("");
        db.partnerDao.savePartner(cara);
        CustomerActivity customers = Robolectric.buildActivity(CustomerActivity.class,
                new Intent(app, CustomerActivity.class).putExtra("lookup", true)).setup().get();
        rows = customers.findViewById(R.id.partner_list);
        shadowOf(rows).populateItems();
        shadowOf(rows).performItemClick(0);
        assertEquals(cara.getId(), shadowOf(customers).getResultIntent().getIntExtra("id", 0));
    }
}
