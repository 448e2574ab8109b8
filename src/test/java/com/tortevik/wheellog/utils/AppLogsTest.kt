/*
 * Checks AppLogs, a folder queue of crash texts. Saved texts show in pending, and claim takes them
 * out of it. blob joins the claimed files, each under a "=== name ===" header. unclaim or recover
 * puts them back, and done clears them from pending. The test also covers pruning to KEEP and the
 * note and tail helpers.
 */
package com.tortevik.wheellog.utils

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppLogsTest {

    /**
     * JUnit builds a new instance for each test, so every test gets its own empty temporary
     * folder.
     */
    private val dir: File = Files.createTempDirectory("applogs").toFile()

    @Test
    fun crashLogsAreClaimedSentOrReturned() {
        val a = AppLogs.save(dir, "ошибка\nпоток: main\nat Foo.bar", at = 0L)!!
        // This save uses the same time as the first one, yet both files must survive under
        // distinct names.
        val b = AppLogs.save(dir, "второе", at = 0L)!!
        assertEquals(listOf(a.name, b.name).sorted(), AppLogs.pending(dir).map { it.name })
        val claimed = AppLogs.claim(dir)
        assertTrue(AppLogs.pending(dir).isEmpty())
        val blob = String(AppLogs.blob(claimed))
        assertTrue(blob.contains("=== ${a.name} ===\nошибка") && blob.contains("=== ${b.name} ===\nвторое"))
        AppLogs.unclaim(claimed)
        assertEquals(2, AppLogs.pending(dir).size)
        // The files are claimed again and not returned, as after a send cut short. recover must
        // give both back and report 2.
        AppLogs.claim(dir)
        assertEquals(2, AppLogs.recover(dir))
        AppLogs.done(AppLogs.pending(dir))
        assertTrue(AppLogs.pending(dir).isEmpty())
    }

    @Test
    fun onlyTheNewestLogsAreKept() {
        repeat(AppLogs.KEEP + 3) { AppLogs.save(dir, "x", at = it * 1000L) }
        val left = AppLogs.pending(dir)
        assertEquals(AppLogs.KEEP, left.size)
        // The saves are made at 0, 1000, 2000 … ms, and with KEEP+3 saves the three oldest are
        // pruned. That leaves the save at 3000 as the oldest kept file. Its expected name comes
        // from a save at the same time into a separate folder rather than being written out.
        assertEquals(File(AppLogs.save(File(dir, "other"), "x", at = 3000L)!!.name).name, left.first().name)
    }

    @Test
    fun noteAndTail() {
        // The expected results are the last frame line of a full crash text, the lone text line
        // when only a bare thread label follows, and a fixed default for empty text.
        assertEquals("at Foo.bar", AppLogs.note("=== crash ===\nошибка\nпоток: main\nat Foo.bar"))
        assertEquals("первая", AppLogs.note("\nпервая\nпоток:"))
        assertEquals("падение", AppLogs.note(""))
        // Ten bytes with a limit of 4 keep "6789" after a marker ending in ")\n". Input within the
        // limit comes back unchanged.
        val tail = String(AppLogs.tail("0123456789".toByteArray(), 4))
        assertTrue(tail.endsWith(")\n6789"))
        assertEquals("abc", String(AppLogs.tail("abc".toByteArray(), 4)))
    }
}
