/*
 * Checks that LogMigration moves only the app's own logs from the old public WheelLog folder into
 * the app's log folder, keeping the MAC subfolder. Other CSV files must stay where they are, and
 * its counts of old and own logs must follow the move.
 */
package com.tortevik.wheellog.utils

import android.content.Context
import android.os.Environment
import androidx.test.core.app.ApplicationProvider
import com.tortevik.wheellog.logHeaderLine
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogMigrationTest {
    @After
    fun tearDown() {
        org.koin.core.context.stopKoin()
    }

    @Test
    fun runMovesOwnLogsOnly() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // The old location is a WheelLog folder under the public Downloads directory.
        val old = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "WheelLog")
        val log = File(old, "AA_BB_CC_DD_EE_FF/2024_01_02_03_04_05.csv")
        log.parentFile!!.mkdirs()
        // A file holding only the app's log header already counts as an own log.
        log.writeText(logHeaderLine(true, false, false) + "\n")
        val foreign = File(old, "table.csv").apply { writeText("a,b\n") }

        // The foreign table is not counted, so there is 1 old log before the move and 1 log moved.
        assertEquals(1, LogMigration.counts(ctx).inOld)
        assertEquals(1, LogMigration.run(ctx).moved)

        assertFalse(log.exists())
        assertTrue(foreign.exists())
        // The MAC subfolder is kept at the new place.
        assertTrue(File(FileUtil.ownLogDir(ctx), "AA_BB_CC_DD_EE_FF/2024_01_02_03_04_05.csv").exists())
        val counts = LogMigration.counts(ctx)
        assertEquals(1, counts.inOwn)
        assertEquals(0, counts.inOld)
        // After the move, the listing finds the log exactly once and still reads its MAC from the
        // folder name.
        assertEquals("AA:BB:CC:DD:EE:FF", FileUtil.fillTrips(ctx).single().wheelMac)
    }
}
