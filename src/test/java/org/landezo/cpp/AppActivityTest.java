/*
 * Drives AppActivity the way the game engine does. AppHost launches the activity as the launcher
 * would, and call sends a text line naming a method and its JSON arguments. The lines the activity
 * prints (callNative callbacks, toasts, logs, returned values and events) come back for
 * assertions. Each test starts with cleared statics, a logged-out account and a default handler
 * that collects crashes. The tests cover SDK init, login and compliance, ads, analytics,
 * achievements, crash reports, device and network queries, sharing, pages and exit.
 */
package org.landezo.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.taptap.sdk.login.TapTapLogin;

import java.util.List;

import lib.device.oaid.helper.OaidReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.landezo.host.AppHost;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** AppActivity, started as the launcher (AppHost) starts it, called as the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * initSdk takes two arguments: the first becomes the crash reporter's app id, and the values
     * 1001 and Game from the pipe-separated second argument reappear when ads start after login.
     */
    private static final String INIT = "initSdk [\"bugly-1\", \"client-1|key|1001|Game|mkey\"]";
    private AppHost host;
    private Application app;
    /**
     * Collects whatever the activity hands to the default handler, which would otherwise end the
     * process.
     */
    private final List<Throwable> crashes = new java.util.ArrayList<>();

    @Before
    public void launch() throws Exception {
        // The activity's statics outlive a test: onDestroy, which clears them, ends the process.
        AppActivity.adNative = null;
        AppActivity.banner = null;
        AppActivity.bannerClosing = false;
        AppActivity.logEnabled = true;
        AppActivity.state = AppActivity.STATE_OFF;
        // wifiManager is private, so it is cleared through reflection.
        ReflectionHelpers.setStaticField(AppActivity.class, "wifiManager", null);
        // Logging out means each test starts without an account.
        TapTapLogin.logout();
        // Stands for the system's handler, which ends the process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        // The host starts the activity as the launcher would, and host.out keeps every line
        // printed since, until a test clears it.
        host = AppHost.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        host.close();
        // Setting null removes the collecting handler so it does not reach later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private List<String> call(String line) throws Exception {
        return host.call(line);
    }

    private static boolean has(List<String> out, String part) {
        // Matches a substring of any output line, for lines holding long JSON or generated ids.
        return out.stream().anyMatch(s -> s.contains(part));
    }

    private void login() throws Exception {
        call(INIT);
        assertTrue(call("login []").contains("callNative onLogin {}"));
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A negative type means offline, with no active network at all.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private void setRssi(int rssi) {
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    @Test
    public void launchRegistersReceiverAndReadsOaid() throws Exception {
        // The OAID is logged at launch, and getDeviceOaid returns it unchanged.
        assertTrue(host.out.contains("log exc: soid: " + OaidReader.getOaid(app)));
        assertEquals(List.of("returned " + OaidReader.getOaid(app)), call("getDeviceOaid []"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkReceiver));
        assertEquals(List.of("toast hello"), call("showToast [\"hello\"]"));
    }

    @Test
    public void initSdkStartsCrashReportingAndEvents() throws Exception {
        assertTrue(call(INIT).contains("log CrashReport: init app bugly-1"));
        // Crash reports use the app id from INIT and the default channel taptap.
        assertTrue(has(call("reportException [4, \"t\", \"s\", \"d\"]"), "app=bugly-1 channel=taptap"));
        // logGame turns its argument into the event name "#game_start".
        assertTrue(has(call("logGame [\"start\"]"), "\"name\":\"#game_start\""));
    }

    @Test
    public void loginStartsComplianceThenAdsAndLogoutEndsAccount() throws Exception {
        call(INIT);
        List<String> out = call("login []");
        assertTrue(out.contains("callNative onLogin {}"));
        assertTrue(has(out, "log TapAdSdk: init media 1001 Game"));
        String unionId = TapTapLogin.getCurrentTapAccount().getUnionId();
        // The union id ends in "=", so the mapping is exercised: getUnionId replaces + with 1, /
        // with 2 and = with 3.
        assertTrue(unionId.endsWith("="));
        String mapped = unionId.replace('+', '1').replace('/', '2').replace('=', '3');
        assertEquals(List.of("returned " + mapped), call("getUnionId []"));
        call("logout []");
        // After logout the union id is empty and startCompliance returns false.
        assertEquals(List.of("returned "), call("getUnionId []"));
        assertEquals(List.of("returned false"), call("startCompliance []"));
    }

    @Test
    public void bannerGoesIntoRootLayoutAndRewardReachesEngine() throws Exception {
        login();
        // A second argument of 1 puts the banner at the bottom of the root layout; 0 gives a
        // full-width banner, as checked below.
        assertTrue(call("loadBanner [1001, 1]").contains("root layout [\"Ad: banner 1001\"]"));
        FrameLayout root = AppActivity.instance.getRootLayout();
        View view = root.getChildAt(0);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        view.performClick();
        // The click is recorded as #ad_bannerClick_1001, and removeBanner empties the root layout.
        assertTrue(has(call("removeBanner []"), "\"name\":\"#ad_bannerClick_1001\""));
        assertEquals(0, root.getChildCount());
        call("loadBanner [1002, 0]");
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, root.getChildAt(0).getLayoutParams().width);

        // A reward amount of 100 gives onAd_videoReward with rewardVerify true and no skip; an
        // amount of 0 gives onAd_videoSkip and a #ad_videoSkip_2003 event instead.
        List<String> out = call("loadRewardVideo [2002, \"gold\", 100, \"x\", \"u\"]");
        assertTrue(out.contains("callNative onAd_videoReward {\"adId\":2002,\"rewardVerify\":true,"
                + "\"rewardAmount\":100,\"rewardName\":\"gold\",\"code\":0,\"msg\":\"ok\"}"));
        assertFalse(has(out, "onAd_videoSkip"));
        out = call("loadRewardVideo [2003, \"gold\", 0, \"x\", \"u\"]");
        assertTrue(out.contains("callNative onAd_videoSkip {}"));
        assertTrue(has(out, "\"name\":\"#ad_videoSkip_2003\""));
    }

    @Test
    public void analyticsReachEventServer() throws Exception {
        call(INIT);
        for (String kind : new String[]{"Ad", "Click", "Game", "Item", "Login", "Panel", "Reward", "Role",
                "Unlock", "Update"}) {
            // Each logX call names its event "#", then the lowercased kind, then the argument, so
            // logReward ["n"] becomes "#reward_n".
            assertTrue(kind, has(call("log" + kind + " [\"n\"]"), "\"name\":\"#" + kind.toLowerCase() + "_n\""));
        }
        assertTrue(has(call("logVipEvent [\"gold\"]"), "\"name\":\"#vip_gold\""));
        // The second argument is parsed as JSON and sent as the event's properties.
        assertTrue(has(call("logEvent [\"lv\", \"{\\\"level\\\":3}\"]"), "\"properties\":{\"level\":3}"));
        call("setEventUserId [\"p-42\"]");
        // The id from setEventUserId goes onto later events; logPurchase maps its arguments to
        // product_id, title and price, with currency CNY.
        assertTrue(has(call("logPurchase [\"gem\", \"60 gems\", 6.5, \"ok\"]"), "\"user_id\":\"p-42\",\"properties\":"
                + "{\"product_id\":\"gem\",\"title\":\"60 gems\",\"price\":6.5,\"currency\":\"CNY\""));
    }

    @Test
    public void achievementsUnlockAndIncrement() throws Exception {
        assertTrue(call("unlockAchievement [\"a6\"]").contains("log TapTapAchievement: unlocked a6 steps 1"));
        call("incrementAchievement [\"b6\", 2]");
        // Increments add up per id, so 2 then 3 gives 5 steps, and showAchievements lists each id
        // with its steps.
        assertTrue(call("incrementAchievement [\"b6\", 3]").contains("log TapTapAchievement: incremented b6 steps 5"));
        assertTrue(has(call("showAchievements []"), "a6=1, b6=5"));
    }

    @Test
    public void crashReportsCarryChannelVersionAndUser() throws Exception {
        call(INIT);
        call("setChannel [\"store\"]");
        call("setAppVersion [\"1.2\"]");
        call("setReportUserId [\"u7\"]");
        // The channel, version and user set earlier all appear in the report, followed by the
        // level, tag, summary and detail.
        assertTrue(has(call("reportException [4, \"t\", \"sum\", \"det\"]"),
                "channel=store version=1.2 user=u7 level 4 [t] sum: det"));
        assertTrue(call("logError [2, \"tag\", \"msg\"]").contains("log BuglyLog: tag: msg"));
        IllegalStateException crash = new IllegalStateException("x");
        // The activity records the thread and the exception in its state, then passes the same
        // exception on to the default handler, where the crashes list catches it.
        AppActivity.instance.uncaughtException(new Thread("worker"), crash);
        assertTrue(has(call("getState []"), "thread worker java.lang.IllegalStateException: x"));
        assertEquals(List.of(crash), crashes);
    }

    @Test
    public void deviceAndNetwork() throws Exception {
        // These are the values for Robolectric's default device before any network change.
        assertEquals(List.of("returned 1"), call("getNetworkType []"));
        assertEquals(List.of("returned 3"), call("getNetworkState []"));
        assertEquals(List.of("returned 35"), call("getSdkVersion []"));
        // Only the second call's result is checked.
        call("getCellJson []");
        assertEquals(List.of("returned {\"MCC\":460,\"MNC\":1,\"LAC\":4660,\"CID\":12345}"), call("getCellJson []"));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity broadcast reaches NetworkReceiver, which sends netChange with netMobile
        // 0 for a mobile network; getNetState then reads 0.
        assertTrue(host.out.contains("callNative netChange {\"netMobile\":0}"));
        assertEquals(List.of("returned 0"), call("getNetState []"));
        // Request code 103 comes back as tag 3, with the grant results passed through.
        assertEquals(List.of("callNative onPermissions {\"tag\":3,\"grantResults\":[0]}"),
                call("onRequestPermissionsResult [103, [\"android.permission.CAMERA\"], [0]]"));
    }

    @Test
    public void shareReviewPagesStateAndExit() throws Exception {
        PackageInfo taptap = new PackageInfo();
        taptap.packageName = "com.taptap";
        // With a package named com.taptap installed, sharing succeeds and goes out as
        // SEND_MULTIPLE to that package.
        shadowOf(app.getPackageManager()).installPackage(taptap);
        List<String> out = call("share2 [\"T\", \"D\", \"1\", \"2\", [\"https://a.org/1.png\"]]");
        assertTrue(out.contains("toast 分享成功"));
        assertTrue(has(out, "started android.intent.action.SEND_MULTIPLE com.taptap"));

        AppActivity.instance.openPrivacyPolicy();
        Intent page = shadowOf(AppActivity.instance).getNextStartedActivity();
        // The started intent is replayed in a WebViewActivity to see which URL its WebView loads.
        WebView web = (WebView) shadowOf(Robolectric.buildActivity(WebViewActivity.class, page).setup().get())
                .getContentView();
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("privacy.html"));
        assertTrue(has(call("openUserAgreement []"), "file_name=yhxy.html"));
        assertTrue(call("openReview []").contains("log TapTapReview: open review page"));

        call("setState [1]");
        assertEquals(List.of("returned 1"), call("getState []"));
        assertEquals(List.of("returned 0"), call("getDefaultValue []"));
        // Malformed pay JSON logs a createPay error, and an empty object produces no output.
        assertEquals(List.of("log AppActivity: createPay error "), call("validatePayJson [\"{bad\"]"));
        assertEquals(List.of(), call("validatePayJson [\"{}\"]"));
        call("exitApp []");
        assertTrue(AppActivity.instance.isFinishing());
        // exitApp finishes the activity and turns logging off.
        assertFalse(AppActivity.logEnabled);
    }

    // Rules, branches and error paths

    @Test
    public void complianceCodes() throws Exception {
        login();
        // Compliance code trace: 1100 reports onLoginFcm and shows a toast, 1001 only reports,
        // 9002 shows a toast and goes on to onLogin, 1200 only shows the network toast, and 1300
        // does nothing.
        assertEquals(List.of("callNative onLoginFcm {\"code\":1100}", "toast 年龄不满足"),
                call("handleCompliance [1100, null]"));
        assertEquals(List.of("callNative onLoginFcm {\"code\":1001}"), call("handleCompliance [1001, null]"));
        List<String> out = call("handleCompliance [9002, null]");
        assertTrue(out.contains("toast 需要实名认证才能游玩!"));
        assertTrue(out.contains("callNative onLogin {}"));
        assertEquals(List.of("toast 网络不好，请检查网络状态!"), call("handleCompliance [1200, null]"));
        assertEquals(List.of(), call("handleCompliance [1300, null]"));
    }

    @Test
    public void offlineLoginFailsAndOfflineComplianceReportsNetwork() throws Exception {
        call(INIT);
        setNetwork(-1);
        List<String> out = call("login []");
        // Offline, login fails with onLoginErr, a toast and a logged TapTapException.
        assertTrue(out.contains("callNative onLoginErr {}"));
        assertTrue(out.contains("toast 登录失败，请重新登录"));
        assertTrue(has(out, "[taptap] login: com.taptap.sdk.kit.internal.exception.TapTapException"));
        setNetwork(ConnectivityManager.TYPE_WIFI);
        login();
        setNetwork(-1);
        // Logged in already: login goes straight to the compliance check.
        assertEquals(List.of("toast 网络不好，请检查网络状态!"), call("login []"));
    }

    @Test
    public void bannerRemovedWhileLoadingIsDropped() throws Exception {
        login();
        // These are called directly, not through the host, so removeBanner runs before the load
        // completes on the main looper.
        AppActivity.instance.loadBanner(1001, 1);
        AppActivity.instance.removeBanner();
        shadowOf(Looper.getMainLooper()).idle();
        // The late banner is dropped and bannerClosing is reset, so a fresh load works again.
        assertEquals(0, AppActivity.instance.getRootLayout().getChildCount());
        assertFalse(AppActivity.bannerClosing);
        assertTrue(call("loadBanner [1001, 1]").contains("root layout [\"Ad: banner 1001\"]"));
    }

    @Test
    public void rewardVideoErrors() throws Exception {
        login();
        // Space id 0 has no ad: code 4001 is logged, along with a toast and a #ad_videoErr_0
        // event.
        List<String> out = call("loadRewardVideo [0, \"gold\", 1, \"x\", \"u\"]");
        assertTrue(out.contains("toast 获取广告失败，请稍后再试"));
        assertTrue(has(out, "[taptap] adVideo: 0 - 4001 - no ad for space id 0"));
        assertTrue(has(out, "\"name\":\"#ad_videoErr_0\""));
        host.out.clear();
        AppActivity.instance.loadRewardVideo(3003, "gold", 1, "x", "u");
        // Finishing the activity while the reward video is loading reports onAd_videoErr and never
        // a reward.
        AppActivity.instance.finish();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.out.contains("callNative onAd_videoErr {}"));
        assertFalse(has(host.out, "onAd_videoReward"));
    }

    @Test
    public void wifiLevelBucketsAndFallback() throws Exception {
        // RSSI to level pairs: 0 to -50 give 4, -51 to -70 give 3, -71 to -80 give 2, -81 to -100
        // give 1, and anything below -100 or above 0 (as 5 shows) gives 0.
        int[][] cases = {{0, 4}, {-50, 4}, {-51, 3}, {-70, 3}, {-71, 2}, {-80, 2}, {-81, 1}, {-100, 1}, {-101, 0}, {5, 0}};
        for (int[] c : cases) {
            setRssi(c[0]);
            assertEquals("rssi " + c[0], List.of("returned " + c[1]), call("getWifiLevel []"));
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        // With wifi disconnected, getNetworkState returns fallbackNetwork; the static is set back
        // to 0 for later tests.
        AppActivity.fallbackNetwork = -1;
        assertEquals(List.of("returned -1"), call("getNetworkState []"));
        AppActivity.fallbackNetwork = 0;
    }

    @Test
    public void cellInfoOnCdmaAndShortOperator() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // An operator code of only three digits cannot be split into MCC and MNC, so both read -1
        // while LAC and CID still come through.
        shadowOf(tm).setNetworkOperator("460");
        assertEquals(List.of("returned {\"MCC\":-1,\"MNC\":-1,\"LAC\":4660,\"CID\":12345}"), call("getCellJson []"));
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        shadowOf(tm).setNetworkOperator("46003");
        CdmaCellLocation cdma = new CdmaCellLocation();
        // The arguments are base station id 77, latitude 0, longitude 0, system id 13824 and
        // network id 5. On CDMA the JSON maps the system id to MNC, the network id to LAC and the
        // base station id to CID, with MCC 460 taken from operator "46003".
        cdma.setCellLocationData(77, 0, 0, 13824, 5);
        shadowOf(tm).setCellLocation(cdma);
        assertEquals(List.of("returned {\"MCC\":460,\"MNC\":13824,\"LAC\":5,\"CID\":77}"), call("getCellJson []"));
    }

    @Test
    public void networkChangesReportedOnceAndOnlyForNetworkBroadcasts() throws Exception {
        setNetwork(-1);
        // An unrelated broadcast leaves getNetState at 1.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(List.of("returned 1"), call("getNetState []"));
        host.out.clear();
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // Two network broadcasts produce one netChange, with -1 for offline.
        assertEquals(List.of("callNative netChange {\"netMobile\":-1}"), host.out);
        setNetwork(ConnectivityManager.TYPE_ETHERNET);
        // An ethernet network reads as type -1.
        assertEquals(List.of("returned -1"), call("getNetworkType []"));
        // Request code 100 produces no callback.
        assertEquals(List.of(), call("onRequestPermissionsResult [100, [\"android.permission.CAMERA\"], [0]]"));
    }

    @Test
    public void engineJsonThatDoesNotParse() throws Exception {
        call(INIT);
        // The event is still sent when its properties JSON does not parse.
        assertTrue(has(call("logEvent [\"bad\", \"{level\"]"), "\"name\":\"#event_bad\",\"client_id\""));
        // Without the com.taptap package installed, sharing fails with a toast.
        assertTrue(call("share2 [\"T\", \"D\", \"1\", \"2\", \"[\\\"https://a.org/1.png\\\"]\"]")
                .contains("toast 分享失败：未安装 TapTap 应用"));
        PackageInfo taptap = new PackageInfo();
        taptap.packageName = "com.taptap";
        shadowOf(app.getPackageManager()).installPackage(taptap);
        AppActivity.instance.share2("T", "D", "1", "2", "not json");
        Intent sent = shadowOf(AppActivity.instance).getNextStartedActivity();
        // An image list that is not JSON leaves the stream list empty, but the intent is still
        // sent.
        assertEquals(0, sent.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void reportsStopAfterExit() throws Exception {
        call(INIT);
        call("exitApp []");
        // After exitApp, reports and error logs produce no output.
        assertEquals(List.of(), call("reportException [4, \"t\", \"s\", \"d\"]"));
        assertEquals(List.of(), call("logError [4, \"t\", \"m\"]"));
    }

    @Test
    public void secondInstanceInTaskIsNotTheApp() throws Exception {
        AppActivity first = AppActivity.instance;
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        org.robolectric.android.controller.ActivityController<AppActivity> second =
                Robolectric.buildActivity(AppActivity.class);
        // Marked as not the task root, the second instance must leave the first as instance,
        // register no receiver and finish itself.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.setup();
        assertEquals(first, AppActivity.instance);
        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(second.get().isFinishing());
        // Its destroy leaves the app running (without the check it would end the process).
        second.destroy();
        assertEquals(List.of("toast hi"), call("showToast [\"hi\"]"));
    }
}
