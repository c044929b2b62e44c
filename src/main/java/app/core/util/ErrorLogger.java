package app.core.util;

import android.util.Log;

/** The app's log: exceptions, errors and debug lines go to the platform log under one tag. */
public final class ErrorLogger {

    private static final String TAG = "WorldNews";

    private ErrorLogger() {
    }

    public static void log(Throwable ex) {
        Log.w(TAG, ex);
    }

    public static void logError(Throwable ex) {
        Log.e(TAG, "error", ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
