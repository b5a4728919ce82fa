package printer.bxl;

import android.content.Context;
import android.util.Log;

/**
 * Debug output of the printer service, written to the Android log when the level set by
 * setContext allows it (android.util.Log levels; DEBUG = 3 shows it, INFO = 4 hides it).
 */
public class DebugLog {

    private static int level = Log.INFO;

    public static void setContext(Context context, int logLevel) {
        level = logLevel;
    }

    public static class Logger {
        public static void log(String tag, String message) {
            if (level <= Log.DEBUG) {
                Log.d(tag, message);
            }
        }
    }
}
