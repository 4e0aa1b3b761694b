/*
 * Looks up and calls members of the billing library by reflection, turning any failure into null.
 */
package com.taptap.sdk.core.internal.event.iap.common

import com.taptap.sdk.kit.internal.TapLogger
import java.lang.reflect.Method

/** Reflection over the billing library, which an app may or may not ship: null when absent. */
object InAppPurchaseUtils {

    private const val TAG = "InAppPurchaseUtils"

    @JvmStatic
    fun getClass(className: String): Class<*>? =
        runCatching { Class.forName(className) }.getOrNull()

    /**
     * Class.getMethod finds only public methods, inherited ones included, with exactly these
     * parameter types.
     */
    @JvmStatic
    fun getMethod(clazz: Class<*>, methodName: String, vararg parameterTypes: Class<*>): Method? =
        runCatching { clazz.getMethod(methodName, *parameterTypes) }.getOrNull()

    /**
     * Null also comes back for void or null results; only failures are logged, under the class and
     * method names.
     */
    @JvmStatic
    fun invokeMethod(clazz: Class<*>, method: Method, obj: Any?, vararg args: Any?): Any? =
        runCatching { method.invoke(obj, *args) }.onFailure {
            TapLogger.logd(TAG, "${clazz.name}.${method.name} failed", it)
        }.getOrNull()
}
