/*
 * Runs AppSettingsSync against the mock server of SignedInServerTest. A push must send one PUT
 * letter with setting values, a change stamp per key, the build label and counters of the app's
 * own logs. A pull reads one GET reply and adopts a remote value only when its stamp is newer,
 * passing the adopted keys to a callback. The push and pull helpers each queue one canned reply
 * before the call and check the method and path of the request it makes.
 */
package com.tortevik.wheellog.utils

import com.tortevik.wheellog.idleMainUntil
import com.tortevik.wheellog.SignedInServerTest
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Сверка настроек с сервером (работа 6): отправка со штампами и подтяжка более новых. */
@RunWith(RobolectricTestRunner::class)
class AppSettingsSyncTest : SignedInServerTest() {

    /**
     * Queues an empty JSON reply, runs a push and returns the parsed PUT body. The 5 s wait gives
     * null when no request arrives, and the !! turns that into a test failure.
     */
    private fun push(): JSONObject {
        server.enqueue(MockResponse().setBody("{}"))
        AppSettingsSync.push(context)
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT /api/v1/prefs/app/", "${request.method} ${request.path}")
        return JSONObject(request.body.readUtf8())
    }

    /**
     * Serves the given settings and stamps as the GET reply and returns the keys the pull reports
     * as changed. The report comes through a callback, so the helper waits with idleMainUntil
     * until the callback has set it.
     */
    private fun pull(settings: String, at: String): List<String> {
        server.enqueue(MockResponse().setBody("""{"settings":$settings,"at":$at}"""))
        var changed: List<String>? = null
        AppSettingsSync.pull(context) { changed = it }
        idleMainUntil { changed != null }
        assertEquals("GET /api/v1/prefs/app/", server.takeRequest().let { "${it.method} ${it.path}" })
        return changed!!
    }

    /** Письмо несёт значения и штампы; изменённая после отправки настройка получает штамп «сейчас». */
    @Test
    fun pushStampsChangedSettings() {
        // The first push carries the defaults. The stamp use_mph gets here is the baseline the
        // second push is compared with.
        val first = push()
        assertEquals(false, first.getJSONObject("settings").getBoolean("use_mph"))
        assertEquals("3.2.10b-odoline.1 (2026090641)", first.getString("build"))
        val installed = first.getJSONObject("at").getString("use_mph")

        // This setting changes between the two pushes, so only this key should get a newer stamp.
        config.useMph = true
        val second = push()
        assertEquals(true, second.getJSONObject("settings").getBoolean("use_mph"))
        val stamped = second.getJSONObject("at")
        // The stamps are parsed to milliseconds, so they compare as times and not as text.
        assertTrue(RideHistory.millisOf(stamped.getString("use_mph"))!! > RideHistory.millisOf(installed)!!)
        // The untouched use_gps keeps the stamp use_mph had before the change, which shows that
        // stamps are kept per key.
        assertEquals(installed, stamped.getString("use_gps"))
    }

    /** Письмо несёт счётчики своих логов: всего, выгружено, старейший невыгруженный, изменённые после выгрузки. */
    @Test
    fun pushCountsOwnLogs() {
        val dir = FileUtil.ownLogDir(context).apply { mkdirs() }
        for (name in listOf("2026_06_01_10_00_00.csv", "2026_06_02_10_00_00.csv", "2026_06_03_10_00_00.csv")) {
            // All three files share an old modification time. Only the file re-stamped below
            // differs.
            File(dir, name).apply { writeText("date,time\n"); setLastModified(1_000_000L) }
        }
        config.markEuclogUploaded("2026_06_01_10_00_00.csv")
        config.markEuclogUploaded("2026_06_03_10_00_00.csv")
        // A modification a minute in the future makes this marked file count as changed after
        // sending, while it still counts as uploaded.
        File(dir, "2026_06_03_10_00_00.csv").setLastModified(System.currentTimeMillis() + 60_000)
        val letter = push()
        assertEquals(3, letter.getInt("logs_on_device"))
        assertEquals(2, letter.getInt("logs_uploaded"))
        // The oldest pending log is the only unmarked one, given as a dashed date taken from its
        // name.
        assertEquals("2026-06-02", letter.getString("logs_oldest_pending"))
        assertEquals(1, letter.getInt("logs_changed_after_send"))
    }

    /** Берётся только более новое значение со штампом; своё более новое остаётся. */
    @Test
    fun pullAdoptsOnlyNewerRemote() {
        // Remote use_mph and auto_log_when_moving_more carry far-future stamps, while use_gps
        // comes without a stamp.
        val changed = pull(
            """{"use_mph":true,"use_gps":true,"auto_log_when_moving_more":"12.5"}""",
            """{"use_mph":"2099-01-01T00:00:00Z","auto_log_when_moving_more":"2099-01-01T00:00:00Z"}""",
        )
        // Only the two stamped keys are adopted, so use_gps stays false. The text "12.5" lands in
        // the float setting as 12.5.
        assertEquals(listOf("auto_log_when_moving_more", "use_mph"), changed.sorted())
        assertTrue(config.useMph)
        assertFalse(config.useGps)
        assertEquals(12.5f, config.startAutoLoggingWhenIsMovingMore, 0f)

        // The local change and the push that follows give use_fahrenheit a current stamp. A remote
        // value with an older stamp must therefore be refused: the change list stays empty and the
        // local true is kept.
        config.useFahrenheit = true
        push()
        assertTrue(pull("""{"use_fahrenheit":false}""", """{"use_fahrenheit":"2000-01-01T00:00:00Z"}""").isEmpty())
        assertTrue(config.useFahrenheit)
    }
}
