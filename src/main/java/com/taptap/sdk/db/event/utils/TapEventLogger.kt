/*
 * Collects analytics events, builds their JSON payloads and hands them to TapEventQueue for
 * sending. initialize must run once first: it stores the context and options, fills
 * generalParameter, starts an advertising-ID lookup and starts the play-duration tracker. The
 * setters, flush and logEventInner call validateInitialized, so they throw
 * TapSdkNotInitializedException before that. The user id, common properties and dynamic-properties
 * provider are shared state guarded by LOCK. logEventInner takes the user id on the caller's
 * thread, then builds the event on the queue's executor and adds it to the queue, logging any
 * failure instead of rethrowing it.
 */
package com.taptap.sdk.db.event.utils

import android.content.Context
import android.support.annotation.WorkerThread
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.db.event.TapEventQueue
import com.taptap.sdk.db.event.iap.InAppPurchaseManager
import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.playgame.TapPlayGameDurationTracker
import com.taptap.sdk.core.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import com.taptap.sdk.kit.internal.exception.TapSdkNotInitializedException
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal object TapEventLogger {

    private const val TAG = "TapEventLogger"

    /**
     * null means no user is set. setUserId and clearUser write it under LOCK, but logEventInner's
     * default argument and validateUserId read it without the lock.
     */
    internal var userId: String? = null
        private set

    /**
     * Guards writes to userId, commonProperties and dynamicProperties. buildTrackEventBean holds
     * it only while copying commonProperties.
     */
    private val LOCK = ReentrantLock()

    /**
     * Set once in initialize and never reset, so a second initialize call is ignored even when it
     * passes different options.
     */
    private val initialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * Holds the last value given to setAutoEventEnable and starts as false.
     */
    private val autoEventEnable: AtomicBoolean = AtomicBoolean(false)

    /**
     * Filled once during initialize and copied into the preset properties of every track event.
     */
    private val generalParameter = JSONObject()


    /**
     * Read each time a track event is built, so its values come from the moment of building on the
     * executor, not from the logEventInner call.
     */
    private var dynamicProperties: TapTapEvent.TapEventDynamicProperties? = null

    internal lateinit var applicationContext: Context
    /**
     * Both lateinit fields throw if read before initialize. setAutoEventEnable reads sdkOptions
     * without calling validateInitialized.
     */
    lateinit var sdkOptions: TapTapSdkOptions

    /**
     * One random id for the life of this object, sent as session_uuid on every track event.
     */
    private val sessionUUID = UUID.randomUUID().toString()

    /**
     * Merged first into each track event, so dynamic and per-call properties are applied after it.
     */
    private val commonProperties = JSONObject()


    @JvmStatic
    @Synchronized
    internal fun initialize(context: Context, option: TapTapSdkOptions) {
        // compareAndSet lets exactly one call proceed. The flag turns true before the fields below
        // are assigned.
        if (!initialized.compareAndSet(false, true)) {
            return
        }
        TapLogger.logi("TapTapSdk", "TapEvent initialize start")
        TapEventLogger.applicationContext = context
        TapEventLogger.sdkOptions = option
        
        // 初始化通用参数
        initGeneralParameter(context)
        // 查询广告ID
        initSecretParameter()
        // 初始化游玩时长统计
        TapPlayGameDurationTracker.initializeIfNotInitialized()
        TapLogger.logi("TapTapSdk", "TapEvent initialize end")
    }

    private fun isInitialized(): Boolean {
        return initialized.get()
    }

    private fun validateInitialized() {
        if (!isInitialized()) {
            throw TapSdkNotInitializedException("The TapEvent has not been initialized successfully, Please call TapTapSdk.init to initialize before calling.")
        }
    }

    private fun initGeneralParameter(context: Context) {
        TapEventParameterKit.fillingGeneralParameter(context, generalParameter)
        TapLogger.logd(TAG, "init generalParameter = \n$generalParameter")
    }

    private fun initSecretParameter() {
        // Region 0 starts an OAID query and region 1 a GAID query; any other region skips both.
        // The callbacks ignore the result, and buildTrackEventBean calls getOAID or getGAID when
        // each event is built.
        when (sdkOptions.region) {
            0 -> {
                TapIdentifierUtil.queryOAID {
                    // 不需要处理
                }
            }

            1 -> {
                TapIdentifierUtil.queryGAID {
                    // 不需要处理
                }
            }

            else -> {
                // do nothing
            }
        }

    }

    internal fun flush() {
        validateInitialized()
        TapLogger.logd(TAG, "flush")
        TapEventQueue.flush()
    }

    internal fun clearUser() {
        validateInitialized()
        try {
            LOCK.lock()
            TapLogger.logd(TAG, "clearUser")
            userId = null
        } finally {
            LOCK.unlock()
        }
    }

    internal fun setUserId(userId: String) {
        validateInitialized()
        try {
            LOCK.lock()
            TapLogger.logd(TAG, "setUserId = $userId")
            TapEventLogger.userId = userId
        } finally {
            LOCK.unlock()
        }
    }

    internal fun addCommonProperty(key: String, value: Any) {
        validateInitialized()
        try {
            LOCK.lock()
            TapLogger.logd(TAG, "addCommonProperty key = $key, value = $value")
            commonProperties.putProperty(key, value)
        } finally {
            LOCK.unlock()
        }
    }

    @Throws(JSONException::class)
    internal fun addCommonProperties(properties: JSONObject?) {
        validateInitialized()
        try {
            LOCK.lock()
            TapLogger.logd(TAG, "addCommonProperties = \n$properties")
            // The caller's JSON passes through TapCoreKit.filterProperties under this label before
            // it is merged.
            TapCoreKit.filterProperties("addCommonProperties Error", properties)
            commonProperties.putProperties(properties, true)
        } finally {
            LOCK.unlock()
        }
    }

    internal fun clearCommonProperties(vararg keys: String) {
        validateInitialized()
        try {
            LOCK.lock()
            TapLogger.logd(TAG, "clearCommonProperty = ${keys.toList()}")
            for (propertyName in keys) {
                commonProperties.remove(propertyName)
            }
        } finally {
            LOCK.unlock()
        }
    }

    internal fun clearAllCommonProperties() {
        validateInitialized()
        try {
            LOCK.lock()
            TapLogger.logd(TAG, "clearAllCommonProperties")
            // Removing each key through the iterator empties the object in place, so the same
            // instance stays in use.
            val keys = commonProperties.keys()
            while (keys.hasNext()) {
                keys.next()
                keys.remove()
            }
        } finally {
            LOCK.unlock()
        }
    }

    internal fun registerDynamicProperties(eventDynamicProperties: TapTapEvent.TapEventDynamicProperties?) {
        validateInitialized()
        try {
            LOCK.lock()
            TapLogger.logd(TAG, "registerDynamicProperties")
            // Passing null unregisters the provider, and track events then get no dynamic
            // properties.
            TapEventLogger.dynamicProperties = eventDynamicProperties
        } finally {
            LOCK.unlock()
        }
    }

    internal fun setAutoEventEnable(enable: Boolean) {
        // A repeated call with the current value returns before touching the tracker or
        // sdkOptions.
        if (autoEventEnable.get() == enable) {
            return
        }
        autoEventEnable.set(enable)
        TapLogger.logd(TAG, "autoEventEnable = $enable")
        TapPlayGameDurationTracker.setAutoEventEnable(enable)
        // In-app purchase auto logging is only switched on here, when region is 1, enable is true
        // and autoIAPEventEnabled is set. Passing false never calls InAppPurchaseManager.
        if (sdkOptions.region == 1 && enable && sdkOptions.autoIAPEventEnabled) {
            TapLogger.logd(TAG, "InAppPurchaseManager setEnable true")
            InAppPurchaseManager.setEnableAutoLogging(true)
        }
        TapLogger.logi("TapTapSdk", "TapEvent setAutoEventEnable = $enable")
    }

    /**
     * Only buildTrackEventBean changes it, inside the task logEventInner submits. User and device
     * events do not advance it.
     */
    private var eventIndex: Long = 0

    /**
     * The userId default is evaluated on the caller's thread at call time. An event logged before
     * clearUser still carries the old id even if it is built afterwards.
     */
    @JvmOverloads
    internal fun logEventInner(
        eventType: TapEventType,
        eventName: String?,
        isAutomatically: Boolean,
        properties: JSONObject?,
        userId: String? = TapEventLogger.userId
    ) {
        validateInitialized()
        TapLogger.logd(
            TAG,
            "logEventInner eventType = $eventType , eventName = $eventName , properties = \n$properties"
        )
        // Building moves off the caller's thread. Each build method asserts it is not on the main
        // thread.
        TapEventQueue.getSingleThreadExecutor().execute {
            try {
                val eventBean = when (eventType) {
                    TapEventType.TRACK -> buildTrackEventBean(
                        eventType,
                        eventName,
                        userId,
                        isAutomatically,
                        properties
                    )

                    TapEventType.DEVICE_INITIALISE, TapEventType.DEVICE_UPDATE, TapEventType.DEVICE_ADD ->
                        buildDeviceEventBean(eventType, properties)

                    TapEventType.USER_INITIALISE, TapEventType.USER_UPDATE, TapEventType.USER_ADD ->
                        buildUserEventBean(eventType, userId, properties)
                }
                // The eventName part is left out of the log when the name is null or empty.
                TapLogger.logi(
                    "TapTapSdk",
                    "TapEvent insert event waiting to be send , eventType[$eventType]" + (if (eventName == null || eventName.isEmpty()) "" else " eventName[$eventName]") + "."
                )
                TapEventQueue.add(eventBean)
            } catch (e: Exception) {
                TapLogger.loge(TAG, exception = e)
            }
        }
    }

    @WorkerThread
    @Throws(Exception::class)
    private fun buildTrackEventBean(
        eventType: TapEventType,
        eventName: String?,
        userId: String?,
        isAutomatically: Boolean,
        properties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        TapCoreKit.assertEventName(eventName)
        val json = JSONObject()

        json.putProperty("type", eventType.type)
        json.putProperty("name", eventName)
        json.putProperty("client_id", sdkOptions.clientId)
        json.putProperty("device_id", TapIdentifierUtil.getDeviceId(applicationContext))
        json.putProperty("user_id", userId)

        // The nested "properties" object holds the preset fields first, and caller data is merged
        // into it last.
        val eventPresetProperties = json.obtainJSONObject("properties")
        eventPresetProperties.putProperties(generalParameter)
        // A null GID is stored as an empty string rather than omitted.
        eventPresetProperties.putProperty("gid", TapIdentifierUtil.queryGID() ?: "")

        // Region 0 adds oaid and region 1 adds device_id2 from the GAID. Other regions add neither
        // key.
        when (sdkOptions.region) {
            0 -> eventPresetProperties.putProperty("oaid", TapIdentifierUtil.getOAID())
            1 -> eventPresetProperties.putProperty(
                "device_id2",
                TapIdentifierUtil.getGAID()?.androidAdvertiserIdValue
            )
        }
        eventPresetProperties.putProperty("open_id", TapIdentifierUtil.getOpenId())
        eventPresetProperties.putProperty("android_id", TapIdentifierUtil.getAndroidID(applicationContext))

        // A fresh UUID per event, unlike session_uuid, which stays the same for every event.
        eventPresetProperties.putProperty("t_log_id", UUID.randomUUID().toString())
        eventPresetProperties.putProperty("session_uuid", sessionUUID)
        eventPresetProperties.putProperty("timestamp", System.currentTimeMillis())
        // Pre-increment: the first track event carries 1, the second 2, and so on.
        eventPresetProperties.putProperty("event_index", ++eventIndex)
        if (isAutomatically) {
            eventPresetProperties.putProperty("is_automatically_log", true)
        }
        val finalProperties = JSONObject()

        // The lock covers only this copy. The dynamic and per-call merges below run without it.
        LOCK.withLock { finalProperties.putProperties(commonProperties, true) }

        // Sources are merged in a fixed order: common, then dynamic, then per-call, all with flag
        // true. Where that flag lets later keys replace earlier ones, per-call values take
        // precedence.
        val newDynamicProperties = dynamicProperties?.dynamicProperties
        TapCoreKit.filterProperties("Event[$eventName] dynamicProperties Error", newDynamicProperties)
        finalProperties.putProperties(newDynamicProperties, true)

        TapCoreKit.filterProperties("Event[$eventName] Properties Error", properties)
        finalProperties.putProperties(properties, true)
        // overrideBuiltInParameters is passed through as the flag when the merged caller data
        // meets the preset fields.
        if (sdkOptions.overrideBuiltInParameters) {
            eventPresetProperties.putProperties(finalProperties, true)
        } else {
            eventPresetProperties.putProperties(finalProperties, false)
        }

        return TapEventBean(
            eventType.type,
            eventName,
            json
        )
    }


    @WorkerThread
    @Throws(Exception::class)
    private fun buildUserEventBean(
        eventType: TapEventType,
        userId: String?,
        properties: JSONObject?
    ): TapEventBean {
        // Unlike track events, this payload has no name, general parameters, timestamp or event
        // index.
        TapCoreKit.assertIsNotMainThread()
        val json = JSONObject()
        json.putProperty("type", eventType.type)
        json.putProperty("client_id", sdkOptions.clientId)
        json.putProperty("user_id", userId)
        val eventProperties = json.obtainJSONObject("properties")
        // The version string is hard-coded here and repeated in buildDeviceEventBean.
        eventProperties.putProperty("sdk_version", "4.5.4")
        TapCoreKit.filterProperties("UserEvent[$eventType] Properties Error", properties)
        // Caller properties are merged after sdk_version with flag true.
        eventProperties.putProperties(properties, true)
        return TapEventBean(
            eventType.type,
            null,
            json
        )
    }

    @Throws(Exception::class)
    private fun buildDeviceEventBean(
        eventType: TapEventType,
        properties: JSONObject?
    ): TapEventBean {
        TapCoreKit.assertIsNotMainThread()
        val json = JSONObject()
        json.putProperty("type", eventType.type)
        json.putProperty("client_id", sdkOptions.clientId)
        // Device events carry device_id but no user_id, while user events carry user_id but no
        // device_id.
        val deviceId = TapIdentifierUtil.getDeviceId(applicationContext)
        json.putProperty("device_id", deviceId)
        val eventProperties = json.obtainJSONObject("properties")
        eventProperties.putProperty("sdk_version", "4.5.4")
        TapCoreKit.filterProperties("DeviceEvent[$eventType] Properties Error", properties)
        eventProperties.putProperties(properties, true)
        return TapEventBean(
            eventType.type,
            null,
            json
        )
    }

    // 加一个校验参数是否初始化了, 否则抛出异常
    internal fun validateUserId(methodName: String) {
        // Fails when setUserId was never called, after clearUser, or when the id is an empty
        // string. The method name is put into the message.
        if (userId.isNullOrEmpty()) {
            throw TapSdkException("$methodName method called error, TapEvent.setUser method not called, please call setUser method first.")
        }
    }

    /**
     * Same check as above, with a fixed message that names no method.
     */
    internal fun validateUserId() {
        if (userId.isNullOrEmpty()) {
            throw TapSdkException("TapTapEvent setUser method not called, please call setUser method first")
        }
    }


}
