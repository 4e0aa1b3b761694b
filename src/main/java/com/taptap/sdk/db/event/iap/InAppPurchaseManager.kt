/*
 * Turning auto logging on queues one history pass on the event queue's executor. Turning it off
 * queues nothing; it only stops logging, because the pass re-reads the flag for each record. The
 * pass finds the billing client and the history-params class by reflection and returns quietly
 * when either is missing. It then asks for the history of "inapp" and then "subs", and reads each
 * record's getOriginalJson text. That text is the key in loggedPurchases, a set held in memory, so
 * a purchase returned again by a later pass in the same process is logged once.
 */
package com.taptap.sdk.db.event.iap

import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.core.internal.event.iap.common.InAppPurchaseUtils
import com.taptap.sdk.core.internal.event.iap.lib2plus.QueryPurchaseHistoryParamsWrapper
import com.taptap.sdk.db.event.TapEventQueue
import com.taptap.sdk.db.event.model.TapEventType
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.kit.internal.TapLogger
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-app purchase auto logging: when switched on and the billing library is present, asks it
 * for the purchase history of in-app products and subscriptions (params made by
 * [QueryPurchaseHistoryParamsWrapper]) and logs each purchase not logged before as an automatic
 * purchase track event whose properties are the purchase's JSON.
 */
internal object InAppPurchaseManager {

    private const val TAG = "InAppPurchaseManager"
    private const val BILLING_CLIENT = "com.android.billingclient.api.BillingClient"
    private val PRODUCT_TYPES = listOf("inapp", "subs")

    private val enabled = AtomicBoolean(false)
    private val paramsWrapper = QueryPurchaseHistoryParamsWrapper()
    private val loggedPurchases = HashSet<String>()

    fun setEnableAutoLogging(enable: Boolean) {
        enabled.set(enable)
        if (enable) {
            TapEventQueue.getSingleThreadExecutor().execute { logPurchaseHistory() }
        }
    }

    private fun logPurchaseHistory() {
        val clientClazz = InAppPurchaseUtils.getClass(BILLING_CLIENT)
        val paramsClazz = paramsWrapper.getReflectParams()?.queryPurchaseHistoryParamsClazz
        if (clientClazz == null || paramsClazz == null) {
            TapLogger.logd(TAG, "billing library not found, no auto logging")
            return
        }
        // Without a queryPurchaseHistory method that takes the params class, the pass ends here
        // with no log line.
        val query = InAppPurchaseUtils.getMethod(clientClazz, "queryPurchaseHistory", paramsClazz) ?: return
        for (productType in PRODUCT_TYPES) {
            val params = paramsWrapper.getQueryPurchaseHistoryParams(productType) ?: continue
            // A null or non-list result skips only that product type, and the loop moves on to the
            // next one.
            val records = InAppPurchaseUtils.invokeMethod(clientClazz, query, null, params) as? List<*> ?: continue
            for (record in records) {
                val json = record?.javaClass?.let { InAppPurchaseUtils.getMethod(it, "getOriginalJson") }
                    ?.let { InAppPurchaseUtils.invokeMethod(record.javaClass, it, record) as? String } ?: continue
                if (enabled.get() && loggedPurchases.add(json)) {
                    TapEventLogger.logEventInner(TapEventType.TRACK, TapTapPurchasedEvent.EVENT_NAME, true, JSONObject(json))
                }
            }
        }
    }
}
