package com.taptap.sdk.db.event.playgame

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Measures how long the game stays in the foreground (from the first started activity to the
 * last stopped one) and, while auto events are on, logs each stretch as an automatic
 * "play_game" track event with its duration in milliseconds.
 */
internal object TapPlayGameDurationTracker {

    const val EVENT_NAME = "play_game"

    private val initialized = AtomicBoolean(false)

    @Volatile
    private var autoEventEnable = false
    private var startedActivities = 0
    private var foregroundSince = 0L

    fun initializeIfNotInitialized() {
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        val application = TapEventLogger.applicationContext.applicationContext as? Application ?: return
        // The SDK may start from an activity that is already in the foreground.
        foregroundSince = SystemClock.elapsedRealtime()
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                if (startedActivities++ == 0) {
                    foregroundSince = SystemClock.elapsedRealtime()
                }
            }

            override fun onActivityStopped(activity: Activity) {
                startedActivities = maxOf(startedActivities - 1, 0)
                if (startedActivities == 0 && autoEventEnable) {
                    val duration = SystemClock.elapsedRealtime() - foregroundSince
                    TapEventLogger.logEventInner(TapEventType.TRACK, EVENT_NAME, true, JSONObject().put("duration", duration))
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    fun setAutoEventEnable(enable: Boolean) {
        autoEventEnable = enable
    }
}
