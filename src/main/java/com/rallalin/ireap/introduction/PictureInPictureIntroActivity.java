/*
 * Plays one video, named by the "videoId" extra, in a page that fills a WebView with an embedded
 * YouTube player, then tries to switch to picture in picture at once. Entering picture in picture
 * needs both SDK 24 or higher and the system feature; older SDKs get an alert dialog instead.
 * Analytics records a play event each time the page finishes loading and a close event on the
 * first stop. The stopped flag set in onStop lets onPictureInPictureModeChanged finish the
 * activity when picture in picture ends after a stop.
 */
package com.rallalin.ireap.introduction;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.ireap.R;

/**
 * Plays the intro video in a {@link WebView} and enters picture in picture mode.
 *
 * NOTE: Picture in picture mode is supported only on Android 7.0 and above.
 */
public class PictureInPictureIntroActivity extends AppCompatActivity {
    // Web view.
    private WebView webView;
    /**
     * Null when the intent has no extras or no "videoId" key.
     */
    private String videoId;

    private FirebaseAnalytics analytics;

    /**
     * Set on the first onStop and never cleared.
     */
    private boolean stopped;
    /**
     * Becomes true only after a close event was logged without an exception, so a failed log is
     * tried again on the next stop.
     */
    private boolean closeTracked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_in_picture_intro);
        analytics = FirebaseAnalytics.getInstance(this);

        Bundle extras = getIntent().getExtras();

        if (extras!=null)
        {
            if (extras.containsKey("videoId"))
                videoId = extras.getString("videoId");
        }

        loadVideo();
    }

    private void loadVideo() {
        // Initialize the WebView and set its properties.
        webView = findViewById(R.id.webview_video);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        // Lets the autoplay=1 parameter start playback without a tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.setWebChromeClient(new WebChromeClient());

        // Each finished page load logs a play event; analytics errors are printed and swallowed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                try
                {
                    analytics.logEvent("play_video_intro", null);

                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        // The body is black and has no margin, and the iframe is pinned to fill the whole
        // viewport. The id passes through Uri.encode, so characters such as & or quotes stay
        // inside the URL path.
        String html =
                "<!DOCTYPE html>" +
                        "<html>" +
                        "<head>" +
                        "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">" +
                        "<style>" +
                        "body { margin: 0; padding: 0; background-color: #000; }" +
                        "iframe { position: absolute; top: 0; left: 0; width: 100%; height: 100%; border: 0; }" +
                        "</style>" +
                        "</head>" +
                        "<body>" +
                        "<iframe src=\"https://www.youtube.com/embed/" + Uri.encode(videoId) +
                        "?autoplay=1&playsinline=1&rel=0&modestbranding=1&fs=1" +
                        "\" allow=\"accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture\" " +
                        "allowfullscreen></iframe>" +
                        "</body>" +
                        "</html>";

        // The page is loaded in UTF-8 with the site's origin as its base URL rather than a blank
        // one, and with no history URL.
        webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);

        // Prepares a picture in picture button and enters picture in picture
        // mode right away on SDKs 24 and higher.
        addPipButton(webView);
    }

    private void addPipButton(final WebView webView) {
        ImageView imagePip = new ImageView(this);
        imagePip.setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_baseline_picture_in_picture_24));

        // The click handler repeats the same checks as the immediate entry below.
        imagePip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This feature is available on Android 7.0 and up (SDK 24 and up)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On SDK 24 and up without the feature nothing happens; the dialog is only for
                    // older SDKs.
                    if (getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                        enterPictureInPictureMode();
                    }
                } else {
                    // Shows an error message with alert dialog.
                    new AlertDialog.Builder(PictureInPictureIntroActivity.this)
                            .setTitle("Can't enter picture in picture mode")
                            .setMessage("In order to enter picture in picture mode you "
                                    + "need a SDK version >= N.")
                            .show();
                }
            }
        });

        // Runs once while the video loads, so picture in picture starts right away where it is
        // supported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                enterPictureInPictureMode();
            }

        } else {
            // Shows an error message with alert dialog.
            new AlertDialog.Builder(PictureInPictureIntroActivity.this)
                    .setTitle("Can't enter picture in picture mode")
                    .setMessage("In order to enter picture in picture mode you "
                            + "need a SDK version >= N.")
                    .show();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

        // Close the activity when leaving picture in picture mode after it was stopped.
        if (!isInPictureInPictureMode) {
            // Leaving picture in picture finishes the activity only if onStop has already run;
            // otherwise the activity stays open.
            if (stopped) finish();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Set before the close event is logged, so the flag holds even if analytics throws.
        stopped = true;

        if (!closeTracked)
        {
            try
            {
                // Logged on the first stop only. Analytics errors are swallowed.
                analytics.logEvent("close_video_intro", null);
                closeTracked = true;

            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }
}
