/*
 * Shows a borderless dialog around a barcode camera view that decodes continuously and passes each
 * decoded text to the BarcodeScanListener given to the constructor. The constructor sets up the
 * layout, registers the decode callback and starts the camera. It shows the torch button only when
 * the device reports a camera flash. Taps on the torch and close buttons both go through onClick,
 * which switches on the view ID. Dismissing turns the torch off and pauses the camera before the
 * dialog closes.
 */
package com.rallalin.ireap.sales;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.google.zxing.ResultPoint;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.rallalin.ireap.R;

import java.util.List;

public class BarcodeScanDialog extends Dialog implements View.OnClickListener {

    private Context context;
    private BarcodeScanListener listener;

    private ImageView closeButton;
    private ImageView torchButton;
    private DecoratedBarcodeView barcodeView;

    /**
     * Tracks whether the torch is lit so one button can switch it both ways and show the matching
     * icon; it starts false and only onClick changes it.
     */
    private boolean torchOn = false;

    private BarcodeCallback scanCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(final BarcodeResult result) {
            // Pausing stops the same code from being decoded repeatedly. The text is delivered and
            // scanning resumes 1000 ms later, so at most one result arrives per second. A dialog
            // closed in that second keeps its camera paused.
            barcodeView.pause();
            // A Handler made with no Looper argument is bound to the looper of the thread running
            // this callback, so the delayed delivery runs on that thread.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listener.onBarcodeScanned(result.getText());
                    if (isShowing()) {
                        barcodeView.resume();
                    }
                }
            }, 1000);
        }

        @Override
        public void possibleResultPoints(List<ResultPoint> resultPoints) {

        }
    };

    public BarcodeScanDialog(Context context, BarcodeScanListener listener) {
        super(context, R.style.Dialog_No_Border);
        this.context = context;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_barcode_scanner);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        closeButton = (ImageView) findViewById(R.id.barcodeCloseButton);
        torchButton = (ImageView) findViewById(R.id.barcodeTorchButton);
        barcodeView = (DecoratedBarcodeView) findViewById(R.id.barcodeView);
        // Registers the callback for repeated decoding rather than a single result, and resume
        // then starts the camera so scanning begins as soon as the dialog is built.
        barcodeView.decodeContinuous(scanCallback);
        barcodeView.resume();
        // Clears the status text so no prompt is drawn over the camera preview.
        barcodeView.setStatusText("");

        // A device without a camera flash never shows the torch button, so onClick can only get
        // the torch case where a flash exists.
        if (hasFlash()) {
            torchButton.setVisibility(View.VISIBLE);
        } else {
            torchButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(this);
        torchButton.setOnClickListener(this);
    }

    private boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Turns the torch off and pauses the camera before the base dismiss, so closing by the button
     * or by any other dismiss call leaves neither running.
     */
    @Override
    public void dismiss() {
        barcodeView.setTorchOff();
        barcodeView.pause();
        super.dismiss();
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.barcodeTorchButton:
                // The icon shows the action of the next tap: while the torch is on it shows the
                // flash-off image, and while it is off the flash-on image.
                if (!torchOn) {
                    barcodeView.setTorchOn();
                    torchOn = true;
                    torchButton.setImageResource(R.drawable.ic_flash_off_30dp);
                } else {
                    barcodeView.setTorchOff();
                    torchOn = false;
                    torchButton.setImageResource(R.drawable.ic_flash_on_30dp);
                }
                break;

            case R.id.barcodeCloseButton:
                dismiss();
                break;
        }
    }

    /**
     * Receives each decoded text, at most one per second because the callback pauses and delays
     * between results.
     */
    public interface BarcodeScanListener {
        void onBarcodeScanned(String text);
    }
}
