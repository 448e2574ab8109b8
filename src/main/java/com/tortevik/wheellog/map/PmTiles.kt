/*
 * Reads and writes the parts of a PMTiles v3 archive that the map code touches: the fixed 127-byte
 * header, directories of tile entries, and blocks that are either uncompressed or gzip. readHeader
 * and writeHeader use the same little-endian byte positions. readDirectory and writeDirectory
 * share the column order and the delta and offset encodings, so bytes written by one parse back
 * with the other. Directory bytes go through decompress before readDirectory and through compress
 * after writeDirectory. tileId gives the ascending number that directory entries are sorted and
 * searched by.
 */
package com.tortevik.wheellog.map

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * Формат архива плиток PMTiles v3: заголовок 127 байт, каталоги, номера плиток
 * по кривой Гильберта. Сжатие поддерживаем только «без сжатия» и gzip.
 */
object PmTiles {
    /**
     * Byte count: 7 magic bytes, 1 version byte, 11 longs (88 bytes), 6 single bytes, 4 ints (16
     * bytes), then 1 byte and 2 ints (9 bytes), which adds up to 127.
     */
    const val HEADER_SIZE = 127

    /** Корневой каталог вместе с заголовком обязан влезть в первые 16 КБ. */
    const val ROOT_LIMIT = 16384 - HEADER_SIZE

    /** Коды сжатия из формата: 0 неизвестно, 1 нет, 2 gzip, 3 brotli, 4 zstd. */
    const val NONE = 1
    const val GZIP = 2

    /** Заголовок v3. Смещения и длины — в байтах от начала файла, координаты — градусы × 10^7. */
    data class Header(
        val rootOffset: Long,
        val rootLength: Long,
        val metadataOffset: Long,
        val metadataLength: Long,
        val leafOffset: Long,
        val leafLength: Long,
        val dataOffset: Long,
        val dataLength: Long,
        val addressedTiles: Long,
        val tileEntries: Long,
        val tileContents: Long,
        val clustered: Boolean,
        val internalCompression: Int,
        val tileCompression: Int,
        val tileType: Int,
        val minZoom: Int,
        val maxZoom: Int,
        val minLonE7: Int,
        val minLatE7: Int,
        val maxLonE7: Int,
        val maxLatE7: Int,
        val centerZoom: Int,
        val centerLonE7: Int,
        val centerLatE7: Int,
    )

    /**
     * Запись каталога: плитки tileId..tileId+runLength-1 лежат одним куском
     * offset/length (от начала данных плиток). runLength 0 — ссылка на лист-каталог
     * (смещение от начала листьев).
     */
    data class Entry(val tileId: Long, val offset: Long, val length: Int, val runLength: Int)

    /** Заголовок из первых 127 байт; null, если это не архив PMTiles v3. */
    fun readHeader(bytes: ByteArray): Header? {
        if (bytes.size < HEADER_SIZE) return null
        /**
         * The magic text fills bytes 0..6 and byte 7 holds the version; any version other than 3
         * is rejected.
         */
        if (String(bytes, 0, 7, Charsets.US_ASCII) != "PMTiles" || bytes[7].toInt() != 3) return null
        val b = ByteBuffer.wrap(bytes, 0, HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * Masking turns a signed byte into 0..255, so a stored zoom or compression code above 127
         * does not come out negative.
         */
        fun u8(at: Int) = b.get(at).toInt() and 0xFF
        /**
         * Absolute reads: the longs start at 8 and step by 8 up to 88, single bytes sit at
         * 96..101, ints at 102..114, the center zoom at 118 and the center ints at 119 and 123.
         */
        return Header(
            rootOffset = b.getLong(8), rootLength = b.getLong(16),
            metadataOffset = b.getLong(24), metadataLength = b.getLong(32),
            leafOffset = b.getLong(40), leafLength = b.getLong(48),
            dataOffset = b.getLong(56), dataLength = b.getLong(64),
            addressedTiles = b.getLong(72), tileEntries = b.getLong(80), tileContents = b.getLong(88),
            clustered = u8(96) == 1,
            internalCompression = u8(97), tileCompression = u8(98), tileType = u8(99),
            minZoom = u8(100), maxZoom = u8(101),
            minLonE7 = b.getInt(102), minLatE7 = b.getInt(106),
            maxLonE7 = b.getInt(110), maxLatE7 = b.getInt(114),
            centerZoom = u8(118), centerLonE7 = b.getInt(119), centerLatE7 = b.getInt(123),
        )
    }

    fun writeHeader(h: Header): ByteArray {
        // The puts below are relative, so their order must follow the offsets that readHeader
        // reads.
        val b = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN)
        b.put("PMTiles".toByteArray(Charsets.US_ASCII)).put(3)
        listOf(
            h.rootOffset, h.rootLength, h.metadataOffset, h.metadataLength, h.leafOffset, h.leafLength,
            h.dataOffset, h.dataLength, h.addressedTiles, h.tileEntries, h.tileContents,
        ).forEach { b.putLong(it) }
        // These are bytes 96..101, and toByte keeps only the low 8 bits of each value.
        listOf(if (h.clustered) 1 else 0, h.internalCompression, h.tileCompression, h.tileType, h.minZoom, h.maxZoom)
            .forEach { b.put(it.toByte()) }
        b.putInt(h.minLonE7).putInt(h.minLatE7).putInt(h.maxLonE7).putInt(h.maxLatE7)
        // The last int ends at byte 127, so the whole array is filled with no spare bytes.
        b.put(h.centerZoom.toByte()).putInt(h.centerLonE7).putInt(h.centerLatE7)
        return b.array()
    }

