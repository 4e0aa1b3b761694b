/*
 * Drives the ad SDK's APK download end to end under Robolectric against a local HTTP server,
 * checking presenter states, notifications, saved bytes and installer sessions. setUp serves
 * 200,000 seeded random bytes, and /gated.apk holds back its second half until the gate latch
 * opens. Every Range header is recorded, so resumes can be counted. Tests start downloads through
 * an ad screen or DownloadPresenter, or drive NotificationDownloadListener directly with stub
 * tasks and speeds, then poll with await, which idles the main looper between checks.
 * Notifications are found by inflating each one's custom view and matching its title, which ad()
 * sets to the package name. tearDown opens the gate so no handler thread stays blocked, stops the
 * server and clears the cancel switch.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.config.ConfigManager;
import com.tapsdk.tapad.internal.download.DownloadTask;
import com.tapsdk.tapad.internal.download.SpeedCalculator;
import com.tapsdk.tapad.internal.download.core.breakpoint.BreakpointInfo;
import com.tapsdk.tapad.internal.ui.views.NotificationDownloadListener;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Graphic_Landscape_Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {
    /**
     * Config key that the pause, resume and delete test sets to 1; tearDown puts null back so
     * other tests run without it.
     */
    private static final String SWITCH = "download_cancelable_switch";
    /**
     * Filled from a fixed seed in setUp, so every run serves the same bytes and saved files can be
     * compared byte for byte.
     */
    private final byte[] apk = new byte[200_000];
    /**
     * Opened once per test. Until then a fresh /gated.apk request stops after 100,000 bytes, which
     * holds a download mid-way for UI checks.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Written by server threads and read on the test thread, hence the copy-on-write list.
     */
    private final List<String> ranges = new java.util.concurrent.CopyOnWriteArrayList<>();
    private Application app;
    private NotificationManager notifications;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        new java.util.Random(7).nextBytes(apk);
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        // /app.apk at once, /gated.apk half then waits for the gate, a range from its offset, anything else 404.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            // Only digits are kept, so "bytes=100000-" gives offset 100000; a missing header gives
            // 0.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                ranges.add(range);
            }
            if (!path.equals("/app.apk") && !path.equals("/gated.apk")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                // A ranged request gets 206 and only the bytes from its offset; a resume at the
                // half declares 100,000.
                exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
                try {
                    // Only a fresh /gated.apk request stops at half. A ranged request gets the
                    // whole remainder, so a resume finishes without the gate.
                    int half = path.equals("/gated.apk") && from == 0 ? apk.length / 2 : apk.length;
                    exchange.getResponseBody().write(apk, from, half - from);
                    exchange.getResponseBody().flush();
                    // If the gate stays shut for 10 s, the rest is never written and the response
                    // ends short of its declared length.
                    if (half < apk.length && gate.await(10, TimeUnit.SECONDS)) {
                        exchange.getResponseBody().write(apk, half, apk.length - half);
                    }
                } catch (Exception e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        // A cached pool lets one handler wait on the gate while other requests, such as a resume,
        // are served.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets any handler still waiting return before the server stops.
        gate.countDown();
        server.stop(0);
        ConfigManager.put(SWITCH, null);
    }

    @Test
    public void downloadButtonOnInterstitialDownloadsApkNotifiesAndAsksToInstall() throws Exception {
        AdInfo ad = ad("com.example.farm", "/gated.apk");
        int callbackId = CallbackRegistry.register(new CallbackRegistry.AdCallback() {
            public void onAdShow() { }
            public void onAdValidShow() { }
            public void onAdClose() { }
            public void onError(Exception e) { }
        });
        Intent intent = new Intent(app, Stub_Interstitial_Graphic_Landscape_Activity.class).putExtra("data", ad)
                .putExtra("request", new AdRequest.Builder().withSpaceId(1).build()).putExtra("c_id", callbackId);
        Activity screen = Robolectric.buildActivity(Stub_Interstitial_Graphic_Landscape_Activity.class, intent).setup().get();
        // Clicking the banner's interaction text starts the download; the presenter is then found
        // by package name.
        screen.findViewById(R.id.rightSquareBannerInteractionTextView).performClick();
        DownloadPresenter presenter = DownloadPresenter.find("com.example.farm");
        await(() -> shown("com.example.farm") != null);

        View shown = view(shown("com.example.farm"));
        // The gate is still shut, so the download is held at half while the percent and seconds
        // texts are checked.
        assertTrue(text(shown, R.id.tv_sub_title).matches("\\d+%"));
        assertTrue(text(shown, R.id.tv_sub_content).matches("剩余时间 \\d+秒"));
        // Releasing the second half lets the download finish.
        gate.countDown();
        await(() -> presenter.getState() == DownloadPresenter.DownloadState.COMPLETED);
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(ApkFileHelper.getApkFile(app, ad).toPath())));
        // Completion is expected to have opened exactly one installer session.
        assertEquals(1, app.getPackageManager().getPackageInstaller().getAllSessions().size());
        await(() -> "下载完成".equals(text(view(shown("com.example.farm").getNotification()), R.id.tv_content)));
        Notification done = shown("com.example.farm").getNotification();
        // Success code 0: a tap installs or opens through the translucent activity, and clears the notification.
        assertEquals(Stub_Install_or_OpenApp_Translucent_Activity.class.getName(),
                shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
        // assertEquals compares the whole bit set, so FLAG_AUTO_CANCEL must be the only flag.
        assertEquals(Notification.FLAG_AUTO_CANCEL, done.flags);
    }

    @Test
    public void failingUrlEndsInErrorTextAndATapRetries() throws Exception {
        // The server answers /missing.apk with 404.
        DownloadPresenter presenter = start(ad("com.example.missing", "/missing.apk"));
        await(() -> presenter.getState() == DownloadPresenter.DownloadState.ERROR);
        await(() -> "下载失败".equals(text(view(shown("com.example.missing").getNotification()), R.id.tv_content)));
        Notification failed = shown("com.example.missing").getNotification();
        // Success code -1: the tap goes to the receiver, which starts the download again.
        assertEquals(Notification.FLAG_NO_CLEAR, failed.flags);
        Intent tap = shadowOf(failed.contentIntent).getSavedIntent();
        // getIntExtra returns the default 0 when the extra is absent, so this proves -1 was really
        // set.
        assertEquals(-1, tap.getIntExtra("success", 0));
        // The saved intent is delivered directly, as a tap would deliver it. The state is read at
        // once, so the restart is expected to set STARTED synchronously.
        new ApkNotificationReceiver().onReceive(app, tap);
        assertEquals(DownloadPresenter.DownloadState.STARTED, presenter.getState());
    }

    @Test
    public void withCancelSwitchOnPauseResumeAndDeleteFromNotification() throws Exception {
        ConfigManager.put(SWITCH, 1);
        // Delete: the user dismisses a running download, a progress update already posted shows it
        // again; it stops, its file and its notification go, nothing is posted again.
        File partial = new File(ApkFileHelper.getApkFile(app, ad("com.example.deleted", "")).getPath() + ".part");
        DownloadPresenter deleted = start(ad("com.example.deleted", "/gated.apk"));
        // Waiting for the part file makes sure bytes were written before the dismissal.
        await(() -> shown("com.example.deleted") != null && partial.exists());
        shown("com.example.deleted").getNotification().deleteIntent.send();
        await(() -> deleted.getState() == DownloadPresenter.DownloadState.DEFAULT && !partial.exists());
        // Gives any late update 1.2 s to surface before checking that nothing is shown.
        Thread.sleep(1200);
        assertNull(shown("com.example.deleted"));

        AdInfo ad = ad("com.example.gated", "/gated.apk");
        DownloadPresenter presenter = start(ad);
        await(() -> shown("com.example.gated") != null);
        // The server is holding the second half, so the pause lands mid-download.
        click(view(shown("com.example.gated")), R.id.interactionPauseButton);
        await(() -> presenter.getState() == DownloadPresenter.DownloadState.DEFAULT);
        // A paused download shows the same content text as a failed one, plus a visible resume
        // button.
        await(() -> "下载失败".equals(text(view(shown("com.example.gated")), R.id.tv_content)));
        View paused = view(shown("com.example.gated"));
        assertEquals(View.VISIBLE, paused.findViewById(R.id.interactionResumeButton).getVisibility());

        // The resume sends a Range from the kept offset, so the server sends the tail even though
        // the gate never opens in this test.
        click(paused, R.id.interactionResumeButton);
        await(() -> presenter.getState() == DownloadPresenter.DownloadState.COMPLETED);
        // One Range header in the whole test: the earlier downloads sent none, and the resume was
        // requested once.
        assertEquals(1, ranges.size());
        // The kept half joined with the ranged tail must rebuild the exact bytes.
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(ApkFileHelper.getApkFile(app, ad).toPath())));
    }

    @Test
    public void largeLengthsAreScaledAndOnlyTheSlotOwnerPosts() throws Exception {
        AdInfo ad = ad("com.example.big", "/app.apk");
        // A stub task reports a total of 5,000,000,000 and the speed is fixed at 500,000 B/s, so
        // the listener runs without the network.
        BreakpointInfo info = new BreakpointInfo(5_000_000_000L, 0);
        DownloadTask task = new DownloadTask("", new File("big.apk"), "com.example.big") {
            @Override
            public BreakpointInfo getInfo() {
                return info;
            }
        };
        SpeedCalculator speed = new SpeedCalculator() {
            @Override
            public synchronized long getBytesPerSecond() {
                return 500_000;
            }
        };
        NotificationDownloadListener first = listener(ad);
        first.infoReady(task, info, false, null);
        first.progress(task, 2_500_000_000L, speed);
        StatusBarNotification firstPosted = shown("com.example.big");
        View shown = view(firstPosted);
        ProgressBar bar = shown.findViewById(R.id.pb_progress);
        // 5,000,000,000 is past Integer.MAX_VALUE: both values are divided by 3.
        assertEquals(1_666_666_666, bar.getMax());
        // 2,500,000,000 / 3 = 833,333,333. Halving alone would leave 2,500,000,000, which is above
        // Integer.MAX_VALUE (2,147,483,647).
        assertEquals(833_333_333, bar.getProgress());
        assertEquals("50%", text(shown, R.id.tv_sub_title));
        // Seconds left = (5,000,000,000 − 2,500,000,000) / 500,000 = 5000.
        assertEquals("剩余时间 5000秒", text(shown, R.id.tv_sub_content));

        // A second download of the same package takes the slot: the first one's notification goes
        // and its later progress is not posted.
        listener(ad).taskStart(task);
        // Progress from the displaced listener arrives after the takeover.
        first.progress(task, 3_000_000_000L, speed);
        assertNull(shown("com.example.big"));
        // The first id is gone, and an id one higher is active.
        assertFalse(ids().contains(firstPosted.getId()));
        assertTrue(ids().contains(firstPosted.getId() + 1));
    }

    @Test
    public void standardLayoutShowsAZeroLengthWithoutPercent() {
        AdInfo ad = ad("com.example.zero", "/app.apk");
        BreakpointInfo info = new BreakpointInfo(0, 0);
        DownloadTask task = new DownloadTask("", new File("zero.apk"), "com.example.zero") {
            @Override
            public BreakpointInfo getInfo() {
                return info;
            }
        };
        // Built here instead of with listener(), because the flag must change before
        // initNotification.
        NotificationDownloadListener listener = new NotificationDownloadListener(app, ad);
        // A system without custom notification views (before Android 7.0).
        org.robolectric.util.ReflectionHelpers.setField(listener, "isAboveAndroidN", false);
        listener.initNotification();
        listener.progress(task, 0L, new SpeedCalculator());
        // This is read right after progress() with no await, so the post is expected during that
        // call.
        Notification posted = notifications.getActiveNotifications()[0].getNotification();
        assertEquals("com.example.zero", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With a total of 0, no percent is shown, so the sub text is absent.
        assertNull(posted.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    }

    private NotificationDownloadListener listener(AdInfo ad) {
        NotificationDownloadListener listener = new NotificationDownloadListener(app, ad);
        // Every test initialises the listener before driving it.
        listener.initNotification();
        return listener;
    }

    private AdInfo ad(String packageName, String path) {
        AdInfo ad = new AdInfo();
        ad.materialInfo.materialType = 1;
        // shown() finds notifications by this title.
        ad.materialInfo.title = packageName;
        ad.materialInfo.imageInfoList.add(new com.tapsdk.tapad.model.entities.ImageInfo());
        ad.appInfo.packageName = packageName;
        // Points at the server's ephemeral port; any path other than /app.apk or /gated.apk gets
        // 404.
        ad.appInfo.downloadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        ad.btnInteractionInfo.interactionType = 1;
        return ad;
    }

    private DownloadPresenter start(AdInfo ad) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadPresenter presenter = new DownloadPresenter(activity, new DownloadPresenter.Callback() {
            public void onReset() { }
            public void onProgress(int progress) { }
            public void onCanceled() { }
            public void onDownloadStart() { }
            public void onDownloadComplete() { }
            public void onDownloadError() { }
        });
        // Returns as soon as the start is dispatched; callers await the state they need.
        presenter.dispatch(new DownloadPresenter.StartDownloadAction(ad));
        return presenter;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Tries up to 2000 times, 10 ms apart (about 20 s), idling the main looper each time so
        // anything posted to it runs.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails if the condition never held.
        assertTrue(condition.getAsBoolean());
    }

    /** The active notification whose custom view shows this title (the ad's package here). */
    private StatusBarNotification shown(String title) {
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            if (title.equals(text(view(posted.getNotification()), R.id.tv_title))) {
                return posted;
            }
        }
        // Null when no active notification shows that title.
        return null;
    }

    private java.util.Set<Integer> ids() {
        java.util.Set<Integer> ids = new java.util.HashSet<>();
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            ids.add(posted.getId());
        }
        return ids;
    }

    /** The custom view as the system would show it. */
    private View view(Notification notification) {
        // RemoteViews.apply inflates the view into a throwaway parent, so its text views can be
        // read.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private View view(StatusBarNotification posted) {
        return view(posted.getNotification());
    }

    private static void click(View notification, int id) {
        // Idling afterwards lets work the click posts to the main thread run before the next
        // check.
        notification.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) view.findViewById(id)).getText());
    }
}
