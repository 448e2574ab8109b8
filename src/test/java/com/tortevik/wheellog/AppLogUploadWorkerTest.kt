/*
 * Runs AppLogUploadWorker directly through TestListenableWorkerBuilder against the mock server and
 * config from SignedInServerTest, then checks the multipart request it sends and the Result it
 * returns. The journal test plants a FileLoggingTree, writes one warning and passes the tree's
 * path and file name as input. The crash tests queue reports with AppLogs and check what stays
 * pending after each outcome.
 */
package com.tortevik.wheellog

import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.tortevik.wheellog.utils.AppLogs
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import timber.log.Timber

/** Отправка журнала сессии и падений (работы 7, 18). */
@RunWith(RobolectricTestRunner::class)
class AppLogUploadWorkerTest : SignedInServerTest() {

    /**
     * Input always carries kind plus any extra pairs, and attempt sets the run attempt count that
     * the worker sees.
     */
    private fun run(kind: String, attempt: Int = 0, vararg extra: Pair<String, String?>) = runBlocking {
        TestListenableWorkerBuilder<AppLogUploadWorker>(context)
            .setInputData(workDataOf("kind" to kind, *extra))
            .setRunAttemptCount(attempt)
            .build()
            .doWork()
    }

    /** Журнал, записанный FileLoggingTree, уходит с видом log. */
    @Test
    fun sendsJournalWrittenByTree() {
        val tree = FileLoggingTree(context)
        Timber.plant(tree)
        try {
            Timber.w("проверка <журнала>")
        } finally {
            Timber.uproot(tree)
        }
        assertTrue(FileLoggingTree.current === tree)
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":3}"""))

        assertEquals(Result.success(), run("log", 0, "path" to tree.path, "name" to tree.fileName))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/logs/", request.path)
        val body = request.body.readUtf8()
        assertTrue(body.contains("filename=\"${tree.fileName}\""))
        // The warning's angle brackets are expected as &lt; and &gt; in the sent body.
        assertTrue(body.contains("проверка &lt;журнала&gt;"))
        // Content-Length 3 matches the three bytes of "log"; the crash test expects 5 for "crash".
        assertTrue(body.contains("name=\"kind\"\r\nContent-Length: 3\r\n\r\nlog"))
    }

    /** Падения уходят одним пакетом и удаляются; сбой возвращает их в очередь до предела попыток. */
    @Test
    fun sendsCrashesAndRetriesUpToLimit() {
        val dir = AppLogs.dir(context)
        AppLogs.save(dir, "поток: main\nNullPointerException")
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(Result.retry(), run("crash"))
        assertEquals(1, AppLogs.pending(dir).size)

        server.enqueue(MockResponse().setResponseCode(500))
        // With attempt 9, a second server error gives failure instead of retry, yet the report
        // stays pending.
        assertEquals(Result.failure(), run("crash", attempt = 9))
        assertEquals(1, AppLogs.pending(dir).size)

        server.enqueue(MockResponse().setResponseCode(201).setBody("{}"))
        assertEquals(Result.success(), run("crash"))
        assertTrue(server.takeRequest().body.readUtf8().contains("name=\"kind\"\r\nContent-Length: 5\r\n\r\ncrash"))
        assertTrue(AppLogs.pending(dir).isEmpty())
    }

    /** Без входа ничего не шлётся, файлы остаются. */
    @Test
    fun withoutLoginKeepsFiles() {
        config.euclogToken = null
        AppLogs.save(AppLogs.dir(context), "падение")
        // Without a token the worker fails before sending any request and keeps the saved crash
        // file.
        assertEquals(Result.failure(), run("crash"))
        assertEquals(0, server.requestCount)
        assertEquals(1, AppLogs.pending(AppLogs.dir(context)).size)
    }
}
