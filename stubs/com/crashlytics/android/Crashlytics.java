// Stand-in for the Crashlytics crash-reporting service, which is not rebuilt here: it only logs
// what the app would report.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
