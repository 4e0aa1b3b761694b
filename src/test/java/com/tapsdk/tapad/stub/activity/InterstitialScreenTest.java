/*
 * Starts the interstitial stub screens with Robolectric, passing an AdInfo and an AdRequest in the
 * intent along with a registered callback id. Each test then checks what the screen shows, which
 * monitor requests it sends and which ad callbacks it fires. A loopback HTTP server collects
 * monitor request paths into a queue, and the registered callback appends each event to calls.
 * pass advances the main looper clock, which drives the countdowns and bubble timers.
 */
package com.tapsdk.tapad.stub.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.CallbackRegistry;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.ImageInfo;
import com.tapsdk.tapad.model.entities.VideoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class InterstitialScreenTest {
    private final List<String> calls = new ArrayList<>();
    /**
     * The server's thread fills this queue, and the test reads it through request, which waits for
     * each entry.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer server;
    private String base;
    /**
     * Kept so a test can take the screen through pause, stop and destroy after start.
     */
    private org.robolectric.android.controller.ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Image loads are left out, so the queue holds only view and click monitor paths, in
            // the order they were sent.
            if (!exchange.getRequestURI().getPath().equals("/img")) {
                requests.add(exchange.getRequestURI().toString());
            }
            // The tests pass with every request answered 404 and no body, so the screens must
            // carry on when images and monitors fail.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // The base URL uses the port the server actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * materialType 2 builds a 3-second video ad with the image as its cover, and any other value
     * builds an image ad; layoutType goes into renderStyles.
     */
    private AdInfo ad(int materialType, int layoutType) {
        AdInfo ad = new AdInfo();
        ad.trackId = "t1";
        ad.materialInfo.materialType = materialType;
        ImageInfo image = new ImageInfo();
        image.imageUrl = base + "/img";
        image.width = 640;
        image.height = 360;
        if (materialType == 2) {
            VideoInfo video = new VideoInfo();
            video.videoUrl = base + "/video";
            video.duration = 3;
            video.coverImage = image;
            ad.materialInfo.videoInfoList.add(video);
        } else {
            ad.materialInfo.imageInfoList.add(image);
        }
        ad.renderStyles.layoutType = layoutType;
        ad.viewMonitorUrls = Collections.singletonList(base + "/view");
        // Through the __CLICK_TYPE__ macro, each click request shows its click type, such as 10 or
        // 11, in its path.
        ad.clickMonitorUrls = Collections.singletonList(base + "/click?type=__CLICK_TYPE__");
        // A wait time of 2 with content "s" appears as "2 ss" in the bubble.
        ad.bubbleWaitTime = 2;
        ad.bubbleContent = "s";
        return ad;
    }

    private <T extends Activity> T start(Class<T> screen, AdInfo ad, boolean withCallbackId) {
        // Every media source reports a 3000 ms duration, which matches the video's 3-second
        // countdown, so the shadow player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        int id = CallbackRegistry.register(new CallbackRegistry.AdCallback() {
            public void onAdShow() {
                calls.add("show");
            }

            public void onAdValidShow() {
                calls.add("validShow");
            }

            public void onAdClose() {
                calls.add("close");
            }

            public void onError(Exception e) {
                calls.add("error");
            }
        });
        // "data" carries the ad and "request" carries a default AdRequest; "c_id" links the screen
        // to the callback registered above.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("data", ad).putExtra("request", new AdRequest.Builder().build());
        // Without c_id the screen finishes at once and fires no callback, as
        // missingCallbackIdFinishesAtOnce checks.
        if (withCallbackId) {
            intent.putExtra("c_id", id);
        }
        // setup runs create, start and resume and makes the window visible, so the screen has
        // already shown when start returns.
        controller = Robolectric.buildActivity(screen, intent).setup();
        return screen.cast(controller.get());
    }

    private static void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String request() throws InterruptedException {
        // Waits up to five seconds and returns null if no request arrived.
        return requests.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void videoAdShowsCountsDownAndEnds() throws Exception {
        Activity screen = start(Stub_Interstitial_Graphic_Landscape_Activity.class, ad(2, 1), true);
        // The view monitor is requested as soon as the screen shows.
        assertEquals("/view", request());
        pass(100);
        TextView countDown = screen.findViewById(R.id.countDownTextView);
        // Countdown trace: after 100 ms it reads 3 seconds, after another 1000 ms it reads 2, and
        // 3000 ms later the 3-second video is over and the screen is finishing, with only onAdShow
        // reported.
        assertEquals("3秒", countDown.getText().toString());
        pass(1000);
        assertEquals("2秒", countDown.getText().toString());
        pass(3000);
        assertTrue(screen.isFinishing());
        assertEquals(Collections.singletonList("show"), calls);
    }

    @Test
    public void firstSkipWithPassiveTransferClicksThenSecondCloses() throws Exception {
        AdInfo ad = ad(1, 0);
        ad.isFirstPassiveTransfer = true;
        ad.isCloseTransferEnable = true;
        Activity screen = start(Stub_Interstitial_Graphic_Portrait_Activity.class, ad, true);
        request();
        ViewGroup content = screen.findViewById(android.R.id.content);
        // The skip control is the last child added to the content view.
        View skip = content.getChildAt(content.getChildCount() - 1);
        // With first passive transfer on, the first skip becomes a click of type 10 and the screen
        // stays open; the second skip closes it and fires onAdClose last.
        skip.performClick();
        assertEquals("/click?type=10", request());
        assertFalse(screen.isFinishing());
        skip.performClick();
        assertTrue(screen.isFinishing());
        assertEquals("close", calls.get(calls.size() - 1));
    }

    @Test
    public void bubbleTimerRunsOutIntoAnAutomaticClick() throws Exception {
        AdInfo ad = ad(1, 0);
        ad.isFirstPassiveTransfer = true;
        ad.isAutoWaitTransferEnable = true;
        Activity screen = start(Stub_Interstitial_Graphic_Landscape_Activity.class, ad, true);
        request();
        View bubble = screen.findViewById(R.id.bubbleView);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // The bubble starts visible; after 3100 ms, past its 2-second wait, it is gone, an
        // automatic click of type 11 has been sent, and isFirstPassiveTransfer reads false.
        assertEquals("2 ss", ((TextView) bubble.findViewById(R.id.content)).getText().toString());
        pass(3100);
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals("/click?type=11", request());
        assertFalse(ad.isFirstPassiveTransfer);
    }

    @Test
    public void closedScreenStopsItsBubbleTimer() throws Exception {
        // Both orientations must cancel the bubble timer when the screen is destroyed.
        for (Class<? extends Activity> screen : List.of(Stub_Interstitial_Graphic_Landscape_Activity.class,
                Stub_Interstitial_Graphic_Portrait_Activity.class)) {
            AdInfo ad = ad(1, 0);
            ad.isFirstPassiveTransfer = true;
            ad.isAutoWaitTransferEnable = true;
            start(screen, ad, true);
            request();
            assertEquals(View.VISIBLE, controller.get().findViewById(R.id.bubbleView).getVisibility());
            // The screen is torn down before the 2-second bubble wait runs out.
            controller.pause().stop().destroy();
            pass(3100);
            // No click within a further second and a flag that is still true show that the timer
            // never fired; the class name labels any failure.
            assertEquals(screen.getSimpleName(), null, requests.poll(1, TimeUnit.SECONDS));
            assertTrue(ad.isFirstPassiveTransfer);
        }
    }

    @Test
    public void finishEventClosesOnlyTheScreenOfItsTrackId() {
        Activity screen = start(Stub_Interstitial_Graphic_Portrait_Activity.class, ad(1, 1), true);
        // A finish event carries a track_id, and the screen finishes only when it matches its own
        // ad's trackId, "t1".
        com.tapsdk.tapad.internal.utils.RxBus.getInstance().post(new BusEvent(Collections.singletonMap("track_id", "other")));
        assertFalse(screen.isFinishing());
        com.tapsdk.tapad.internal.utils.RxBus.getInstance().post(new BusEvent(Collections.singletonMap("track_id", "t1")));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingCallbackIdFinishesAtOnce() {
        assertTrue(start(Stub_Interstitial_Graphic_Landscape_Activity.class, ad(1, 0), false).isFinishing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void layoutFailureIsReportedAsError() {
        AdInfo ad = ad(1, 1);
        // An image ad with no images cannot be laid out, so the screen finishes and reports
        // onError once, with no show.
        ad.materialInfo.imageInfoList.clear();
        assertTrue(start(Stub_Interstitial_Graphic_Portrait_Activity.class, ad, true).isFinishing());
        assertEquals(Collections.singletonList("error"), calls);
    }

    @Test
    public void downloadButtonFollowsThePresenterState() throws Exception {
        AdInfo ad = ad(1, 0);
        ad.btnInteractionInfo.interactionType = 1;
        ad.appInfo.packageName = "com.example.game";
        // The download label shows appSize, as the expected text "(1MB)" shows.
        ad.appInfo.apkSize = 100;
        ad.appInfo.appSize = "1MB";
        // A server that never answers keeps the download running until the test ends it.
        java.net.ServerSocket silent = new java.net.ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ad.appInfo.downloadUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/game.apk";
        Activity screen = start(Stub_Interstitial_Graphic_Landscape_Activity.class, ad, true);
        TextView button = screen.findViewById(R.id.rightSquareBannerInteractionTextView);
        View progress = screen.findViewById(R.id.rightSquareBannerDownloadFrameLayout);
        assertEquals("立即下载 (1MB)", button.getText().toString());
        // The click starts the download, and the progress frame takes the button's place.
        button.performClick();
        pass(10);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, button.getVisibility());
        // The presenter is a private field of the screen; reading it by reflection lets the test
        // push completion and failure straight to it.
        DownloadPresenter presenter = presenter(screen);
        // Completion switches the button to the install label and hides the progress frame; a
        // later failure brings back the download label with its size.
        presenter.onDownloadCompleted();
        pass(10);
        assertEquals("立即安装", button.getText().toString());
        assertEquals(View.GONE, progress.getVisibility());
        presenter.onDownloadFailed();
        pass(10);
        assertEquals("立即下载 (1MB)", button.getText().toString());
        presenter.delete();
        silent.close();
    }

    private static DownloadPresenter presenter(Activity screen) throws Exception {
        // getDeclaredField looks only at the screen's own class, not its superclasses, and
        // setAccessible lifts the private check.
        Field field = screen.getClass().getDeclaredField("downloadPresenter");
        field.setAccessible(true);
        return (DownloadPresenter) field.get(screen);
    }
}
