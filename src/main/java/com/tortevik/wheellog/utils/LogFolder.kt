package com.tortevik.wheellog.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.tortevik.wheellog.gpsColumnsOf
import com.tortevik.wheellog.hasAppColumns
import com.tortevik.wheellog.logHeaderLine
import java.util.Locale

/**
 * Папка логов, выбранная пользователем (дерево документов SAF): постоянное разрешение на
 * чтение, поиск CSV в ней и их разбор по первой строке.
 */
object LogFolder {
    /** Что за CSV: свой лог поездки, трек с координатами чужой программы, любая другая таблица. */
    enum class TrackKind { OWN_LOG, ROUTE_ONLY, FOREIGN_TABLE }

    /** Найденный в папке CSV; wheelMac — MAC колеса из пути (пусто, если путь его не даёт). */
    class Found(val name: String, val size: Long, val uri: Uri, val wheelMac: String, val kind: TrackKind)

    /** Последний поиск: строка папки и что в ней нашлось. Живёт до перезапуска процесса. */
    @Volatile
    private var last: Pair<String, List<Found>>? = null

    /** Берёт постоянное разрешение на чтение папки; false — не взялось. */
    fun remember(context: Context, uri: Uri): Boolean = runCatching {
        // A grant that cannot be persisted throws SecurityException, which is turned into false
        // here.
        context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }.isSuccess

    /** Отдаёт постоянное разрешение на папку. */
    fun forget(context: Context, uri: Uri) {
        runCatching {
            // Releasing a grant that is already gone throws; that is ignored.
            context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** Разрешение на чтение папки ещё держится (после перезапуска и переустановок оно может пропасть). */
    fun isGranted(context: Context, tree: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any { it.uri == tree && it.isReadPermission }

    /** Результат последнего поиска, если он был по этой же папке. */
    fun lastScan(folder: String): List<Found>? = last?.takeIf { it.first == folder }?.second

    fun forgetScan() {
        // After this, lastScan returns null and the folder must be walked again.
        last = null
    }

    /** Обходит папку со всеми подпапками и разбирает каждый .csv по его первой строке. */
    fun scan(context: Context, tree: Uri): List<Found> {
        val found = ArrayList<Found>()
        // If the tree cannot be opened, the result is an empty list, and that empty list is still
        // cached as the last scan.
        DocumentFile.fromTreeUri(context, tree)?.let { walk(context, it, title(tree), found) }
        // The key is the tree uri's string, which lastScan compares against its folder argument.
        last = tree.toString() to found
        return found
    }

    private fun walk(context: Context, dir: DocumentFile, path: String, out: MutableList<Found>) {
        for (f in dir.listFiles()) {
            // Entries without a name are skipped, folders included.
            val name = f.name ?: continue
            if (f.isDirectory) {
                walk(context, f, "$path/$name", out)
            } else if (name.endsWith(".csv", ignoreCase = true)) {
                // Нечитаемый файл остаётся в списке как чужая таблица.
                val header = runCatching {
                    context.contentResolver.openInputStream(f.uri)?.bufferedReader()?.use { it.readLine() }
                }.getOrNull()
                // Путь нужен ради MAC: свои логи лежат в подпапках с MAC колеса.
                out += Found(name, f.length(), f.uri, WheelMac.fromPath("$path/$name"), kindOf(header))
            }
        }
    }

    /**
     * Свой лог — строка заголовка ровно такая, какую пишет приложение (logHeaderLine) при
     * найденных в ней колонках GPS и приложения; трек — есть широта и долгота, но заголовок
     * не наш; всё остальное — чужая таблица.
     */
    internal fun kindOf(header: String?): TrackKind {
        // A leading BOM would otherwise make the first column differ from the expected header.
        val line = header.orEmpty().removePrefix("\uFEFF")
        val gps = gpsColumnsOf(line)
        // Only this side is lowercased and trimmed, so a match needs logHeaderLine to produce
        // lowercase names without spaces.
        val cols = line.lowercase(Locale.US).split(',').map { it.trim() }
        // The expected header is rebuilt from the columns this line has. That way every GPS and
        // app-column variant the app writes still counts as its own.
        val ours = logHeaderLine(gps.location, gps.quality, gps.accuracy, gps.rule, hasAppColumns(line)).split(',')
        return when {
            cols == ours -> TrackKind.OWN_LOG
            gps.location -> TrackKind.ROUTE_ONLY
            else -> TrackKind.FOREIGN_TABLE
        }
    }

    /** Имя папки для показа: путь из id дерева без тома («Download/WheelLog»), для корня — том. */
    fun title(uri: Uri): String {
        val id = runCatching { DocumentsContract.getTreeDocumentId(uri) }.getOrNull()
            ?: return uri.lastPathSegment.orEmpty()
        // Examples: "primary:Download/WheelLog" gives "Download/WheelLog", "primary:" gives
        // "primary", and an id without ':' is kept whole.
        return id.substringAfter(':', id).ifEmpty { id.substringBefore(':') }
    }

    /** Все из [a] и те из [b], чьего ключа в [a] нет. */
    fun <T> mergeByName(a: List<T>, b: List<T>, key: (T) -> String): List<T> {
        val names = a.mapTo(HashSet(), key)
        // Order is kept: all of a, then the new items of b. Duplicates within b itself are all
        // kept.
        return a + b.filter { key(it) !in names }
    }
}
