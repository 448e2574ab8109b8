package com.tortevik.wheellog.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.tortevik.wheellog.views.TripModel
import java.io.File

object FileUtil {

    /** Папка своих логов приложения: <файлы приложения>/Odoline, в ней папки по MAC колеса. */
    fun ownLogDir(context: Context): File = File(context.getExternalFilesDir(null) ?: context.filesDir, "Odoline")

    /**
     * Свои логи поездок: CSV-файлы из [ownLogDir] со вложенными папками, новые первыми.
     * MAC колеса берётся из пути (папка с именем-MAC), иначе пусто.
     */
    fun fillTrips(context: Context): ArrayList<TripModel> {
        // The order is by file name, not by modification time, so "newest first" holds only while
        // names sort by time.
        val files = ownLogDir(context).walkTopDown()
            .filter { it.isFile && it.name.endsWith(".csv", ignoreCase = true) }
            .sortedByDescending { it.name }
        return files.mapTo(ArrayList()) { file ->
            TripModel(
                fileName = file.name,
                fileSize = file.length(),
                uri = Uri.fromFile(file),
                wheelMac = WheelMac.fromPath(file.absolutePath),
                pathLegacyAndroid = file.absolutePath,
            )
        }
    }

    /**
     * Когда лог менялся (epoch ms): по пути файла, а без файла — по документу [uri].
     * 0 — неизвестно.
     */
    fun modifiedAt(context: Context, uri: Uri?, path: String?): Long {
        // A path that is set but whose file is gone falls through to the uri.
        path?.takeIf { it.isNotEmpty() }?.let { File(it) }?.takeIf { it.exists() }?.let { return it.lastModified() }
        if (uri == null) return 0L
        // A file: uri is only checked on disk; a missing file gives 0 without a resolver query.
        if (uri.scheme == "file") return uri.path?.let { File(it) }?.takeIf { it.exists() }?.lastModified() ?: 0L
        return runCatching {
            // A failing query, an empty cursor or a null column all give 0.
            context.contentResolver.query(uri, arrayOf(DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)
                ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L } ?: 0L
        }.getOrDefault(0L)
    }
}
