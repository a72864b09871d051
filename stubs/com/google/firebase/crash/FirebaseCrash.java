// Stand-in for the crash reporting service: writes to the log; the service itself is not rebuilt.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {}

    public static void logcat(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    /** Reports the error. */
    public static void report(Throwable error) {
        Log.e(TAG, "Reported", error);
    }
}
