package com.tapsdk.tapad.internal.utils;

import android.text.TextUtils;

public class AppSizeUtils {

    /**
     * True when there is an app size text to show.
     */
    public static boolean isValid(String appSize) {
        return !TextUtils.isEmpty(appSize);
    }
}
