package com.crashlytics.android;

import android.util.Log;

/** Stand-in for Fabric Crashlytics' static logging calls: the crash-log library is not served here, so it writes to android.util.Log. */
public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    /**
     * Writes the message to android.util.Log under the given priority and tag. The priority is
     * passed through as given, even when it is not one of Log's levels.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    /** Writes the message to android.util.Log at debug level. */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    /** Writes the throwable and its stack trace to android.util.Log at error level. */
    public static void logException(Throwable throwable) {
        // Crashlytics files the throwable as a non-fatal report; this stub only logs it.
        Log.e(TAG, "Caught exception", throwable);
    }
}
