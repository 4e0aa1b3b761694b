package com.taptap.sdk.db.event.model

import com.taptap.sdk.kit.internal.store.ITapData
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong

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

    // The clock's time, but past every earlier event's, so the store's sort keeps the order the
    // events were made in even when several share a millisecond.
    override val createTime: Long =
        lastCreateTime.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }

    fun toJSONObject(): JSONObject = JSONObject(content)

    companion object {
        private const val serialVersionUID = 1L
        private val lastCreateTime = AtomicLong()
    }
}
