// Stand-in for the game engine's native library: thHelper.init hands it the activity (whose
// methods its native code calls), thHelper.callNative hands it events. The engine host in
// stubs/host (AppHost) plugs in as the listener.
package org.landezo.lib;

import android.app.Activity;
import android.util.Log;

public final class GameEngine {
    /** What the engine does with an event from the activity. */
    public interface Listener {
        void onCallNative(String name, String json);
    }

    private static volatile Listener listener;
    private static volatile Activity activity;

    private GameEngine() {
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    /** The activity the engine runs in, or null before thHelper.init. */
    public static Activity getActivity() {
        return activity;
    }

    static void attach(Activity a) {
        activity = a;
    }

    static void callNative(String name, String json) {
        Listener l = listener;
        if (l != null) {
            l.onCallNative(name, json);
        } else {
            Log.i("GameEngine", "callNative " + name + " " + json);
        }
    }
}
