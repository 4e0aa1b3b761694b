/*
 * Forwards each public event call to TapEventLogger. Track events carry a name, while device and
 * user events pass a null name and send only their type and properties. User events first go
 * through TapEventLogger.validateUserId, together with the name of the public method. Common
 * properties, dynamic properties and the auto-event switch are handed to the logger as settings
 * rather than logged as events.
 */
package com.taptap.sdk.core

import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import org.json.JSONObject

/**
 * The public face of events: each call hands on to TapEventLogger. All need TapTapSdk.init
 * first; user events need [setUserId] first.
 */
object TapTapEvent {

    /** Properties asked for at each track event, merged after the common ones. */
    interface TapEventDynamicProperties {
        val dynamicProperties: JSONObject?
    }

    @JvmStatic
    @JvmOverloads
    fun logEvent(name: String, properties: JSONObject? = null) =
        TapEventLogger.logEventInner(TapEventType.TRACK, name, false, properties)

    /**
     * Logs under the fixed name "purchase", with the properties built by toProperties.
     */
    @JvmStatic
    fun logPurchasedEvent(event: TapTapPurchasedEvent) =
        TapEventLogger.logEventInner(TapEventType.TRACK, TapTapPurchasedEvent.EVENT_NAME, false, event.toProperties())

    @JvmStatic
    fun setUserId(userId: String) = TapEventLogger.setUserId(userId)

    @JvmStatic
    fun clearUser() = TapEventLogger.clearUser()

    /**
     * The three device calls differ only in the event type they pass.
     */
    @JvmStatic
    fun deviceInitialize(properties: JSONObject?) = logDevice(TapEventType.DEVICE_INITIALISE, properties)

    @JvmStatic
    fun deviceUpdate(properties: JSONObject?) = logDevice(TapEventType.DEVICE_UPDATE, properties)

    @JvmStatic
    fun deviceAdd(properties: JSONObject?) = logDevice(TapEventType.DEVICE_ADD, properties)

    /**
     * The string names the public method for the user id check.
     */
    @JvmStatic
    fun userInitialize(properties: JSONObject?) = logUser("userInitialize", TapEventType.USER_INITIALISE, properties)

    @JvmStatic
    fun userUpdate(properties: JSONObject?) = logUser("userUpdate", TapEventType.USER_UPDATE, properties)

    @JvmStatic
    fun userAdd(properties: JSONObject?) = logUser("userAdd", TapEventType.USER_ADD, properties)

    @JvmStatic
    fun addCommonProperty(key: String, value: Any) = TapEventLogger.addCommonProperty(key, value)

    @JvmStatic
    fun addCommonProperties(properties: JSONObject?) = TapEventLogger.addCommonProperties(properties)

    /**
     * The keys are spread into the logger's vararg, so a call with no keys passes an empty array.
     */
    @JvmStatic
    fun clearCommonProperties(vararg keys: String) = TapEventLogger.clearCommonProperties(*keys)

    @JvmStatic
    fun clearAllCommonProperties() = TapEventLogger.clearAllCommonProperties()

    @JvmStatic
    fun registerDynamicProperties(properties: TapEventDynamicProperties?) =
        TapEventLogger.registerDynamicProperties(properties)

    /** Switches automatic events (play duration, in-app purchases) on or off. */
    @JvmStatic
    fun setAutoEventEnable(enable: Boolean) = TapEventLogger.setAutoEventEnable(enable)

    /** Uploads the stored events now. */
    @JvmStatic
    fun flush() = TapEventLogger.flush()

    private fun logDevice(type: TapEventType, properties: JSONObject?) =
        TapEventLogger.logEventInner(type, null, false, properties)

    /**
     * The id check comes first, so the event is built only after validateUserId returns.
     */
    private fun logUser(method: String, type: TapEventType, properties: JSONObject?) {
        TapEventLogger.validateUserId(method)
        TapEventLogger.logEventInner(type, null, false, properties)
    }
}
