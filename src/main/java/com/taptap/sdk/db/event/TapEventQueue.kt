package com.taptap.sdk.db.event

import com.taptap.sdk.db.event.model.TapEventBean
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.store.TapDataStore
import org.json.JSONArray
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Keeps built events in a [TapDataStore] in the app's files dir and uploads them, oldest first,
 * in batches: a batch is a JSON array of events POSTed to the URL in the system property
 * [URL_PROPERTY]. Without that property events stay stored. A batch goes out when [BATCH_SIZE]
 * events wait, [UPLOAD_DELAY_SECONDS] after an event arrives, or on [flush]. A failed batch goes
 * back into the store for the next upload. Everything runs on one executor thread.
 */
object TapEventQueue {

    private const val TAG = "TapEventQueue"
    const val URL_PROPERTY = "taptap.event.url"
    private const val BATCH_SIZE = 50
    private const val UPLOAD_DELAY_SECONDS = 5L

    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, TAG) }

    private val store by lazy {
        TapDataStore<TapEventBean>(TapEventLogger.applicationContext, "tap_event_store", 1000, 4L shl 20)
    }

    private var uploadScheduled = false

    @JvmStatic
    fun getSingleThreadExecutor(): ScheduledExecutorService = executor

    /** Stores [eventBean]; called on the executor. */
    fun add(eventBean: TapEventBean) {
        store.addData(eventBean)
        if (store.accumulatedDataCount >= BATCH_SIZE) {
            upload()
        } else if (!uploadScheduled) {
            uploadScheduled = true
            executor.schedule({
                uploadScheduled = false
                upload()
            }, UPLOAD_DELAY_SECONDS, TimeUnit.SECONDS)
        }
    }

    /** Uploads what is stored now. */
    fun flush() {
        executor.execute { upload() }
    }

    private fun upload() {
        val url = System.getProperty(URL_PROPERTY)
        if (url.isNullOrEmpty()) {
            TapLogger.logd(TAG, "no $URL_PROPERTY set, ${store.accumulatedDataCount} events kept")
            return
        }
        while (store.accumulatedDataCount > 0) {
            val batch = store.obtainData(BATCH_SIZE).toList()
            val body = JSONArray(batch.map { it.toJSONObject() }).toString()
            val sent = runCatching { post(url, body) }.onFailure {
                TapLogger.logd(TAG, "upload failed", it)
            }.getOrDefault(false)
            store.clearInFlightAndStats(!sent)
            TapLogger.logi("TapTapSdk", "TapEvent upload ${batch.size} events " + if (sent) "done" else "failed, kept")
            if (!sent) return
        }
    }

    private fun post(url: String, body: String): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(body.toByteArray()) }
            return connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }
}