    /** Разбор каталога (уже разжатого): число записей, затем столбцами id, повторы, длины, смещения. */
    fun readDirectory(bytes: ByteArray): List<Entry> {
        var pos = 0
        // Reads 7 bits per byte, lowest bits first, and stops at the first byte without the high
        // bit. For example, 0xAC 0x02 gives 44 + 2×128 = 300.
        fun varint(): Long {
            var value = 0L
            var shift = 0
            while (true) {
                // If a varint runs past the end of the input, readDirectory throws an
                // IllegalStateException.
                if (pos >= bytes.size) error("Каталог карты обрезан")
                val b = bytes[pos++].toInt() and 0xFF
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b < 0x80) return value
                shift += 7
            }
        }
        val n = varint().toInt()
        val ids = LongArray(n)
        var last = 0L
        // Ids are stored as differences from the previous id, so the deltas 5, 1, 3 give the ids
        // 5, 6, 9.
        for (i in 0 until n) { last += varint(); ids[i] = last }
        // Each array initializer runs in index order, so the columns are read in the order
        // writeDirectory wrote them.
        val runs = IntArray(n) { varint().toInt() }
        val lengths = IntArray(n) { varint().toInt() }
        val offsets = LongArray(n)
        for (i in 0 until n) {
            // For example, offset 0 with length 100 is stored as 1, and the next entry at offset
            // 100 is stored as 0 and read back as 0 + 100.
            val v = varint()
            // 0 — сразу за предыдущей записью, иначе смещение + 1
            offsets[i] = if (v == 0L && i > 0) offsets[i - 1] + lengths[i - 1] else v - 1
        }
        return List(n) { Entry(ids[it], offsets[it], lengths[it], runs[it]) }
    }

    fun writeDirectory(entries: List<Entry>): ByteArray {
        val out = ByteArrayOutputStream()
        fun varint(value: Long) {
            var v = value
            // Writes 300 as 0xAC 0x02.
            while (v >= 0x80) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
            out.write(v.toInt())
        }
        varint(entries.size.toLong())
        var last = 0L
        // The differences assume the entries are sorted by ascending tileId.
        entries.forEach { varint(it.tileId - last); last = it.tileId }
        entries.forEach { varint(it.runLength.toLong()) }
        entries.forEach { varint(it.length.toLong()) }
        entries.forEachIndexed { i, e ->
            val prev = entries.getOrNull(i - 1)
            // Real offsets are written plus one, so an offset of 0 is never confused with the
            // marker for a contiguous entry.
            varint(if (prev != null && e.offset == prev.offset + prev.length) 0 else e.offset + 1)
        }
        return out.toByteArray()
    }

    fun decompress(bytes: ByteArray, compression: Int): ByteArray = when (compression) {
        NONE -> bytes
        GZIP -> GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        else -> error("Сжатие архива не поддерживается: $compression")
    }

    fun compress(bytes: ByteArray, compression: Int): ByteArray = when (compression) {
        NONE -> bytes
        // Closing the gzip stream through use writes its trailer before toByteArray copies the
        // bytes.
        GZIP -> ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(bytes) } }.toByteArray()
        else -> error("Сжатие архива не поддерживается: $compression")
    }

    /** Номер плитки z/x/y: все плитки мельче z, затем место на кривой Гильберта. */
    fun tileId(z: Int, x: Int, y: Int): Long {
        // Counts all tiles on the lower zooms, which is (4^z − 1)/3. At z = 2 that is 1 + 4 = 5.
        var id = ((1L shl (2 * z)) - 1) / 3
        var tx = x.toLong()
        var ty = y.toLong()
        var s = if (z == 0) 0L else 1L shl (z - 1)
        while (s > 0) {
            val rx = if (tx and s != 0L) 1L else 0L
            val ry = if (ty and s != 0L) 1L else 0L
            // Quadrants map (rx, ry) to 0 for (0,0), 1 for (0,1), 2 for (1,1) and 3 for (1,0), and
            // each quadrant holds s×s tiles. For example, tileId(1, 1, 0) = 1 + 3 = 4.
            id += s * s * ((3 * rx) xor ry)
            // поворот четверти
            if (ry == 0L) {
                if (rx == 1L) { tx = s - 1 - tx; ty = s - 1 - ty }
                val t = tx; tx = ty; ty = t
            }
            s = s shr 1
        }
        return id
    }
}
