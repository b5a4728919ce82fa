package com.rallalin.ireap.model;

import com.google.gson.annotations.Expose;

/**
 * Reply of every KiosBank call. rc "00" means success; otherwise description says why.
 * merchantID is sent by Services/Registrasi-PP.
 */
public class KiosBankResponse {
    private @Expose String rc;
    private @Expose String description;
    private @Expose String merchantID;

    public String getDescription() {
        return description;
    }

    public String getMerchantID() {
        return merchantID;
    }

    public String getRc() {
        return rc;
    }
}
