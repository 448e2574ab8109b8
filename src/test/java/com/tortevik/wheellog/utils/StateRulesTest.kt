/*
 * Groups several small state rules. RouteWatch must warn once when a ride moves without route
 * points and name the reason when location fails. WearStatus must remember the last watch build,
 * and AppExit must ask only while recording. SettingsReset must carry the upload keys across a
 * full clear of the preferences.
 */
package com.tortevik.wheellog.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateRulesTest {

    @After
    fun tearDown() = stopKoin()

    /**
     * The context is read once per test instance from Robolectric's application.
     */
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun routeWatchWarnsOnceAfterTwoMinutesOfMovement() {
        val watch = RouteWatch()
        var t = 0L
        var warnings = 0
        // Thirty samples 10 s apart at speed 20, with location logged and permitted but no route
        // points. The state must stay NONE, and the warning must fire exactly once rather than on
        // every later sample.
        repeat(30) {
            val s = watch.update(t, 20.0, locationLogged = true, permitted = true, routePoints = 0, blind = false)
            assertEquals(RouteWatch.State.NONE, s.state)
            if (s.warn) warnings++
            t += 10_000
        }
        assertEquals(1, warnings)
        assertEquals(145L, watch.movingSeconds)
        // The watch is cleared so that each of the single samples that follow is judged on its
        // own.
        watch.reset()
        // Losing permission while route points exist must give REVOKED and a warning at once.
        assertTrue(watch.update(0, 0.0, true, permitted = false, routePoints = 5, blind = false).let { it.state == RouteWatch.State.REVOKED && it.warn })
        // Location off and blocked by the system gives DENIED. Logged and permitted with
        // receiverSilent false gives REJECTED. Points gathered while blind gives LOST.
        assertEquals(RouteWatch.State.DENIED, watch.update(1, 0.0, false, false, 0, false, systemBlocked = true).state)
        assertEquals(RouteWatch.State.REJECTED, watch.update(2, 0.0, true, true, 0, false, receiverSilent = false).state)
        assertEquals(RouteWatch.State.LOST, watch.update(3, 0.0, true, true, 4, blind = true).state)
    }

    @Test
    fun wearStatusKeepsTheLastBuildUntilForgotten() {
        // A later 0 must not wipe the remembered build, so linked stays true and versionCode stays
        // 42.
        WearStatus.seen(42)
        WearStatus.seen(0)
        assertTrue(WearStatus.linked)
        assertEquals(42L, WearStatus.versionCode)
        // WearStatus is reached without an instance, so its state outlives this test. forget
        // returns it to unlinked with a version of 0.
        WearStatus.forget()
        assertFalse(WearStatus.linked)
        assertEquals(0L, WearStatus.versionCode)
    }

    @Test
    fun exitAsksOnlyWhileRecording() {
        assertTrue(AppExit.needsConfirm(true))
        assertFalse(AppExit.needsConfirm(false))
        // The exit text for a recording that was stopped must include the recording-stopped
        // phrase.
        assertTrue(AppExit.text("12:00", wasRecording = true, wasConnected = false).contains("запись шла и остановлена"))
    }

    @Test
    fun resetKeepsOnlySurvivingKeys() {
        val prefs = context.getSharedPreferences("reset-test", Context.MODE_PRIVATE)
        // Four euclog upload keys that must survive, and one ordinary setting that must not.
        prefs.edit().putString("euclog_url", "http://x").putBoolean("euclog_url_edited", true)
            .putStringSet("euclog_uploaded", setOf("a.csv")).putLong("euclog_uploaded_at", 5L)
            .putString("use_gps", "no").commit()
        val kept = SettingsReset.keep(prefs.all)
        // On commit, SharedPreferences applies an editor's clear before its puts, whatever order
        // they were called in. The restored keys are therefore not wiped by the clear in the same
        // edit.
        prefs.edit().clear().also { SettingsReset.restore(it, kept) }.commit()
        assertEquals(setOf("euclog_url", "euclog_url_edited", "euclog_uploaded", "euclog_uploaded_at"), prefs.all.keys)
        // The string set comes back as a set.
        assertEquals(setOf("a.csv"), prefs.getStringSet("euclog_uploaded", null))
    }
}
