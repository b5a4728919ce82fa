package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Sign-In's GoogleSignIn (play-services-auth), because Google's sign-in service
 * needs an OAuth client registered for this app, which can't be had here. The sign-in intent opens
 * LocalSignInActivity, where the user types the account to sign in with; that account comes back
 * as a GoogleSignInAccount (play-services-base).
 */
public final class GoogleSignIn {

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Reads the result of LocalSignInActivity. No account in the data fails the task with
     * SIGN_IN_REQUIRED, as a cancelled sign-in does.
     */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(LocalSignInActivity.EXTRA_ACCOUNT_NAME);
        if (email == null || email.trim().isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED)));
        }
        return Tasks.forResult(GoogleSignInAccount.fromAccount(new Account(email.trim(), "com.google")));
    }
}
