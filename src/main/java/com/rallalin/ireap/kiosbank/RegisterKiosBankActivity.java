/*
 * Collects name, email, phone, password and PIN, and checks them on the submit tap in a fixed
 * order that stops at the first failure with a dialog. When every check passes, it copies the
 * values into a KiosBankRegister and asks the fragment tagged REGISTER_FRAGMENT to start the
 * handshake. The result comes back in onRegisterResult, and on rc "00" the same register object is
 * serialised into the "user" extra that InsertOTPActivity reads. The fragment is added in
 * onAttachFragment and onStart, each time only when a tag lookup does not already find it.
 */
package com.rallalin.ireap.kiosbank;

import app.registration.BaseActivity;
import app.registration.RegisterFragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rallalin.ireap.R;
import com.rallalin.ireap.iReapApplication;
import com.rallalin.ireap.model.ErrorInfo;
import com.rallalin.ireap.model.KiosBankRegister;
import com.rallalin.ireap.model.KiosBankResponse;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterKiosBankActivity extends BaseActivity
        implements RegisterFragment.RegisterListener {

    private static final String logTag = RegisterKiosBankActivity.class.getSimpleName();
    private iReapApplication app;
    private Button submitButton;
    private EditText nameInput;
    private EditText emailInput;
    private EditText phoneInput;
    /**
     * Filled only when every check passes, and kept as a field so that onRegisterResult forwards
     * exactly the values that were submitted.
     */
    private KiosBankRegister register = new KiosBankRegister();
    private EditText passwordInput;
    private EditText confirmPasswordInput;
    private EditText pinInput;
    private EditText confirmPinInput;

    @Override
    public void showProgress(String message) {
        showProgress();
    }

    @Override
    public void onRegisterResult(ErrorInfo error, KiosBankResponse response) {
        hideProgress();
        if (error != null) {
            showError(logTag, error);
        } else {
            KiosBankResponse kiosBankResponse = response;
            if (kiosBankResponse != null && kiosBankResponse.getRc().equals("00")) {
                Intent intent = new Intent(this, InsertOTPActivity.class);
                // The key and the JSON format must match what InsertOTPActivity.onCreate parses.
                intent.putExtra("user", app.getGson().toJson(register));
                startActivity(intent);
            } else if (kiosBankResponse != null) {
                showMessage(logTag, kiosBankResponse.getDescription());
            }
        }
    }

    @Override
    public void showMessage(String tag, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(2131886641, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks run in the order name, email, phone, password, password confirmation, PIN, PIN
     * confirmation. The first failure shows its message and stops the run, and nothing is sent
     * until every check passes.
     */
    void validateAndSubmit() {

        if (nameInput.getText().toString().isEmpty()){
            showMessage(logTag, getString(2131886317));
        } else if (nameInput.getText().toString().length() < 4){
            showMessage(logTag, getString(2131886319));
        } else {
            String namePattern = "^[a-zA-Z\\s]+$";
            Pattern namePatternRegex = Pattern.compile(namePattern);
            Matcher nameMatcher = namePatternRegex.matcher(nameInput.getText().toString());
            if (!nameMatcher.find()){
                showMessage(logTag, getResources().getString(2131886318));
            } else if (emailInput.getText().toString().isEmpty()) {
                showMessage(logTag, getString(2131886312));
            } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput.getText().toString()).matches()) {
                showMessage(logTag, getString(2131886313));
            } else {
                if (phoneInput.getText().toString().isEmpty()) {
                    showMessage(logTag, getString(2131886314));
                } else {
                    // Allows an optional leading + followed by 8 to 13 digits; for example,
                    // "+12345678" passes while "1234567" (7 digits) and "1234-5678" fail.
                    String mobileNumberPattern = "^[+]?[0-9]{8,13}$";
                    Pattern mobileNumberPatternRegex = Pattern.compile(mobileNumberPattern);
                    Matcher mobileNumberMatcher = mobileNumberPatternRegex.matcher(phoneInput.getText().toString());
                    if (!mobileNumberMatcher.find()){
                        showMessage(logTag, getResources().getString(2131886315));
                    } else {
                        if (passwordInput.getText().toString().isEmpty()){
                            showMessage(logTag, getString(2131886321));
                        } else if (passwordInput.getText().toString().length() < 8){
                            showMessage(logTag, getString(2131886325));
                        } else if (passwordInput.getText().toString().length() > 15){
                            showMessage(logTag, getString(2131886323));
                        } else {
                            // Only lowercase letters and digits are allowed, with at least one of
                            // each; for example, "abcd1234" passes while "abcdefgh" (no digit) and
                            // "Abcd1234" (uppercase) fail.
                            String passwordPattern = "^(?=.*[a-z])(?=.*[0-9])[a-z0-9]+$";
                            Pattern passwordPatternRegex = Pattern.compile(passwordPattern);
                            Matcher passwordMatcher = passwordPatternRegex.matcher(passwordInput.getText().toString());
                            if (!passwordMatcher.find()){
                                showMessage(logTag, getResources().getString(2131886322));
                            } else {
                                if (confirmPasswordInput.getText().toString().isEmpty()){
                                    showMessage(logTag, getString(2131886320));
                                } else if (!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())){
                                    showMessage(logTag, getString(2131886324));
                                } else {
                                    if (pinInput.getText().toString().isEmpty()){
                                        showMessage(logTag, getString(2131886327));
                                    } else {
                                        // The PIN must be exactly six digits, the same rule the
                                        // OTP field applies.
                                        String pinPattern = "^[0-9]{6,6}$";
                                        Pattern pinPatternRegex = Pattern.compile(pinPattern);
                                        Matcher pinMatcher = pinPatternRegex.matcher(pinInput.getText().toString());
                                        if (!pinMatcher.find()){
                                            showMessage(logTag, getResources().getString(2131886328));
                                        } else {
                                            if (confirmPinInput.getText().toString().isEmpty()){
                                                showMessage(logTag, getString(2131886326));
                                            } else if (!pinInput.getText().toString().equals(confirmPinInput.getText().toString())){
                                                showMessage(logTag, getString(2131886329));
                                            } else {
                                                register.setEmail(String.valueOf(emailInput.getText()));
                                                register.setName(String.valueOf(nameInput.getText()));
                                                register.setPassword(String.valueOf(passwordInput.getText()));
                                                register.setPin(String.valueOf(pinInput.getText()));
                                                register.setMsisdn(String.valueOf(phoneInput.getText()));

                                                RegisterFragment fragment = (RegisterFragment) getFragmentManager().findFragmentByTag("REGISTER_FRAGMENT");
                                                // If the fragment is missing or still busy the tap
                                                // is dropped without a message, so a double tap
                                                // cannot start a second request.
                                                if (fragment != null && !fragment.isLoading()) {
                                                    fragment.startHandshake(register);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        RegisterFragment fr = (RegisterFragment) getFragmentManager().findFragmentByTag("REGISTER_FRAGMENT");
        if (fr == null) {
            fr = RegisterFragment.newInstance("REGISTER_FRAGMENT");
            getFragmentManager().beginTransaction().add(fr, "REGISTER_FRAGMENT").commit();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492930);

        nameInput = (EditText) findViewById(R.id.kiosbank_name);
        emailInput = (EditText) findViewById(R.id.kiosbank_email);
        phoneInput = (EditText) findViewById(R.id.kiosbank_phone);
        passwordInput = (EditText) findViewById(R.id.kiosbank_password);
        confirmPasswordInput = (EditText) findViewById(R.id.kiosbank_confirm_password);
        pinInput = (EditText) findViewById(R.id.kiosbank_pin);
        confirmPinInput = (EditText) findViewById(R.id.kiosbank_confirm_pin);
        
        app = (iReapApplication) getApplication();
        submitButton = (Button) findViewById(R.id.signup_cta);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateAndSubmit();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        RegisterFragment fr = (RegisterFragment) getFragmentManager().findFragmentByTag("REGISTER_FRAGMENT");
        if (fr == null) {
            fr = RegisterFragment.newInstance("REGISTER_FRAGMENT");
            getFragmentManager().beginTransaction().add(fr, "REGISTER_FRAGMENT").commit();
        }
    }
}
