/*
 * Calls EucLogApi directly against a MockWebServer, with the signed-in setup from
 * SignedInServerTest: the config points at the mock server with token-1. Each test queues canned
 * responses, waits for the callback through await, and then checks the request path the server
 * received and what EucLogApi left in its cache or in config. Responses are served in the order
 * they are queued, so each enqueue must match the order of the calls that follow it.
 */
package com.tortevik.wheellog

import com.tortevik.wheellog.utils.RideHistory
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Вызовы EucLogApi без экрана (работы 4, 23): запас, история поездок, состояние сервера. */
@RunWith(RobolectricTestRunner::class)
class EucLogApiTest : SignedInServerTest() {

    /**
     * A getter, so each use fetches the current singleton, which thisTestConfig has switched to
     * this test's config.
     */
    private val api get() = EucLogApi.getInstance()

    /**
     * Builds a ride with only id and ride_start, the two fields the ordering and merge checks
     * depend on.
     */
    private fun ride(id: Int, start: String) = """{"id":$id,"ride_start":"$start"}"""

    /** Основа запаса кэшируется и разбирается; битая основа не принимается. */
    @Test
    fun fetchRangeCachesAndParses() {
        // The second winding entry has straight_km 0 and no segments, and the assertion below
        // expects parseWinding to leave it out.
        val body = """{"basis":{"cells":24,"empty_v":79.2,"wh_km":21.5,"wh_km_hi":26.0,"wh_v":118.0,"wh_v_lo":104.0,""" +
            """"ohm":null,"rides":14},"winding":[{"straight_km":2.0,"factor_hi":1.6,"segments":41},{"straight_km":0,"factor_hi":1.2}]}"""
        server.enqueue(MockResponse().setBody(body))
        val (range, error) = await<Pair<String?, String?>> { done -> api.fetchRange("88:25:83:F1:04:2A") { r, e -> done(r to e) } }
        // On success the error is an empty string, not null.
        assertEquals(body to "", range to error)
        // The MAC is URL-encoded, so each colon becomes %3A.
        assertEquals("/api/v1/range/?mac=88%3A25%3A83%3AF1%3A04%3A2A", server.takeRequest().path)
        assertEquals(body, api.cachedRange)

        val basis = EucLogApi.parseBasis(body)!!
        assertEquals(79.2, basis.emptyV, 0.0)
        assertNull(basis.ohm)
        assertEquals(listOf(2.0), EucLogApi.parseWinding(body).map { it.straightKm })
        // A basis with only empty_v 0 must parse to null.
        assertNull(EucLogApi.parseBasis("""{"basis":{"empty_v":0}}"""))
    }

    /** Страницы идут по ссылке next, свежие ложатся поверх кэша, итог пишется в кэш. */
    @Test
    fun fetchRidesFollowsPagesAndMergesCache() {
        // The cache is seeded with ride 1, which starts before the since value used below.
        config.euclogRides = RideHistory.toJson(RideHistory.parsePage("""{"results":[${ride(1, "2026-05-01T10:00:00Z")}]}""").rides)
        // The next link is an absolute URL on the same mock server, so following it sends the
        // second request here.
        val next = server.url("/api/v1/tracks/?since=2026-06-01T00%3A00%3A00Z&page=2")
        server.enqueue(MockResponse().setBody("""{"results":[${ride(3, "2026-06-03T10:00:00Z")}],"next":"$next"}"""))
        server.enqueue(MockResponse().setBody("""{"results":[${ride(2, "2026-06-02T10:00:00Z")}],"next":null}"""))

        val rides = await<List<RideHistory.Ride>?> { done -> api.fetchRides("2026-06-01T00:00:00Z") { r, _ -> done(r) } }
        // Expected result 3, 2, 1: the first page gives ride 3, the next page gives ride 2, and
        // the cached ride 1 comes last.
        assertEquals(listOf(3L, 2L, 1L), rides!!.map { it.id })
        assertEquals("/api/v1/tracks/?since=2026-06-01T00%3A00%3A00Z", server.takeRequest().path)
        assertEquals("/api/v1/tracks/?since=2026-06-01T00%3A00%3A00Z&page=2", server.takeRequest().path)
        assertEquals(listOf(3L, 2L, 1L), api.getCachedRides().map { it.id })

        // A 500 makes the callback return null rides and sets lastError to "HTTP 500".
        server.enqueue(MockResponse().setResponseCode(500))
        assertNull(await<List<RideHistory.Ride>?> { done -> api.fetchRides(null) { r, _ -> done(r) } })
        assertEquals("HTTP 500", api.lastError)
    }

    /** Без своего адреса пароль и токен идут на запасной сервер, и только по https. */
    @Test
    fun fallbackServerIsHttps() {
        // An empty address that the user has not edited selects the fallback server, which must
        // use https.
        config.euclogUrl = ""
        config.euclogUrlEdited = false
        assertTrue(api.baseUrl.startsWith("https://"))
    }

    /** Свой сервер на связи; чужой сервер и протухший вход различаются. */
    @Test
    fun pollServerStates() {
        // Without a token, a healthz reply that carries filter_version counts as ONLINE.
        config.euclogToken = null
        server.enqueue(MockResponse().setBody("""{"status":"ok","filter_version":3}"""))
        assertEquals(EucLogApi.ServerState.ONLINE, await<EucLogApi.ServerState> { done -> api.pollServer { s, _ -> done(s) } })
        assertEquals("/healthz", server.takeRequest().path)

        // A reply without filter_version makes checkConnection give a reason that starts with "Это
        // не сервер".
        server.enqueue(MockResponse().setBody("""{"status":"ok"}"""))
        val foreign = await<String> { done -> api.checkConnection { _, reason -> done(reason) } }
        assertTrue(foreign, foreign.startsWith("Это не сервер"))

        // With a token, a 401 yields EXPIRED and sets euclogAuthExpired. The flag stays set, so
        // the next healthy poll still reports EXPIRED.
        config.euclogToken = "token-1"
        server.enqueue(MockResponse().setResponseCode(401))
        assertEquals(EucLogApi.ServerState.EXPIRED, await<EucLogApi.ServerState> { done -> api.checkServer { s, _ -> done(s) } })
        assertTrue(config.euclogAuthExpired)
        server.enqueue(MockResponse().setBody("""{"filter_version":3}"""))
        assertEquals(EucLogApi.ServerState.EXPIRED, await<EucLogApi.ServerState> { done -> api.pollServer { s, _ -> done(s) } })
    }
}
