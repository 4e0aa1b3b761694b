package com.taptap.sdk.kit.internal

import android.util.Log

/**
 * The SDK's log. Debug and info lines are written only while [enabled] (set from the options'
 * enableLog by TapTapSdk.init); errors always.
 */
object TapLogger {

    @Volatile
    var enabled: Boolean = false

    @JvmStatic
    @JvmOverloads
    fun logd(tag: String, message: String?, throwable: Throwable? = null) {
        if (enabled) Log.d(tag, message ?: "", throwable)
    }

    @JvmStatic
    fun logd(tag: String, throwable: Throwable) = logd(tag, throwable.message, throwable)

    @JvmStatic
    fun logi(tag: String, message: String?) {
        if (enabled) Log.i(tag, message ?: "")
    }

    @JvmStatic
    @JvmOverloads
    fun loge(tag: String, message: String? = null, exception: Throwable? = null) {
        Log.e(tag, message ?: exception?.message ?: "", exception)
    }
}
