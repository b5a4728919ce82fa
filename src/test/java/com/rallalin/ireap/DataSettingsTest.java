/*
 * Drives the settings screen under Robolectric the way a user would. Each test builds
 * SettingActivity, gets its preference fragment through openSettings, and taps rows through click.
 * It then checks two things: the default shared preferences, and what the application object
 * reports back. Setup and teardown both reset the test database, so every test starts empty. The
 * helpers pickEntry and enterPassword work inside the dialogs the screen opens. The older-Android
 * logo test changes Build.VERSION.SDK_INT and puts the saved value back in a finally block, so a
 * failing assertion cannot leave later tests on the wrong API level.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The settings screen: settings reach the application object at once, the
 * receipt logo, the Bluetooth printer, the discount password and the data reset.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsTest {

    /**
     * Kept as iReapApplication so assertions can read the settings it holds, such as tax rate,
     * printer and discount password, after the screen changes them.
     */
    private iReapApplication app;

    @Before
    public void setUp() {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        // Clears the test database first, so rows left by another test cannot change counts or
        // lookups here.
        CoreTestDatabase.reset();
    }

    @After
    public void tearDown() {
        // Resetting again afterwards leaves nothing behind for the next test.
        CoreTestDatabase.reset();
    }

    /** Opens the settings screen and returns its preference fragment. */
    static SettingActivity.SettingFragment openSettings(SettingActivity activity) {
        // Drains pending main-looper work first, so the fragment transaction has finished before
        // the lookup. Otherwise findFragmentByTag would return null.
        ShadowLooper.idleMainLooper();
        return (SettingActivity.SettingFragment) activity.getFragmentManager().findFragmentByTag("ChildFragment");
    }

    /** Taps the row of the preference with this key, as a user would. */
    static Preference click(SettingActivity.SettingFragment fragment, String key) {
        // The click goes through the list adapter instead of calling the preference directly, so
        // it takes the same path as a real tap and opens the same dialogs.
        Preference preference = fragment.findPreference(key);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by object identity against the preference found by key, not by
            // title.
            if (adapter.getItem(i) == preference) {
                // A null view is enough, because the list dispatches the item click by position
                // and id.
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idles the looper so any dialog or activity the tap opens is in place before the
                // caller inspects it.
                ShadowLooper.idleMainLooper();
                return preference;
            }
        }
        // Fails the test when no adapter row holds that preference object.
        throw new AssertionError("no row for " + key);
    }

    @Test
    public void changedSettingsReachTheAppAtOnce() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingActivity.SettingFragment fragment = openSettings(activity);
        // Before any change, the summary is the resource text followed by the stored tax rate in
        // brackets, here 0.
        assertEquals(activity.getString(R.string.setting_summary_taxRate) + " (0)",
                fragment.findPreference("taxRate").getSummary().toString());

        EditTextPreference tax = (EditTextPreference) click(fragment, "taxRate");
        // Typing into the preference's EditText and pressing OK stores exactly the typed string,
        // "10".
        tax.getEditText().setText("10");
        ((AlertDialog) tax.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // One tap on this checkbox row is expected to leave printItemCode false in both the
        // preferences and the app.
        click(fragment, "printItemCode");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("10", prefs.getString("taxRate", ""));
        // The app holds the rate as a fraction: "10" becomes 10 / 100 = 0.1, compared within 1e-6
        // because it is a double.
        assertEquals(0.1, app.getTaxRate(), 1e-6);
        // The summary shows the parsed number, so "10" is displayed as 10.0.
        assertEquals(activity.getString(R.string.setting_summary_taxRate) + " (10.0)",
                fragment.findPreference("taxRate").getSummary().toString());
        assertFalse(prefs.getBoolean("printItemCode", true));
        assertFalse(app.isPrintItemCode());
        assertTrue(fragment.findPreference("printerBTName").isEnabled());
    }

    /** Android 13+: the photo picker's image is stored under "pathLogo"; a wide one is kept with a warning. */
    @Test
    public void logoFromPhotoPickerIsStored() throws Exception {
        File image = new File(app.getCacheDir(), "logo.jpg");
        // A 400 by 40 image is wide enough to make the screen show its logo-width warning, which
        // the last assertion checks.
        ImageIO.write(new BufferedImage(400, 40, BufferedImage.TYPE_INT_RGB), "jpg", image);
        Uri uri = Uri.fromFile(image);

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingActivity.SettingFragment fragment = openSettings(activity);
        click(fragment, "pathLogo");

        // On this API level the tap starts the system photo picker for a result instead of showing
        // a dialog, so the intent is read from the shadow.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Sends the picker's answer back as if the user had chosen the file, with the file URI as
        // the result data.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        ShadowLooper.idleMainLooper();

        // The URI string itself is stored and shown as the summary, not a file path.
        assertEquals(uri.toString(), PreferenceManager.getDefaultSharedPreferences(app).getString("pathLogo", ""));
        assertEquals(uri.toString(), fragment.findPreference("pathLogo").getSummary().toString());
        assertEquals(activity.getString(R.string.logo_width_exceed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** Below Android 13: after the storage permission is granted, the file picked in the file dialog is stored under "pathLogo". */
    @Test
    public void logoFromFileDialogIsStoredBelowAndroid13() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "logos");
        folder.mkdirs();
        File image = new File(folder, "logo.jpg");
        ImageIO.write(new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB), "jpg", image);
        // Saves the real SDK level so the finally block can restore it.
        int sdk = Build.VERSION.SDK_INT;
        // API 32 makes the screen take its pre-photo-picker path: an explanation dialog, the
        // storage permission, then a file chooser.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            SettingActivity.SettingFragment fragment = openSettings(activity);
            click(fragment, "pathLogo");
            // The first dialog's OK is what starts the permission request.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // 6000 is the request code the screen uses for the storage permission. The same code
            // is passed back to the result callback below.
            assertEquals(6000, shadowOf(activity).getLastRequestedPermission().requestCode);
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // Granting in the shadow does not call the activity, so the permission result is
            // delivered by hand with the matching code and grant.
            activity.onRequestPermissionsResult(6000, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_GRANTED});
            ShadowLooper.idleMainLooper();

            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // The chooser's entry list is the second child of the dialog's view.
            ListView entries = (ListView) ((ViewGroup) shadowOf(chooser).getView()).getChildAt(1);
            // The folder entry carries a trailing slash; picking it opens the folder, then the
            // file inside is selected by name.
            pickEntry(entries, "logos/");
            pickEntry(entries, "logo.jpg");
            chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();

            // Below Android 13 the absolute file path is stored, where the photo-picker test
            // stores a URI.
            assertEquals(image.getAbsolutePath(), PreferenceManager.getDefaultSharedPreferences(app).getString("pathLogo", ""));
            assertEquals(image.getAbsolutePath(), fragment.findPreference("pathLogo").getSummary().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Clicks the first row whose adapter item equals the given text, using the position as the row
     * id, and fails when no row matches.
     */
    private static void pickEntry(ListView list, String entry) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (entry.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + entry);
    }

    /** The paired printer picked in the list becomes the app's Bluetooth printer. */
    @Test
    public void pairedBluetoothPrinterIsChosen() {
        // Granting BLUETOOTH_CONNECT up front lets the screen read the bonded devices and their
        // names.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice t9 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(t9).setName("T9 BT Printer");
        BluetoothDevice p25 = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(p25).setName("P25");
        shadowOf(adapter).setEnabled(true);
        // The adapter is on and reports two paired devices. A HashSet has no fixed order, so the
        // test looks up which row holds P25 further down.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(t9, p25)));

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingActivity.SettingFragment fragment = openSettings(activity);
        Preference printer = click(fragment, "printerBTName");
        AlertDialog dialog = (AlertDialog) ((android.preference.DialogPreference) printer).getDialog();
        ListView devices = dialog.findViewById(R.id.listView);
        // With exactly two devices, P25 is row 0 or, if not, row 1.
        int p25Row = devices.getAdapter().getItem(0) == p25 ? 0 : 1;
        devices.performItemClick(null, p25Row, p25Row);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Both name and address reach the application object. Only the address is read back from
        // the preferences here.
        assertEquals("P25", app.getPrinterBTName());
        assertEquals("66:77:88:99:AA:BB", app.getPrinterBTAddress());
        assertEquals("66:77:88:99:AA:BB", PreferenceManager.getDefaultSharedPreferences(app).getString("printerBTAddress", ""));
        // The summary appends name and address in brackets, e.g. " (P25 66:77:88:99:AA:BB)".
        assertEquals(activity.getString(R.string.setting_summary_printerBTName) + " (P25 66:77:88:99:AA:BB)",
                printer.getSummary().toString());
    }

    /** Without Bluetooth access no printer is listed, and OK asks for the permission. */
    @Test
    public void noPairedPrinterAsksForBluetoothPermission() {
        // No Bluetooth permission is granted in this test, so the dialog's device list comes up
        // empty.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingActivity.SettingFragment fragment = openSettings(activity);
        Preference printer = click(fragment, "printerBTName");
        AlertDialog dialog = (AlertDialog) ((android.preference.DialogPreference) printer).getDialog();
        assertEquals(0, ((ListView) dialog.findViewById(R.id.listView)).getAdapter().getCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Pressing OK with no device leaves a non-empty requestBT value in the preferences.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getString("requestBT", "").isEmpty());
        // The request uses code 1 and names BLUETOOTH_CONNECT as its first permission.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The discount password is set, changed only with the right old one, and cleared. */
    @Test
    public void discountPasswordIsSetChangedAndCleared() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingActivity.SettingFragment fragment = openSettings(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // No password exists yet, so null is passed as the old one and the old-password row must
        // be hidden.
        enterPassword(fragment, null, "1234", "1234");
        // Preferences hold the value encoded by AppUtils.encodeReversed, while the app hands back
        // the plain text.
        assertEquals(AppUtils.encodeReversed("1234"), prefs.getString("discountPassword", ""));
        assertEquals("1234", app.getDiscountPassword());

        // A wrong old password keeps the dialog open, shows a toast and leaves the stored password
        // as it was.
        AlertDialog dialog = enterPassword(fragment, "9999", "5678", "5678");
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.old_password_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", app.getDiscountPassword());
        // Dismissed by hand, because the failed attempt left it showing and the next click must
        // open it afresh.
        dialog.dismiss();
        ShadowLooper.idleMainLooper();

        enterPassword(fragment, "1234", "5678", "5678");
        assertEquals("5678", app.getDiscountPassword());

        // An empty new password with an empty retype clears it.
        enterPassword(fragment, "5678", "", "");
        // A null default that still yields "" shows the key now holds an empty string rather than
        // being removed.
        assertEquals("", prefs.getString("discountPassword", null));
        assertEquals("", app.getDiscountPassword());
    }

    /**
     * Opens the password dialog and checks that the old-password row is visible exactly when old
     * is non-null. It fills the fields, presses OK and returns the dialog, so callers can check
     * whether it stayed open.
     */
    private static AlertDialog enterPassword(SettingActivity.SettingFragment fragment, String old, String password, String retype) {
        Preference preference = click(fragment, "discountPassword");
        AlertDialog dialog = (AlertDialog) ((android.preference.DialogPreference) preference).getDialog();
        View oldRow = dialog.findViewById(R.id.mLayoutOldPassword);
        assertEquals(old == null ? View.GONE : View.VISIBLE, oldRow.getVisibility());
        if (old != null) {
            ((EditText) dialog.findViewById(R.id.tOldpassword)).setText(old);
        }
        ((EditText) dialog.findViewById(R.id.tNewpassword)).setText(password);
        ((EditText) dialog.findViewById(R.id.tRetype)).setText(retype);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    /** Reset data: after the confirmation every table is empty. */
    @Test
    public void resetDataEmptiesEveryTable() {
        AppDatabase db = AppDatabase.getInstance(app);
        // Seeds articles, a category and partners, so the reset has rows to remove in several
        // tables.
        DataTestData.articlesAndCustomers(db);
        assertTrue(db.articleDao.hasArticles());

        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The reset menu item asks for confirmation first; nothing is deleted until its OK is
        // pressed.
        shadowOf(activity).clickMenuItem(R.id.reset);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Each table is counted with raw SQL and named in the failure message, so a table left
        // non-empty shows which one it was.
        for (String table : new String[] {"ARTICLE", "CATEGORY", "PARTNER", "SALES", "INVTRANS"}) {
            assertEquals(table, 0, DataTestData.count(db, table));
        }
        // Also checks through the DAO, which must agree with the raw count after the reset.
        assertFalse(db.articleDao.hasArticles());
    }
}
