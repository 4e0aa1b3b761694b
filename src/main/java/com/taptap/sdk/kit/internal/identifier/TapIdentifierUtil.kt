package com.taptap.sdk.kit.internal.identifier

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.kit.internal.TapLogger
import java.util.UUID

/**
 * The device's identifiers for events. The device id is a random UUID kept in the app's
 * preferences, so it stays the same across starts.
 */
object TapIdentifierUtil {

    private const val TAG = "TapIdentifierUtil"
    private const val PREFS = "tap_identifier"
    private const val KEY_DEVICE_ID = "device_id"

    /** The advertising id read from an advertiser-id service. */
    data class AdvertisingId(val androidAdvertiserIdValue: String?)

    @Volatile
    private var oaid: String? = null

    @JvmStatic
    @Synchronized
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_DEVICE_ID, it).apply()
        }
    }

    /**
     * Reads the OAID from the device's OAID service (lib.device.oaid.helper.OaidReader, found
     * by reflection, since it is present only on devices that have it) on a background thread,
     * keeps it for [getOAID] and hands it to [callback]. Without the service it is null.
     */
    fun queryOAID(callback: (String?) -> Unit) {
        val context = TapEventLogger.applicationContext
        Thread({
            oaid = runCatching {
                Class.forName("lib.device.oaid.helper.OaidReader")
                    .getMethod("getOaid", Context::class.java).invoke(null, context) as String?
            }.onFailure { TapLogger.logd(TAG, "no OAID service: $it") }.getOrNull()
            callback(oaid)
        }, "TapOAID").start()
    }

    /** This build has no advertiser-id service, so the GAID stays null. */
    fun queryGAID(callback: (AdvertisingId?) -> Unit) {
        callback(null)
    }

    fun getOAID(): String? = oaid

    fun getGAID(): AdvertisingId? = null

    /** No GID is issued to this build, so it is null (events carry it as ""). */
    fun queryGID(): String? = null

    /** No TapTap account service hands an open id to the event part, so it is null. */
    fun getOpenId(): String? = null

    @SuppressLint("HardwareIds")
    fun getAndroidID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
}
