/*
 * Stand-in for the analytics library's EasyTracker, which cannot be had here. It sends nothing:
 * it only counts the activities that are started and not yet stopped, so the app's calls run.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker instance;

    private int activeActivities;

    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) instance = new EasyTracker();
        return instance;
    }

    public synchronized void activityStart(Activity activity) {
        activeActivities++;
    }

    public synchronized void activityStop(Activity activity) {
        activeActivities--;
    }
}
