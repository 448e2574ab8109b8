package com.tortevik.wheellog.utils

import android.content.Context
import android.os.Environment
import java.io.File

/**
 * Перенос своих логов поездок из старой общей папки (Загрузки/Odoline или Загрузки/WheelLog)
 * в собственную папку приложения ([FileUtil.ownLogDir]), откуда их читает [FileUtil.fillTrips].
 */
object LogMigration {
    /** Своих логов в папке приложения и оставшихся в старой папке. */
    class Counts(val inOwn: Int, val inOld: Int)

    /** Сколько логов перенесено. */
    class Result(val moved: Int)

    fun counts(context: Context): Counts = Counts(FileUtil.fillTrips(context).size, oldLogs().size)

    /**
     * Переносит каждый свой лог из старой папки в папку приложения с тем же путём внутри
     * (подпапка с MAC колеса сохраняется). Файл, который уже есть в папке приложения,
     * не трогается.
     */
    fun run(context: Context): Result {
        val own = FileUtil.ownLogDir(context)
        var moved = 0
        for ((root, file) in oldLogs()) {
            // The path relative to the old root keeps the MAC subfolder.
            val target = File(own, file.relativeTo(root).path)
            // An existing target wins and the old file stays, so counts still report it and every
            // run skips it again.
            if (target.exists()) continue
            target.parentFile?.mkdirs()
            // Переименование не работает между разными томами — тогда копия и удаление.
            val ok = file.renameTo(target) || runCatching { file.copyTo(target); file.delete() }
                .getOrElse { target.delete(); false }
            if (ok) moved++
        }
        return Result(moved)
    }

    /** Свои логи в старых папках: пара (корень старой папки, файл). */
    private fun oldLogs(): List<Pair<File, File>> {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // Each old folder name is scanned; a folder that does not exist yields no files.
        return WheelMac.LOG_FOLDERS.map { File(downloads, it) }.flatMap { root ->
            root.walkTopDown().filter { it.isFile && isOwnLog(it) }.map { root to it }.toList()
        }
    }

    private fun isOwnLog(file: File): Boolean {
        if (!file.name.endsWith(".csv", ignoreCase = true)) return false
        // Only the first line is read; an unreadable file is not treated as an own log.
        val header = runCatching { file.bufferedReader().use { it.readLine() } }.getOrNull()
        return LogFolder.kindOf(header) == LogFolder.TrackKind.OWN_LOG
    }
}
