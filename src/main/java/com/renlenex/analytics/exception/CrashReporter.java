package com.renlenex.analytics.exception;

import android.util.Log;

/**
 * Stand-in for the crash reporting service: the report is written to the device log.
 */
public class CrashReporter {

    public static void report(CrashLog crashLog) {
        Log.e("CrashReporter", (crashLog.isFatal() ? "fatal" : "non-fatal") + " crash, version "
                + crashLog.getAppVersion() + "\n" + crashLog.getStackTrace());
    }
}
