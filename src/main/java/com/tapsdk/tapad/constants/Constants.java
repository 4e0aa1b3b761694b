package com.tapsdk.tapad.constants;

/**
 * Values of the ad SDK's settings.
 */
public class Constants {

    /**
     * The "download_cancelable_switch" setting: ON shows pause, resume and delete on the download
     * notification.
     */
    public static class CancelableSwitch {
        public static final int ON = 1;
    }
}
