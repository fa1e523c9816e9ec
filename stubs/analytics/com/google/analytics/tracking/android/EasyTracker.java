/*
 * Stand-in for the analytics library's EasyTracker, which cannot be had here. It tracks and sends
 * nothing; it only lets the app's calls run.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker instance;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    /**
     * Empty here; the library's activityStart begins tracking the activity.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
