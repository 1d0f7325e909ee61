package app.core;

import android.util.Log;

/**
 * Logs caught exceptions that the app carries on from.
 */
public class Logger {

    private static final String TAG = "Merchant";

    public static void log(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
