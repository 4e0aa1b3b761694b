package com.tapsdk.tapad.internal.utils;

import android.content.Context;

public class DisplayUtils {

    /**
     * dp to pixels at the screen's density, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
