package com.tapsdk.tapad.internal.utils;

import android.app.Activity;

public class ActivityUtils {

    /**
     * True for an activity that is neither finishing nor destroyed.
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
