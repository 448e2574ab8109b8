package com.tortevik.wheellog.map

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Работа с архивом карты по кускам: читаем каталог, считаем, какие плитки нужны
 * вокруг мест, и собираем из них свой маленький архив PMTiles.
 */
object MapArchive {
    /** Кусок архива по смещению и длине (у нас — Range-запрос к серверу). */
    fun interface ByteSource {
        fun read(offset: Long, length: Int): ByteArray
    }

    /** Район в градусах. */
    data class Area(val minLat: Double, val minLon: Double, val maxLat: Double, val maxLon: Double) {
        companion object {
            /** Квадрат вокруг точки со стороной 2 × radiusKm. */
            fun around(lat: Double, lon: Double, radiusKm: Double): Area {
                // One degree of latitude is taken as 111.32 km, so a 5 km radius gives dLat ≈
                // 0.0449°.
                val dLat = radiusKm / KM_PER_DEGREE
                // A degree of longitude shrinks by cos(lat). At 60° the same 5 km gives dLon ≈
                // 0.0898°. The 0.01 floor keeps the divisor above zero near the poles, which caps
                // dLon at 100 × dLat.
                val dLon = radiusKm / (KM_PER_DEGREE * cos(Math.toRadians(lat)).coerceAtLeast(0.01))
                // Latitude is clamped to the Mercator limit so tileY stays finite. Longitude is
                // clamped to ±180 and never wraps across the antimeridian.
                return Area(
                    (lat - dLat).coerceAtLeast(-MAX_LAT), (lon - dLon).coerceAtLeast(-180.0),
                    (lat + dLat).coerceAtMost(MAX_LAT), (lon + dLon).coerceAtMost(180.0),
                )
            }
        }
    }

    /** Что качать: записи каталога ровно под нужные плитки (смещения — в исходном архиве). */
    class Plan(val entries: List<PmTiles.Entry>, val tiles: Int, val bytes: Long)

    private const val KM_PER_DEGREE = 111.32
    /**
     * This is the latitude where the square Mercator world ends. Beyond it, ln(tan + sec) in tileY
     * grows without bound.
     */
    private const val MAX_LAT = 85.05112878

    /** Больше за один запрос не читаем. */
    private const val CHUNK = 4 * 1024 * 1024

    /** Все записи плиток архива (корень и листья), по возрастанию номера. */
    fun allEntries(header: PmTiles.Header, source: ByteSource): List<PmTiles.Entry> {
        val tiles = ArrayList<PmTiles.Entry>()
        // Start from the root. Each pass decodes one level of directories and fetches the leaf
        // directories it points to, until a level has no leaves.
        var dirs = listOf(source.read(header.rootOffset, header.rootLength.toInt()))
        while (dirs.isNotEmpty()) {
            val leaves = ArrayList<PmTiles.Entry>()
            dirs.forEach { dir ->
                PmTiles.readDirectory(PmTiles.decompress(dir, header.internalCompression)).forEach {
                    // runLength 0 marks a leaf reference, whose offset counts from leafOffset.
                    // Every other entry describes tiles.
                    if (it.runLength == 0) leaves += it else tiles += it
                }
            }
            val next = ArrayList<ByteArray>()
            // Sorting by offset lets neighbouring leaves share one read. Because of that, next is
            // in offset order, not tileId order.
            readBatched(source, header.leafOffset, leaves.sortedBy { it.offset }) { _, bytes -> next += bytes }
            dirs = next
        }
        // plan merges entries against sorted ids in a single pass, so it needs this order.
        return tiles.sortedBy { it.tileId }
    }

    /** Плитки, покрывающие районы на зумах minZoom..maxZoom, что есть в архиве. */
    fun plan(entries: List<PmTiles.Entry>, areas: List<Area>, minZoom: Int, maxZoom: Int): Plan {
        // The set drops tiles counted twice when areas overlap or zoom ranges repeat.
        val wanted = HashSet<Long>()
        for (z in minZoom..maxZoom) areas.forEach { a ->
            for (x in tileX(a.minLon, z)..tileX(a.maxLon, z))
                // Tile rows grow southward, so the range runs from maxLat's row down to minLat's
                // row.
                for (y in tileY(a.maxLat, z)..tileY(a.minLat, z)) wanted += PmTiles.tileId(z, x, y)
        }
        val ids = wanted.toLongArray().apply { sort() }
        val picked = ArrayList<PmTiles.Entry>()
        var i = 0
        for (e in entries) {
            // Wanted ids below this entry fall in gaps (tiles missing from the archive) and are
            // skipped for good.
            while (i < ids.size && ids[i] < e.tileId) i++
            // подряд идущие нужные плитки из одной записи — одной записью
            while (i < ids.size && ids[i] < e.tileId + e.runLength) {
                var run = 1
                // The run grows only while ids are consecutive and inside this entry. For an entry
                // with tileId 10 and runLength 5, ids 11, 12, 14 give (11, run 2) and (14, run 1).
                while (i + run < ids.size && ids[i + run] == ids[i] + run && ids[i + run] < e.tileId + e.runLength) run++
                picked += e.copy(tileId = ids[i], runLength = run)
                i += run
            }
        }
        // Pieces split from one run share an offset, so each blob is counted once.
        val bytes = picked.distinctBy { it.offset }.sumOf { it.length.toLong() }
        // tiles is the sum of runLength, i.e. addressed tiles, not entries.
        return Plan(picked, picked.sumOf { it.runLength }, bytes)
    }

