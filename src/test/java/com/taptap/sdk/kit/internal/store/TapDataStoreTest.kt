package com.taptap.sdk.kit.internal.store

import com.taptap.sdk.db.event.model.TapEventBean
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TapDataStoreTest {

    private fun store() = TapDataStore<TapEventBean>(RuntimeEnvironment.getApplication(), "events_test", 3, 64 * 1024)

    private fun event(name: String) = TapEventBean("track", name, JSONObject().put("name", name)).also { Thread.sleep(2) }

    private fun names(list: List<TapEventBean>) = list.map { it.toJSONObject().getString("name") }

    @Test
    fun newStoreOnSameFileReloadsWhatWasKeptWithinLimit() {
        val store = store()
        listOf("e1", "e2", "e3").forEach { store.addData(event(it)) }
        assertEquals("e1", store.addData(event("e4"))!!.name)

        assertEquals(listOf("e2", "e3", "e4"), names(store().obtainData()))
    }

    @Test
    fun inFlightCountsTowardLimitAndFailedBatchReturnsInOrder() {
        val store = store()
        listOf("e1", "e2", "e3").forEach { store.addData(event(it)) }
        assertEquals(listOf("e1", "e2"), names(store.obtainData(2)))
        assertEquals("e3", store.addData(event("e4"))!!.name)

        store.clearInFlightAndStats(true)
        assertEquals(listOf("e1", "e2", "e4"), names(store().obtainData()))
    }
}
