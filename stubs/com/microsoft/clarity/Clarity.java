/*
 * Stand-in for Microsoft Clarity (com.microsoft.clarity:clarity), because the Clarity SDK and its
 * session-recording service can't be had here. initialize only logs the configuration; nothing is
 * recorded or sent. Written from the app's calls only.
 */
package com.microsoft.clarity;

import android.content.Context;
import android.util.Log;

public class Clarity {

    public static boolean initialize(Context context, ClarityConfig config) {
        Log.i("Clarity", "project " + config.getProjectId() + ", user " + config.getUserId()
                + ", log level " + config.getLogLevel());
        return true;
    }

}
