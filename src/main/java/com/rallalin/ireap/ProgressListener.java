package com.rallalin.ireap;

/**
 * Implemented by the activities that host a working fragment: the payment screens (the fragment
 * that saves and prints a sale) and the settings screen. The fragment reports the end and a
 * failure of its work; the start and the logo request concern only some hosts, so they default
 * to doing nothing.
 */
public interface ProgressListener {

    default void onProgressStart() {
    }

    void onFinish();

    void onError();

    /**
     * The settings fragment asks its host to let the user pick the receipt logo.
     */
    default void onPickLogo() {
    }

}
