/*
 * Tests the offline map download against one of two servers: a local EucLog stub serving a
 * generated PMTiles archive, or a scripted MockWebServer. setUp writes the two places into config
 * as JSON, turns off Wi-Fi-only and builds the sample archive. Each test then calls measure or
 * start, and outcome waits on the MapDownload.state flow for Ready, Done or Failed. Measured
 * choices are checked for growing radii and sizes, and downloaded files are compared entry by
 * entry with MapArchive.plan. Cancel, servers that ignore Range, short chunks and Wi-Fi-only on a
 * cellular network must end in Idle or Failed. tearDown resets MapDownload, stops both servers and
 * stops Koin.
 */
package com.tortevik.wheellog.map

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.R
import com.tortevik.wheellog.thisTestConfig
import euclogstub.EucLogStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Офлайн-карта (работа 12): замер, загрузка вокруг мест и целиком, отказы. */
@RunWith(RobolectricTestRunner::class)
class MapDownloadTest {

    /**
     * Holds the stub's static folder; JUnit deletes it after each test.
     */
    @get:Rule
    val dir = TemporaryFolder()

    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Both the config JSON and the sample archive are built from these two (lat, lon) pairs, so
     * changing them changes the expected tiles.
     */
    private val places = listOf(55.75 to 37.62, 55.9 to 37.9)
    private lateinit var config: AppConfig
    private lateinit var served: ByteArray
    /**
     * Stays null unless serveByStub ran, so tearDown stops a stub only when one was started.
     */
    private var stub: EucLogStub? = null
    private val mock = MockWebServer()

    @Before
    fun setUp() {
        config = thisTestConfig()
        config.euclogUrlEdited = true
        // With the two places this yields [{"lat":55.75,"lon":37.62},{"lat":55.9,"lon":37.9}].
        config.euclogPlaces = places.joinToString(",", "[", "]") { """{"lat":${it.first},"lon":${it.second}}""" }
        config.offlineMapWifiOnly = false
        config.offlineMapTiles = 0
        served = sample()
        // Removes any archive left by an earlier test, so ready() and exists() start from no file.
        OfflineMap.delete(context)
    }

    @After
    fun tearDown() {
        // MapDownload is an object shared by all tests; forget runs here and again before each
        // action in outcome.
        MapDownload.forget()
        stub?.stop()
        mock.shutdown()
        org.koin.core.context.stopKoin()
    }

    @Test
    fun measureListsRadiiAndWhole() {
        serveByStub()
        val choices = (outcome { MapDownload.measure(context) } as MapDownload.State.Ready).choices
        // RADII + 0.0 appends a single 0.0, the radius of the whole-map choice. The list must
        // therefore be every radius in order, followed by the whole map.
        assertEquals(MapDownload.RADII + 0.0, choices.map { it.radiusKm })
        val around = choices.dropLast(1)
        assertTrue(around.all { it.kind == MapDownload.Kind.AROUND })
        // Each AROUND choice must have at least one tile and strictly fewer tiles and bytes than
        // the next, larger radius.
        assertTrue(around.zipWithNext().all { (a, b) -> a.tiles in 1 until b.tiles && a.bytes < b.bytes })
        // The whole-map choice carries the full archive size and the addressed tile count from its
        // header.
        assertEquals(MapDownload.Choice(MapDownload.Kind.WHOLE, 0.0, served.size.toLong(), tileCount()), choices.last())
    }

