package com.rallalin.ireap;

/**
 * Implemented by the payment screens, which host the fragment that saves and prints a sale: the
 * fragment reports the start, the end and a failure of that work.
 */
public interface ProgressListener {

    void onProgressStart();

    void onFinish();

    void onError();

}
