/*
 * Drives the home activity under Robolectric and checks which screen or dialog each action
 * produces. Each test resets the shared test database, then writes preferences and rows before
 * launch to steer the screen. A stored backup date triggers a reminder, a SIM country shows the
 * payment-service tile, and remote-config defaults prompt an update. The test launches the
 * activity with the main looper idled, then clicks tiles, menu items or dialog buttons. The
 * helpers launch, addArticle, daysAgo and nextStarted are shared by all tests, and nextStarted
 * reads the shadow's record of the next started activity.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rallalin.ireap.issue.ObroVoActivity;
import com.rallalin.ireap.kiosbank.IntroduceKiosBankActivity;
import com.rallalin.ireap.receipt.GoodReceiptActivity;
import com.rallalin.ireap.report.ReportActivity;
import com.rallalin.ireap.sales.SalesActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/** The home screen (start, tiles, menu, backup reminder, update check). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Application from the Robolectric environment, cast so daysAgo can use its date-time format.
     */
    private iReapApplication app;
    /**
     * Default shared preferences of the application; tests write flags and dates here before
     * launch so the home screen finds them when it starts.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Resetting before each test keeps rows from another test from changing what the home
        // screen finds, for example whether any article exists.
        CoreTestDatabase.reset();
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        // Reset again afterwards so the article rows written here do not reach the next test
        // class.
        CoreTestDatabase.reset();
    }

    /**
     * setup runs the activity through create, start and resume; idling the main looper afterwards
     * lets work posted during start-up, such as a dialog, run before the test looks at the screen.
     */
    private MainActivity launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private void addArticle() {
        // Inserts one article with plain SQL. The sales, goods-receipt and goods-issue tiles only
        // open their screens once an article exists, so tests that expect those starts call this
        // first.
        AppDatabase.getInstance(app).getWritableDatabase().execSQL("INSERT INTO ARTICLE (itemcode, description, "
                + "category_id, currency, normalprice, promoprice) VALUES ('TEA', 'Tea', 1, 'IDR', 5000, 0)");
    }

    /**
     * Formats now minus the given days with the app's own date-time format, so the stored text
     * reads the way the app writes it. The tests use 10 days as an old backup and 1 day as a
     * recent one.
     */
    private String daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        return app.getDateTimeFormat().format(c.getTime());
    }

    /**
     * Idles first so starts posted to the main looper are recorded, then fails with a message when
     * nothing was started. getNextStartedActivity removes the entry it returns, so each call sees
     * only later starts.
     */
    private Intent nextStarted(MainActivity main) {
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /**
     * With an Indonesian SIM, expects the toolbar title and all eight tiles visible, with the
     * payment tile in its sign-up wording. It also expects first-use bookkeeping: an installation
     * file, a 36-character id (the length of a UUID string), both preference flags and a default
     * category.
     */
    @Test
    public void startShowsHomeAndDoesFirstUseBookkeeping() {
        // Set before launch because the payment tile's visibility is decided when the screen
        // starts; without it the tile is gone, as the next test checks.
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("id");

        MainActivity main = launch();

        Toolbar toolbar = main.findViewById(R.id.app_toolbar);
        assertEquals("POS", toolbar.getTitle().toString());
        assertNotNull(toolbar.getMenu().findItem(R.id.action_about));
        for (int id : new int[] { R.id.master, R.id.sales, R.id.good_receipt, R.id.good_issue, R.id.report,
                R.id.export, R.id.setting, R.id.kiosbank }) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals("Payment Service Sign-up", ((TextView) main.findViewById(R.id.kiosbank_text)).getText().toString());

        // Reading the id and then checking the file shows the id is kept in the files directory
        // under that name.
        String uuid = InstallationId.getInstallationId(main);
        assertTrue(new File(main.getFilesDir(), "INSTALLATION").exists());
        assertEquals(36, uuid.length());
        assertTrue(prefs.getBoolean("make_a_category", false));
        assertTrue(prefs.getBoolean("already_first_open", false));
        assertNotNull(AppDatabase.getInstance(app).categoryDao.findByName("No Category"));
    }

    /**
     * Without any article, the three stock tiles only show a toast and start nothing. After one
     * article is added, every tile starts its own screen.
     */
    @Test
    public void tilesOpenTheirScreensAndStockTilesNeedAnArticle() {
        MainActivity main = launch();

        main.findViewById(R.id.sales).performClick();
        assertEquals(main.getString(R.string.article_not_found_error), ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.good_receipt).performClick();
        main.findViewById(R.id.good_issue).performClick();
        // One null check covers all three clicks because none of them recorded a start.
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        // The payment-service tile is hidden without an Indonesian SIM.
        assertEquals(View.GONE, main.findViewById(R.id.kiosbank).getVisibility());

        addArticle();
        // Pairs of view id and expected activity. The payment tile is still clicked although it is
        // gone, since performClick does not check visibility.
        Object[][] tiles = {
                { R.id.master, MasterActivity.class }, { R.id.setting, SettingActivity.class },
                { R.id.sales, SalesActivity.class }, { R.id.good_receipt, GoodReceiptActivity.class },
                { R.id.good_issue, ObroVoActivity.class }, { R.id.report, ReportActivity.class },
                { R.id.export, ExportActivity.class }, { R.id.kiosbank, IntroduceKiosBankActivity.class } };
        // Each pass consumes exactly one recorded start through nextStarted, so a tile that
        // started two activities would throw the following pairs off.
        for (Object[] tile : tiles) {
            main.findViewById((Integer) tile[0]).performClick();
            assertEquals(((Class<?>) tile[1]).getName(), nextStarted(main).getComponent().getClassName());
        }

        // The terms link starts a view intent whose data is the terms page address.
        main.findViewById(R.id.terms_and_condition).performClick();
        assertEquals("https://www.vendor.example/en/term-of-services.html", nextStarted(main).getDataString());
    }

    /** Signed up for the payment service: the tile opens its app, or without it the store page. */
    @Test
    public void paymentServiceTileOpensTheStorePageWithoutTheApp() {
        // The stored sign-up flag changes the tile's label and its click target. With no payment
        // app installed in the test environment, the click opens the store page for that app.
        Shadows.shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("id");
        prefs.edit().putBoolean("kiosBank", true).apply();
        MainActivity main = launch();

        assertEquals("Payment Service", ((TextView) main.findViewById(R.id.kiosbank_text)).getText().toString());
        main.findViewById(R.id.kiosbank).performClick();
        assertEquals("market://details?id=com.dji.ireappay", nextStarted(main).getDataString());
    }

    /**
     * Every options-menu item starts the same screen as its tile, and about has its own item.
     * Support and share start a chooser, so the real intent is read from its EXTRA_INTENT.
     */
    @Test
    public void menuItemsStartTheirIntents() {
        addArticle();
        MainActivity main = launch();

        Object[][] items = {
                { R.id.action_master, MasterActivity.class }, { R.id.action_setting, SettingActivity.class },
                { R.id.action_sales, SalesActivity.class }, { R.id.action_good_receipt, GoodReceiptActivity.class },
                { R.id.action_good_issue, ObroVoActivity.class }, { R.id.action_report, ReportActivity.class },
                { R.id.action_export, ExportActivity.class }, { R.id.action_about, AboutActivity.class } };
        for (Object[] item : items) {
            Shadows.shadowOf(main).clickMenuItem((Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), nextStarted(main).getComponent().getClassName());
        }

        Shadows.shadowOf(main).clickMenuItem(R.id.action_support);
        // The wrapped mail intent uses SENDTO, and its subject ends with the version label that
        // the about screen also shows.
        Intent mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Version 1.0"));

        Shadows.shadowOf(main).clickMenuItem(R.id.action_share);
        // The share text ends with this app's store listing path.
        Intent share = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.rallalin.ireap"));
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        // AboutActivity is built directly rather than through the home menu. Its starts are read
        // from the shadow without idling, so the clicks are expected to start activities at once.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        about.findViewById(R.id.about_terms).performClick();
        Intent terms = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.vendor.example/en/term-of-services.html", terms.getDataString());
        about.findViewById(R.id.about_email).performClick();
        assertEquals("mailto:support@vendor.example", Shadows.shadowOf(about).getNextStartedActivity().getDataString());
    }

    /**
     * A backup date ten days old makes a tile show a reminder instead of its screen. The neutral
     * button proceeds to the screen with a banner flag, and the negative button opens master data
     * with a backup flag.
     */
    @Test
    public void oldBackupShowsReminderBeforeTheScreen() {
        addArticle();
        String lastBackup = daysAgo(10);
        prefs.edit().putString("last_date_backup", lastBackup).apply();
        MainActivity main = launch();

        main.findViewById(R.id.sales).performClick();
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(reminder.isShowing());
        // The message quotes the stored date text, which is why daysAgo formats it with the app's
        // own format.
        assertTrue(Shadows.shadowOf(reminder).getMessage().toString().contains(lastBackup));
        assertNull(Shadows.shadowOf(main).getNextStartedActivity());

        reminder.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Intent proceed = nextStarted(main);
        assertEquals(SalesActivity.class.getName(), proceed.getComponent().getClassName());
        assertTrue(proceed.getBooleanExtra("show_banner", false));

        // The report tile raises the same reminder, so the latest dialog is the new one and its
        // negative button is tested here.
        main.findViewById(R.id.report).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent backup = nextStarted(main);
        assertEquals(MasterActivity.class.getName(), backup.getComponent().getClassName());
        assertTrue(backup.getBooleanExtra("backup", false));
    }

    /** The first-open reminder is for users who never backed up: a recent backup opens the screen. */
    @Test
    public void firstOpenReminderOnlyWithoutAnyBackup() {
        addArticle();
        prefs.edit().putString("last_date_first_open", daysAgo(10)).apply();
        MainActivity main = launch();

        main.findViewById(R.id.good_issue).performClick();
        assertEquals(main.getString(R.string.remind_backup_first_open),
                Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Dismissed so the first reminder is not left showing when the second click is checked.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        prefs.edit().putString("last_date_backup", daysAgo(1)).apply();
        main.findViewById(R.id.good_issue).performClick();
        assertEquals(ObroVoActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void newerRemoteVersionAsksToUpdateAndForcedExitFinishes() {
        // Reaches the remote-config defaults map by reflection. A remote version of 2 is above the
        // 1.0 shown by the about test, and the forced flag is set, so the dialog appears at launch
        // without any fetch.
        Map<String, String> remote = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "defaults");
        remote.put("force_update_current_version", "2");
        remote.put("force_update_required", "true");
        MainActivity main = launch();

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.update_available), Shadows.shadowOf(update).getTitle().toString());
        // With the update forced, the negative button carries the exit label.
        assertEquals(main.getString(R.string.exit_button), update.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The positive button opens this package's store listing as a view intent.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.rallalin.ireap", nextStarted(main).getDataString());

        // The negative button of the same dialog is clicked after the positive one. The activity
        // is expected to be finishing once the looper has run.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }
}
