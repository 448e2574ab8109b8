/*
 * Checks pure upload rules: when a log counts as already sent, and the folder report counters and
 * their stamp text. It also checks the wheel MAC taken from a log path and the choice of wheel
 * name, which skips placeholders.
 */
package com.tortevik.wheellog.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadRulesTest {

    @Test
    fun deliveredOnlyWhenMarkedAndNotChangedAfterUpload() {
        // Equal times count as sent. A later third time, a zero in either time or an unmarked file
        // never counts as sent.
        assertTrue(UploadMarks.alreadySent(true, 1000, 1000))
        assertFalse(UploadMarks.alreadySent(true, 1000, 1001))
        assertFalse(UploadMarks.alreadySent(true, 0, 10))
        assertFalse(UploadMarks.alreadySent(true, 1000, 0))
        assertFalse(UploadMarks.alreadySent(false, 1000, 10))
    }

    @Test
    fun folderReportCountsRideLogsOnly() {
        val names = listOf("2026_06_05_10_00_00.csv", "2026_06_03_12_00_00.csv", "2026_06_04_09_00_00.csv", "notes.csv")
        val uploaded = setOf("2026_06_03_12_00_00.csv", "2026_06_05_10_00_00.csv")
        // notes.csv is not a ride log, which leaves 3. Both marked files count as uploaded, and
        // one of the two is counted as changed after sending.
        val counts = LogFolderReport.of(names, uploaded,
            uploadedAt = { if (it.startsWith("2026_06_03")) 100L else 0L },
            modifiedAt = { 200L })
        // The stamp joins the total, uploaded, oldest pending and changed counts with slashes. The
        // oldest pending is the one unmarked log, given as a dashed date.
        assertEquals("3/2/2026-06-04/1", counts.stamp())
        // With no logs, the oldest-pending part is empty.
        assertEquals("0/0//0", LogFolderReport.of(emptyList(), emptySet()).stamp())
    }

    @Test
    fun macComesFromTheNearestMacFolderBelowTheLogFolder() {
        // A lowercase underscore MAC folder right above the file gives the MAC. A colon-form
        // folder above WheelLog gives an empty string, and so does null.
        assertEquals("AA:BB:CC:DD:EE:FF", WheelMac.fromPath("/sdcard/Odoline/aa_bb_cc_dd_ee_ff/2026_01_01.csv"))
        assertEquals("", WheelMac.fromPath("/AA:BB:CC:DD:EE:FF/WheelLog/2026_01_01.csv"))
        assertEquals("", WheelMac.fromPath(null))
    }

    @Test
    fun wheelNameSkipsPlaceholders() {
        // The first meaningful name wins, trimmed. "Unknown", "null", "-" and "N/A" are
        // placeholders, so a call with only placeholders gives an empty string.
        assertEquals("Foo", WheelNaming.choose(" Unknown ", " Foo ", "Bar"))
        assertEquals("", WheelNaming.choose(null, "null", "-"))
        assertFalse(WheelNaming.meaningful(" N/A "))
    }
}
