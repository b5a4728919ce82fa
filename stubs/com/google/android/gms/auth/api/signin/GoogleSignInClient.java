package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth), because Google's sign-in
 * service can't be had here. Its sign-in intent opens the local sign-in screen.
 */
public class GoogleSignInClient {

    private final Activity activity;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, LocalSignInActivity.class);
    }
}
