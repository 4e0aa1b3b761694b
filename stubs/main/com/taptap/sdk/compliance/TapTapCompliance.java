// Stand-in for TapTap's anti-addiction compliance check (com.taptap.sdk.compliance): startup
// reports 500 (may play) to the registered callback, or 1200 (network error) when there is no
// network or no user id. Results come on the main thread.
package com.taptap.sdk.compliance;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class TapTapCompliance {
    /** Gets each result code of the check, with its extras. */
    public interface ComplianceCallback {
        void onComplianceResult(int code, Map<String, Object> extra);
    }

    private static volatile ComplianceCallback callback;

    private TapTapCompliance() {
    }

    public static void registerComplianceCallback(ComplianceCallback c) {
        callback = c;
    }

    public static void startup(Activity activity, String userId) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        int code = info != null && info.isConnected() && userId != null && !userId.isEmpty() ? 500 : 1200;
        Map<String, Object> extra = new HashMap<>();
        extra.put("userId", userId);
        new Handler(Looper.getMainLooper()).post(() -> {
            ComplianceCallback c = callback;
            if (c != null) {
                c.onComplianceResult(code, extra);
            }
        });
    }
}