    @Test
    fun downloadsAroundPlaces() {
        serveByStub()
        // Index 1 is the second radius in RADII, so the file is a partial plan rather than the
        // whole archive.
        val choice = (outcome { MapDownload.measure(context) } as MapDownload.State.Ready).choices[1]
        val done = outcome { MapDownload.start(context, choice) } as MapDownload.State.Done
        assertTrue(OfflineMap.ready(context))
        assertEquals(choice.tiles, done.tiles)
        assertEquals(choice.tiles, config.offlineMapTiles)

        // в файле ровно плитки плана, каждая со своими байтами
        val source = fileSource(OfflineMap.file(context).readBytes())
        // The header occupies the first 127 bytes; sample() places its root directory right after
        // them.
        val header = PmTiles.readHeader(source.read(0, 127))!!
        val got = MapArchive.allEntries(header, source)
        // The expected plan is recomputed from the served archive with the same areas and zoom
        // range 0..12. The downloaded directory must list exactly those tile ids, in the same
        // order.
        val want = MapArchive.plan(
            MapArchive.allEntries(PmTiles.readHeader(served)!!, fileSource(served)),
            places.map { MapArchive.Area.around(it.first, it.second, choice.radiusKm) }, 0, 12,
        )
        assertEquals(want.entries.map { it.tileId }, got.map { it.tileId })
        // sample() gave every tile the text "плитка <id>", so reading each entry at dataOffset +
        // offset shows the offsets were rewritten for the new file.
        got.forEach { assertEquals("плитка ${it.tileId}", String(source.read(header.dataOffset + it.offset, it.length))) }
        // The data section holds only the planned tiles, so its length equals the plan's byte
        // total.
        assertEquals(want.bytes, header.dataLength)
    }

    @Test
    fun downloadsWhole() {
        serveByStub()
        val choice = MapDownload.Choice(MapDownload.Kind.WHOLE, 0.0, served.size.toLong(), tileCount())
        val done = outcome { MapDownload.start(context, choice) } as MapDownload.State.Done
        // A whole-map download must copy the served archive byte for byte.
        assertArrayEquals(served, OfflineMap.file(context).readBytes())
        assertEquals(MapDownload.State.Done(served.size.toLong(), tileCount()), done)
        assertEquals(tileCount(), config.offlineMapTiles)
    }

    @Test
    fun cancelStopsWholeDownload() {
        // Sends a tenth of the archive every 100 ms, about one second for the whole file. The
        // download is therefore still running when cancel is called.
        serveByMock { MockResponse().setBody(Buffer().write(served)).throttleBody(served.size / 10L, 100, TimeUnit.MILLISECONDS) }
        MapDownload.start(context, MapDownload.Choice(MapDownload.Kind.WHOLE, 0.0, served.size.toLong(), tileCount()))
        // Waits until at least one byte is counted, so cancel hits a transfer that has started.
        runBlocking { withTimeout(20_000) { MapDownload.state.first { it is MapDownload.State.Running && it.done > 0 } } }
        MapDownload.cancel(context)
        Thread.sleep(2_000) // дольше, чем сервер отдаёт архив
        // After cancel the state must be Idle, not Done, and no partial archive may remain.
        assertEquals(MapDownload.State.Idle, MapDownload.state.value)
        assertTrue(!OfflineMap.file(context).exists())
    }

    @Test
    fun serverIgnoringRangeFails() {
        // Every request gets 200 with the whole body, so the first ranged read is refused and the
        // message carries the status.
        serveByMock { MockResponse().setBody(Buffer().write(served)) }
        assertEquals(MapDownload.State.Failed("Сервер не отдаёт кусками: HTTP 200"), outcome { MapDownload.measure(context) })
    }

    @Test
    fun cutChunkFails() {
        // Returns 206 with only 100 bytes where the header read asks for 127, which produces the
        // "100 вместо 127" mismatch message.
        serveByMock { MockResponse().setResponseCode(206).setBody(Buffer().write(served.copyOf(100))) }
        assertEquals(MapDownload.State.Failed("Кусок пришёл не тот: 100 вместо 127"), outcome { MapDownload.measure(context) })
    }

