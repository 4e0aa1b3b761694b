/*
 * Returns a new list and leaves the input list as it is; a null input gives an empty list.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills the __CLICK_TYPE__ macro of click monitor URLs.
 */
public class MonitorUrlUtils {

    public static List<String> withClickType(List<String> urls, int clickType) {
        List<String> filled = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                // Every occurrence of the macro is replaced, so clickType 3 turns
                // ct=__CLICK_TYPE__ into ct=3.
                filled.add(url.replace("__CLICK_TYPE__", String.valueOf(clickType)));
            }
        }
        return filled;
    }
}
