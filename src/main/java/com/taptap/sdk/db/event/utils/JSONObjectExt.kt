package com.taptap.sdk.db.event.utils

import org.json.JSONObject

/** Puts [value] under [key]; a null value leaves the key absent. */
internal fun JSONObject.putProperty(key: String, value: Any?): JSONObject = put(key, value)

/** Copies every key of [properties]; a key already here is replaced only when [overwrite]. */
internal fun JSONObject.putProperties(properties: JSONObject?, overwrite: Boolean = true): JSONObject {
    properties?.keys()?.forEach { key ->
        if (overwrite || !has(key)) put(key, properties.opt(key))
    }
    return this
}

/** The object under [key], put there first when missing. */
internal fun JSONObject.obtainJSONObject(key: String): JSONObject =
    optJSONObject(key) ?: JSONObject().also { put(key, it) }
