// Stand-in for the device and the game engine's native side: starts AppActivity in Robolectric
// (as the launcher does) on a simulated phone, then, as the engine's native code, calls the
// activity's methods by name. Run: mvn -q test -Dtest=AppHost -Dcalls=examples/calls.txt
// Each line of the calls file is a method name and a JSON array of its arguments. After each call
// the main looper, the activity's executor and the event queue run, and it prints what the method
// returned, each callNative, toast, started activity, permission request (answered "allow"),
// change of the root layout, log line of the stand-ins and event the event server received.
package org.landezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.taptap.sdk.core.TapTapEvent;
import com.taptap.sdk.db.event.TapEventQueue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.landezo.cpp.AppActivity;
import org.landezo.lib.BaseActivity;
import org.landezo.lib.GameEngine;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppHost implements GameEngine.Listener {
    private static final Set<String> LOG_TAGS = Set.of("CrashReport", "BuglyLog", "TapTapAchievement",
            "TapTapReview", "TapAdSdk", "AppActivity", "exc");
    /** Properties the SDK puts in every event: left out of what is printed. */
    private static final Set<String> PRESET = Set.of("sdk_version", "os", "os_version", "device_brand",
            "device_model", "width", "height", "locale", "app_package_name", "gid", "oaid", "t_log_id",
            "session_uuid", "timestamp", "event_index");

    /** What the last launch or call gave, one line each. */
    public final List<String> out = new ArrayList<>();
    public EventServer server;
    private AppActivity activity;
    private ShadowActivity.PermissionsRequest lastRequest;
    private int toasts;
    private int logs;
    private int events;
    private String root = "[]";

    @Test
    public void run() throws Exception {
        AppHost host = launch();
        try {
            System.out.println("> launch");
            host.out.forEach(s -> System.out.println("  " + s));
            for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")))) {
                if (line.isBlank() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                host.call(line).forEach(s -> System.out.println("  " + s));
                if (host.activity.isFinishing()) {
                    System.out.println("  activity finishing: the run ends");
                    break;
                }
            }
        } finally {
            host.close();
        }
    }

    /** Starts the event server, the phone (WiFi, GSM cell) and AppActivity; out holds the launch. */
    public static AppHost launch() throws Exception {
        AppHost host = new AppHost();
        host.server = EventServer.start();
        System.setProperty(TapEventQueue.URL_PROPERTY, host.server.url());
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The signal strength stays fixed at -65 dBm for the whole run, unlike a real device,
        // where the WiFi RSSI changes and a new value comes with later broadcasts.
        shadowOf(wifiInfo).setRssi(-65);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifiInfo);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setNetworkOperator("46001");
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4660, 12345);
        shadowOf(tm).setCellLocation(cell);
        ShadowLog.clear();
        GameEngine.setListener(host);
        Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        host.activity = (AppActivity) GameEngine.getActivity();
        host.settle();
        return host;
    }

    @Override
    public void onCallNative(String name, String json) {
        out.add("callNative " + name + " " + json);
    }

    /** Runs one line, "name [args...]", as the engine would; returns what it gave. */
    public List<String> call(String line) throws Exception {
        out.clear();
        String trimmed = line.trim();
        int space = trimmed.indexOf(' ');
        String name = space < 0 ? trimmed : trimmed.substring(0, space);
        JSONArray args = new JSONArray(space < 0 ? "[]" : trimmed.substring(space + 1));
        try {
            Method method = find(name, args.length());
            Object[] values = new Object[args.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = convert(method.getParameterTypes()[i], args.get(i));
            }
            Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : activity, values);
            if (method.getReturnType() != void.class) {
                out.add("returned " + result);
            }
        } catch (InvocationTargetException e) {
            out.add("error " + e.getCause());
        } catch (Exception e) {
            out.add("error " + e);
        }
        settle();
        return out;
    }

    public void close() {
        GameEngine.setListener(null);
        System.clearProperty(TapEventQueue.URL_PROPERTY);
        server.close();
    }

    private static Method find(String name, int count) throws NoSuchMethodException {
        // The first method with this name and argument count is taken, whatever its parameter
        // types, unlike JNI, which looks a method up by its exact signature, so overloads with the
        // same count are not told apart here.
        for (Class<?> c = AppActivity.class; c != BaseActivity.class.getSuperclass(); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == count) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        throw new NoSuchMethodException(name + " with " + count + " arguments");
    }

    private static Object convert(Class<?> type, Object value) throws Exception {
        if (type == int.class) return ((Number) value).intValue();
        if (type == long.class) return ((Number) value).longValue();
        if (type == float.class) return ((Number) value).floatValue();
        if (type == double.class) return ((Number) value).doubleValue();
        if (type == boolean.class) return (Boolean) value;
        if (value == JSONObject.NULL && !type.isPrimitive()) return null;
        if (type == String.class) return value.toString();
        if (type == String[].class || type == int[].class) {
            JSONArray a = (JSONArray) value;
            Object array = java.lang.reflect.Array.newInstance(type.getComponentType(), a.length());
            for (int i = 0; i < a.length(); i++) {
                java.lang.reflect.Array.set(array, i, convert(type.getComponentType(), a.get(i)));
            }
            return array;
        }
        if (type.isInstance(value)) return value;
        throw new IllegalArgumentException("cannot pass " + value + " as " + type.getSimpleName());
    }

    /** Lets the activity's executor, the main looper and the event queue run, then reports. */
    private void settle() throws Exception {
        ExecutorService executor = ReflectionHelpers.getField(activity, "executor");
        if (executor != null) {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        }
        for (int i = 0; i < 2; i++) {
            runMainLooper();
            try {
                TapTapEvent.flush();
            } catch (RuntimeException notInitialized) {
                // events wait for initSdk
            }
            TapEventQueue.getSingleThreadExecutor().submit(() -> { }).get(20, TimeUnit.SECONDS);
        }
        answerPermissionRequest();
        report();
    }

    /** The user allows what the activity asks for. */
    private void answerPermissionRequest() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == lastRequest) {
            return;
        }
        lastRequest = request;
        out.add("permission request " + request.requestCode + " " + Arrays.toString(request.requestedPermissions)
                + ": allowed");
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        runMainLooper();
    }

    /** Runs the main looper's tasks; a task that fails prints its error and the rest still run. */
    private void runMainLooper() {
        while (true) {
            try {
                shadowOf(Looper.getMainLooper()).runToEndOfTasks();
                return;
            } catch (RuntimeException e) {
                out.add("error " + e);
            }
        }
    }

    private void report() throws Exception {
        List<Toast> shown = shadowOf(activity.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++) {
            out.add("toast " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
        }
        Intent started;
        while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue;
            }
            out.add("started " + (started.getComponent() != null ? started.getComponent().getClassName()
                    : started.getAction() + " " + started.getPackage() + " " + started.getData())
                    + " " + started.getExtras());
        }
        List<ShadowLog.LogItem> logItems = ShadowLog.getLogs();
        for (; logs < logItems.size(); logs++) {
            ShadowLog.LogItem item = logItems.get(logs);
            if (LOG_TAGS.contains(item.tag)) {
                out.add("log " + item.tag + ": " + item.msg);
            }
        }
        ViewGroup layout = activity.getRootLayout();
        List<String> views = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View v = layout.getChildAt(i);
            views.add(v instanceof TextView ? "\"" + ((TextView) v).getText() + "\"" : v.getClass().getSimpleName());
        }
        if (!views.toString().equals(root)) {
            root = views.toString();
            out.add("root layout " + root);
        }
        List<JSONObject> received = server.events();
        for (; events < received.size(); events++) {
            JSONObject e = new JSONObject(received.get(events).toString());
            JSONObject properties = e.optJSONObject("properties");
            for (String key : PRESET) {
                if (properties != null) {
                    properties.remove(key);
                }
            }
            out.add("event server " + e);
        }
    }
}
