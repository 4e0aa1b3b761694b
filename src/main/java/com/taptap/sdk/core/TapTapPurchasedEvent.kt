/*
 * Turns a purchase into the properties of a purchase track event.
 */
package com.taptap.sdk.core

import org.json.JSONObject

/** A purchase, logged by [TapTapEvent.logPurchasedEvent] as a "purchase" track event. */
class TapTapPurchasedEvent(
    val productId: String,
    val title: String?,
    val price: Float,
    val currency: String,
    val availability: String?,
    val extension: JSONObject?
) {
    /**
     * Starts from a copy of extension, then the fixed keys replace any keys of the same name. A
     * null title or availability removes that key. The price goes through its text, so 9.99f
     * becomes 9.99 rather than 9.989999771118164.
     */
    internal fun toProperties(): JSONObject = JSONObject(extension?.toString() ?: "{}")
        .put("product_id", productId)
        .put("title", title)
        .put("price", price.toString().toDouble())
        .put("currency", currency)
        .put("availability", availability)

    internal companion object {
        const val EVENT_NAME = "purchase"
    }
}
