package com.tapsdk.tapad.internal.utils;

import android.os.Build;

/**
 * Tells whether the download notification can use its custom layout on this system.
 */
public class RomUtils {

    /** Makers whose Android 8.1 systems drop a notification's custom content view. */
    private static final String[] CUSTOM_VIEW_BROKEN_ON_O_MR1 = {"vivo"};

    /** Custom content views inside the system's decoration need Android 7.0 (API 24). */
    public static boolean isCustomViewUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N;
    }

    public static boolean isCustomViewBrokenOnOreoMr1() {
        for (String maker : CUSTOM_VIEW_BROKEN_ON_O_MR1) {
            if (maker.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }
}
