/*
 * Runs FriendRidesWorker against an in-process EucLogStub with two accounts. Because the EucLogApi
 * singleton keeps the session of the last login, the test logs in as anna to post a live point,
 * then as rider to follow anna and read the feed. It then runs the worker directly and checks the
 * since cursor, the set of seen rides kept in config, and the notifications that were posted.
 */
package com.tortevik.wheellog

import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.tortevik.wheellog.utils.RideAlerts
import euclogstub.EucLogStub
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Оповещения о поездках друзей (работа 20) против заглушки сервера. */
@RunWith(RobolectricTestRunner::class)
class FriendRidesWorkerTest {

    @get:Rule val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var appConfig: AppConfig
    private val api get() = EucLogApi.getInstance()
    private lateinit var stub: EucLogStub

    @Before
    fun setUp() {
        // The stub keeps its data in the per-test temporary folder and listens on a free port.
        stub = EucLogStub.start(0, tmp.root.toPath(), mapOf("rider" to "secret", "anna" to "a"))
        appConfig = configAt(stub.baseUrl())
    }

    @After
    fun tearDown() {
        stub.stop()
        org.koin.core.context.stopKoin()
    }

    /**
     * Fails the test unless login succeeds; later calls use this user's session.
     */
    private fun login(user: String, password: String) =
        assertTrue(await<Boolean> { done -> api.login(user, password) { ok, _ -> done(ok) } })

    /**
     * Опрос ленты: курсор since запоминается. Поездка друга на сервере идёт, но разбор ленты
     * (RideAlerts со скрытыми строками) её не находит, поэтому уведомлений нет и набор
     * показанных пуст.
     */
    @Test
    fun friendRidesWorkerJob() {
        login("anna", "a")
        // The point carries the current time, so it counts as a ride in progress.
        val point = JSONObject().put("lat", 55.7).put("lon", 37.6).put("time", System.currentTimeMillis())
        val live = JSONObject().put("session", "s1").put("final", false).put("points", JSONArray().put(point))
        // final false leaves anna's session s1 open on the server.
        assertTrue(await<Boolean> { done -> api.sendLivePoints(live) { ok, _, _ -> done(ok) } })
        login("rider", "secret")
        assertTrue(await<Boolean> { done -> api.addFriend("anna") { ok, _ -> done(ok) } })
        // An empty cursor string requests the feed; the !! fails the test on a null feed.
        val feed = await<RideAlerts.Feed?> { done -> api.fetchFriendRides("") { f, _ -> done(f) } }!!
        assertTrue(feed.rides.isEmpty())

        // Taken before the run, so the stored cursor must not be earlier than this moment.
        val before = System.currentTimeMillis()
        val result = runBlocking { TestListenableWorkerBuilder<FriendRidesWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertTrue(appConfig.friendRidesSince >= before)
        assertEquals("", appConfig.friendRidesSeen)
        val notes = context.getSystemService(NotificationManager::class.java)
        // The shadow NotificationManager lists every notification posted during the test.
        assertTrue(shadowOf(notes).allNotifications.isEmpty())
    }
}
