/*
 * Checks that FileUtil.fillTrips lists only the CSV logs in the app's own log folder. Each entry
 * takes its wheel MAC from the parent folder name, and its size and modification time from the
 * file.
 */
package com.tortevik.wheellog.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileUtilTest {

    /**
     * Stops the global Koin context after each test, since Koin will not start a second time while
     * one is running.
     */
    @After
    fun tearDown() {
        org.koin.core.context.stopKoin()
    }

    /** Свои логи: CSV из папки приложения, MAC колеса из имени папки, время правки файла. */
    @Test
    fun ownLogsListed() {
        val context: Context = ApplicationProvider.getApplicationContext()
        // The wheel folder name is lowercase with underscores. The listing must report it as an
        // uppercase, colon-separated MAC.
        val file = File(FileUtil.ownLogDir(context), "aa_bb_cc_dd_ee_ff/2026_06_03_12_00_00.csv")
        file.parentFile!!.mkdirs()
        file.writeText("date,time,speed\n")
        file.setLastModified(1_780_000_000_000L)
        // A non-CSV file beside the logs must not be listed.
        File(FileUtil.ownLogDir(context), "notes.txt").writeText("-")

        val trips = FileUtil.fillTrips(context)
        assertEquals(listOf("2026_06_03_12_00_00.csv"), trips.map { it.fileName })
        val trip = trips[0]
        assertEquals("AA:BB:CC:DD:EE:FF", trip.wheelMac)
        assertEquals(file.length(), trip.fileSize)
        // The modification time must come out the same with the legacy path and with null, so the
        // URI alone is enough.
        assertEquals(1_780_000_000_000L, FileUtil.modifiedAt(context, trip.uri, trip.pathLegacyAndroid))
        assertEquals(1_780_000_000_000L, FileUtil.modifiedAt(context, trip.uri, null))
    }
}
