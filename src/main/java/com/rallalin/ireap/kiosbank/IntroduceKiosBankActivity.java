/*
 * Entry screen with three actions. Sign-up opens RegisterKiosBankActivity, but only when all six
 * store profile fields held by the application are filled in. Log-in marks the feature active and
 * opens the main screen and then the separate payment app, or its store page when the app is
 * missing. The link opens the service's website in a browser.
 */
package com.rallalin.ireap.kiosbank;

import app.registration.BaseActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.FrameLayout;

import com.rallalin.ireap.MainActivity;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;

public class IntroduceKiosBankActivity extends BaseActivity {

    private iReapApplication app;

    /**
     * Follows the same sequence as InsertOTPActivity's final step: it sets the "kiosBank"
     * preference, restarts MainActivity in a cleared task, and launches the payment app. When the
     * launch fails, it falls back to the market scheme and then to the web store address.
     */
    private void openKiosBankApp() {

        //set kiosbank active
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putBoolean("kiosBank", true);
        prefsEditor.apply();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        try {
            // A missing package yields a null intent, so the addFlags call throws and the catch
            // opens the store page instead.
            Intent i = getPackageManager().getLaunchIntentForPackage("com.dji.ireappay");
            i.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            startActivity(i);

        }
        catch (Exception ex) {
            try {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.dji.ireappay"));
                storeIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(storeIntent);
            }
            catch (android.content.ActivityNotFoundException anfe) {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.dji.ireappay"));
                storeIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(storeIntent);
            }
        }
    }

    private void openKiosBankWebsite() {

        // Hands the website address to whichever app handles web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://kiosbank.id/"));
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492922);

        Button signupKiosBank = (Button) findViewById(R.id.signup_cta);
        app = (iReapApplication) getApplication();
        signupKiosBank.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                // Each store field must be non-null and non-empty, though a value made only of
                // spaces passes. The values are read at tap time, so changes made to the store
                // profile elsewhere take effect on the next tap.
                if (app.getStoreName() != null && !"".equals(app.getStoreName())
                        && app.getStoreStreet() != null && !"".equals(app.getStoreStreet())
                        && app.getStoreCity() != null && !"".equals(app.getStoreCity())
                        && app.getStoreState() != null && !"".equals(app.getStoreState())
                        && app.getStoreCountry() != null && !"".equals(app.getStoreCountry())
                        && app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    startActivity(new Intent(IntroduceKiosBankActivity.this, RegisterKiosBankActivity.class));
                } else {
                    // If any field is missing, a message is shown and the registration screen
                    // stays closed.
                    showMessage(getClass().getName(), getResources().getString(2131886316));
                }

            }
        });

        Button loginKiosBank = (Button) findViewById(R.id.login_cta);
        loginKiosBank.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                openKiosBankApp();
            }
        });

        FrameLayout checkKiosBank = (FrameLayout) findViewById(R.id.kiosBankLink);
        checkKiosBank.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                openKiosBankWebsite();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
}
