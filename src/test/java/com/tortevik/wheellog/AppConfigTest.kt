/*
 * Checks under Robolectric that AppConfig.filterParamsOf builds geofilter thresholds from the
 * geo-gate settings only for the custom preset. For any other preset it returns null thresholds
 * with the preset name, and it returns null when the filter is off.
 */
package com.tortevik.wheellog

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        org.koin.core.context.stopKoin()
    }

    /** Пороги геофильтра в задании выгрузки: свои только у "custom", выключен — ничего. */
    @Test
    fun filterParamsFollowSettings() {
        val config = AppConfig(context)
        config.geoGateEnabled = true
        config.geoGatePreset = "custom"
        config.geoGateMaxAccuracy = 40
        config.geoGateMaxSpeed = 72
        val (filter, preset) = config.filterParamsOf("a.csv")!!
        assertEquals("custom", preset)
        assertEquals(40f, filter!!.maxAccuracyM)
        // A speed limit of 72 km/h arrives as 72 / 3.6 = 20 m/s, so the comparison allows a small
        // float tolerance.
        assertEquals(20f, filter.maxSpeedMps, 0.001f)

        config.geoGatePreset = "eco"
        assertEquals(null to "eco", config.filterParamsOf("a.csv"))
        config.geoGateEnabled = false
        assertNull(config.filterParamsOf("a.csv"))
    }
}
