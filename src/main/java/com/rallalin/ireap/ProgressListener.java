package com.rallalin.ireap;

/**
 * Implemented by the payment screens, which host the fragment that saves and prints a sale: the
 * fragment reports the start, the end and a failure of that work. The settings screen implements
 * it for its preference fragment too.
 */
public interface ProgressListener {

    default void onProgressStart() {
    }

    void onFinish();

    void onError();

    /**
     * The settings screen's logo preference asks its host to open the photo picker (Android 13
     * and later).
     */
    default void onPickLogo() {
    }

}
