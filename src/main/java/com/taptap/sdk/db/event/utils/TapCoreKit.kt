package com.taptap.sdk.db.event.utils

import android.os.Looper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Checks on events before they are built. */
internal object TapCoreKit {

    private const val MAX_NAME_LENGTH = 256

    /** Events are built on the queue's executor, never on the main thread. */
    fun assertIsNotMainThread() {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Events must not be built on the main thread" }
    }

    fun assertEventName(eventName: String?) {
        require(!eventName.isNullOrBlank()) { "Event name must not be empty" }
        require(eventName.length <= MAX_NAME_LENGTH) { "Event name is longer than $MAX_NAME_LENGTH: $eventName" }
    }

    /**
     * Throws, prefixed with [message], when a key is empty or too long, or a value is not a
     * string, number, boolean, JSONObject or JSONArray.
     */
    @Throws(JSONException::class)
    fun filterProperties(message: String, properties: JSONObject?) {
        properties?.keys()?.forEach { key ->
            if (key.isEmpty() || key.length > MAX_NAME_LENGTH) {
                throw JSONException("$message: invalid property name [$key]")
            }
            val value = properties.opt(key)
            if (value !is String && value !is Number && value !is Boolean && value !is JSONObject && value !is JSONArray) {
                throw JSONException("$message: property [$key] has an invalid value [$value]")
            }
        }
    }
}
