/*
 * Exercises the settings screen's backup and restore menu items against a database opened fresh
 * for each test. The local path writes a database_copy file into the app's files folder. Each
 * Drive path first starts a sign-in screen for a result, completed here through signIn, then
 * waitForToast polls until the screen reports its outcome. Drive files are inspected as
 * .properties files under files/drive/<account>. assertBackupDateIsNow checks the timestamp a
 * backup stores in the default shared preferences.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.LocalSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.Properties;
import java.io.FileInputStream;

/**
 * Backup and restore of the database: the local copy and Google Drive (the
 * sign-in and Drive stand-ins of stubs/).
 */
@RunWith(RobolectricTestRunner.class)
public class DataSettingsBackupTest {

    /**
     * Reassigned in setUp for every test, because reset discards the previous database singleton
     * along with its connection.
     */
    private iReapApplication app;
    private AppDatabase db;

    /**
     * reset must run before getInstance, or getInstance could hand back the previous test's
     * connection; the seed data supplies A1, A2 "Coffee" and the two partner rows the assertions
     * count on.
     */
    @Before
    public void setUp() {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        CoreTestDatabase.reset();
        db = AppDatabase.getInstance(app);
        DataTestData.articlesAndCustomers(db);
    }

    /**
     * Closes this test's connection so the next test starts with no singleton left open.
     */
    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /**
     * The local backup writes database_copy; deleting A2 afterwards and restoring must bring the
     * row back, and both partners must still be there. The toasts asserted here are the Drive
     * strings, which this screen also shows for the local copy.
     */
    @Test
    public void localBackupIsRestored() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.backup);
        assertEquals(activity.getString(R.string.backup_to_google_drive_successful), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(app.getFilesDir(), "database_copy").isFile());
        assertBackupDateIsNow();

        // The deletion after the backup makes the restore observable: A2 is absent until the copy
        // is read back.
        db.articleDao.deleteArticle(db.articleDao.findArticleByItemCode("A2"));
        assertNull(db.articleDao.findArticleByItemCode("A2"));

        shadowOf(activity).clickMenuItem(R.id.restore);
        assertEquals(activity.getString(R.string.restore_from_google_drive_successful), ShadowToast.getTextOfLatestToast());
        assertEquals("Coffee", db.articleDao.findArticleByItemCode("A2").getDescription());
        assertEquals(2, DataTestData.count(db, "PARTNER"));
    }

    /** Backup creates "ireap.db" on Drive, a second backup replaces its content, a restore brings it back. */
    @Test
    public void driveBackupIsUpdatedAndRestored() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        String backedUp = activity.getString(R.string.backup_to_google_drive_successful);

        // A Drive action only starts the sign-in screen; the backup itself runs after signIn
        // delivers the sign-in result.
        shadowOf(activity).clickMenuItem(R.id.backup_drive);
        signIn(activity, "budi@example.com");
        waitForToast(backedUp);
        assertBackupDateIsNow();
        // A Drive file of an account shows up as a .properties file in the account's folder,
        // holding its metadata.
        File folder = new File(app.getFilesDir(), "drive/budi@example.com");
        assertEquals(1, driveFiles(folder).length);

        // Second backup after deleting A1: the count staying at one shows the existing Drive file
        // is replaced, not a second one added.
        db.articleDao.deleteArticle(db.articleDao.findArticleByItemCode("A1"));
        shadowOf(activity).clickMenuItem(R.id.backup_drive);
        signIn(activity, "budi@example.com");
        waitForToast(backedUp);
        File[] files = driveFiles(folder);
        assertEquals(1, files.length);
        Properties meta = new Properties();
        try (FileInputStream in = new FileInputStream(files[0])) {
            meta.load(in);
        }
        assertEquals("ireap.db", meta.getProperty("name"));

        // Changes made after the second backup; the restore must undo them, while A1 stays gone
        // because the backup restored is the one taken without it.
        db.articleDao.deleteArticle(db.articleDao.findArticleByItemCode("A2"));
        db.partnerDao.deletePartner(db.partnerDao.findPartner("Sari", "CUSTOMER"));
        shadowOf(activity).clickMenuItem(R.id.restore_drive);
        signIn(activity, "budi@example.com");
        waitForToast(activity.getString(R.string.restore_from_google_drive_successful));

        assertNull(db.articleDao.findArticleByItemCode("A1"));
        assertEquals("Coffee", db.articleDao.findArticleByItemCode("A2").getDescription());
        assertNotNull(db.partnerDao.findPartner("Sari", "CUSTOMER"));
    }

    /** A restore from an account that has no backup fails and leaves the data as it is. */
    @Test
    public void driveRestoreWithoutBackupKeepsData() throws Exception {
        // This account has never backed up, so the restore must report failure and both seeded
        // articles stay.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.restore_drive);
        signIn(activity, "sari@example.com");
        waitForToast(activity.getString(R.string.restore_from_google_drive_failed));
        assertEquals(2, DataTestData.count(db, "ARTICLE"));
    }

    /** Types the account on the local sign-in screen the settings screen opened, and returns its result. */
    private static void signIn(SettingActivity activity, String email) {
        // Clears earlier toasts so waitForToast cannot match a message left from a previous step.
        ShadowToast.reset();
        // The test expects the sign-in screen to be started for result with request code 3.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        LocalSignInActivity signIn = Robolectric.buildActivity(LocalSignInActivity.class, started.intent).setup().get();
        // The form is searched by view type under the first child of the content view, since no
        // ids are used for its fields.
        ViewGroup form = (ViewGroup) signIn.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) form.getChildAt(0);
        // Every EditText gets the email first; then every Button is clicked in a second pass, so
        // the text is in place before any click.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setText(email);
            }
        }
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof Button) {
                child.performClick();
            }
        }
        // The sign-in screen must have finished with RESULT_OK before its result is handed back.
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        // Delivers the sign-in result to the settings screen, then runs the main-thread work it
        // queued.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /**
     * Polls up to 3000 times with 10 ms sleeps, about 30 seconds, idling the main looper each
     * round so posted callbacks run; the final assert shows the last toast if the wait ran out.
     */
    private static void waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 3000 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * listFiles returns null when the folder does not exist, as before a first backup; an empty
     * array keeps the length checks simple.
     */
    private static File[] driveFiles(File folder) {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".properties"));
        return files == null ? new File[0] : files;
    }

    /**
     * Parses last_date_backup with the app's own date-time format and accepts it within 60 000 ms
     * of now; a missing value leaves an empty string, whose parse throws and fails the test.
     */
    private void assertBackupDateIsNow() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        Date stored = app.getDateTimeFormat().parse(prefs.getString("last_date_backup", ""));
        assertTrue(Math.abs(new Date().getTime() - stored.getTime()) < 60_000);
    }
}
