/*
 * Runs UpdateCheckWorker against a MockWebServer that serves the latest-app record, with the
 * address set to the mock server and no login token. A newer version code must post one
 * notification whose tap opens the download URL resolved against the server. A matching version
 * must post nothing, and a record without a checksum must make checkUpdate report Failed.
 */
package com.tortevik.wheellog

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Проверка обновлений (работа 19): checkUpdate и уведомление со ссылкой. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckWorkerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = MockWebServer()
    /**
     * A getter, so each use wraps the current NotificationManager.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        server.start()
        // The address points at the mock server with no token, so the update check runs without
        // login.
        signedIn(server, token = null)
    }

    @After
    fun tearDown() {
        server.shutdown()
        org.koin.core.context.stopKoin()
    }

    /**
     * Builds the latest-app reply; only the version code and the checksum vary between cases.
     */
    private fun latest(versionCode: Long, sha256: String = "ab12") = MockResponse().setBody(
        """{"package":"app.odoline.debug","version_code":$versionCode,"version_name":"3.3.0",""" +
            """"path":"/static/app/odoline.apk","size":100,"sha256":"$sha256"}"""
    )

    private fun check() = runBlocking { TestListenableWorkerBuilder<UpdateCheckWorker>(context).build().doWork() }

    /** Новая сборка: уведомление, нажатие открывает адрес скачивания. */
    @Test
    fun newerBuildIsNotified() {
        // A version code above the running build's triggers the notification.
        server.enqueue(latest(2026099999L))
        assertEquals(Result.success(), check())
        assertEquals("/api/v1/app/latest?package=app.odoline.debug", server.takeRequest().path)
        val shown = notifications.allNotifications.single()
        // The PendingIntent's saved intent is a VIEW of the download path resolved against the
        // mock server.
        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(server.url("/static/app/odoline.apk").toString(), open.dataString)
    }

    /** Та же версия — тишина; ответ без контрольной суммы — неудача. */
    @Test
    fun sameBuildOrNoChecksumIsSilent() {
        // This version code is expected to count as the same build, so no notification is posted.
        server.enqueue(latest(2026090641L))
        assertEquals(Result.success(), check())
        assertTrue(notifications.allNotifications.isEmpty())

        // An empty sha256 is checked through checkUpdate directly, which must return Failed.
        server.enqueue(latest(2026099999L, sha256 = ""))
        val status = await<EucLogApi.UpdateStatus> { done -> EucLogApi.getInstance().checkUpdate(done) }
        assertTrue(status is EucLogApi.UpdateStatus.Failed)
    }
}
