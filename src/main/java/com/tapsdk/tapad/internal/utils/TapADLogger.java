package com.tapsdk.tapad.internal.utils;

import android.util.Log;

/**
 * The ad SDK's log, under the tag "TapAD".
 */
public class TapADLogger {
    private static final String TAG = "TapAD";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
