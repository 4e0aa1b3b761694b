package com.taptap.sdk.db.event.model

import com.taptap.sdk.kit.internal.store.ITapData
import org.json.JSONObject

/**
 * One built event as the store keeps it. JSONObject is not serializable, so the event's JSON is
 * kept as its text.
 */
class TapEventBean(
    val type: String,
    val name: String?,
    json: JSONObject
) : ITapData<TapEventBean> {

    private val content: String = json.toString()

    override val createTime: Long = System.currentTimeMillis()

    fun toJSONObject(): JSONObject = JSONObject(content)

    companion object {
        private const val serialVersionUID = 1L
    }
}
