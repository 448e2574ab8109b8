/*
 * Downloads an offline map archive over HTTP in two steps. measure reads the archive header and
 * directory with Range requests, plans a tile subset for each radius around the known places, and
 * publishes those options plus the whole archive as Ready. start takes one option and fetches it
 * into a .part file next to the map. For the whole archive it streams the file; otherwise it
 * replans and builds a subset archive through MapArchive.build. It then renames the .part file
 * onto the map file and checks that the map opens. Every run goes through launch, which cancels
 * the previous job, and all progress and outcomes go through the single state flow.
 */
package com.tortevik.wheellog.map

import android.content.Context
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.R
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Скачивание офлайн-карты: по каталогу архива считаем варианты на выбор,
 * затем качаем выбранный — весь архив или только районы вокруг мест.
 */
object MapDownload : KoinComponent {
    /**
     * Flow of states: measure moves Idle to Measuring, then to Ready or Failed; start moves to
     * Running, then to Done or Failed. In Running, done and total are byte counts.
     */
    sealed class State {
        object Idle : State()
        object Measuring : State()
        data class Ready(val choices: List<Choice>) : State()
        data class Running(val done: Long, val total: Long) : State()
        data class Done(val bytes: Long, val tiles: Int) : State()
        data class Failed(val reason: String) : State()
    }

    /** Что предложить выбрать. */
    data class Choice(val kind: Kind, val radiusKm: Double, val bytes: Long, val tiles: Int)

    /**
     * AROUND uses radiusKm, while WHOLE always carries radius 0.0.
     */
    enum class Kind { AROUND, WHOLE }

    /**
     * The mutable flow stays private, and callers observe it read-only through state.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /** Радиусы на выбор, км. */
    val RADII = listOf(5.0, 15.0, 40.0)

    /**
     * One client serves both the Range reads and the full download, and the 60-second read timeout
     * applies to each socket read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Holds the scope of the latest job only; launch replaces it and cancel clears it.
     */
    private var scope: kotlinx.coroutines.CoroutineScope? = null

    private val appConfig: AppConfig by inject()

    // --- прочитали заголовок и показали варианты, но ничего ещё не качаем ---

    /** Читаем каталог архива - чтоб честно знать размеры. */
    fun measure(context: Context) = launch(context) {
        _state.value = State.Measuring
        val url = archiveUrl()
        // An empty URL means the API has no base address.
        if (url.isEmpty()) {
            _state.value = State.Failed(reason(context, Reason.NO_SERVER))
            return@launch
        }
        // open throws on a non-206 reply, a short chunk or a header that does not parse; the
        // exception message becomes the reason when it has one.
        val remote = try {
            open(url)
        } catch (e: Exception) {
            Timber.w(e, "Карта: каталог архива не прочитан")
            _state.value = State.Failed(e.message ?: reason(context, Reason.NO_LINK))
            return@launch
        }

        // Radius 0.0 becomes 1 km inside areas, so this call only checks that at least one place
        // exists.
        val cities = areas(context, 0.0)
        if (cities.isEmpty()) {
            _state.value = State.Failed(reason(context, Reason.NO_PLACES))
            return@launch
        }

        // The same directory is planned once per radius, giving three AROUND choices for 5, 15 and
        // 40 km.
        val choices = RADII.map { radius ->
            val plan = MapArchive.plan(
                remote.entries,
                areas(context, radius),
                remote.header.minZoom,
                remote.header.maxZoom
            )
            Choice(Kind.AROUND, radius, plan.bytes, plan.tiles)
        }
        // "целиком" качаем одним куском как есть - пересжимать нечего, байты 1 в 1
        val whole = Choice(
            Kind.WHOLE,
            0.0,
            remote.header.dataOffset + remote.header.dataLength,
            remote.header.addressedTiles.toInt()
        )
        // The choices are ordered as the three AROUND radii followed by WHOLE.
        _state.value = State.Ready(choices + whole)
    }

