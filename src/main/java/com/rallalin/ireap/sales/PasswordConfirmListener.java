/*
 * Receives the password dialog's outcome: true on a match, false on cancel.
 */
package com.rallalin.ireap.sales;

public interface PasswordConfirmListener {
    void onResult(boolean confirmed, String pendingTag);
}
