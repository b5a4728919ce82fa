package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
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
import org.robolectric.shadows.ShadowLooper;

/** Issue 10, job 6: the date picker and the barcode scan screen as their callers use them. */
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
        ActivityController<ReportDailyPayment> controller = Robolectric.buildActivity(ReportDailyPayment.class).setup();
        controller.get().findViewById(R.id.toDateButton).performClick();
        ShadowLooper.idleMainLooper();

        controller.recreate();
        ReportDailyPayment screen = controller.get();
        DatePickerFragment picker = (DatePickerFragment) screen.getFragmentManager().findFragmentByTag("toDate");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(2024, 0, 15);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("2024-01-15", ((TextView) screen.findViewById(R.id.toDate)).getText().toString());
    }

    @Test
    public void scanScreenOpensFromTheScanIntentAndTogglesTheTorch() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        Intent scan = new Intent(RuntimeEnvironment.getApplication(), CustomScannerActivity.class);

        CustomScannerActivity scanner = Robolectric.buildActivity(CustomScannerActivity.class, scan).setup().get();
        Button torch = scanner.findViewById(R.id.switch_flashlight);
        assertEquals(View.VISIBLE, torch.getVisibility());
        assertEquals(scanner.getString(R.string.turn_flashlight_on), torch.getText().toString());

        torch.performClick();
        assertEquals(scanner.getString(R.string.turn_flashlight_off), torch.getText().toString());
    }
}
