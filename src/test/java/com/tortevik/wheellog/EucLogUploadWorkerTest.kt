/*
 * Runs EucLogUploadWorker directly on a small CSV log against a MockWebServer, with the signed-in
 * config from signedIn. Each test queues responses in request order and checks the worker's
 * Result, what the server received and the marks left in config. The cases covered are a full
 * upload followed by a settings push, a rejected file, retry until the attempt limit, and a run
 * with no login.
 */
package com.tortevik.wheellog

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.tortevik.wheellog.utils.AppLogs
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Выгрузка лога поездки (работа 17). */
@RunWith(RobolectricTestRunner::class)
class EucLogUploadWorkerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    private lateinit var config: AppConfig
    /**
     * A fresh log file for each test, recreated in setUp.
     */
    private lateinit var log: File

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        server.start()
        config = signedIn(server)
        // A header line plus one data row, enough for the upload to be a CSV file.
        log = File(context.cacheDir, "2026_06_03_12_00_00.csv").apply { writeText("time,speed\n1,20\n") }
    }

    @After
    fun tearDown() {
        server.shutdown()
        org.koin.core.context.stopKoin()
    }

    /**
     * Builds the worker with the input data and attempt count and calls doWork directly, blocking
     * on it. WorkManager scheduling and backoff are not involved, so the attempt count is the only
     * thing that decides retry against failure.
     */
    private fun run(attempt: Int = 0) = runBlocking {
        TestListenableWorkerBuilder<EucLogUploadWorker>(context)
            .setInputData(
                workDataOf(
                    "file_name" to log.name, "path" to log.path, "mac" to "AA:BB:CC:DD:EE:FF",
                    "name" to "Мой круг", "model" to "V11", "filter" to true, "filter_preset" to "normal",
                )
            )
            .setRunAttemptCount(attempt)
            .build()
            .doWork()
    }

    /** Поля колеса и фильтра, журнал падения вложением, отметка, настройки следом; второй раз не шлёт. */
    @Test
    fun uploadsOnceWithFieldsThenPushesSettings() {
        // Saves a pending crash log, which the upload is expected to attach as the applog part.
        AppLogs.save(AppLogs.dir(context), "поток: main\njava.lang.IllegalStateException: сломалось")
        // The first response answers the upload with 201; the second answers the settings PUT that
        // follows it.
        server.enqueue(MockResponse().setResponseCode(201).setBody("""{"id":7}"""))
        server.enqueue(MockResponse().setBody("{}"))

        assertEquals(Result.success(), run())
        // Waits up to 5 s; the !! fails the test if no request arrived.
        val upload = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/tracks/upload/", upload.path)
        assertEquals("Token token-1", upload.getHeader("Authorization"))
        val body = upload.body.readUtf8()
        // Each multipart part is checked by its `name="field"` header text.
        for (field in listOf("file", "time_zone", "mac", "wheel_name", "wheel_model", "filter_max_accuracy_m",
            "filter_frozen_speed_mps", "filter_preset", "applog", "kind")) {
            assertTrue(field, body.contains("name=\"$field\""))
        }
        assertTrue(body.contains("java.lang.IllegalStateException"))
        // A successful upload records the file name in euclogUploaded and clears the pending crash
        // logs.
        assertTrue(log.name in config.euclogUploaded)
        assertTrue(AppLogs.pending(AppLogs.dir(context)).isEmpty())

        val push = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("PUT /api/v1/prefs/app/", "${push.method} ${push.path}")
        assertTrue(JSONObject(push.body.readUtf8()).has("settings"))

        // The second run makes no request, so the count stays at the two from the first run.
        assertEquals(Result.success(), run())
        assertEquals(2, server.requestCount)
    }

    /** Отказ 4xx помечается с причиной и не повторяется. */
    @Test
    fun rejectionIsMarked() {
        // A 400 whose body has an error message makes the run fail, and the message is stored in
        // euclogRejected under the file name.
        server.enqueue(MockResponse().setResponseCode(400).setBody("""{"error":"не CSV"}"""))
        assertEquals(Result.failure(), run())
        assertEquals("не CSV", config.euclogRejected[log.name])
        assertTrue(log.name !in config.euclogUploaded)
    }

    /** Сбой сервера повторяется, десятая попытка последняя. */
    @Test
    fun retriesUpToLimit() {
        // Two 503s are queued, one for each run. Attempt 0 returns retry, and attempt 9, the
        // tenth, returns failure.
        server.enqueue(MockResponse().setResponseCode(503))
        server.enqueue(MockResponse().setResponseCode(503))
        assertEquals(Result.retry(), run(attempt = 0))
        assertEquals(Result.failure(), run(attempt = 9))
    }

    /** Без входа задание снимается без запроса. */
    @Test
    fun withoutLoginFails() {
        // With no token the worker fails before any request, so requestCount stays 0.
        config.euclogToken = null
        assertEquals(Result.failure(), run())
        assertEquals(0, server.requestCount)
    }
}