    /** Поехали качать выбранное. Перед этим проверяем, что на вайфае, если так просили. */
    fun start(context: Context, choice: Choice) = launch(context) {
        // The Wi-Fi rule is checked before any network access.
        if (appConfig.offlineMapWifiOnly && !OfflineMap.onWifi(context)) {
            _state.value = State.Failed(reason(context, Reason.NO_WIFI))
            return@launch
        }

        val url = archiveUrl()
        if (url.isEmpty()) {
            _state.value = State.Failed(reason(context, Reason.NO_SERVER))
            return@launch
        }

        OfflineMap.folder(context).mkdirs()
        val final = OfflineMap.file(context)
        // The .part file becomes the map only after a successful rename; the .tiles file is
        // scratch space for build.
        val partial = File(final.parentFile, final.name + ".part")
        val tmp = File(final.parentFile, final.name + ".tiles")

        try {
            // For AROUND, the total is replaced by the freshly computed plan.bytes on the first
            // progress callback.
            _state.value = State.Running(0, choice.bytes)

            if (choice.kind == Kind.WHOLE) {
                whole(url, partial, choice.bytes)
            } else {
                // The archive is read and planned again here, so the choice contributes only its
                // radius, and places that changed since measure are picked up.
                val remote = open(url)
                val plan = MapArchive.plan(
                    remote.entries,
                    areas(context, choice.radiusKm),
                    remote.header.minZoom,
                    remote.header.maxZoom
                )

                // The metadata section is fetched in one Range read and decompressed with the
                // archive's internal compression.
                val metadataBytes = PmTiles.decompress(
                    remote.source.read(remote.header.metadataOffset, remote.header.metadataLength.toInt()),
                    remote.header.internalCompression
                )

                // The progress callback also acts as the cancellation point, because ensureActive
                // throws once the scope is cancelled.
                partial.outputStream().use { out ->
                    MapArchive.build(
                        plan, remote.header, metadataBytes, remote.source, out, tmp,
                        { done ->
                            ensureActive()
                            _state.value = State.Running(done, plan.bytes)
                        }
                    )
                }
            }

            // дочитали целиком - только теперь это становится картой
            ensureActive()
            // The old map is deleted first so that renameTo has a free target name.
            if (final.exists()) final.delete()
            if (!partial.renameTo(final)) {
                // переименовать не вышло
                _state.value = State.Failed(reason(context, Reason.NO_SPACE))
                return@launch
            }

            // Only a map that opens counts as done, and the tile count is saved to settings only
            // in that case.
            if (OfflineMap.ready(context)) {
                appConfig.offlineMapTiles = choice.tiles
                _state.value = State.Done(OfflineMap.sizeBytes(context), choice.tiles)
            } else {
                // залили, а карта всё равно не открывается
                final.delete()
                _state.value = State.Failed(reason(context, Reason.BROKEN))
            }
        } catch (e: Exception) {
            // A cancelled job leaves the files and the state to cancel or to the job after it.
            if (e is CancellationException) throw e
            Timber.w(e, "Карта: загрузка не удалась")
            // On a real failure the half-written file is removed; tmp is removed by finally in
            // every case, cancellation included.
            partial.delete()
            _state.value = State.Failed(e.message ?: reason(context, Reason.NO_LINK))
        } finally {
            tmp.delete()
        }
    }

    /**
     * Stops the current job, removes the two working files by name and returns the flow to Idle.
     */
    fun cancel(context: Context) {
        scope?.cancel()
        scope = null
        File(OfflineMap.folder(context), "odoline.pmtiles.part").delete()
        File(OfflineMap.folder(context), "odoline.pmtiles.tiles").delete()
        _state.value = State.Idle
    }

    /**
     * Resets the state only; it cancels no job and touches no files.
     */
    fun forget() {
        _state.value = State.Idle
    }

    /** Ссылка на архив: адрес сервера плюс путь из настроек. */
    fun archiveUrl(): String {
        val base = EucLogApi.getInstance().baseUrl
        // Returning "" lets callers report a missing server with a simple isEmpty check.
        return if (base.isEmpty()) "" else base + appConfig.offlineMapPath
    }

