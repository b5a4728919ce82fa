/*
 * Checks the date picker, the barcode scan screen and two small dialogs through the screens that
 * open them, under Robolectric. Each test builds the calling activity, presses the control that
 * opens the dialog, and checks both the content shown and how the dialog can be closed. The
 * database is reset before and after every test, because the export test writes a category row.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireap.report.ReportDailyPayment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The date picker, the barcode scan screen and the small dialogs as their callers use them. */
@RunWith(RobolectricTestRunner.class)
public class HomeDialogsTest {

    @Before
    public void setUp() {
        CoreTestDatabase.reset();
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    /** The picker survives the screen being recreated (rotation) and still fills the field it was opened for. */
    @Test
    public void datePickerSurvivesRecreationAndReturnsItsDate() {
        // setup() takes the report screen through its normal start, so its buttons are laid out
        // and clickable.
        ActivityController<ReportDailyPayment> controller = Robolectric.buildActivity(ReportDailyPayment.class).setup();
        controller.get().findViewById(R.id.toDateButton).performClick();
        ShadowLooper.idleMainLooper();

        // Recreating the activity simulates rotation. The picker fragment must come back in the
        // new instance under the tag "toDate" and still fill that field.
        controller.recreate();
        ReportDailyPayment screen = controller.get();
        DatePickerFragment picker = (DatePickerFragment) screen.getFragmentManager().findFragmentByTag("toDate");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        // DatePickerDialog months are zero-based, so 0 is January and the field must read
        // 2024-01-15.
        dialog.updateDate(2024, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("2024-01-15", ((TextView) screen.findViewById(R.id.toDate)).getText().toString());
    }

    @Test
    public void scanScreenOpensFromTheScanIntentAndTogglesTheTorch() {
        // Declaring a camera flash makes the scan screen show its torch button; the visibility
        // check below depends on it.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), CustomScannerActivity.class);

        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, scan).setup().get();
        Button torch = scanner.findViewById(R.id.switch_flashlight);
        assertEquals(View.VISIBLE, torch.getVisibility());
        assertEquals(scanner.getString(R.string.turn_flashlight_on), torch.getText().toString());

        // One click turns the torch on, so the label switches to the turn-off text.
        torch.performClick();
        assertEquals(scanner.getString(R.string.turn_flashlight_off), torch.getText().toString());
    }

    /** The article form explains the promo price in a MessageDialog that OK closes. */
    @Test
    public void messageDialogExplainsThePromoPrice() {
        ArticleAddActivity form = Robolectric.buildActivity(ArticleAddActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        // The info control beside the promo price opens a MessageDialog with the explanation text.
        form.findViewById(R.id.statement_promo_price).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof MessageDialog);
        assertEquals(form.getString(R.string.message_promo_price_info),
                ((TextView) dialog.findViewById(R.id.message_box)).getText().toString());
        // The dialog's own OK button closes it.
        dialog.findViewById(R.id.ok_button).performClick();
        assertFalse(dialog.isShowing());
    }

    /** An export that had to change a value lists the notes in a TextListDialog that only Close closes. */
    @Test
    public void textListDialogListsTheExportNotes() throws Exception {
        // The category name contains a pipe, which the export replaces. The note below therefore
        // starts with Tea-Coffee.
        AppDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("INSERT INTO CATEGORY (name) VALUES ('Tea|Coffee')");
        // The Downloads directory is created so the export has somewhere to write.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class).setup().get();

        export.findViewById(R.id.export_button).performClick();
        // The export finishes off the main thread. The loop polls up to 3000 times at 10 ms, about
        // 30 seconds, and idles the looper each time so the posted dialog can appear.
        for (int i = 0; i < 3000 && !(ShadowDialog.getLatestDialog() instanceof TextListDialog); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TextListDialog);
        LinearLayout rows = dialog.findViewById(R.id.container);
        // Row 0 is the info header. The first note is checked at row 2.
        assertEquals(export.getString(R.string.exporting_data_info), ((TextView) rows.getChildAt(0)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(2)).getText().toString().startsWith("Tea-Coffee"));
        // Back does not dismiss this dialog; only its Close button does.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.close_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
