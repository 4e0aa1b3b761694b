/*
 * Checks how TapDataStore keeps data on disk. Here a store holds at most three items and evicts
 * the oldest when full. Items taken by obtainData stay in flight and still count toward the limit,
 * and clearInFlightAndStats(true) puts them back in their original order. A second store opened on
 * the same file name reloads what the first one kept.
 */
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

    /**
     * 3 is the item limit and 64 KiB the size limit; each call opens the same "events_test" file
     * again.
     */
    private fun store() = TapDataStore<TapEventBean>(RuntimeEnvironment.getApplication(), "events_test", 3, 64 * 1024)

    private fun event(name: String) = TapEventBean("track", name, JSONObject().put("name", name))

    private fun names(list: List<TapEventBean>) = list.map { it.toJSONObject().getString("name") }

    @Test
    fun newStoreOnSameFileReloadsWhatWasKeptWithinLimit() {
        val store = store()
        listOf("e1", "e2", "e3").forEach { store.addData(event(it)) }
        // The fourth add returns the oldest item, e1, which it evicted.
        assertEquals("e1", store.addData(event("e4"))!!.name)

        assertEquals(listOf("e2", "e3", "e4"), names(store().obtainData()))
    }

    @Test
    fun inFlightCountsTowardLimitAndFailedBatchReturnsInOrder() {
        val store = store()
        listOf("e1", "e2", "e3").forEach { store.addData(event(it)) }
        assertEquals(listOf("e1", "e2"), names(store.obtainData(2)))
        // e1 and e2 are in flight yet still count, so adding e4 evicts e3, the oldest item still
        // held.
        assertEquals("e3", store.addData(event("e4"))!!.name)

        store.clearInFlightAndStats(true)
        assertEquals(listOf("e1", "e2", "e4"), names(store().obtainData()))
    }

    @Test
    fun eventsMadeInOneMillisecondKeepTheirOrderAfterFailedBatch() {
        val events = (1..100).map { event("e$it") }
        val store = TapDataStore<TapEventBean>(RuntimeEnvironment.getApplication(), "events_order", 1000, 1L shl 20)
        events.take(50).forEach { store.addData(it) }
        store.obtainData(50)
        events.drop(50).forEach { store.addData(it) }

        // Passing true returns the in-flight batch ahead of the items added later.
        store.clearInFlightAndStats(true)
        assertEquals(names(events), names(store.obtainData()))
    }

    private class Record(override val createTime: Long) : ITapData<Record>

    @Test
    fun recordsThirtyDaysApartComeBackOldestFirst() {
        val store = TapDataStore<Record>(RuntimeEnvironment.getApplication(), "records_test", 3, 64 * 1024)
        val now = System.currentTimeMillis()
        /**
         * 30 * 24 * 3600 * 1000L is 2,592,000,000 ms, beyond Int's range; the L makes the last
         * multiplication Long.
         */
        store.addData(Record(now - 30 * 24 * 3600 * 1000L))
        store.obtainData()
        store.addData(Record(now))

        store.clearInFlightAndStats(true)
        assertEquals(listOf(now - 30 * 24 * 3600 * 1000L, now), store.obtainData().map { it.createTime })
    }
}
