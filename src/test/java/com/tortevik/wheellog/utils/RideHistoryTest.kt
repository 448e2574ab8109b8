/*
 * Checks RideHistory's JSON handling. A server page parses into rides, and toJson and parsePage
 * round-trip the rides as the cache. A fresh page merges into the cached rides by id, and ISO
 * stamps convert to epoch milliseconds and back.
 */
package com.tortevik.wheellog.utils

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideHistoryTest {

    @After
    fun tearDown() {
        org.koin.core.context.stopKoin()
    }

    /** Страница сервера → кэш → слияние со свежей страницей → снова кэш. */
    @Test
    fun pageCacheAndMerge() {
        val page = RideHistory.parsePage(
            """{"results": [{"id": 1, "ride_start": "2026-06-01T10:00:00Z", "distance_km": 12.5},
               {"id": 2, "ride_start": "2026-06-02T10:00:00+03:00"}],
               "next": "http://localhost:8000/api/v1/tracks/?cursor=abc&since=2026-06-01T00%3A00%3A00Z"}"""
        )
        // The +03:00 offset is honoured: 10:00 at that offset is 07:00 UTC.
        assertEquals(RideHistory.millisOf("2026-06-02T07:00:00Z"), page.rides[1].date)

        // toJson writes a page that parsePage reads back into equal rides; this is the form the
        // cache is kept in.
        val cached = RideHistory.parsePage(RideHistory.toJson(page.rides))
        assertEquals(page.rides, cached.rides)

        val fresh = RideHistory.parsePage("""{"results": [{"id": 1, "ride_start": "2026-06-01T10:00:00Z", "distance_km": 13.0},
            {"id": 3, "ride_start": "2026-06-03T10:00:00Z"}], "next": null}""").rides
        // Ride 1 is in both lists, so the merge must keep the fresh copy (13.0 km). It must also
        // add ride 3 and order the rides by start, newest first: 3, 2, 1.
        val merged = RideHistory.merge(cached.rides, fresh)
        assertEquals(listOf(3L, 2L, 1L), merged.map { it.id })
        assertEquals(fresh[0], merged[2])
        // The merged list survives another cache round trip unchanged.
        assertEquals(merged, RideHistory.parsePage(RideHistory.toJson(merged)).rides)
    }

    /** since= и штампы настроек: ISO туда и обратно, мусор — null. */
    @Test
    fun isoRoundTrip() {
        val at = 1_780_000_000_000L
        assertEquals(at, RideHistory.millisOf(RideHistory.iso(at)))
        // A fractional ".25" second adds 250 ms.
        assertEquals(at + 250, RideHistory.millisOf(RideHistory.iso(at).replace("Z", ".25Z")))
        // Unparseable text gives null rather than an exception.
        assertNull(RideHistory.millisOf("вчера"))
    }
}
