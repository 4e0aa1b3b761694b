/*
 * Writes up to ten SDK, OS, device, screen, locale and app fields into the given event JSON,
 * setting each key afresh. Width and height are pixels from the current display metrics.
 */
package com.taptap.sdk.db.event.utils

import android.content.Context
import android.os.Build
import org.json.JSONObject
import java.util.Locale

/** The device and app parameters that every track event carries. */
internal object TapEventParameterKit {

    fun fillingGeneralParameter(context: Context, json: JSONObject) {
        val metrics = context.resources.displayMetrics
        // A failed package lookup gives null here. A null info or a null versionName then leaves
        // app_version out rather than throwing.
        val packageInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        json.putProperty("sdk_version", "4.5.4")
        json.putProperty("os", "Android")
        json.putProperty("os_version", Build.VERSION.RELEASE)
        json.putProperty("device_brand", Build.BRAND)
        json.putProperty("device_model", Build.MODEL)
        json.putProperty("width", metrics.widthPixels)
        json.putProperty("height", metrics.heightPixels)
        json.putProperty("locale", Locale.getDefault().toLanguageTag())
        json.putProperty("app_package_name", context.packageName)
        json.putProperty("app_version", packageInfo?.versionName)
    }
}
