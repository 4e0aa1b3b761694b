package com.tapsdk.tapad.internal.tracker;

import com.tapsdk.tapad.internal.utils.MonitorUrlUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An ad's own tracking: where its clicks are reported and how its exposure is reported and judged.
 * When an ad has one, it is used instead of the ad's plain monitor URLs.
 */
public class TapADTrackerObject implements Serializable {
    public List<String> clickUrls = new ArrayList<>();
    public ExposureTrackerObject exposureTrackerObject;

    /**
     * Requests the click URLs with the click type filled in and the given macros replaced.
     */
    public void trackClick(int clickType, Map<String, String> macros) {
        TapADTrackerManager.getInstance().track(MonitorUrlUtils.withClickType(clickUrls, clickType), macros, null);
    }

    /**
     * The exposure URLs, and the rule for a valid exposure: at least visiblePercent of the view on
     * screen for durationMs without a break.
     */
    public static class ExposureTrackerObject implements Serializable {
        public boolean enabled;
        public List<String> urls = new ArrayList<>();
        public int visiblePercent = 50;
        public long durationMs = 1000;

        public void report(Map<String, String> macros) {
            TapADTrackerManager.getInstance().track(urls, macros, null);
        }
    }
}
