// Stand-in for Crashlytics (a crash reporting service): each reported exception is written to the Android log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "non-fatal exception", throwable);
    }
}
