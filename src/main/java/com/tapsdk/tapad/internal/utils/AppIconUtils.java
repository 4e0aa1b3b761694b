package com.tapsdk.tapad.internal.utils;

import android.content.Context;

public class AppIconUtils {

    /** The host app's icon resource, or 0 when it has none. */
    public static int getAppIconResId(Context context) {
        return context.getApplicationInfo().icon;
    }
}
