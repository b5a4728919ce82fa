package com.rallalin.ireap.model;

import com.google.gson.annotations.Expose;

/**
 * JSON body of auth/Cek-OTP: the code the user typed.
 */
public class KiosBankOTP {
    private @Expose String otp;

    public KiosBankOTP(String otp) {
        this.otp = otp;
    }
}
