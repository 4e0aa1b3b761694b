package com.tapsdk.tapad.internal.utils;

import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

/**
 * The interaction switches of an ad's button interaction info ("1" is on).
 */
public class InteractionUtils {

    /**
     * Clicks on the hot zones count as clicks on the ad.
     */
    public static boolean isHotZoneEnabled(InteractionInfo info) {
        return info != null && info.isOn("hot_zone_enable");
    }

    /**
     * A shake of the device counts as a click on the ad.
     */
    public static boolean isShakeEnabled(InteractionInfo info) {
        return info != null && info.isOn("shake_enable");
    }

    /**
     * The shake is judged by speed and degree per axis rather than by a single angle.
     */
    public static boolean isMultiAxisShake(InteractionInfo info) {
        return info != null && info.isOn("multi_axis_shake_enable");
    }

    /**
     * A tap on a playing video counts as a click instead of pausing it; only for video material.
     */
    public static boolean isVideoClickEnabled(AdInfo adInfo, InteractionInfo info) {
        return adInfo != null && adInfo.materialInfo.materialType == 2 && info != null && info.isOn("video_click_enable");
    }
}
