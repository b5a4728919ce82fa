package com.rallalin.ireap.model;

import com.google.gson.annotations.Expose;

/**
 * Sign-up data of the KiosBank form. It is the JSON body of auth/Cek-Register, auth/Insert-OTP and
 * Services/Registrasi-PP, and travels to InsertOTPActivity in the "user" extra.
 */
public class KiosBankRegister {
    private @Expose String name;
    private @Expose String email;
    private @Expose String msisdn;
    private @Expose String password;
    private @Expose String pin;

    public String getEmail() {
        return email;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public String getName() {
        return name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
