/*
 * Unit checks of interstitial rules under Robolectric: shake detection fed by simulated
 * accelerometer readings, on-screen exposure timing driven by the main looper clock, click
 * tracking against a loopback HTTP server, parceling of AdInfo, typed reads from ConfigManager,
 * and the click and download paths of DownloadPresenter. Listener callbacks in the shake and
 * exposure tests append to the shared events list, so each assertion compares the exact order and
 * count of calls.
 */
package com.tapsdk.tapad.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.internal.animation.AngleShakeDetector;
import com.tapsdk.tapad.internal.animation.ShakeController;
import com.tapsdk.tapad.internal.animation.ShakeListener;
import com.tapsdk.tapad.internal.animation.sensor.DegreeShakeDetector;
import com.tapsdk.tapad.internal.animation.sensor.SpeedShakeDetector;
import com.tapsdk.tapad.config.ConfigManager;
import com.tapsdk.tapad.internal.landing.LandingHandler;
import com.tapsdk.tapad.internal.tracker.TapADTrackerManager;
import com.tapsdk.tapad.internal.tracker.TapADTrackerObject;
import com.tapsdk.tapad.internal.tracker.ViewExposureTracker;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.model.entities.InteractionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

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
public class InterstitialRulesTest {
    /**
     * JUnit builds a new instance for each test method, so entries never carry over from one test
     * to the next.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * setupActivity takes the activity through create, start and resume, so its window and system
     * services are ready for views and sensors.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private ShakeController shakeController(boolean withAccelerometer) {
        if (withAccelerometer) {
            // The shadow SensorManager has no accelerometer until one is added here; sample looks
            // it up with getDefaultSensor, so any test that sends readings must pass true.
            shadowOf(activity.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // Each callback becomes a short string such as "disabled" or "shake 2", so one equals
        // checks the whole sequence of calls.
        return ShakeController.create(activity, new ShakeListener() {
            public void onDisabled() {
                events.add("disabled");
            }

            public void onShake(int clickType) {
                events.add("shake " + clickType);
            }
        });
    }

    private void sample(float x, float y, float z) {
        SensorManager sensors = activity.getSystemService(SensorManager.class);
        // The tests assert straight after each call, so the reading has reached the registered
        // detectors by the time this returns.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z}).build());
    }

    @Test
    public void angleShakeNeedsTheWholeAngleFromTheFirstSample() {
        AngleShakeDetector angle = new AngleShakeDetector();
        // With a 40-degree threshold, the 35-degree tilt (atan(5.7 / 8) is about 35.5) must stay
        // silent, and the 90-degree one must fire once with click type 2.
        angle.setAngle(40);
        shakeController(true).start(angle);
        // Gravity straight along z is the reference reading that the later tilts are measured
        // against.
        sample(0, 0, 9.8f);
        sample(0, 5.7f, 8f); // about 35 degrees
        assertTrue(events.isEmpty());
        sample(0, 9.8f, 0); // 90 degrees
        assertEquals(Collections.singletonList("shake 2"), events);
    }

    @Test
    public void multiAxisShakeNeedsSpeedAndDegreeTogether() {
        SpeedShakeDetector speed = new SpeedShakeDetector();
        // Speed watches only x with threshold 5, and degree watches only y with threshold 30; the
        // third reading is the first to meet both.
        speed.configure(true, false, false, 5, 0, 0);
        DegreeShakeDetector degree = new DegreeShakeDetector();
        degree.configure(false, true, false, 0, 30, 0);
        ShakeController controller = shakeController(true);
        controller.start(speed);
        controller.start(degree);
        sample(0, 0, 9.8f);
        sample(0, 9.8f, 0); // turned about x only: the y degree and the x speed do not hold
        sample(9.8f, 0, 0); // 9.8 m/s² more along x, and 90 degrees about y
        // There is only one entry although two detectors ran, because their conditions combine
        // into a single shake.
        assertEquals(Collections.singletonList("shake 2"), events);
        // After stop the controller no longer reacts, so another reading leaves the count at one.
        controller.stop();
        sample(0, 0, 9.8f);
        assertEquals(1, events.size());
    }

    @Test
    public void noAccelerometerDisablesShake() {
        // No accelerometer was added, so starting the detector reports onDisabled instead of
        // listening.
        shakeController(false).start(new AngleShakeDetector());
        assertEquals(Collections.singletonList("disabled"), events);
    }

    @Test
    public void exposureIsValidOnceAfterTheWholeTimeOnScreen() {
        View view = new View(activity);
        activity.setContentView(view);
        // Idle the main looper so the view is attached and laid out before tracking starts.
        shadowOf(Looper.getMainLooper()).idle();
        TapADTrackerObject.ExposureTrackerObject rule = new TapADTrackerObject.ExposureTrackerObject();
        // The view must stay visible for 1000 ms without a break.
        rule.durationMs = 1000;
        new ViewExposureTracker(view, () -> events.add("valid")).start(rule);
        // Trace: the view is visible for 600 ms, hidden for 600, then visible for 700. Neither
        // visible stretch reaches 1000 ms, yet together they make 1300, so the empty list shows
        // that hiding the view resets the count rather than pausing it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.setVisibility(View.INVISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        view.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(events.isEmpty());
        // Another 2000 ms gives 2700 unbroken visible ms, well past 1000, yet the list holds one
        // "valid": the callback fires only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(Collections.singletonList("valid"), events);
    }

    @Test
    public void viewClickFillsMacrosAndSendsHeaders() throws Exception {
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free loopback port, and a backlog of 0 uses the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The handler runs on the server's own thread, so each request line reaches the test
            // through the blocking queue.
            requests.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Ad"));
            // Status 204 with length -1 sends no response body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            InteractionInfo info = new InteractionInfo();
            info.interactionType = 1;
            // The tracker fills the __CLICK_TYPE__ and __INTERACTION_TYPE__ macros: here they
            // become 3 and interactionType 1, as the expected path "/c?t=3&i=1" shows.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/c?t=__CLICK_TYPE__&i=__INTERACTION_TYPE__";
            // The header map goes out with the request, so the handler sees X-Ad set to a1.
            TapADTrackerManager.getInstance().track(Collections.singletonList(url), info, Collections.singletonMap("X-Ad", "a1"));
            // poll returns null after five seconds, so a missing request fails the equals instead
            // of hanging the test.
            assertEquals("/c?t=3&i=1 a1", requests.poll(5, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void adInfoSurvivesAParcel() {
        AdInfo ad = new AdInfo();
        ad.trackId = "t1";
        // shake_angle is stored as text, and extractShakeAngle on the copy must parse it back to
        // 35.
        ad.btnInteractionInfo.extraInfo.put("shake_angle", "35");
        ad.tapADTrackerObject = new TapADTrackerObject();
        ad.tapADTrackerObject.clickUrls.add("http://127.0.0.1/c");
        ad.isCloseTransferEnable = true;
        Parcel parcel = Parcel.obtain();
        ad.writeToParcel(parcel, 0);
        // Writing leaves the parcel's position at its end, so it has to be rewound to 0 before
        // CREATOR reads the data back.
        parcel.setDataPosition(0);
        AdInfo copy = AdInfo.CREATOR.createFromParcel(parcel);
        assertEquals("t1", copy.trackId);
        assertEquals(35f, copy.btnInteractionInfo.extractShakeAngle(), 0f);
        assertEquals("http://127.0.0.1/c", copy.tapADTrackerObject.clickUrls.get(0));
        assertTrue(copy.isCloseTransferEnable);
        // A field that was null before writing must come back null, not as an empty object.
        assertNull(copy.viewInteractionInfo);
    }

    @Test
    public void settingOfAnotherTypeReadsAsTheDefault() {
        ConfigManager.put("download_cancelable_switch", "1");
        // A value stored as the String "1" is not converted: reading it as Integer gives the
        // default -1, and only the stored Integer 1 reads back as 1.
        assertEquals(-1, (int) ConfigManager.get("download_cancelable_switch", Integer.class, -1));
        ConfigManager.put("download_cancelable_switch", 1);
        assertEquals(1, (int) ConfigManager.get("download_cancelable_switch", Integer.class, -1));
    }

    @Test
    public void clickLeadsToTheLandingPageOrTheDownload() {
        AdInfo ad = new AdInfo();
        ad.appInfo.packageName = "com.example.game";
        ad.btnInteractionInfo.landingUrl = "http://127.0.0.1/landing";
        DownloadPresenter presenter = new DownloadPresenter(activity, new RecordingCallback());
        // With a landing URL present, the click starts an activity whose data is that URL.
        LandingHandler.handleClick(activity, true, ad, presenter);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/landing", opened.getDataString());
        // With interactionType 1 and false as the second argument, the click goes to the
        // presenter, which starts the download.
        ad.btnInteractionInfo.interactionType = 1;
        LandingHandler.handleClick(activity, false, ad, presenter);
        assertEquals(DownloadPresenter.DownloadState.STARTED, presenter.getState());
        presenter.delete();
    }

    @Test
    public void progressClickCancelsOnlyARunningDownload() {
        RecordingCallback callback = new RecordingCallback();
        DownloadPresenter presenter = new DownloadPresenter(activity, callback);
        // A progress click with no download running changes nothing and records no callback, as
        // the final list shows.
        presenter.dispatch(new DownloadPresenter.ProgressClickAction());
        AdInfo ad = new AdInfo();
        ad.appInfo.packageName = "com.example.game";
        presenter.dispatch(new DownloadPresenter.StartDownloadAction(ad));
        // Progress 40 puts the presenter in a running download, so the next progress click cancels
        // it.
        presenter.onDownloadProgress(40);
        presenter.dispatch(new DownloadPresenter.ProgressClickAction());
        // Idle the main looper so any work posted by the cancel has run before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadPresenter.DownloadState.DEFAULT, presenter.getState());
        assertEquals(0, presenter.getProgress());
        // Cancel sets the state back to DEFAULT and the progress to 0 and calls onCanceled but not
        // onReset, since "reset" is absent from the list.
        assertEquals("[start, progress 40, canceled]", callback.calls.toString());
    }

    /**
     * Records each DownloadPresenter callback as a short string in call order; List.toString gives
     * the bracketed form compared above.
     */
    private static class RecordingCallback implements DownloadPresenter.Callback {
        final List<String> calls = new ArrayList<>();

        public void onReset() {
            calls.add("reset");
        }

        public void onProgress(int progress) {
            calls.add("progress " + progress);
        }

        public void onCanceled() {
            calls.add("canceled");
        }

        public void onDownloadStart() {
            calls.add("start");
        }

        public void onDownloadComplete() {
            calls.add("complete");
        }

        public void onDownloadError() {
            calls.add("error");
        }
    }
}
