/*
 * Static helper that classes the current screen by its configured size bucket.
 */
package com.valtalia.enews.activities.util;

import android.app.Activity;
import android.content.res.Configuration;

public class Device {
    /**
     * True on large and extra large screens, i.e. tablets.
     */
    public static boolean isTabletScreenMode(Activity activity) {
        // Masking keeps only the size bits; the bucket constants rise from small to xlarge, so one
        // comparison covers large and xlarge, and an undefined size, zero, gives false.
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