    /** Новый запуск отменяет предыдущий. */
    private fun launch(context: Context, block: suspend CoroutineScope.() -> Unit) {
        // Starting any job cancels the one before it, so measure and start never write state at
        // the same time; a cancelled job stops at its next chunk and leaves its partial file for
        // cancel or the next run to overwrite.
        scope?.cancel()
        // Each job gets its own Job, so cancelling one scope does not affect the next; the IO
        // dispatcher absorbs the blocking OkHttp calls.
        val s = CoroutineScope(Dispatchers.IO + Job())
        scope = s
        s.launch { block() }
    }

    /**
     * Bundles the parsed header, the full directory and the source used to fetch further ranges on
     * demand.
     */
    internal class Remote(
        val header: PmTiles.Header,
        val entries: List<PmTiles.Entry>,
        val source: MapArchive.ByteSource
    )

    /** Читаем заголовок (127 байт) и каталог архива кусками. */
    private fun open(url: String): Remote {
        /**
         * Each read on this source issues a separate HTTP Range request.
         */
        val source = MapArchive.ByteSource { offset, length -> range(url, offset, length) }
        val header = PmTiles.readHeader(source.read(0, PmTiles.HEADER_SIZE))
            ?: error("Это не архив карты")
        return Remote(header, MapArchive.allEntries(header, source), source)
    }

    /** Читаем кусок архива Range-запросом. */
    private fun range(url: String, offset: Long, length: Int): ByteArray {
        // The Range end is inclusive: offset 100 with length 10 gives bytes=100-109.
        val request = Request.Builder()
            .url(url)
            .header("Range", "bytes=${offset}-${offset + length - 1L}")
            .build()
        client.newCall(request).execute().use { response ->
            // ждём именно 206 Partial Content
            if (response.code != 206) error("Сервер не отдаёт кусками: HTTP ${response.code}")
            // A missing body becomes an empty array, which then fails the size check for any
            // nonzero length.
            val body = response.body?.bytes() ?: ByteArray(0)
            if (body.size != length) error("Кусок пришёл не тот: ${body.size} вместо $length")
            return body
        }
    }

    /**
     * Streams the response in 256 KiB chunks, checking for cancellation after each read and before
     * each write, and reports the bytes written against the expected total.
     */
    private suspend fun whole(url: String, into: File, total: Long) {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            val body = response.body ?: error("Пустой ответ")
            into.outputStream().use { out ->
                val buffer = ByteArray(256 * 1024)
                var done = 0L
                val input = body.byteStream()
                while (true) {
                    val read = input.read(buffer)
                    // read returns -1 at the end of the stream, which ends the loop.
                    if (read <= 0) break
                    currentCoroutineContext().ensureActive()
                    out.write(buffer, 0, read)
                    done += read
                    _state.value = State.Running(done, total)
                }
            }
        }
    }

    private fun areas(context: Context, radiusKm: Double): List<MapArchive.Area> {
        // A zero or negative radius is replaced with 1 km.
        val radius = if (radiusKm <= 0.0) 1.0 else radiusKm
        val places = EucLogApi.getInstance().getCachedPlaces()
        // Each cached place becomes an area of the same radius around it.
        if (places.isNotEmpty()) return places.map { MapArchive.Area.around(it.lat, it.lon, radius) }
        // сервер города не прислал - берём только последнее известное место
        val lat = appConfig.lastLocationLaltitude
        val lon = appConfig.lastLocationLongitude
        // A location of exactly 0,0 is treated as unknown, which yields no areas at all.
        if (lat == 0.0 && lon == 0.0) return emptyList()
        return listOf(MapArchive.Area.around(lat, lon, radius))
    }

    /**
     * Turns each failure kind into a localized message for the Failed state.
     */
    private fun reason(context: Context, reason: Reason): String = context.getString(when (reason) {
        Reason.NO_SERVER -> R.string.offline_map_no_server
        Reason.NO_WIFI -> R.string.offline_map_no_wifi
        Reason.NO_PLACES -> R.string.offline_map_no_places
        Reason.NO_LINK -> R.string.offline_map_no_link
        Reason.NO_SPACE -> R.string.offline_map_no_space
        Reason.BROKEN -> R.string.offline_map_broken
    })

    private enum class Reason { NO_SERVER, NO_WIFI, NO_PLACES, NO_LINK, NO_SPACE, BROKEN }
}