    /**
     * Собираем в out архив ровно из плиток плана: плитки сначала копим в tmp,
     * потом пишем заголовок, каталоги, метаданные и данные. progress — скачано байт.
     */
    fun build(
        plan: Plan,
        header: PmTiles.Header,
        metadata: ByteArray,
        source: ByteSource,
        out: OutputStream,
        tmp: File,
        progress: (Long) -> Unit,
    ) {
        // одинаковые плитки (море, пустота) в исходнике лежат одним куском — качаем его раз
        val blobs = plan.entries.distinctBy { it.offset }.sortedBy { it.offset }
        // Maps a blob's offset in the source data to its offset in the new data section.
        val placed = HashMap<Long, Long>()
        var done = 0L
        // Data goes to tmp first: its size and the new offsets must be known before the header and
        // directories, which come before it in out.
        tmp.outputStream().buffered().use { data ->
            readBatched(source, header.dataOffset, blobs) { i, bytes ->
                placed[blobs[i].offset] = done
                data.write(bytes)
                done += bytes.size
                // progress gets the running total, not the size of this piece.
                progress(done)
            }
        }
        val compression = header.internalCompression
        // getValue cannot miss here, because blobs was built from these same entries.
        val (root, leaves) = directories(plan.entries.map { it.copy(offset = placed.getValue(it.offset)) }, compression)
        val meta = PmTiles.compress(metadata, compression)
        // Layout is header, root, metadata, leaves, data. With a 2000-byte root and 500-byte
        // metadata: metaOffset 2127, leafOffset 2627.
        val metaOffset = PmTiles.HEADER_SIZE.toLong() + root.size
        val leafOffset = metaOffset + meta.size
        val dataOffset = leafOffset + leaves.size
        // Compression, tile type, zooms, bounds and center stay as in the source; only offsets,
        // lengths and counts change.
        val own = header.copy(
            rootOffset = PmTiles.HEADER_SIZE.toLong(), rootLength = root.size.toLong(),
            metadataOffset = metaOffset, metadataLength = meta.size.toLong(),
            leafOffset = leafOffset, leafLength = leaves.size.toLong(),
            dataOffset = dataOffset, dataLength = done,
            addressedTiles = plan.tiles.toLong(), tileEntries = plan.entries.size.toLong(),
            tileContents = blobs.size.toLong(),
        )
        // The write order must match the offsets computed above.
        out.write(PmTiles.writeHeader(own))
        out.write(root)
        out.write(meta)
        out.write(leaves)
        tmp.inputStream().use { it.copyTo(out) }
    }

    /**
     * Binary megabytes: 5 242 880 bytes gives 5.0.
     */
    fun megabytes(bytes: Long): Double = bytes / (1024.0 * 1024.0)

    /** Корень и листья: если корень не влезает в 16 КБ, режем записи на листья, пока не влезет. */
    private fun directories(entries: List<PmTiles.Entry>, compression: Int): Pair<ByteArray, ByteArray> {
        val whole = PmTiles.compress(PmTiles.writeDirectory(entries), compression)
        // Small plans get a root only and an empty leaf section.
        if (whole.size <= PmTiles.ROOT_LIMIT) return whole to ByteArray(0)
        // Doubling perLeaf halves the number of root references. At worst one leaf remains, and
        // its single reference fits.
        var perLeaf = 4096
        while (true) {
            val leaves = ByteArrayOutputStream()
            val refs = entries.chunked(perLeaf).map { chunk ->
                val leaf = PmTiles.compress(PmTiles.writeDirectory(chunk), compression)
                // A leaf reference has runLength 0, the first tileId of its chunk, and an offset
                // from the start of the leaf section.
                PmTiles.Entry(chunk[0].tileId, leaves.size().toLong(), leaf.size, 0).also { leaves.write(leaf) }
            }
            val root = PmTiles.compress(PmTiles.writeDirectory(refs), compression)
            if (root.size <= PmTiles.ROOT_LIMIT) return root to leaves.toByteArray()
            perLeaf *= 2
        }
    }

    /**
     * Читаем куски (отсортированные по смещению от base) пачками: идущие вплотную —
     * одним запросом до CHUNK байт. each получает номер куска и его байты.
     */
    private fun readBatched(source: ByteSource, base: Long, parts: List<PmTiles.Entry>, each: (Int, ByteArray) -> Unit) {
        var i = 0
        while (i < parts.size) {
            var end = i + 1
            var size = parts[i].length.toLong()
            // Parts merge only while each starts exactly where the previous ends and the total
            // stays within CHUNK. A single part larger than CHUNK is still read in one request.
            while (end < parts.size && parts[end].offset == parts[end - 1].offset + parts[end - 1].length &&
                size + parts[end].length <= CHUNK
            ) size += parts[end++].length
            val bytes = source.read(base + parts[i].offset, size.toInt())
            for (k in i until end) {
                // This is the position inside the batch. Parts at 100 (length 40) and 140 (length
                // 60) make one 100-byte read at base + 100, sliced 0..40 and 40..100.
                val from = (parts[k].offset - parts[i].offset).toInt()
                each(k, bytes.copyOfRange(from, from + parts[k].length))
            }
            i = end
        }
    }

    /**
     * x = (lon + 180) / 360 × 2^z. lon 180 gives 2^z and is clamped to the last column; at z 1,
     * lon 0 gives column 1.
     */
    private fun tileX(lon: Double, z: Int): Int =
        floor((lon + 180.0) / 360.0 * (1 shl z)).toInt().coerceIn(0, (1 shl z) - 1)

    private fun tileY(lat: Double, z: Int): Int {
        val r = Math.toRadians(lat)
        // At latitude 0 and z 1 this is (1 − 0) / 2 × 2 = 1, so row 1. The clamp catches rows just
        // outside the grid at the latitude limits.
        return floor((1.0 - ln(tan(r) + 1.0 / cos(r)) / PI) / 2.0 * (1 shl z)).toInt().coerceIn(0, (1 shl z) - 1)
    }
}
