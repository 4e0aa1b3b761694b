/*
 * Main activity of an Android game shell. It wires TapTap login, real-name compliance, analytics
 * events, achievements, sharing, TapAd banner and rewarded-video ads, and Bugly crash reporting,
 * and it reports results to the native side through thHelper.callNative. onCreate stores the
 * activity in the static instance and builds messageHandler; most static helpers dereference
 * these, so they work only after onCreate. initSdk must run before initAd because it parses the
 * ids and keys that initAd reads. login leads to startCompliance, the compliance callback leads to
 * handleCompliance, and its success code calls initAd, which creates the adNative used by
 * loadBanner and loadRewardVideo.
 */
package org.landezo.cpp;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import lib.device.oaid.helper.OaidReader;
import lib.device.oaid.helper.OaidSupport;

import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.TapAdConfig;
import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.TapAdManager;
import com.tapsdk.tapad.TapAdNative;
import com.tapsdk.tapad.TapAdSdk;
import com.tapsdk.tapad.TapBannerAd;
import com.tapsdk.tapad.TapRewardVideoAd;
import com.taptap.sdk.achievement.TapAchievementCallback;
import com.taptap.sdk.achievement.TapTapAchievement;
import com.taptap.sdk.achievement.TapTapAchievementResult;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.core.TapTapPurchasedEvent;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;
import com.taptap.sdk.review.TapTapReview;
import com.taptap.sdk.share.TapTapShareBuilder;
import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import lib.annotations.meta.ParamAnnotation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.landezo.lib.BaseActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides being the activity, it replaces the process-wide default uncaught-exception handler in
 * onCreate and chains to the handler that was there before.
 */
public class AppActivity extends BaseActivity implements Thread.UncaughtExceptionHandler {
    public static final int DEFAULT_VALUE = 0;
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    /**
     * Severity levels passed as the first argument of reportException; in this class only
     * LEVEL_ERROR is passed.
     */
    public static final int LEVEL_ERROR = 4;
    public static final int LEVEL_DEBUG = 3;
    public static final int LEVEL_VERBOSE = 2;

    private static final int FLAG_ENABLED = 1;
    /**
     * Results of getNetworkType: NET_NONE when nothing is connected or the active network is
     * neither WiFi nor mobile. These are also the values carried as "netMobile" in netChange
     * events.
     */
    private static final int NET_NONE = -1;
    private static final int NET_MOBILE = 0;
    private static final int NET_WIFI = 1;
    protected static AppActivity instance = null;
    public static TapAdNative adNative = null;
    public static boolean bannerClosing = false;
    public static TapBannerAd banner = null;
    public static int state = STATE_OFF;
    /**
     * Returned by getNetworkState whenever WiFi is not connected. It has the same value as
     * NET_MOBILE (0), which is also the WiFi level for an unknown signal.
     */
    public static int fallbackNetwork = NET_MOBILE;
    public static int wifiLevel = 0;
    public static String deviceId = "";
    private static String TAG = AppActivity.class.getSimpleName();
    /**
     * Request code for the location request in getCellInfo. onRequestPermissionsResult drops
     * results for this code and reports other codes relative to it.
     */
    private static int permissionRequestCode = 100;
    private static String tapClientId;
    private static String tapClientKey;
    private static int mediaId;
    private static String mediaName;
    private static String mediaKey;
    private static ImageView splashImage = null;
    /**
     * Gates the Bugly logging, reporting and metadata calls. exitApp clears it so that nothing
     * more is sent to Bugly once the app starts to close.
     */
    public static boolean logEnabled = true;
    private static Handler messageHandler = null;
    private static WifiManager wifiManager = null;
    Runnable finishTask;
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Starts true so that the first onResume runs its body; onPause sets it again for the next
     * resume.
     */
    private boolean paused = true;
    private long lastTime = 0;
    /**
     * Sent as the channel to the TapTap SDK options and the ad config, and used as the tag in
     * several reportException calls.
     */
    private String channel = "taptap";
    private int[] retryDelays = new int[]{120, 120, 120};
    private int[] tagIds = new int[]{261833, 261834, 261835};
    /**
     * Last network code reported to the native side. onCreate overwrites the initial -2 with the
     * real type before any receiver is registered, so no netChange is sent at startup.
     */
    private int netState = -2;
    /**
     * Single-thread executor used once in onCreate for the OAID lookup. initDeviceId shuts it down
     * and nulls the field from inside its own task.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. Both the
     * OAID read and the delayed executor shutdown run there.
     */
    Handler mainHandler = new Handler();
    NetworkReceiver networkReceiver = null;

