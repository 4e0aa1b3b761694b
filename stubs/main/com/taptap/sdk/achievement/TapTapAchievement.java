// Stand-in for TapTap achievements (com.taptap.sdk.achievement.TapTapAchievement): keeps each
// achievement's steps in memory; unlock and increment report to the registered callback on the
// main thread and log under the tag "TapTapAchievement". An empty id or a step count below 1 fails.
package com.taptap.sdk.achievement;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TapTapAchievement {
    private static final String TAG = "TapTapAchievement";
    /**
     * Steps live only in this process and start empty on each launch, unlike TapTap, which keeps a
     * player's progress on its servers.
     */
    private static final Map<String, Integer> steps = new LinkedHashMap<>();
    private static volatile TapAchievementCallback callback;

    private TapTapAchievement() {
    }

    public static void registerCallback(TapAchievementCallback c) {
        callback = c;
    }

    public static void unlock(String id) {
        update(id, 1, true);
    }

    public static void increment(String id, int step) {
        update(id, step, false);
    }

    /**
     * Only logs the steps, where TapTap opens its achievement page.
     */
    public static void showAchievements() {
        synchronized (steps) {
            Log.i(TAG, "show " + steps);
        }
    }

    private static void update(String id, int step, boolean unlock) {
        if (id == null || id.isEmpty() || step < 1) {
            Log.w(TAG, "failed " + id + " step " + step);
            report(c -> c.onAchievementFailure("invalid achievement or step", step, id));
            return;
        }
        int total;
        synchronized (steps) {
            Integer old = steps.get(id);
            total = unlock ? Math.max(1, old == null ? 0 : old) : (old == null ? 0 : old) + step;
            steps.put(id, total);
        }
        TapTapAchievementResult result = new TapTapAchievementResult(id, total);
        Log.i(TAG, (unlock ? "unlocked " : "incremented ") + result);
        report(c -> c.onAchievementSuccess(total, result));
    }

    private interface Call {
        void on(TapAchievementCallback c);
    }

    private static void report(Call call) {
        TapAchievementCallback c = callback;
        if (c != null) {
            new Handler(Looper.getMainLooper()).post(() -> call.on(c));
        }
    }
}