    @Test
    fun wifiOnlyOffWifiFails() {
        serveByStub()
        config.offlineMapWifiOnly = true
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as cellular only, so the Wi-Fi-only check rejects start before
        // any file is written.
        shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR) },
        )
        val choice = MapDownload.Choice(MapDownload.Kind.WHOLE, 0.0, served.size.toLong(), tileCount())
        assertEquals(MapDownload.State.Failed(context.getString(R.string.offline_map_no_wifi)), outcome { MapDownload.start(context, choice) })
        assertTrue(!OfflineMap.file(context).exists())
    }

    /** Делает действие и ждёт, чем оно кончится. */
    private fun outcome(action: () -> Unit): MapDownload.State {
        // forget runs before the action so first() cannot return a terminal state left over from
        // an earlier call; first() also sees the flow's current value.
        MapDownload.forget()
        action()
        return runBlocking {
            // The 20 s limit turns a hang into a timeout exception instead of a stuck test.
            withTimeout(20_000) {
                MapDownload.state.first {
                    // Running and Idle are skipped; the result is the first Ready, Done or Failed.
                    it is MapDownload.State.Ready || it is MapDownload.State.Done || it is MapDownload.State.Failed
                }
            }
        }
    }

    private fun serveByStub() {
        File(dir.root, "static/maps").mkdirs()
        // Places the sample archive under static/maps in the folder the stub is started on.
        File(dir.root, "static/maps/odoline.pmtiles").writeBytes(served)
        // The stub's base address goes into config, so MapDownload talks to it.
        stub = EucLogStub.start(0, dir.root.toPath(), emptyMap()).also { config.euclogUrl = it.baseUrl() }
    }

    private fun serveByMock(answer: (RecordedRequest) -> MockResponse) {
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        mock.start()
        // Removes the trailing slash of mock.url("/"), so the base address has the same form as
        // the stub's.
        config.euclogUrl = mock.url("/").toString().trimEnd('/')
    }

    /**
     * Reads from an in-memory array; the offset is narrowed to Int, so this only covers arrays
     * indexable by Int.
     */
    private fun fileSource(bytes: ByteArray) = MapArchive.ByteSource { offset, length ->
        bytes.copyOfRange(offset.toInt(), offset.toInt() + length)
    }

    /**
     * The whole archive's tile count is read from its header's addressedTiles.
     */
    private fun tileCount() = PmTiles.readHeader(served)!!.addressedTiles.toInt()

    /** Образец: все плитки z0..12 в квадратах 60 км вокруг мест, у каждой свои байты, каталог в gzip. */
    private fun sample(): ByteArray {
        // One entry per zoom 0..12, starting at tile (z,0,0) with run length 1 shl 2z, which is
        // every tile of that zoom; for z = 2 the run is 16.
        val world = (0..12).map { z -> PmTiles.Entry(PmTiles.tileId(z, 0, 0), 0, 1, 1 shl (2 * z)) }
        // Planning with 60 km areas keeps only tiles near the places, and flatMap expands each
        // kept run into single ids.
        val ids = MapArchive.plan(world, places.map { MapArchive.Area.around(it.first, it.second, 60.0) }, 0, 12)
            .entries.flatMap { e -> (0 until e.runLength).map { e.tileId + it } }
        val data = ByteArrayOutputStream()
        val entries = ids.map { id ->
            val tile = "плитка $id".toByteArray()
            // Each offset is the data size before the write, so tiles sit back to back and each
            // length is the UTF-8 size of its text.
            PmTiles.Entry(id, data.size().toLong(), tile.size, 1).also { data.write(tile) }
        }
        val root = PmTiles.compress(PmTiles.writeDirectory(entries), PmTiles.GZIP)
        val meta = PmTiles.compress("""{"name":"образец"}""".toByteArray(), PmTiles.GZIP)
        val n = ids.size.toLong()
        // Layout is header, root directory at 127, metadata, an empty leaf section and tile data.
        // Addressed, entry and content counts are all n because each tile is its own entry, and
        // zooms run 0..12.
        val header = PmTiles.Header(
            127, root.size.toLong(), 127L + root.size, meta.size.toLong(), 127L + root.size + meta.size, 0,
            127L + root.size + meta.size, data.size().toLong(), n, n, n, true, PmTiles.GZIP, PmTiles.NONE, 1,
            0, 12, 370_000_000, 552_000_000, 383_000_000, 564_000_000, 10, 376_200_000, 557_500_000,
        )
        // The concatenation order must match the offsets set in the header.
        return PmTiles.writeHeader(header) + root + meta + data.toByteArray()
    }
}
