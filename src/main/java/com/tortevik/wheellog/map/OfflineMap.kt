package com.tortevik.wheellog.map

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.DataInputStream
import java.io.File

/** Скачанная офлайн-карта: где лежит, цела ли, сколько весит. */
object OfflineMap {
    /** Папка карт в файлах приложения (внешних, если есть). */
    fun folder(context: Context): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "maps")

    /** Сам архив; MapDownload.cancel стирает рядом «.part» и «.tiles» с тем же именем. */
    fun file(context: Context): File = File(folder(context), "odoline.pmtiles")

    /** Карта есть и открывается: заголовок читается, а данные плиток целиком в файле. */
    fun ready(context: Context): Boolean {
        val file = file(context)
        // A file shorter than a header cannot be checked and counts as absent.
        if (!file.isFile || file.length() < PmTiles.HEADER_SIZE) return false
        val bytes = ByteArray(PmTiles.HEADER_SIZE)
        DataInputStream(file.inputStream()).use { it.readFully(bytes) }
        val header = PmTiles.readHeader(bytes) ?: return false
        // The tile data is written last, so a file cut short anywhere stops before dataOffset +
        // dataLength and is not ready.
        return file.length() >= header.dataOffset + header.dataLength
    }

    fun sizeBytes(context: Context): Long = file(context).length()

    fun delete(context: Context) {
        // A missing file is not an error; the result of delete is ignored.
        file(context).delete()
    }

    /** Сейчас связь через Wi-Fi. */
    fun onWifi(context: Context): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // No active network, or no capabilities for it, counts as not on Wi-Fi.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }
}
