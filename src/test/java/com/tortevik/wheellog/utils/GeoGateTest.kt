package com.tortevik.wheellog.utils

import org.junit.Assert.assertEquals
import org.junit.Test

class GeoGateTest {

    /** Градус широты — около 111,2 км; так RangeEstimate меряет путь до места. */
    @Test
    fun distanceIsHaversineMetres() {
        val a = GeoGate.Fix(55.0, 37.0, 0f, 0f, 0L, false)
        val b = GeoGate.Fix(56.0, 37.0, 0f, 0f, 0L, false)
        // One degree on a sphere of radius 6371 km is 6 371 000 · π / 180 ≈ 111 195 m, with a
        // tolerance of 1 m.
        assertEquals(111_195.0, a.distanceTo(b), 1.0)
        assertEquals(111_195.0, RangeEstimate.distanceM(55.0, 37.0, 56.0, 37.0), 1.0)
    }
}
