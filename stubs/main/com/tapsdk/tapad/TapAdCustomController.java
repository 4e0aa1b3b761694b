// Stand-in for the ad SDK's privacy controller (com.tapsdk.tapad.TapAdCustomController): the app
// tells the SDK what device data it may use.
package com.tapsdk.tapad;

public interface TapAdCustomController {
    boolean isCanUseLocation();

    boolean isCanUsePhoneState();

    String getDevImei();

    boolean isCanUseAndroidId();

    String getDevOaid();

    boolean isCanUseWifiState();

    boolean alist();

    boolean isCanUseWriteExternal();
}
