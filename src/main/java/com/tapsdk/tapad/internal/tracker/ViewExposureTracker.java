package com.tapsdk.tapad.internal.tracker;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

/**
 * Tells the listener once when the view has been on screen as the exposure rule asks: at least its
 * visiblePercent for durationMs without a break. A view that is hidden again starts the time over.
 */
public class ViewExposureTracker {

    public interface Listener {
        void onValidExposure();
    }

    private static final long POLL_MS = 200;
    private final View view;
    private final Listener listener;
    private final Runnable recheck = this::check;
    private TapADTrackerObject.ExposureTrackerObject rule;
    private long visibleSince = -1;
    private boolean reported;

    public ViewExposureTracker(View view, Listener listener) {
        this.view = view;
        this.listener = listener;
    }

    public void start(TapADTrackerObject.ExposureTrackerObject rule) {
        this.rule = rule;
        check();
    }

    /**
     * Looks at the view now, and again when the time could be up or after a short while.
     */
    public void check() {
        if (reported || rule == null) {
            return;
        }
        view.removeCallbacks(recheck);
        long now = SystemClock.uptimeMillis();
        if (visiblePercent() >= rule.visiblePercent) {
            if (visibleSince < 0) {
                visibleSince = now;
            }
            long left = rule.durationMs - (now - visibleSince);
            if (left <= 0) {
                reported = true;
                listener.onValidExposure();
                return;
            }
            view.postDelayed(recheck, left);
        } else {
            visibleSince = -1;
            view.postDelayed(recheck, POLL_MS);
        }
    }

    private long visiblePercent() {
        Rect visible = new Rect();
        long area = (long) view.getWidth() * view.getHeight();
        if (area == 0 || !view.isShown() || !view.getGlobalVisibleRect(visible)) {
            return 0;
        }
        return 100L * visible.width() * visible.height() / area;
    }
}
