/*
 * Launches MainActivity, lets its delayed startup checks run, and asserts which check acted. Each
 * test sets preferences and SALES rows so that a chosen check applies. The checks covered are logo
 * migration, the business-model sheet, the intro video, the share and feedback menu on launch 30,
 * and the report-summary sync and upload. Async tasks run inline on the test thread, and tearDown
 * undoes that along with the database. The Firebase objects are inspected through
 * ReflectionHelpers fields, so the tests can see topics, remote defaults and Firestore documents
 * without a network.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.rallalin.ireap.introduction.PictureInPictureIntroActivity;
import com.rallalin.ireap.model.ReportSummary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The startup checks MainActivity runs one per launch, 1 s after it starts. */
@RunWith(RobolectricTestRunner.class)
public class HomeStartupTest {

    private iReapApplication app;
    /**
     * The default shared preferences, which both the tests and MainActivity's startup logic read
     * and write.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        CoreTestDatabase.reset();
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The report-summary sync runs its AsyncTask at once, on the test's thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // Restores normal AsyncTask execution so the inline executor does not carry over to other
        // tests.
        ShadowPausedAsyncTask.reset();
        CoreTestDatabase.reset();
    }

    /**
     * After setup, the main-looper clock is moved on 1000 ms so the delayed check has run. Any
     * work it posted is then drained.
     */
    private MainActivity launchAndRunStartupChecks() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(1000));
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Drains the looper first, so an activity started from a click handler is already recorded,
     * then fails if none was started.
     */
    private Intent nextStarted(MainActivity main) {
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }

    /**
     * Inserts through raw SQL so tests control docdate exactly. Gross, net and total all equal
     * amount, with tax 0, quantity 1 and a createtime of 10:00 on docdate.
     */
    private void addSale(String docnum, String docdate, double amount) {
        AppDatabase.getInstance(app).getWritableDatabase().execSQL("INSERT INTO SALES (type, docnum, docdate, "
                + "totalquantity, grossamount, netamount, tax, totalamount, createtime) VALUES ('SALES', ?, ?, 1, ?, ?, 0, ?, ?)",
                new Object[] { docnum, docdate, amount, amount, amount, docdate + " 10:00:00" });
    }

    /** A returning user: business model chosen, sales made, the guide seen, this version already run. */
    private void returningUser(int numLaunch) {
        // numLaunch is written as given. Launch 30 leads to the share menu below, while launch 5
        // leads to the summary sync.
        addSale("S001", "2024-05-10", 25000);
        prefs.edit().putString("business_model", "retail").putBoolean("displayGuide", false)
                .putBoolean("youtube_already_played", true).putInt("appVersion", 1).putInt("numLaunch", numLaunch).apply();
    }

    @Test
    public void logoMigrationComesFirstAndOpensSettings() {
        // A stored logo path makes the migration dialog the first check, ahead of the
        // business-model sheet.
        prefs.edit().putString("pathLogo", "/sdcard/logo.png").apply();
        MainActivity main = launchAndRunStartupChecks();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logo_migration_title), Shadows.shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The launch counter went from 0 to 1 on this first launch.
        assertEquals(1, prefs.getInt("numLaunch", 0));
    }

    /** The sheet also comes back when the screen is recreated (rotation) and still reports to it. */
    @Test
    public void businessModelSheetSavesTheChoiceAndOpensTheIndustryPage() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Time is advanced before recreating, so the sheet is already showing when the activity is
        // rebuilt.
        Shadows.shadowOf(controller.get().getMainLooper()).idleFor(Duration.ofMillis(1000));
        controller.recreate();
        ShadowLooper.idleMainLooper();
        MainActivity main = controller.get();

        // After recreation the sheet is found again by its tag in the new activity's fragment
        // manager.
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bottom sheet");
        Dialog dialog = sheet.getDialog();
        dialog.findViewById(R.id.rb_option2).performClick();
        // Apply opens the industry page for the selected option without closing the sheet.
        dialog.findViewById(R.id.btn_apply).performClick();
        assertEquals("https://www.vendor.example/en/retail", nextStarted(main).getDataString());

        // Confirm saves the choice, subscribes to it as a messaging topic and removes the sheet.
        dialog.findViewById(R.id.btn_confirm).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("retail", prefs.getString("business_model", ""));
        // The subscribed topics are read from the topics field of the FirebaseMessaging instance.
        Set<String> topics = ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "topics");
        assertTrue(topics.contains("retail"));
        assertFalse(sheet.isAdded());
    }

    @Test
    public void introVideoStartsWithTheRemoteConfigVideoId() {
        // Writing into the remote-config defaults map sets the value the startup check reads for
        // the video id.
        Map<String, String> remote = ReflectionHelpers.getField(FirebaseRemoteConfig.getInstance(), "defaults");
        remote.put("videoid_en", "intro42");
        // With a business model already set, the sheet is skipped and the video check runs.
        prefs.edit().putString("business_model", "retail").apply();
        MainActivity main = launchAndRunStartupChecks();

        Intent video = nextStarted(main);
        assertEquals(PictureInPictureIntroActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("intro42", video.getStringExtra("videoId"));
        // The flag is set, so the video does not start again on later launches.
        assertTrue(prefs.getBoolean("youtube_already_played", false));
    }

    @Test
    public void every30thLaunchOffersShareAndItCanBeSwitchedOff() {
        returningUser(30);
        launchAndRunStartupChecks();

        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu instanceof DataMenuDialog);
        // The backup row opens the share dialog.
        menu.findViewById(R.id.backup).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertTrue(share instanceof ShareDialog);
        // The never button turns displayShare off and closes the dialog.
        share.findViewById(R.id.never_button).performClick();
        assertFalse(prefs.getBoolean("displayShare", true));
        assertFalse(share.isShowing());

        // Launch 60 no longer shows it: the report-summary sync runs instead.
        CoreTestDatabase.reset();
        // 60, like 30, is a multiple of 30, so only the displayShare switch keeps the menu from
        // showing.
        prefs.edit().putInt("numLaunch", 60).apply();
        launchAndRunStartupChecks();
        assertFalse(ShadowDialog.getLatestDialog() instanceof DataMenuDialog);
        assertTrue(prefs.getBoolean("report_summary_already_sync", false));
    }

    @Test
    public void feedbackDialogOpensTheStorePage() {
        returningUser(30);
        MainActivity main = launchAndRunStartupChecks();

        // The restore row of the same menu opens the feedback dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.restore).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        assertTrue(feedback instanceof FeedbackDialog);
        // Rating opens the store page for the app's package through a market URI.
        feedback.findViewById(R.id.rate_button).performClick();
        assertEquals("market://details?id=com.rallalin.ireap", nextStarted(main).getDataString());
    }

    @Test
    public void firstSyncFillsReportSummaryWithProgressShown() throws Exception {
        Calendar now = Calendar.getInstance();
        int lastYear = now.get(Calendar.YEAR) - 1;
        returningUser(5);
        // December of a past year: a month after the current calendar month in most of the year.
        addSale("S002", lastYear + "-12-20", 40000);
        MainActivity main = launchAndRunStartupChecks();

        AppDatabase db = AppDatabase.getInstance(app);
        // The store name row uses year 0 and month 0 as its key.
        assertEquals("Store", db.reportSummaryDao.findReportSummary("STORE_NAME", 0, 0).getValueReportString());
        // The 25000 sale added by returningUser in May 2024 becomes that month's amount.
        assertEquals(25000, db.reportSummaryDao.findReportSummary("AMOUNT", 2024, 5).getValueReportNumber());
        assertEquals(40000, db.reportSummaryDao.findReportSummary("AMOUNT", lastYear, 12).getValueReportNumber());
        // TRX_SALES counts sales, so the single December sale gives 1.
        assertEquals(1, db.reportSummaryDao.findReportSummary("TRX_SALES", lastYear, 12).getValueReportNumber());
        assertTrue(prefs.getBoolean("report_summary_already_sync", false));

        // The progress dialog is read from the activity's field, because the sync has already
        // closed it.
        ProgressDialog progress = ReflectionHelpers.getField(main, "progressDialog");
        assertFalse(progress.isShowing());
        // One step per month from January 2016 to this month, and the bar ends full.
        assertEquals(12 * (lastYear + 1 - 2016) + now.get(Calendar.MONTH) + 1, progress.getMax());
        // If lastYear were 2020 and the month March (MONTH 2), max would be 12 * 5 + 2 + 1 = 63.
        // The bar must end at that value.
        assertEquals(progress.getMax(), progress.getProgress());
    }

    @Test
    public void laterLaunchUploadsPendingSummariesAndSendsSalesAnalytics() {
        returningUser(5);
        // With the first sync marked done, this launch takes the upload path instead.
        prefs.edit().putBoolean("report_summary_already_sync", true).apply();
        ReportSummary row = new ReportSummary();
        row.setKeyReport("STORE_NAME");
        row.setValueReportString("Store");
        // The inserted row counts as pending until it is uploaded.
        AppDatabase.getInstance(app).reportSummaryDao.insertReportSummary(row);
        // The sale is dated today in the app's date format, so it falls within the last 30 days.
        addSale("S003", app.getDateFormat().format(new java.util.Date()), 30000);

        launchAndRunStartupChecks();

        // No summaries are pending once the upload has finished.
        assertTrue(AppDatabase.getInstance(app).reportSummaryDao.getPendingSummaries().isEmpty());
        // Firestore documents are read from the instance's documents map, keyed by path, here
        // users/ plus the label.
        Map<String, Map<String, Object>> documents = ReflectionHelpers.getField(FirebaseFirestore.getInstance(), "documents");
        Map<String, Object> doc = documents.get("users/" + MovingAverageSettings.getInstance().getLabel());
        List<Map<String, Object>> uploaded = (List<Map<String, Object>>) doc.get("Report Summary");
        assertEquals("Store", uploaded.get(0).get("value_report_string"));

        // The sales analytics: the last 30 days' sales total as a user property.
        boolean sent = false;
        // The user property is found through the log lines under the FirebaseAnalytics tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            sent |= item.msg.equals("user property total_amount_trx_sales=30000");
        }
        assertTrue(sent);
    }
}
