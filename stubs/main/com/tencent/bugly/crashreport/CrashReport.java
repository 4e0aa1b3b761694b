// Stand-in for Bugly's crash reporting (com.tencent.bugly.crashreport.CrashReport): each report
// goes to the log under the tag "CrashReport", with the app id, channel, version and user it was
// set up with. Reports before initCrashReport are dropped.
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class CrashReport {
    private static final String TAG = "CrashReport";
    private static String appId;
    private static String channel = "";
    private static String version = "";
    private static String userId = "";

    private CrashReport() {
    }

    public static void initCrashReport(Context context, String buglyAppId, boolean isDebug) {
        appId = buglyAppId;
        Log.i(TAG, "init app " + buglyAppId + (isDebug ? " (debug)" : ""));
    }

    public static void setAppChannel(Context context, String appChannel) {
        channel = appChannel;
    }

    public static void setAppVersion(Context context, String appVersion) {
        version = appVersion;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void postException(int level, String tag, String summary, String detail, Map<String, String> extra) {
        post("level " + level + " [" + tag + "] " + summary + ": " + detail + (extra == null ? "" : " " + extra));
    }

    public static void postCatchedException(Throwable e, Thread thread) {
        post("thread " + thread.getName() + " " + e);
    }

    private static void post(String report) {
        if (appId == null) {
            Log.w(TAG, "not initialized, dropped: " + report);
            return;
        }
        Log.e(TAG, "report app=" + appId + " channel=" + channel + " version=" + version
                + " user=" + userId + " " + report);
    }
}
