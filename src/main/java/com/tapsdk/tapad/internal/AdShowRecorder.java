/*
 * A single shared instance keeps a tally for each track id in a concurrent map; record adds one
 * for each show, and getShowCount reads the tally.
 */
package com.tapsdk.tapad.internal;

import android.app.Activity;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.AdInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the times each ad (by track id) came on screen.
 */
public class AdShowRecorder {
    private static final AdShowRecorder INSTANCE = new AdShowRecorder();
    private final Map<String, Integer> shows = new ConcurrentHashMap<>();

    public static AdShowRecorder getInstance() {
        return INSTANCE;
    }

    public void record(Activity activity, AdInfo adInfo, boolean shown) {
        // A call where the ad was not shown, where the ad is null or where it has no track id
        // counts nothing.
        if (shown && adInfo != null && adInfo.trackId != null) {
            // merge puts 1 for a new id, or adds 1 to the stored count atomically, so a third show
            // yields 3.
            int count = shows.merge(adInfo.trackId, 1, Integer::sum);
            TapADLogger.d(activity.getClass().getSimpleName() + " shows ad " + adInfo.trackId + " (" + count + ")");
        }
    }

    public int getShowCount(String trackId) {
        return shows.getOrDefault(trackId, 0);
    }
}
