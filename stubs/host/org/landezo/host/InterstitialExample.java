// Host side: does the ad SDK's part for the interstitial screens and starts one in Robolectric.
//   mvn -q test -Dtest=InterstitialExample -Dad=examples/ad-image.json -Dactivity=landscape -Dclick=skip
// -Dactivity=landscape|portrait, -Dlayout=0|1 (overrides the ad's renderStyles.layoutType),
// -Dclick=comma-separated steps: skip, close, button, ad, hotzone, video, bubble-close, download,
// shake, finish:<trackId>, wait:<seconds>; -Dseconds=N: time left to run after the steps (12);
// -Dcid=none leaves the callback id out of the intent. In the JSON file "${server}" stands for the
// local server this example starts: it serves /img/<w>x<h>.png, videos and landing pages, and
// prints each monitor request it gets.
// APK download (examples/ad-download.json): "button" starts it, "download" taps the progress
// area (cancel); notification:pause, notification:resume, notification:delete (the user dismisses
// it) and notification:tap act on the download notification once it shows that control. The
// server serves /apk/<name>.apk (3 MB, slowly, with ranges) and 404 for /apk/missing.apk;
// -Dapk=<path> replaces the ad's APK URL with ${server}<path>. A running download is waited for.
package org.landezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageInstaller;
import android.service.notification.StatusBarNotification;
import android.widget.Button;
import android.widget.FrameLayout;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ReplacementSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tapsdk.tapad.AdRequest;
import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.AdShowRecorder;
import com.tapsdk.tapad.internal.CallbackRegistry;
import com.tapsdk.tapad.internal.DownloadPresenter;
import com.tapsdk.tapad.config.ConfigManager;
import com.tapsdk.tapad.internal.ui.views.HotZoneFrameLayout;
import com.tapsdk.tapad.internal.utils.RxBus;
import com.tapsdk.tapad.model.entities.AdInfo;
import com.tapsdk.tapad.stub.activity.BusEvent;
import com.tapsdk.tapad.stub.activity.Stub_Install_or_OpenApp_Translucent_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Graphic_Landscape_Activity;
import com.tapsdk.tapad.stub.activity.Stub_Interstitial_Graphic_Portrait_Activity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class InterstitialExample {
    /** The close or skip control the screen adds: the only view without an id that shows an icon or text. */
    private static final Predicate<View> CONTROL = view -> view.getId() == View.NO_ID && (view instanceof ImageView || view instanceof TextView);
    private final Queue<String> requests = new ConcurrentLinkedQueue<>();
    private HttpServer server;
    private Activity activity;
    private long startMs = SystemClock.uptimeMillis();
    private Map<String, String> lastScreen = new HashMap<>();
    private Map<Integer, String> lastNotifications = new HashMap<>();
    private final java.util.Set<Integer> installSessions = new java.util.HashSet<>();
    private final java.util.Set<SurfaceHolder.Callback> surfaceCallbacks = new java.util.HashSet<>();

    @Test
    public void run() throws Exception {
        String base = startServer();
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("ad", "examples/ad-image.json"))),
                StandardCharsets.UTF_8).replace("${server}", base));
        JSONObject config = file.optJSONObject("config");
        if (config != null) {
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                ConfigManager.put(key, config.get(key));
            }
        }
        AdInfo ad = fill(AdInfo.class, file.getJSONObject("ad"));
        if (System.getProperty("apk") != null) {
            ad.appInfo.downloadUrl = base + System.getProperty("apk");
        }
        if (System.getProperty("layout") != null) {
            ad.renderStyles.layoutType = Integer.parseInt(System.getProperty("layout"));
        }
        // A real MediaPlayer reads its duration from the media; here every source reports the
        // first listed video's duration times 1000 as milliseconds (0 when the ad lists no video)
        // and takes 300 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                ad.materialInfo.videoInfoList.isEmpty() ? 0 : ad.materialInfo.videoInfoList.get(0).duration * 1000, 300));
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        int callbackId = CallbackRegistry.register(new CallbackRegistry.AdCallback() {
            @Override
            public void onAdShow() {
                say("callback: onAdShow");
            }

            @Override
            public void onAdValidShow() {
                say("callback: onAdValidShow");
            }

            @Override
            public void onAdClose() {
                say("callback: onAdClose");
            }

            @Override
            public void onError(Exception e) {
                say("callback: onError " + e);
            }
        });
        Class<? extends Activity> screen = "portrait".equals(System.getProperty("activity"))
                ? Stub_Interstitial_Graphic_Portrait_Activity.class : Stub_Interstitial_Graphic_Landscape_Activity.class;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("data", ad)
                .putExtra("request", new AdRequest.Builder().withSpaceId(1).build());
        if (!"none".equals(System.getProperty("cid"))) {
            intent.putExtra("c_id", callbackId);
        }
        say("start " + screen.getSimpleName() + " layout " + ad.renderStyles.layoutType + ", material type " + ad.materialInfo.materialType);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).create();
        activity = controller.get();
        if (!activity.isFinishing()) {
            // As on a phone, a screen that finishes in onCreate is not started or resumed.
            controller.start().postCreate(null).resume().visible();
        }
        pass(1000);
        String steps = System.getProperty("click", "");
        for (String step : steps.isEmpty() ? new String[0] : steps.split(",")) {
            if (activity.isFinishing()) {
                break;
            }
            say("> " + step);
            if (step.startsWith("notification:")) {
                notification(step.substring(13));
                continue;
            }
            if (step.startsWith("wait:")) {
                pass(Long.parseLong(step.substring(5)) * 1000);
                continue;
            }
            act(step);
            pass(500);
        }
        DownloadPresenter download = DownloadPresenter.find(ad.appInfo.packageName);
        if (download != null) {
            // The download runs in real time: the screen's clock stands still meanwhile.
            waitFor(() -> download.getState() != DownloadPresenter.DownloadState.STARTED, 20);
            waitFor(() -> false, 1.5);
        }
        for (long end = SystemClock.uptimeMillis() + Long.getLong("seconds", 12) * 1000; SystemClock.uptimeMillis() < end && !activity.isFinishing(); ) {
            pass(100);
        }
        Thread.sleep(200);
        report();
        say((activity.isFinishing() ? "screen finished" : "screen still open") + ", shows recorded: "
                + AdShowRecorder.getInstance().getShowCount(ad.trackId));
    }

    /** Acts on the download notification as its user would, once it shows the control. */
    private void notification(String control) throws Exception {
        int button = control.equals("pause") ? R.id.interactionPauseButton : R.id.interactionResumeButton;
        boolean shown = waitFor(() -> {
            StatusBarNotification latest = latestNotification();
            return latest != null && (control.equals("delete") || control.equals("tap") && latest.getNotification().contentIntent != null
                    || view(latest.getNotification()).findViewById(button).getVisibility() == View.VISIBLE);
        }, 10);
        if (!shown) {
            say("  no notification with " + control);
            return;
        }
        Notification notification = latestNotification().getNotification();
        if (control.equals("delete")) {
            notifications().cancel(latestNotification().getId());
            // On Android, cancelling a notification from code does not send its deleteIntent; the
            // platform sends it only when the user dismisses the notification. So after cancel the
            // intent is sent explicitly here, as a user's dismissal would do.
            notification.deleteIntent.send();
        } else if (control.equals("tap")) {
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            if (notification.contentIntent.isActivity()) {
                say("opened: " + tap.getComponent().getShortClassName());
                // On a device, tapping a notification whose contentIntent targets an activity
                // starts that activity. Here the saved intent is read from the shadow and handed
                // to the translucent install activity, which is built and set up directly whatever
                // component the intent names.
                Robolectric.buildActivity(Stub_Install_or_OpenApp_Translucent_Activity.class, tap).setup();
            } else {
                notification.contentIntent.send();
            }
        } else {
            view(notification).findViewById(button).performClick();
        }
        waitFor(() -> false, 0.3);
    }

    /** Lets background work and the main looper run for up to the given real seconds, until the condition holds. */
    private boolean waitFor(BooleanSupplier condition, double seconds) throws InterruptedException {
        for (long end = System.nanoTime() + (long) (seconds * 1e9); System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            report();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    private StatusBarNotification latestNotification() {
        StatusBarNotification[] active = notifications().getActiveNotifications();
        return active.length == 0 ? null : active[active.length - 1];
    }

    private View view(Notification notification) {
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    /** The download notification as its custom view shows it. */
    private String describe(Notification notification) {
        View view = view(notification);
        StringBuilder text = new StringBuilder();
        for (int id : new int[]{R.id.tv_title, R.id.tv_sub_title, R.id.tv_content, R.id.tv_sub_content,
                R.id.pb_progress, R.id.interactionPauseButton, R.id.interactionResumeButton}) {
            View part = view.findViewById(id);
            if (part.getVisibility() != View.VISIBLE) {
                continue;
            }
            if (part instanceof Button) {
                text.append(" [").append(((Button) part).getText()).append(']');
            } else if (part instanceof TextView && ((TextView) part).length() > 0) {
                text.append(" \"").append(((TextView) part).getText()).append('"');
            } else if (part instanceof ProgressBar) {
                text.append(" bar ").append(((ProgressBar) part).getProgress()).append('/').append(((ProgressBar) part).getMax());
            }
        }
        return text.toString();
    }

    private void act(String step) {
        if (step.startsWith("finish:")) {
            Map<String, Object> data = new HashMap<>();
            data.put("track_id", step.substring(7));
            RxBus.getInstance().post(new BusEvent(data));
            return;
        }
        if (step.equals("shake")) {
            SensorManager sensors = activity.getSystemService(SensorManager.class);
            Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // A real accelerometer streams samples continuously; only two are sent here, gravity
            // of 9.8 along z and then along x, so a listener sees one sudden change between them.
            for (float[] sample : new float[][]{{0, 0, 9.8f}, {9.8f, 0, 0}}) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, sample).build());
            }
            return;
        }
        View view = find(step);
        if (view == null || !view.isShown()) {
            say("  no " + step + " shown on this screen");
        } else {
            view.performClick();
        }
    }

    private View find(String step) {
        boolean half = activity.findViewById(com.tapsdk.tapad.R.id.video_surface) != null;
        switch (step) {
            case "skip":
                return half ? byId("skipTextView") : search(content(), CONTROL);
            case "close":
                return search(content(), CONTROL);
            case "button":
                return first("rightSquareBannerInteractionTextView", "bottomSquareBannerInteractionTextView");
            case "download":
                return first("rightSquareBannerDownloadFrameLayout", "bottomSquareBannerDownloadFrameLayout");
            case "ad":
                return first("interstitial_full_landscape", "interstitial_half_landscape_inner", "interstitial_half_portait_inner", "bottomBannerView");
            case "hotzone":
                return search(content(), view -> view instanceof HotZoneFrameLayout && view.isShown());
            case "video":
                return byId("adsSurfaceView");
            case "bubble-close":
                return byId("close_btn");
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    private View byId(String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return id == 0 ? null : activity.findViewById(id);
    }

    private View first(String... names) {
        for (String name : names) {
            View view = byId(name);
            if (view != null) {
                return view;
            }
        }
        return null;
    }

    /** The first view in the tree that matches. */
    private static View search(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = search(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets time pass on the main looper in 100 ms steps, printing what changed. */
    private void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms && !activity.isFinishing(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            createSurface();
            Thread.sleep(15);
            report();
        }
    }

    /** Plays the device's part: the shown video view's surface is created, and its callbacks hear of it. */
    private void createSurface() {
        View video = byId("adsSurfaceView");
        if (video instanceof SurfaceView && video.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                if (surfaceCallbacks.add(callback)) {
                    // The system calls surfaceCreated once when the surface becomes available. The
                    // surfaceCallbacks set lets each callback hear it only on the first pass that
                    // finds it, across the 100 ms steps of pass.
                    callback.surfaceCreated(holder);
                }
            }
        }
    }

    private void report() {
        for (String request; (request = requests.poll()) != null; ) {
            say("server: " + request);
        }
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            say("opened: " + started.getAction() + " " + started.getData());
        }
        Map<Integer, String> shown = new HashMap<>();
        for (StatusBarNotification posted : notifications().getActiveNotifications()) {
            shown.put(posted.getId(), describe(posted.getNotification()));
            if (!shown.get(posted.getId()).equals(lastNotifications.get(posted.getId()))) {
                say("notification " + posted.getId() + ":" + shown.get(posted.getId()));
            }
        }
        for (Integer gone : lastNotifications.keySet()) {
            if (!shown.containsKey(gone)) {
                say("notification " + gone + " removed");
            }
        }
        lastNotifications = shown;
        for (PackageInstaller.SessionInfo session : RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions()) {
            if (installSessions.add(session.getSessionId())) {
                say("installer: asked to install the APK (session " + session.getSessionId() + ")");
            }
        }
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        Map<String, String> screen = new LinkedHashMap<>();
        describe(activity.getWindow().getDecorView(), screen);
        StringBuilder changes = new StringBuilder();
        for (Map.Entry<String, String> entry : screen.entrySet()) {
            if (!entry.getValue().equals(lastScreen.get(entry.getKey()))) {
                changes.append(' ').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        for (String gone : lastScreen.keySet()) {
            if (!screen.containsKey(gone)) {
                changes.append(' ').append(gone).append(" hidden");
            }
        }
        if (changes.length() > 0) {
            say("screen:" + changes);
        }
        lastScreen = screen;
    }

    /** The shown texts, images, progress bars and hot zones, by view id name. */
    private void describe(View view, Map<String, String> out) {
        if (!view.isShown()) {
            return;
        }
        String name = view.getId() > 0 ? activity.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            CharSequence text = ((TextView) view).getText();
            boolean icon = text instanceof Spanned && ((Spanned) text).getSpans(0, 1, ReplacementSpan.class).length > 0;
            out.put(name, "\"" + (icon ? "[icon]" + text.subSequence(1, text.length()) : text) + "\"");
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable image = (BitmapDrawable) ((ImageView) view).getDrawable();
            out.put(name, "image " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight());
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null && view.getId() > 0) {
            out.put(name, "icon");
        } else if (view instanceof ProgressBar && view.getId() > 0) {
            out.put(name, ((ProgressBar) view).getProgress() + "%");
        } else if (view instanceof HotZoneFrameLayout) {
            out.put(name, "hot zone");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private void say(String line) {
        System.out.printf("[%5.1fs] %s%n", (SystemClock.uptimeMillis() - startMs) / 1000.0, line);
    }

    private String startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/apk/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            requests.add("GET " + exchange.getRequestURI() + (range == null ? "" : " " + range));
            if (exchange.getRequestURI().getPath().equals("/apk/missing.apk")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] apk = new byte[3 << 20];
            exchange.sendResponseHeaders(from > 0 ? 206 : 200, apk.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = from; at < apk.length; at += 64 << 10) {
                    out.write(apk, at, Math.min(64 << 10, apk.length - at));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the download stopped
            }
        });
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().toString();
            byte[] body = new byte[0];
            if (path.startsWith("/img/")) {
                String[] size = path.substring(5, path.indexOf(".png")).split("x");
                BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_RGB);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                body = png.toByteArray();
            } else {
                requests.add(exchange.getRequestMethod() + " " + path);
            }
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Fills the public fields of a new T from the JSON object's entries of the same names. */
    static <T> T fill(Class<T> type, JSONObject json) throws Exception {
        T object = type.getDeclaredConstructor().newInstance();
        for (Field field : type.getFields()) {
            if (json.has(field.getName())) {
                field.set(object, value(field.getGenericType(), json.get(field.getName())));
            }
        }
        return object;
    }

    private static Object value(Type type, Object json) throws Exception {
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (((ParameterizedType) type).getRawType() == List.class) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) json).length(); i++) {
                    list.add(value(args[0], ((JSONArray) json).get(i)));
                }
                return list;
            }
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, value(args[1], ((JSONObject) json).get(key)));
            }
            return map;
        }
        if (type == int.class) {
            return ((Number) json).intValue();
        } else if (type == long.class) {
            return ((Number) json).longValue();
        } else if (type == double.class) {
            return ((Number) json).doubleValue();
        } else if (type == boolean.class || type == String.class) {
            return type == String.class ? String.valueOf(json) : json;
        }
        return fill((Class<?>) type, (JSONObject) json);
    }
}
