/*
 * Drives the OTP step of registration for the user passed in as JSON in the "user" extra. Three
 * fragments are added without views and looked up by tag. INSERT_OTP_FRAGMENT sends an OTP through
 * startHandshake, CEK_OTP_FRAGMENT checks the typed code through submitOtp, and REGISTER_FRAGMENT
 * completes registration through startRegistration. Their results come back through the listener
 * callbacks here. The chain runs from sending the code, through checking it and registering, to
 * queuing the store data for DataRegisterService and opening the main screen and the payment app.
 * A 60-second countdown, the canResend and otpExpired flags and the attemptsLeft counter decide
 * when submit and resend are allowed.
 */
package com.rallalin.ireap.kiosbank;

import app.registration.BaseActivity;
import app.registration.OtpFragment;
import app.registration.OtpFragment2;
import app.registration.RegistrationFragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallalin.ireap.MainActivity;
import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ErrorInfo;
import com.rallalin.ireap.model.KiosBankData;
import com.rallalin.ireap.model.KiosBankOTP;
import com.rallalin.ireap.model.KiosBankRegister;
import com.rallalin.ireap.model.KiosBankResponse;
import com.rallalin.ireap.view.PinEntryEditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class InsertOTPActivity extends BaseActivity
        implements OtpFragment2.OtpListener,
        OtpFragment.OtpListener, RegistrationFragment.Listener {

    private static final String logTag = InsertOTPActivity.class.getSimpleName();
    /**
     * Counts the OTP sends still allowed. It starts at 3 and drops by one only when a send
     * succeeds, and onStart sends automatically only while it is still 3.
     */
    private int attemptsLeft = 3;
    private iReapApplication app;
    private TextView countdownText;
    private Button submitButton;
    private KiosBankRegister register;
    private PinEntryEditText pinEntry;
    private FrameLayout resendLayout;
    private TextView phoneText;
    private TextView attemptsText;
    /**
     * Becomes true once the current code has expired or a send has failed. The resend tap requires
     * it together with attempts remaining.
     */
    private boolean canResend = false;
    /**
     * Becomes true after the countdown ends or a send fails, and decides whether Back finishes the
     * activity or only moves the task to the background.
     */
    private boolean otpExpired = false;
    /**
     * Held so that onDestroy can cancel the latest countdown.
     */
    private CountDownTimer countDownTimer;

    /**
     * Marks the feature active in the default shared preferences and restarts MainActivity as the
     * root of a fresh task. It then launches the separate payment app, and if that fails it falls
     * back to the app's store page, first through the market scheme and then through the web store
     * address.
     */
    private void openMainAndPayApp() {

        //set kiosbank active
        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = myPrefs.edit();
        prefsEditor.putBoolean("kiosBank", true);
        prefsEditor.apply();

        // NEW_TASK together with CLEAR_TASK removes this activity and the registration screens
        // behind it from the back stack.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        try {
            // getLaunchIntentForPackage returns null when the package is not installed, so
            // i.addFlags throws and the catch opens the store page instead.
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
            catch (ActivityNotFoundException anfe) {
                // Reached when nothing handles the market scheme, so the https store page goes to
                // whatever handles web links.
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.dji.ireappay"));
                storeIntent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                storeIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                startActivity(storeIntent);
            }
        }
    }

    @Override
    public void onMessage(String message) {
        showProgress();
    }

    @Override
    public void onOtpChecked(ErrorInfo error, KiosBankResponse response) {
        hideProgress();
        if (error != null) {
            showError(logTag, error);
        } else {
            KiosBankResponse kiosBankResponse = response;
            if (kiosBankResponse.getRc().equals("00")) {
                RegistrationFragment fragment = (RegistrationFragment)
                        getFragmentManager().findFragmentByTag("REGISTER_FRAGMENT");
                if (fragment != null && !fragment.isLoading()) {
                    fragment.startRegistration(register);
                }
            } else {
                showMessage(logTag, kiosBankResponse.getDescription());
            }
        }
    }

    @Override
    public void onResult(ErrorInfo error, KiosBankResponse response) {
        hideProgress();
        if (error != null) {
            showError(logTag, error);
        } else {
            KiosBankResponse kiosBankResponse = response;
            if (kiosBankResponse.getRc().equals("00")) {
                try {
                    Intent msgIntent = new Intent(this, DataRegisterService.class);
                    KiosBankData kiosBankData = new KiosBankData();
                    kiosBankData.setName(register.getName());
                    kiosBankData.setStoreName(app.getStoreName());
                    kiosBankData.setAddress(app.getStoreStreet());
                    kiosBankData.setCity(app.getStoreCity());
                    kiosBankData.setState(app.getStoreState());
                    kiosBankData.setCountry(app.getStoreCountry());
                    kiosBankData.setEmail(register.getEmail());
                    kiosBankData.setPhone(register.getMsisdn());
                    kiosBankData.setMerchantId(kiosBankResponse.getMerchantID());

                    // DataRegisterService parses this same key back with the application's Gson,
                    // so the extra name and the serialiser must stay in step with it.
                    msgIntent.putExtra("KeyKiosBank", app.getGson().toJson(kiosBankData));
                    startService(msgIntent);
                } catch (Exception e) {
                    Log.e(logTag, String.valueOf(e.getMessage()), e);
                }

                openMainAndPayApp();
            } else {
                showMessage(logTag, kiosBankResponse.getDescription());
            }
        }
    }

    @Override
    public void onOtpResult(ErrorInfo error, KiosBankResponse response) {
        hideProgress();
        if (error != null) {
            showError(logTag, error);
            canResend = true;
            submitButton.setEnabled(false);
            otpExpired = true;
        } else {
            KiosBankResponse kiosBankResponse = response;
            if (kiosBankResponse.getRc().equals("00")) {
                countdownText.setVisibility(View.VISIBLE);
                // A new timer is made on each successful send, and countDownTimer keeps only the
                // latest one.
                countDownTimer = new CountDownTimer(60000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        // Integer division of the milliseconds left gives whole seconds, for
                        // example 59400 ms shows 59.
                        countdownText.setText(String.valueOf(millisUntilFinished / 1000));
                        canResend = false;
                        submitButton.setEnabled(true);
                        otpExpired = false;
                    }

                    public void onFinish() {
                        countdownText.setText(getResources().getString(2131886944));
                        canResend = true;
                        submitButton.setEnabled(false);
                        otpExpired = true;
                    }
                }.start();
                // Only successful sends use up an attempt; for example, the first success moves
                // the count from 3 to 2 and refreshes the label.
                attemptsLeft--;
                attemptsText.setText(getResources().getString(2131886941, String.valueOf(attemptsLeft)));
            } else {
                showMessage(logTag, kiosBankResponse.getDescription());
                canResend = true;
                submitButton.setEnabled(false);
                otpExpired = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (!otpExpired) {
            moveTaskToBack(true);
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492921);

        countdownText = (TextView) findViewById(R.id.countdownText);
        submitButton = (Button) findViewById(R.id.kiosbank_submit_button);
        countdownText.setVisibility(View.GONE);

        pinEntry = (PinEntryEditText) findViewById(R.id.txt_pin_entry);
        resendLayout = (FrameLayout) findViewById(R.id.resendLayout);
        phoneText = (TextView) findViewById(R.id.phoneText);
        attemptsText = (TextView) findViewById(R.id.attemptsText);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The code must be exactly six digits, or a message is shown and nothing is sent;
                // for example, "12345" and "12a456" fail while "123456" passes.
                String codePattern = "^[0-9]{6,6}$";
                Pattern codePatternRegex = Pattern.compile(codePattern);
                Matcher codeMatcher = codePatternRegex.matcher(pinEntry.getText().toString());
                if (!codeMatcher.find()){
                    showMessage(logTag, getString(2131886327));
                } else {
                    OtpFragment fragment = (OtpFragment) getFragmentManager().findFragmentByTag("CEK_OTP_FRAGMENT");
                    // A tap is ignored while the check fragment is missing or still loading, so
                    // repeated taps do not submit twice.
                    if (fragment != null && !fragment.isLoading()) {
                        KiosBankOTP kiosBankOTP = new KiosBankOTP(String.valueOf(pinEntry.getText()));
                        fragment.submitOtp(kiosBankOTP);
                    }
                }
            }

        });

        resendLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Resend works only after expiry or failure and while attempts remain; once
                // attemptsLeft reaches 0, taps do nothing.
                if (canResend && attemptsLeft > 0) {
                    OtpFragment2 fragment = (OtpFragment2) getFragmentManager().findFragmentByTag("INSERT_OTP_FRAGMENT");
                    if (fragment != null && !fragment.isLoading()) {
                        fragment.startHandshake(register);
                    }
                }
            }

        });

        // Shows the starting count of 3 before any code has been sent.
        attemptsText.setText(getResources().getString(2131886941, String.valueOf(attemptsLeft)));

        app = (iReapApplication) getApplication();
        // An empty register is the default when the intent has no extras. If there are extras but
        // no "user" key, the "{}" default parses to an empty object.
        register = new KiosBankRegister();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            register = app.getGson().fromJson(extras.getString("user", "{}"), KiosBankRegister.class);
            phoneText.setText(register.getMsisdn());
        }

        // Each fragment is looked up by its tag before being added, so a recreated activity reuses
        // the fragments the FragmentManager restored instead of adding copies.
        OtpFragment2 sendOtpFragment = (OtpFragment2) getFragmentManager().findFragmentByTag("INSERT_OTP_FRAGMENT");
        if (sendOtpFragment == null) {
            sendOtpFragment = OtpFragment2.newInstance("INSERT_OTP_FRAGMENT");
            getFragmentManager().beginTransaction().add(sendOtpFragment, "INSERT_OTP_FRAGMENT").commit();
        }
        OtpFragment checkOtpFragment = (OtpFragment) getFragmentManager().findFragmentByTag("CEK_OTP_FRAGMENT");
        if (checkOtpFragment == null) {
            checkOtpFragment = OtpFragment.newInstance("CEK_OTP_FRAGMENT");
            getFragmentManager().beginTransaction().add(checkOtpFragment, "CEK_OTP_FRAGMENT").commit();
        }
        RegistrationFragment registrationFragment = (RegistrationFragment) getFragmentManager().findFragmentByTag("REGISTER_FRAGMENT");
        if (registrationFragment == null) {
            registrationFragment = RegistrationFragment.newInstance("REGISTER_FRAGMENT");
            getFragmentManager().beginTransaction().add(registrationFragment, "REGISTER_FRAGMENT").commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (attemptsLeft == 3) {
            OtpFragment2 fragment = (OtpFragment2) getFragmentManager().findFragmentByTag("INSERT_OTP_FRAGMENT");
            if (fragment != null && !fragment.isLoading()) {
                fragment.startHandshake(register);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops timer callbacks from changing views after the activity is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }
}
