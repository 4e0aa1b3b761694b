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

/** AppActivity's jobs, started as the launcher (AppHost) starts it, called as the engine calls. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    private static final String INIT = "initSdk [\"bugly-1\", \"client-1|key|1001|Game|mkey\"]";
    private AppHost host;
    private Application app;

    @Before
    public void launch() throws Exception {
        // The activity's statics outlive a test: onDestroy, which clears them, ends the process.
        AppActivity.adNative = null;
        AppActivity.banner = null;
        AppActivity.bannerClosing = false;
        AppActivity.logEnabled = true;
        AppActivity.state = AppActivity.STATE_OFF;
        ReflectionHelpers.setStaticField(AppActivity.class, "wifiManager", null);
        TapTapLogin.logout();
        host = AppHost.launch();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void close() {
        host.close();
    }

    private List<String> call(String line) throws Exception {
        return host.call(line);
    }

    private static boolean has(List<String> out, String part) {
        return out.stream().anyMatch(s -> s.contains(part));
    }

    private void login() throws Exception {
        call(INIT);
        assertTrue(call("login []").contains("callNative onLogin {}"));
    }

    private void setNetwork(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    private void setRssi(int rssi) {
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    // Job 1
    @Test
    public void launchRegistersReceiverAndReadsOaid() throws Exception {
        assertTrue(host.out.contains("log exc: soid: " + OaidReader.getOaid(app)));
        assertEquals(List.of("returned " + OaidReader.getOaid(app)), call("getDeviceOaid []"));
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof NetworkReceiver));
        assertEquals(List.of("toast hello"), call("showToast [\"hello\"]"));
    }

    // Job 2
    @Test
    public void initSdkStartsCrashReportingAndEvents() throws Exception {
        assertTrue(call(INIT).contains("log CrashReport: init app bugly-1"));
        assertTrue(has(call("reportException [4, \"t\", \"s\", \"d\"]"), "app=bugly-1 channel=taptap"));
        assertTrue(has(call("logGame [\"start\"]"), "\"name\":\"#game_start\""));
    }

    // Job 3
    @Test
    public void loginStartsComplianceThenAdsAndLogoutEndsAccount() throws Exception {
        call(INIT);
        List<String> out = call("login []");
        assertTrue(out.contains("callNative onLogin {}"));
        assertTrue(has(out, "log TapAdSdk: init media 1001 Game"));
        String unionId = TapTapLogin.getCurrentTapAccount().getUnionId();
        assertTrue(unionId.endsWith("="));
        String mapped = unionId.replace('+', '1').replace('/', '2').replace('=', '3');
        assertEquals(List.of("returned " + mapped), call("getUnionId []"));
        call("logout []");
        assertEquals(List.of("returned "), call("getUnionId []"));
        assertEquals(List.of("returned false"), call("startCompliance []"));
    }

    // Job 4
    @Test
    public void bannerGoesIntoRootLayoutAndRewardReachesEngine() throws Exception {
        login();
        assertTrue(call("loadBanner [1001, 1]").contains("root layout [\"Ad: banner 1001\"]"));
        FrameLayout root = AppActivity.instance.getRootLayout();
        View view = root.getChildAt(0);
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        view.performClick();
        assertTrue(has(call("removeBanner []"), "\"name\":\"#ad_bannerClick_1001\""));
        assertEquals(0, root.getChildCount());
        call("loadBanner [1002, 0]");
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, root.getChildAt(0).getLayoutParams().width);

        List<String> out = call("loadRewardVideo [2002, \"gold\", 100, \"x\", \"u\"]");
        assertTrue(out.contains("callNative onAd_videoReward {\"adId\":2002,\"rewardVerify\":true,"
                + "\"rewardAmount\":100,\"rewardName\":\"gold\",\"code\":0,\"msg\":\"ok\"}"));
        assertFalse(has(out, "onAd_videoSkip"));
    }

    // Job 5
    @Test
    public void analyticsReachEventServer() throws Exception {
        call(INIT);
        for (String kind : new String[]{"Ad", "Click", "Game", "Item", "Login", "Panel", "Reward", "Role",
                "Unlock", "Update"}) {
            assertTrue(kind, has(call("log" + kind + " [\"n\"]"), "\"name\":\"#" + kind.toLowerCase() + "_n\""));
        }
        assertTrue(has(call("logVipEvent [\"gold\"]"), "\"name\":\"#vip_gold\""));
        assertTrue(has(call("logEvent [\"lv\", \"{\\\"level\\\":3}\"]"), "\"properties\":{\"level\":3}"));
        call("setEventUserId [\"p-42\"]");
        assertTrue(has(call("logPurchase [\"gem\", \"60 gems\", 6.5, \"ok\"]"), "\"user_id\":\"p-42\",\"properties\":"
                + "{\"product_id\":\"gem\",\"title\":\"60 gems\",\"price\":6.5,\"currency\":\"CNY\""));
    }

    // Job 6
    @Test
    public void achievementsUnlockAndIncrement() throws Exception {
        assertTrue(call("unlockAchievement [\"a6\"]").contains("log TapTapAchievement: unlocked a6 steps 1"));
        call("incrementAchievement [\"b6\", 2]");
        assertTrue(call("incrementAchievement [\"b6\", 3]").contains("log TapTapAchievement: incremented b6 steps 5"));
        assertTrue(has(call("showAchievements []"), "a6=1, b6=5"));
    }

    // Job 7
    @Test
    public void crashReportsCarryChannelVersionAndUser() throws Exception {
        call(INIT);
        call("setChannel [\"store\"]");
        call("setAppVersion [\"1.2\"]");
        call("setReportUserId [\"u7\"]");
        assertTrue(has(call("reportException [4, \"t\", \"sum\", \"det\"]"),
                "channel=store version=1.2 user=u7 level 4 [t] sum: det"));
        assertTrue(call("logError [2, \"tag\", \"msg\"]").contains("log BuglyLog: tag: msg"));
        AppActivity.instance.uncaughtException(new Thread("worker"), new IllegalStateException("x"));
        assertTrue(has(call("getState []"), "thread worker java.lang.IllegalStateException: x"));
    }

    // Job 8
    @Test
    public void deviceAndNetwork() throws Exception {
        assertEquals(List.of("returned 1"), call("getNetworkType []"));
        assertEquals(List.of("returned 3"), call("getNetworkState []"));
        assertEquals(List.of("returned 35"), call("getSdkVersion []"));
        call("getCellJson []");
        assertEquals(List.of("returned {\"MCC\":460,\"MNC\":1,\"LAC\":4660,\"CID\":12345}"), call("getCellJson []"));
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.out.contains("callNative netChange {\"netMobile\":0}"));
        assertEquals(List.of("returned 0"), call("getNetState []"));
        assertEquals(List.of("callNative onPermissions {\"tag\":3,\"grantResults\":[0]}"),
                call("onRequestPermissionsResult [103, [\"android.permission.CAMERA\"], [0]]"));
    }

    // Job 9
    @Test
    public void shareReviewPagesStateAndExit() throws Exception {
        PackageInfo taptap = new PackageInfo();
        taptap.packageName = "com.taptap";
        shadowOf(app.getPackageManager()).installPackage(taptap);
        List<String> out = call("share2 [\"T\", \"D\", \"1\", \"2\", [\"https://a.org/1.png\"]]");
        assertTrue(out.contains("toast 分享成功"));
        assertTrue(has(out, "started android.intent.action.SEND_MULTIPLE com.taptap"));

        AppActivity.instance.openPrivacyPolicy();
        Intent page = shadowOf(AppActivity.instance).getNextStartedActivity();
        WebView web = (WebView) shadowOf(Robolectric.buildActivity(WebViewActivity.class, page).setup().get())
                .getContentView();
        assertEquals("file:///android_asset/privacy.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(app.getAssets().open("privacy.html"));
        assertTrue(has(call("openUserAgreement []"), "file_name=yhxy.html"));
        assertTrue(call("openReview []").contains("log TapTapReview: open review page"));

        call("setState [1]");
        assertEquals(List.of("returned 1"), call("getState []"));
        assertEquals(List.of("returned 0"), call("getDefaultValue []"));
        call("exitApp []");
        assertTrue(AppActivity.instance.isFinishing());
        assertFalse(AppActivity.logEnabled);
    }
}
