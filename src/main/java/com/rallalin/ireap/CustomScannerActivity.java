/*
 * Runs a barcode scanning screen built on the ZXing embedded library's CaptureManager and
 * DecoratedBarcodeView. onCreate sets up the toolbar and wires the torch listener. It hides the
 * flashlight button on devices without a camera flash, then lets the CaptureManager read its
 * settings from the launching intent and start decoding. Each lifecycle callback is passed on to
 * the CaptureManager after the superclass call. The button's label doubles as the torch state that
 * switchFlashlight reads.
 */
package com.rallalin.ireap;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.rallalin.ireap.utils.InsetsPaddingHelper;

public class CustomScannerActivity extends AppCompatActivity
        implements DecoratedBarcodeView.TorchListener {

    private CaptureManager captureManager;
    private DecoratedBarcodeView barcodeView;
    private Button torchButton;
    private Toolbar toolbar;

    /**
     * Asks the package manager for the device's flash feature, not the camera's current state, so
     * the answer is the same for the whole run.
     */
    private boolean hasFlashFeature() {
        return getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_custom_scanner);
        setupToolbar();
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Registering this activity lets onTorchOn and onTorchOff keep the button text in step
        // with the torch.
        barcodeView.setTorchListener(this);

        torchButton = (Button) findViewById(R.id.switch_flashlight);

        // GONE also removes the button's space from the layout, not just its visibility.
        if (!hasFlashFeature()) {
            torchButton.setVisibility(View.GONE);
        }

        captureManager = new CaptureManager(this, barcodeView);
        // The saved bundle is passed along so a recreated activity gets back the manager state
        // written in onSaveInstanceState.
        captureManager.initializeFromIntent(getIntent(), bundle);
        captureManager.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        captureManager.onDestroy();
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        // The scanner view sees each key first; only keys it does not consume fall through to the
        // default activity handling.
        return barcodeView.onKeyDown(i, keyEvent) || super.onKeyDown(i, keyEvent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        captureManager.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureManager.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        captureManager.onSaveInstanceState(bundle);
    }

    @Override
    public void onTorchOff() {
        torchButton.setText(R.string.turn_flashlight_on);
    }

    @Override
    public void onTorchOn() {
        torchButton.setText(R.string.turn_flashlight_off);
    }

    public void switchFlashlight(View view) {
        // No torch flag is kept: while the label reads the turn-on text the torch is treated as
        // off and switched on, and any other text switches it off. The listener callbacks then
        // flip the label.
        if (getString(R.string.turn_flashlight_on).equals(torchButton.getText())) {
            barcodeView.setTorchOn();
        } else {
            barcodeView.setTorchOff();
        }
    }

    void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.scan_barcode);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // With decor fitting turned off the layout draws under the system bars. The toolbar and
        // content layout are therefore handed to InsetsPaddingHelper, and both bars are made
        // transparent below.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        InsetsPaddingHelper.applyToolbarInsets(toolbar);
        InsetsPaddingHelper.applyContentInsets(findViewById(R.id.content_layout));

        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, android.R.color.transparent));
    }

}
