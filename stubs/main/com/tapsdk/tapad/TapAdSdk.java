// Stand-in for the ad SDK's entry (com.tapsdk.tapad.TapAdSdk): init keeps the configuration when
// it names a media (id above 0 and a key) and logs under the tag "TapAdSdk" what it starts with,
// asking the custom controller for the device ids it allows.
package com.tapsdk.tapad;

import android.content.Context;
import android.util.Log;

public final class TapAdSdk {
    static volatile TapAdConfig config;

    private TapAdSdk() {
    }

    public static void init(Context context, TapAdConfig c) {
        if (c.mediaId <= 0 || c.mediaKey == null || c.mediaKey.isEmpty()) {
            Log.e("TapAdSdk", "init failed: no media id or key");
            return;
        }
        config = c;
        TapAdCustomController cc = c.customController;
        String imei = cc != null && cc.isCanUsePhoneState() ? cc.getDevImei() : "";
        String oaid = cc != null ? cc.getDevOaid() : "";
        Log.i("TapAdSdk", "init media " + c.mediaId + " " + c.mediaName + " version " + c.mediaVersion
                + " client " + c.tapClientId + " channel " + c.gameChannel + " shake " + c.shakeEnabled
                + " imei " + imei + " oaid " + oaid);
    }
}
