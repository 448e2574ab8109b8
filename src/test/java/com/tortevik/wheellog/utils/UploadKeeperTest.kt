/*
 * Checks UploadKeeper with the signed-in test setup. retryAll must queue upload work only for logs
 * neither marked sent nor rejected, and only when auto-upload is on. safeToDelete and
 * deleteUploaded must pick only logs marked sent and not modified since. The deletion must report
 * its count and bytes, leave an app log and schedule work tagged euclog-applog.
 */
package com.tortevik.wheellog.utils

import androidx.work.WorkManager
import com.tortevik.wheellog.EucLogUploadWorker
import com.tortevik.wheellog.SignedInServerTest
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Повтор выгрузки и уборка выгруженных логов (работа 22). */
@RunWith(RobolectricTestRunner::class)
class UploadKeeperTest : SignedInServerTest() {

    /** Лог в папке колеса, правленный минуту назад. */
    private fun log(name: String) = File(FileUtil.ownLogDir(context), "aa_bb_cc_dd_ee_ff/$name").apply {
        // The file sits in a lowercase MAC folder inside the app's own log folder.
        parentFile!!.mkdirs()
        writeText("time,speed\n1,20\n")
        // The modification time is a minute in the past. This differs from the file moved a minute
        // into the future below, which must count as edited after sending.
        setLastModified(System.currentTimeMillis() - 60_000)
    }

    private fun queued() = EucLogUploadWorker.queued(context)

    /** В очередь встаёт только новый лог: не отвергнутый и не отправленный. */
    @Test
    fun retryAllQueuesOnlyUnsent() {
        log("sent.csv"); log("rejected.csv"); log("new.csv")
        config.markEuclogUploaded("sent.csv")
        config.markEuclogRejected("rejected.csv", "HTTP 400")
        config.autoUploadEucLog = true

        UploadKeeper.retryAll(context)
        // retryAll queues its work in the background, so the queue is polled every 20 ms for up to
        // 5 s.
        val until = System.currentTimeMillis() + 5_000
        while (queued().isEmpty() && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(setOf("new.csv"), queued())
    }

    /** Без автовыгрузки ничего не ставится. */
    @Test
    fun retryAllNeedsAutoUpload() {
        log("new.csv")
        config.autoUploadEucLog = false
        UploadKeeper.retryAll(context)
        // A negative result cannot be polled for, so the test waits a fixed 200 ms before checking
        // that the queue is still empty.
        Thread.sleep(200)
        assertTrue(queued().isEmpty())
    }

    /** Удаляется только отправленный и не правленный после отправки лог. */
    @Test
    fun deletesOnlySafeLogs() {
        val sent = log("sent.csv")
        val edited = log("edited.csv")
        val unsent = log("unsent.csv")
        config.markEuclogUploaded("sent.csv")
        config.markEuclogUploaded("edited.csv")
        edited.setLastModified(System.currentTimeMillis() + 60_000)

        val logs = FileUtil.fillTrips(context)
        // The file never marked and the file modified after its mark are both left out.
        assertEquals(listOf("sent.csv"), UploadKeeper.safeToDelete(context, config, logs).map { it.fileName })
        // The expected pair, files deleted to bytes freed, is built first. sent.length() is
        // therefore read while the file still exists; after the delete it would read 0.
        assertEquals(1 to sent.length(), UploadKeeper.deleteUploaded(context, config, logs))
        assertFalse(sent.exists())
        assertTrue(edited.exists() && unsent.exists())
        // The deletion also leaves exactly one pending app log carrying the expected marker text
        // and schedules work tagged euclog-applog.
        assertTrue(AppLogs.pending(AppLogs.dir(context)).single().readText().contains("APP-131"))
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag("euclog-applog").get().isNotEmpty())
    }
}
