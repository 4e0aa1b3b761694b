package org.landezo.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.FrameLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The game's base activity: a full-window FrameLayout that the engine's views and the ad banners
 * go into, and {@link #thHelper}, the bridge to the engine.
 */
public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";

    protected final Helper thHelper = new Helper();
    private boolean fullScreen = true;
    private FrameLayout rootLayout;

    /**
     * Call before onCreate: true starts the game full screen (status bar hidden), false keeps the
     * status bar.
     */
    protected void setLaunchOption(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout);
    }

    public FrameLayout getRootLayout() {
        return rootLayout;
    }

    /** The bridge between the activity and the game engine. */
    public static class Helper {
        /** Hands the activity to the engine, whose native code calls the activity's methods. */
        public void init(Activity activity) {
            GameEngine.attach(activity);
        }

        /** Hands the event name and its data (as JSON text, "{}" for none) to the engine. */
        public void callNative(String name, JSONObject data) {
            GameEngine.callNative(name, data == null ? "{}" : data.toString());
        }

        /** Parses JSON text from the engine; empty or invalid text gives an empty object. */
        public JSONObject toJSONObject(String json) {
            if (json == null || json.isEmpty()) {
                return new JSONObject();
            }
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Log.e(TAG, "toJSONObject: " + e.getMessage());
                return new JSONObject();
            }
        }

        /** Parses JSON text from the engine; empty or invalid text gives an empty array. */
        public JSONArray toJSONArray(String json) {
            if (json == null || json.isEmpty()) {
                return new JSONArray();
            }
            try {
                return new JSONArray(json);
            } catch (JSONException e) {
                Log.e(TAG, "toJSONArray: " + e.getMessage());
                return new JSONArray();
            }
        }
    }
}
