/*
 * Drives LiveBroadcaster against a MockWebServer with a signed-in config that has broadcasting
 * switched on. A point offered while running is held back, not sent. stop() sends the held points
 * as one final batch, and the reply is handled off the test thread: a live URL is stored in
 * config, and a 401 marks the login expired. waitFor gives that asynchronous handling time to
 * finish before the assertions.
 */
package com.tortevik.wheellog

import com.tortevik.wheellog.utils.LiveBroadcast
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Живая трансляция (работа 21): start/offer/stop шлют точки, ссылка сохраняется. */
@RunWith(RobolectricTestRunner::class)
class LiveBroadcasterTest {

    private val server = MockWebServer()
    private lateinit var config: AppConfig

    @Before
    fun setUp() {
        server.start()
        config = signedIn(server)
        // Broadcasting is on by default here; the last test switches it off before starting.
        config.euclogBroadcast = true
    }

    @After
    fun tearDown() {
        server.shutdown()
        org.koin.core.context.stopKoin()
    }

    /**
     * Polls for up to 5 s without failing; the assertion after it reports the failure.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < until) Thread.sleep(20)
    }

    /** Точка копится до остановки, последняя пачка уходит с final; ссылка из ответа сохраняется. */
    @Test
    fun stopSendsFinalBatchAndStoresLiveUrl() {
        // The reply carries the relative live URL that stop() is expected to store.
        server.enqueue(MockResponse().setBody("""{"url":"/live/k/abc123/","points":1}"""))
        val live = LiveBroadcaster(config)
        // The session id is expected to be the MAC with colons removed, a dash, and this start
        // time in UTC written as yyyyMMdd'T'HHmmss'Z'.
        live.start("AA:BB:CC:DD:EE:FF", 1_780_488_000_000L)
        assertTrue(live.isRunning)
        // No request follows offer(), so the point is only buffered.
        live.offer(LiveBroadcast.Point(55.75, 37.61, 21.5, 4f, 1_780_488_001_000L))
        assertEquals(0, server.requestCount)
        // stop() sends the buffered point with final set to true.
        live.stop()

        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/live/points/", request.path)
        val body = JSONObject(request.body.readUtf8())
        assertEquals("AABBCCDDEEFF-20260603T120000Z", body.getString("session"))
        assertTrue(body.getBoolean("final"))
        assertEquals(1, body.getJSONArray("points").length())
        // The URL is written after the reply arrives, so the test waits for it first.
        waitFor { config.euclogLiveUrl.isNotEmpty() }
        assertEquals("/live/k/abc123/", config.euclogLiveUrl)
        assertFalse(live.isRunning)
    }

    /** 401 помечает вход протухшим. */
    @Test
    fun unauthorizedMarksAuthExpired() {
        server.enqueue(MockResponse().setResponseCode(401))
        val live = LiveBroadcaster(config)
        live.start("AA:BB:CC:DD:EE:FF", 1_780_488_000_000L)
        live.stop()
        waitFor { config.euclogAuthExpired }
        assertTrue(config.euclogAuthExpired)
        // After a 401 no live URL is stored.
        assertEquals("", config.euclogLiveUrl)
    }

    /** Выключенная трансляция не начинается. */
    @Test
    fun switchedOffDoesNotStart() {
        // With broadcasting off, start() leaves the broadcaster stopped and stop() sends nothing.
        config.euclogBroadcast = false
        val live = LiveBroadcaster(config)
        live.start("AA:BB:CC:DD:EE:FF", 1_780_488_000_000L)
        live.stop()
        assertFalse(live.isRunning)
        assertEquals(0, server.requestCount)
    }
}
