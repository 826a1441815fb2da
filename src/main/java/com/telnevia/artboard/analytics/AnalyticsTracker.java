/*
 * Writes each event to the log at info level as its name followed by the params map's toString.
 */
package com.telnevia.artboard.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the device log.
 */
public class AnalyticsTracker {

    public static void track(Context context, AnalyticEventGenerator.Event event) {
        Log.i("AnalyticsTracker", event.name + " " + event.params);
    }
}