    /**
     * 更改文件权限
     * 开启权限
     */
    public static void setFilePermissions(String path) {
        // The parent directory is changed to 705 and the file to 604, and each chmod is awaited
        // before the next starts. For "/sdcard/d/app.apk" the directory "/sdcard/d" is changed
        // first. A path without "/" makes substring(0, -1) throw, and that exception is not caught
        // here.
        try {
            Runtime runtime = Runtime.getRuntime();
            Process parentProcess = runtime.exec(new String[]{"chmod", "705", path.substring(0, path.lastIndexOf("/"))});
            parentProcess.waitFor();
            parentProcess.destroy();
            Process process = runtime.exec(new String[]{"chmod", "604", path});

            process.waitFor();
            process.destroy();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an SCell whose four fields stay 0 when the location permissions are missing, when
     * the API returns no telephony manager, or when the phone type is neither GSM nor CDMA.
     */
    private SCell getCellInfo() {
        SCell cell = new SCell();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Both location permissions are required. If either is missing, it asks for both with
            // permissionRequestCode and returns the empty cell at once; the grant result is not
            // forwarded to the native side.
            if (instance.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || instance.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                instance.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                return cell;
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            // When this is null, it logs and returns the empty cell before any cast is attempted.
            CellLocation cellLocation = telephonyManager.getCellLocation();
            if (cellLocation == null) {
                Log.i(TAG, "获取基站信息失败");
                return cell;
            }
            if (phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation location = (GsmCellLocation) cellLocation;

                // The operator string is MCC (three digits) followed by MNC. For "46001", mcc is
                // 460 and mnc is 1. A string of three characters or fewer gives -1 for both.
                String MNO = telephonyManager.getNetworkOperator();// 获取移动国家代号和网络代号
                if (MNO.length() > 3) {
                    cell.mcc = Integer.parseInt(MNO.substring(0, 3));// 移动国家代号
                    cell.mnc = Integer.parseInt(MNO.substring(3));// 网络代号
                } else {
                    cell.mcc = -1;
                    cell.mnc = -1;
                }
                cell.lac = location.getLac();
                cell.cid = location.getCid();
            } else if (phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation location = (CdmaCellLocation) cellLocation;

                String MNO = telephonyManager.getNetworkOperator();// 获取移动国家代号和网络代号
                if (MNO.length() > 3) {
                    cell.mcc = Integer.parseInt(MNO.substring(0, 3));// 移动国家代号
                    cell.mnc = Integer.parseInt(MNO.substring(3));// 网络代号
                } else {
                    cell.mcc = -1;
                    cell.mnc = -1;
                }
                // For CDMA, the MNC parsed above is overwritten by the system id. LAC and CID come
                // from the network id and base station id.
                cell.mnc = location.getSystemId();
                cell.lac = location.getNetworkId();
                cell.cid = location.getBaseStationId();
            }
        }

        return cell;
    }

    /**
     * 检测网络状态
     */
    public static int getNetworkType() {
        // Needs instance, so it can only be called after onCreate. The only results are NET_WIFI
        // (1), NET_MOBILE (0) and NET_NONE (-1).
        ConnectivityManager connectivityManager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            //用于获取具体某一个网络连接信息
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            //判断是否连接网络
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return NET_WIFI;
                } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return NET_MOBILE;
                }
            }
        }
        return NET_NONE;
    }

    /**
     * Returns "" until the OAID read posted by initDeviceId has run, and also when OAID is not
     * supported.
     */
    public static String getDeviceOaid() {
        return deviceId;
    }

    /**
     * 获得wifi信号强度
     *
     * @return level 0未知, 1-4 由弱到强
     */
    public static int getWifiLevel() {
        // The WifiManager is taken lazily from the application context and cached in a static
        // field; onDestroy clears that field.
        if (wifiManager == null) {
            wifiManager = (WifiManager) instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        // RSSI is bucketed into 0-4 and also stored in the static wifiLevel. For example, -65 dBm
        // gives 3 and -90 gives 1. Positive values and values below -100 give 0.
        int level = wifiManager.getConnectionInfo().getRssi();
        if (level <= 0 && level >= -50) {
            wifiLevel = 4;
        } else if (level < -50 && level >= -70) {
            wifiLevel = 3;
        } else if (level < -70 && level >= -80) {
            wifiLevel = 2;
        } else if (level < -80 && level >= -100) {
            wifiLevel = 1;
        } else {
            wifiLevel = 0;
        }
        return wifiLevel;
    }

    public static void installApk(String path) {
        // The file permissions are set before the installer view intent is started, and the
        // process is ended with System.exit right after startActivity returns.
        setFilePermissions(path);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        instance.startActivity(i);
        System.exit(0);
    }

    protected static boolean isWifiConnected() {
        // Depends on the WiFi NetworkInfo being present. getNetworkState uses this to choose
        // between the WiFi level and fallbackNetwork.
        ConnectivityManager conManager = (ConnectivityManager) instance
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        //检测wifi是否处于连接状态
        return conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                .isConnected();
    }

    /**
     * Maps compliance result codes. 500 reports onLogin and initialises ads. 1100 shows a toast
     * and sends onLoginFcm with the code. 1001 only sends onLoginFcm. 9002 shows a toast and
     * starts compliance again. 1200 falls through to the network toast. Every other code is
     * ignored, and params is never read.
     */
    private void handleCompliance(int code, Map params) {
        switch (code) {
            case 500:
                // initAd is reached only from this success path in this class, so ad loading
                // depends on the compliance check finishing with code 500.
                thHelper.callNative("onLogin", null);
                initAd();
                return;

            case 1100: {
                showToast("年龄不满足");
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("code", code);
                    thHelper.callNative("onLoginFcm", ret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return;
            case 1001: {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("code", code);
                    thHelper.callNative("onLoginFcm", ret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return;
            case 9002: {
                showToast("需要实名认证才能游玩!");
                startCompliance();
            }
            return;
            case 1200: {
                // Only this code leaves the switch. It goes on to the network warning toast below.
                break;
            }
            default:
                return;
        }
        showToast("网络不好，请检查网络状态!");
    }

    /**
     * Runs on the executor thread. The support check happens there, and the OAID read is posted to
     * the main thread, so deviceId is written on the main thread.
     */
    private void initDeviceId() {
        try {
            boolean isSupport = OaidSupport.isSupported(instance);
            mainHandler.post(() -> {
                if (isSupport) {//支持oaid
                    //获取oaid：
                    deviceId = OaidReader.getOaid(instance);
                }
                Log.d("exc", "soid: " + deviceId);
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting down from inside the running task lets this task finish and blocks new
            // ones. Nulling the field makes the delayed shutdownExecutor a no-op.
            executor.shutdown();
            executor = null;
        }
    }

    private void shutdownExecutor() {
        // The field is copied into a local first because the executor thread may null it between
        // the null check and the shutdownNow call.
        ExecutorService executor = this.executor;
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    /**
     * Can be called from any thread, because the toast is posted to messageHandler. That handler
     * only exists between onCreate and onDestroy, so a call outside that window throws.
     */
    public static void showToast(String text) {
        Message msg = new Message();
        msg.what = 1;
        msg.obj = text;
        messageHandler.sendMessage(msg);
    }

    /**
     * Only checks that the string parses as a JSON object. Failure is logged and printed, and no
     * result goes back to the caller.
     */
    public static void validatePayJson(String payJson) {
        try {
            new JSONObject(payJson);
        } catch (JSONException e) {
            Log.e(TAG, "createPay error ");
            e.printStackTrace();
        }
    }

    /**
     * level is not read. Every message goes to BuglyLog at error level while logEnabled is true.
     */
    protected void logError(int level, String tag, String content) {
        if (logEnabled) {
            BuglyLog.e(tag, content);
        }
    }

    protected void logVipEvent(String name) {
        // Every event helper below follows the same pattern: a "#<category>_" prefix followed by
        // the caller's name. For example, logVipEvent("gold") logs "#vip_gold".
        TapTapEvent.logEvent("#vip_" + name);
    }

    protected void reportException(int level, String tag, String summary, String detail) {
        if (logEnabled) {
            CrashReport.postException(level, tag, summary, detail, null);
        }
    }

    protected void logPurchase(String productId, String title, float price, String availability) {
        JSONObject _extension = new JSONObject();
        // The currency is always "CNY", and an empty extension object is attached.
        TapTapEvent.logPurchasedEvent(new TapTapPurchasedEvent(
                productId, title, price, "CNY", availability, _extension));
    }

    protected void setChannel(String appChannel) {
        if (logEnabled) {
            CrashReport.setAppChannel(instance.getApplicationContext(), appChannel);
        }
    }

    protected void setEventUserId(String userid) {
        TapTapEvent.setUserId(userid);
    }

    protected void setAppVersion(String ver) {
        if (logEnabled) {
            CrashReport.setAppVersion(instance.getApplicationContext(), ver);
        }
    }

    protected void setReportUserId(String userid) {
        if (logEnabled) {
            CrashReport.setUserId(userid);
        }
    }

    /**
     * config must hold five "|"-separated fields: client id, client key, numeric media id, media
     * name and media key. For "id|key|1001|name|mkey", mediaId becomes 1001. Fewer fields, or a
     * non-numeric third field, throws before TapTapSdk.init runs.
     */
    protected void initSdk(String bugLyAppId, String config) {
        CrashReport.initCrashReport(getApplication(), bugLyAppId, false);
        CrashReport.setAppChannel(getApplication(), "taptap");

        // The pipe is escaped because String.split takes a regular expression, and a bare "|"
        // would split between every character.
        String[] cfgAry = config.split("\\|");

        tapClientId = cfgAry[0];
        tapClientKey = cfgAry[1];
        mediaId = Integer.parseInt(cfgAry[2]);
        mediaName = cfgAry[3];
        mediaKey = cfgAry[4];

        Context app = instance.getApplicationContext();

        TapTapSdkOptions tapTapSdkOptions = new TapTapSdkOptions(tapClientId, tapClientKey, 0, channel);
        tapTapSdkOptions.setEnableLog(false);
        TapTapSdk.init(app, tapTapSdkOptions);
    }

    protected void exitApp() {
        Log.e(TAG, "endApp: ");
        // Logging is disabled before finishing, so the Bugly calls made during shutdown are
        // skipped. onDestroy then ends the process.
        logEnabled = false;
        instance.finish();
        instance.finishAffinity();
    }

    protected int getState() {
        return state;
    }

    protected int getDefaultValue() {
        return AppActivity.DEFAULT_VALUE;
    }

    protected String getUnionId() {
        TapTapAccount account = TapTapLogin.getCurrentTapAccount();
        if (account != null) {
            // The Base64 characters '+', '/' and '=' become '1', '2' and '3'. For example,
            // "a+b/c=" turns into "a1b2c3". When no one is logged in the result is "". initAd also
            // supplies this value to the ad SDK.
            return account.getUnionId().replace('+', '1').replace('/', '2').replace('=', '3');
        }
        return "";
    }

    protected String getCellJson() {
        // Builds JSON with MCC, MNC, LAC and CID. When permissions are missing, all four are 0,
        // and the first call also triggers the permission request.
        SCell cell = instance.getCellInfo();
        JSONObject obj = new JSONObject();
        try {
            obj.put("MCC", cell.mcc);
            obj.put("MNC", cell.mnc);
            obj.put("LAC", cell.lac);
            obj.put("CID", cell.cid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    protected int getNetState() {
        // Returns the last code sent through onNetChange, not a fresh lookup.
        return instance.netState;
    }

    protected int getNetworkState() {
        // When WiFi is connected this returns a level from 0 to 4; otherwise it returns
        // fallbackNetwork.
        if (isWifiConnected()) {
            return getWifiLevel();
        }
        return AppActivity.fallbackNetwork;
    }

    protected int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    protected void login() {
        // A user who is already logged in goes straight to compliance, with no login dialog.
        if (TapTapLogin.getCurrentTapAccount() != null) {
            startCompliance();
            return;
        }
        try {
            String[] permissions = new String[]{"basic_info"};

            // Only the "basic_info" scope is requested. Success leads to compliance. Cancel and
            // failure are reported to the native side as onLoginCancel and onLoginErr, and failure
            // is also sent to Bugly with a toast.
            TapTapLogin.loginWithScopes(instance, permissions, new TapTapCallback<TapTapAccount>() {
                @Override
                public void onSuccess(TapTapAccount account) {
                    startCompliance();
                }

                @Override
                public void onCancel() {
                    thHelper.callNative("onLoginCancel", null);
                }

                @Override
                public void onFail(TapTapException exception) {
                    exception.printStackTrace();
                    showToast("登录失败，请重新登录");
                    thHelper.callNative("onLoginErr", null);
                    reportException(LEVEL_ERROR, channel, "login", exception.toString());
                }
            });
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    protected void logout() {
        // The analytics user is cleared before the account is logged out.
        TapTapEvent.clearUser();
        TapTapLogin.logout();
    }

    public void setState(final int newState) {
        state = newState;
    }

    public void onNetChange(final int state) {
        // Works through the static instance rather than this. An event is sent only when the code
        // differs from netState, so repeated broadcasts with the same network type are collapsed
        // into one "netChange".
        AppActivity act = instance;
        if (act.netState != state) {
            act.netState = state;
            JSONObject data = new JSONObject();
            try {
                data.put("netMobile", state);
                thHelper.callNative("netChange", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empty hook. onCreate passes true only on a fresh start, when there is no saved state.
     */
    protected void configureWindow(final boolean full) {
    }

    protected void openUserAgreement() {
        // Both legal pages open WebViewActivity. The page is named only through the "file_name"
        // extra.
        Intent i = new Intent(instance, WebViewActivity.class);
        i.putExtra("file_name", "yhxy.html");
        instance.startActivity(i);
    }

    protected void openPrivacyPolicy() {
        Intent i = new Intent(instance, WebViewActivity.class);
        i.putExtra("file_name", "privacy.html");
        instance.startActivity(i);
    }

    protected boolean startCompliance() {
        TapTapAccount currentTapAccount = TapTapLogin.getCurrentTapAccount();
        // Returns false and starts nothing when no account is logged in. The compliance outcome
        // arrives later through the callback registered in onCreate.
        if (currentTapAccount != null) {
            TapTapCompliance.startup(this, currentTapAccount.getUnionId());
            return true;
        }
        return false;
    }

    protected void openReview() {
        TapTapReview.openReview();
    }

    /**
     * imgUrls must be a JSON array of URL strings. If it fails to parse partway, the URLs
     * collected so far are still shared.
     */
    protected void share2(String title, String description, String topicLine, String groupId, String imgUrls) {
        ArrayList<Uri> urls = new ArrayList<>();
        try {
            JSONArray json = thHelper.toJSONArray(imgUrls);
            for (int i = 0; i < json.length(); i++) {
                String url = json.getString(i);
                urls.add(Uri.parse(url));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TapTapShareBuilder builder = new TapTapShareBuilder()
                .addTitle(title)
                .addContents(description)
                .addHashtagIds(topicLine)
                .addGroupLabelId(groupId)
                .addFooterImageUrls(urls);

        // Only result 0 (success) and -1 (TapTap not installed) show a toast. Any other code
        // returns silently.
        int error = builder.build().share(this);
        switch (error) {
            case 0:
                showToast("分享成功");
                return;
            case -1:
                showToast("分享失败：未安装 TapTap 应用");
        }
    }

    protected void onReady() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launch option is set before super.onCreate, where BaseActivity may read it.
        super.setLaunchOption(false);
        super.onCreate(savedInstanceState);
        // A second instance launched into an existing task finishes here: it neither becomes
        // instance nor registers any receiver or callback.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // On Android 9 (P) and later, content is laid out into the display cutout along the short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        // instance must be set before anything below, because thHelper.init, getNetworkType and
        // the callbacks all reach the activity through it.
        instance = this;
        // The previous handler is saved before this activity replaces it, so uncaughtException can
        // chain to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        configureWindow(savedInstanceState == null);
        thHelper.init(this);
        netState = getNetworkType();
        finishTask = new Runnable() {
            @Override
            public void run() {
                exitApp();
            }
        };
        // Handles only what == 1, the message built by showToast, and shows the toast on the main
        // thread.
        messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    String text = (String) msg.obj;
                    Toast.makeText(instance, text, Toast.LENGTH_SHORT).show();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        //监听电池信息包括电量和充电状态的广播
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        networkReceiver = new NetworkReceiver();
        registerReceiver(networkReceiver, filter);

        // Every compliance result is routed to handleCompliance. This is what continues the flow
        // after login or startCompliance.
        TapTapCompliance.registerComplianceCallback((code, params) -> {
            handleCompliance(code, params);
        });
        TapTapAchievement.registerCallback(new TapAchievementCallback() {
            @Override
            public void onAchievementFailure(@NonNull String errorMsg, int achievementStep, @NonNull String achievementId) {

            }

            @Override
            public void onAchievementSuccess(int achievementStep, @ParamAnnotation TapTapAchievementResult result) {

            }
        });

        // Reset before the lookup, so getDeviceOaid returns "" until the OAID result is posted.
        deviceId = "";
        executor.execute(() -> {
            initDeviceId();
        });
        // After 10 seconds, shutdownExecutor force-stops the OAID lookup if it is still running.
        // Normally initDeviceId has already nulled the field and this does nothing.
        mainHandler.postDelayed(() -> {
            shutdownExecutor();
        }, 10000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A second instance that finished in onCreate owns none of the app's state.
        if (instance != this) {
            return;
        }
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        // finishTask is created in onCreate, but this class never posts it, so removing it here
        // only guards against posts made elsewhere.
        mainHandler.removeCallbacks(finishTask);
        finishTask = null;
        // After this, showToast throws until a new onCreate creates the handler again.
        messageHandler = null;
        shutdownExecutor();
        // Both ad objects are disposed and cleared so their static references do not outlive the
        // activity.
        if (adNative != null) {
            adNative.dispose();
            adNative = null;
        }
        if (banner != null) {
            banner.dispose();
            banner = null;
        }
        if (wifiManager != null) {
            wifiManager = null;
        }
        // The whole process ends here, so every static field starts fresh on the next launch.
        System.exit(0);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return the latest launch intent rather than the one that created the
        // activity.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResult);
        JSONArray data = new JSONArray();
        // The grant results are collected in the same order as the requested permissions.
        for (int i = 0; i < permissions.length; i++) {
            data.put(grantResult[i]);
        }
        // Results for the location request made in getCellInfo are dropped. Any other code is sent
        // as onPermissions, with tag = requestCode - 100; request code 103 gives tag 3.
        if (requestCode != permissionRequestCode) {
            try {
                JSONObject ret = new JSONObject();
                ret.put("tag", requestCode - permissionRequestCode);
                ret.put("grantResults", data);
                thHelper.callNative("onPermissions", ret);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // When the activity was not paused, this returns before super.onResume.
        if (!paused) {
            return;
        }
        paused = false;
        super.onResume();
        // Catches any network change that happened while paused and reports it through
        // onNetChange.
        int net = getNetworkType();
        if (instance.netState != net) {
            instance.onNetChange(net);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected void logEvent(String panelName, String eventParams) {
        // eventParams is converted by thHelper.toJSONObject, and the result is logged under
        // "#event_" plus the panel name.
        JSONObject jo = thHelper.toJSONObject(eventParams);
        TapTapEvent.logEvent("#event_" + panelName, jo);
    }

    protected void logAd(String name) {
        TapTapEvent.logEvent("#ad_" + name);
    }

    protected void logClick(String name) {
        TapTapEvent.logEvent("#click_" + name);
    }

    protected void logGame(String name) {
        TapTapEvent.logEvent("#game_" + name);
    }

    protected void incrementAchievement(String taskId, int incrementSteps) throws InterruptedException {
        // The step count is passed unchanged to the achievement SDK. The callback registered in
        // onCreate ignores both success and failure.
        TapTapAchievement.increment(taskId, incrementSteps);

    }

    protected void logItem(String name) {
        TapTapEvent.logEvent("#item_" + name);
    }

    protected void showAchievements() {
        TapTapAchievement.showAchievements();
    }

    protected void logLogin(String name) {
        TapTapEvent.logEvent("#login_" + name);
    }

    /**
     * Installed as the default handler in onCreate. It logs and reports to Bugly, then hands the
     * exception to the handler it replaced, which ends the process.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("exc", "uncaughtException: =>");
        e.printStackTrace();
        CrashReport.postCatchedException(e, t); // bugly会将异常上报给bugly
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    protected void unlockAchievement(String taskId) throws InterruptedException {
        TapTapAchievement.unlock(taskId);
    }

    protected void logPanel(String name) {
        TapTapEvent.logEvent("#panel_" + name);
    }

    protected void removeBanner() {
        // The flag is set before checking for a banner. It is cleared again only when a banner was
        // actually removed, which lets a pending load know it should discard its ad.
        bannerClosing = true;
        if (banner != null) {
            FrameLayout layout = instance.getRootLayout();
            // The view is removed from the root layout before the ad is disposed, and the static
            // reference is then cleared.
            layout.removeViewInLayout(banner.getBannerView());
            banner.dispose();
            banner = null;
            bannerClosing = false;
        }
    }

    protected void logReward(String name) {
        TapTapEvent.logEvent("#reward_" + name);
    }

    protected void loadBanner(int spaceId, int gravity) {
        // Any current banner is removed first. The flag is then cleared so that this new load's ad
        // is attached instead of discarded. adNative must already exist, which means initAd has
        // run.
        removeBanner();
        bannerClosing = false;
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(spaceId)
                .build();

        // Every banner event is logged with the space id appended, for example "bannerShow_42".
        // Load errors are also reported to Bugly.
        adNative.loadBannerAd(adRequest, new TapAdNative.BannerAdListener() {
            @Override
            public void onError(int code, String message) {
                logAd("bannerErr_" + spaceId);
                reportException(LEVEL_ERROR, "taptap",
                        "adBanner", code + " - " + message);
            }

            @Override
            public void onBannerAdLoad(TapBannerAd ad) {
                ad.setBannerInteractionListener(new TapBannerAd.BannerInteractionListener() {
                    @Override
                    public void onAdClick() {
                        logAd("bannerClick_" + spaceId);
                    }

                    @Override
                    public void onAdClose() {
                        // Only the reference is cleared here; the view is not removed and the ad
                        // is not disposed in this callback.
                        banner = null;
                        logAd("bannerClose_" + spaceId);
                    }

                    @Override
                    public void onAdShow() {
                        logAd("bannerShow_" + spaceId);
                    }

                    @Override
                    public void onAdValidShow() {
                        logAd("bannerValid_" + spaceId);
                    }

                    @Override
                    public void onDownloadClick() {
                        logAd("bannerDown_" + spaceId);
                    }
                });
                // removeBanner sets bannerClosing and clears it only when a banner exists. A
                // removeBanner call made while this load is still pending therefore leaves the
                // flag true, so the ad that arrives is disposed, not attached, and the flag is reset
                // for the next load.
                if (bannerClosing) {
                    bannerClosing = false;
                    ad.dispose();
                } else {
                    banner = ad;
                    // Only 0 and non-0 are told apart. 0 adds the view with default layout
                    // parameters. Any other value pins a wrap-content view to the bottom, and the
                    // number itself is never used as a Gravity value.
                    if (gravity == 0) {
                        instance.getRootLayout().addView(ad.getBannerView());
                    } else {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                Gravity.BOTTOM);
                        instance.getRootLayout().addView(ad.getBannerView(), params);
                    }
                }
            }
        });
    }

    protected void logRole(String name) {
        TapTapEvent.logEvent("#role_" + name);
    }

    protected void initAd() {
        TapTapLogin.getCurrentTapAccount();
        // The media id, name and key and the client id come from initSdk, so initSdk must have run
        // first. The media version is fixed at "1".
        TapAdConfig config = new TapAdConfig.Builder()
                .withMediaId(mediaId)
                .withMediaName(mediaName)
                .withMediaKey(mediaKey)
                .withMediaVersion("1")
                .withTapClientId(tapClientId)
                .withGameChannel(channel)
                .shakeEnabled(false)
                .withCustomController(new TapAdCustomController() {
                    // The custom controller answers true to every capability question. It supplies
                    // the converted union id from getUnionId as the IMEI, and the OAID from
                    // getDeviceOaid, which is "" if the lookup has not finished.
                    @Override
                    public boolean isCanUseLocation() {
                        return true;
                    }

                    @Override
                    public boolean isCanUsePhoneState() {
                        return true;
                    }

                    @Override
                    public String getDevImei() {
                        return getUnionId();
                    }

                    @Override
                    public boolean isCanUseAndroidId() {
                        return true;
                    }

                    @Override
                    public String getDevOaid() {
                        return getDeviceOaid();
                    }

                    @Override
                    public boolean isCanUseWifiState() {
                        return true;
                    }

                    @Override
                    public boolean alist() {
                        return true;
                    }

                    @Override
                    public boolean isCanUseWriteExternal() {
                        return true;
                    }
                })
                .build();
        TapAdSdk.init(this, config);
        // The ad object created here is used by both loadBanner and loadRewardVideo, and onDestroy
        // disposes it.
        adNative = TapAdManager.get().createAdNative(this);
    }

    protected void logUnlock(String name) {
        TapTapEvent.logEvent("#unlock_" + name);
    }

    protected void loadRewardVideo(int spaceId, String rewardName, int rewardAmount, String extra, String userId) {
        // The reward name and amount, extra and user id go into the request so they can come back
        // in the reward verification callback.
        AdRequest adRequest = new AdRequest.Builder()
                .withSpaceId(spaceId) // 这里填入广告位ID
                .withRewardName(rewardName) // 这里配置奖励名称
                .withRewardAmount(rewardAmount)// 这里配置奖励数量
                .withExtra1(extra) // 这里配置激励视频自定义参数1
                .withUserId(userId) // 这里配置应用识别用户ID
                .build();

        adNative.loadRewardVideoAd(adRequest, new TapAdNative.RewardVideoAdListener() {

            @Override
            public void onError(int code, String message) {
                // A load failure shows a toast, logs "videoErr_" plus the space id, and reports
                // the space id, code and message to Bugly.
                showToast("获取广告失败，请稍后再试");
                logAd("videoErr_" + spaceId);
                reportException(LEVEL_ERROR, channel, "adVideo",
                        spaceId + " - " + code + " - " + message);
            }

            @Override
            public void onRewardVideoAdLoad(TapRewardVideoAd tapRewardVideoAd) {

            }

            @Override
            public void onRewardVideoCached(TapRewardVideoAd ad) {
                // Each cached ad gets its own flag, captured by the listener below, and the ad is
                // shown as soon as it is cached.
                AtomicBoolean rewarded = new AtomicBoolean(false);
                ad.setRewardAdInteractionListener(new TapRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {
                        logAd("videoShow_" + spaceId);
                    }

                    @Override
                    public void onAdValidShow() {
                        logAd("videoValid_" + spaceId);

                    }

                    @Override
                    public void onAdClose() {
                        // A close only counts as a skip when no reward was verified and no skip
                        // reported first. Unlike onSkippedVideo, it logs no "videoSkip_" event.
                        if (rewarded.get()) return;
                        thHelper.callNative("onAd_videoSkip", null);
                    }

                    @Override
                    public void onAdClick() {
                        logAd("videoClick_" + spaceId);

                    }

                    @Override
                    public void onVideoComplete() {
                    }

                    // A playback error sends onAd_videoErr but does not set the flag, so a close
                    // that follows the error also sends onAd_videoSkip.
                    @Override
                    public void onVideoError() {
                        logAd("videoShowErr_" + spaceId);
                        thHelper.callNative("onAd_videoErr", null);
                        reportException(LEVEL_ERROR, channel, "adVideo_err",
                                spaceId + "");
                    }

                    // One flag per cached ad. Once a reward is verified or a skip reported, a later
                    // close or skip callback for the same ad must not also report onAd_videoSkip to
                    // the native side.
                    @Override
                    public void onRewardVerify(boolean result, int name, String reward, int code, String message) {
                        rewarded.set(true);
                        logAd("videoOk_" + spaceId);
                        try {
                            JSONObject data = new JSONObject();
                            data.put("adId", spaceId);
                            data.put("rewardVerify", result);
                            // The SDK's integer second argument is sent as rewardAmount and its
                            // string third argument as rewardName, along with the verify result,
                            // code and message.
                            data.put("rewardAmount", name);
                            data.put("rewardName", reward);
                            data.put("code", code);
                            data.put("msg", message);
                            thHelper.callNative("onAd_videoReward", data);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onSkippedVideo() {
                        // getAndSet both checks and marks the flag in one step, so only the first
                        // of a skip or a reward is acted on.
                        if (rewarded.getAndSet(true)) return;
                        logAd("videoSkip_" + spaceId);
                        thHelper.callNative("onAd_videoSkip", null);
                    }
                });
                // Shown from the static instance as soon as caching finishes, so the video plays
                // without any further call from the native side.
                ad.showRewardVideoAd(instance);
            }
        });
    }

    protected void logUpdate(String name) {
        TapTapEvent.logEvent("#update_" + name);
    }

    /**
     * Inner, non-static class filled by getCellInfo. Fields that are never set stay 0, and a
     * failed operator parse leaves -1 in MCC and MNC.
     */
    public class SCell {
        public int mcc, mnc, lac, cid;

        @Override
        public String toString() {
            return "SCell{" + "MCC=" + mcc + ", MNC=" + mnc + ", LAC=" + lac + ", CID=" + cid + '}';
        }
    }
}
