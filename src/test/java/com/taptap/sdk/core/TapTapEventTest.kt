/*
 * Tests the event API end to end: the SDK starts with fixed options, a local EventServer receives
 * the uploads, and the URL_PROPERTY system property points TapEventQueue at that server. Each test
 * logs events, flushes them and reads what the server received. The tests cover preset and custom
 * properties, user events, retries after failed uploads and automatic purchase logging.
 */
package com.taptap.sdk.core

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.PurchaseHistoryRecord
import com.taptap.sdk.db.event.TapEventQueue
import com.taptap.sdk.db.event.utils.TapEventLogger
import com.taptap.sdk.kit.internal.exception.TapSdkException
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.landezo.host.EventServer
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TapTapEventTest {

    private lateinit var server: EventServer

    @Before
    fun setUp() {
        TapTapSdk.init(RuntimeEnvironment.getApplication(), TapTapSdkOptions("client-1", "token", 0, "taptap"))
        server = EventServer.start()
        // The property is set after init and cleared in tearDown, so no later test uploads to a
        // closed server.
        System.setProperty(TapEventQueue.URL_PROPERTY, server.url())
    }

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(TapEventQueue.URL_PROPERTY)
    }

    /**
     * The executor runs one task at a time in order, so waiting on an empty task returns once
     * every task queued before it has finished.
     */
    private fun drainQueue() = TapEventQueue.getSingleThreadExecutor().submit {}.get()

    @Test
    fun trackEventReachesServerWithPresetAndCustomProperties() {
        TapTapEvent.addCommonProperty("level", 7)
        TapTapEvent.logEvent("#ad_bannerShow", JSONObject().put("slot", "top"))
        TapTapEvent.flush()

        // Waits up to 10,000 ms; a null result fails at the !!.
        val event = server.awaitEvent("#ad_bannerShow", 10_000)!!
        assertEquals("track", event.getString("type"))
        assertEquals(TapEventLogger.sdkOptions.clientId, event.getString("client_id"))
        val properties = event.getJSONObject("properties")
        for (preset in listOf("sdk_version", "os", "session_uuid", "t_log_id", "timestamp", "event_index", "gid")) {
            assertTrue(preset, properties.has(preset))
        }
        assertEquals("top", properties.getString("slot"))
        assertEquals(7, properties.getInt("level"))
        // Common properties persist across events, so they are cleared to keep level out of the
        // other tests.
        TapTapEvent.clearAllCommonProperties()
    }

    @Test
    fun userEventsRefuseWithoutUser() {
        TapTapEvent.clearUser()
        // Without a user id, user events throw, and the message starts with the method's name.
        val error = assertThrows(TapSdkException::class.java) { TapTapEvent.userUpdate(JSONObject()) }
        assertTrue(error.message!!.startsWith("userUpdate"))

        TapTapEvent.setUserId("user-9")
        TapTapEvent.userAdd(JSONObject().put("coins", 5))
        // clearUser comes after userAdd, yet the uploaded event still carries user-9, because the
        // id is taken when the event is logged.
        TapTapEvent.clearUser()
        // The first drain stores the user event, flush queues an upload, and the second drain
        // waits for that upload.
        drainQueue()
        TapTapEvent.flush()
        drainQueue()
        val userEvent = server.events().last { it.getString("type") == "user_add" }
        assertEquals("user-9", userEvent.getString("user_id"))
        assertEquals(5, userEvent.getJSONObject("properties").getInt("coins"))
    }

    @Test
    fun failedUploadsAreKeptAndSentLaterInOrder() {
        // A server started and then closed leaves a URL that refuses connections, so every upload
        // to it fails.
        val down = EventServer.start().apply { close() }
        System.setProperty(TapEventQueue.URL_PROPERTY, down.url())
        val names = (1..60).map { "#item_$it" }
        names.forEach { TapTapEvent.logEvent(it) }
        TapTapEvent.flush()
        drainQueue()

        System.setProperty(TapEventQueue.URL_PROPERTY, server.url())
        TapTapEvent.flush()
        assertNotNull(server.awaitEvent("#item_60", 10_000))
        // Sixty events fail to upload and stay stored; once the URL is switched back, one flush
        // delivers them in logging order, and the filter drops unrelated events.
        assertEquals(names, server.events().map { it.optString("name") }.filter { it in names })
    }

    @Test
    fun purchasesAreLoggedAutomaticallyInRegionOne() {
        val options = TapEventLogger.sdkOptions
        val region = options.region
        // Region 1 turns on automatic purchase logging, and the finally block restores the old
        // region.
        options.region = 1
        try {
            BillingClient.addPurchase(PurchaseHistoryRecord("inapp", """{"productId":"gem_100","purchaseToken":"tok-1"}"""))
            // Turning auto events on reads the purchase history added above and logs it as a
            // purchase event marked is_automatically_log.
            TapTapEvent.setAutoEventEnable(true)
            drainQueue()
            TapTapEvent.flush()

            val purchase = server.awaitEvent("purchase", 10_000)!!.getJSONObject("properties")
            assertEquals("gem_100", purchase.getString("productId"))
            assertTrue(purchase.getBoolean("is_automatically_log"))
        } finally {
            TapTapEvent.setAutoEventEnable(false)
            options.region = region
        }
    }
}
