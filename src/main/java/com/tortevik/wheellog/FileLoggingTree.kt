package com.tortevik.wheellog

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Журнал сессии: всё, что пишется через Timber, строками уходит в файл в папке
 * приложения (files/journal). Файл на каждый запуск, хранятся последние [KEEP].
 * Отправляет его [AppLogUploadWorker.enqueueJournal].
 */
class FileLoggingTree(context: Context) : Timber.Tree() {

    /** Файл журнала этой сессии. */
    val file: File

    /** Журнал лежит в папке приложения и читается по пути, URI у него нет. */
    val uri: Uri? = null

    val path: String?
        get() = file.absolutePath

    val fileName: String
        get() = file.name

    private val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    init {
        val dir = File(context.filesDir, DIR).apply { if (!exists()) mkdirs() }
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
        file = File(dir, "journal-$stamp.html")
        // старые журналы убираем, оставляя последние
        dir.listFiles()?.filter { it.name.startsWith("journal-") }?.sortedBy { it.name }
            ?.dropLast(KEEP - 1)?.forEach { runCatching { it.delete() } }
        runCatching { file.writeText("<meta charset=\"utf-8\"><pre>\n") }
        current = this
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        val level = when (priority) {
            Log.VERBOSE -> "V"
            Log.DEBUG -> "D"
            Log.INFO -> "I"
            Log.WARN -> "W"
            Log.ERROR -> "E"
            else -> "A"
        }
        val line = buildString {
            append(synchronized(time) { time.format(Date()) }).append(' ').append(level).append(' ')
            if (!tag.isNullOrEmpty()) append(tag).append(": ")
            append(message).append('\n')
        }
        synchronized(this) {
            runCatching { file.appendText(escape(line)) }
        }
    }

    private fun escape(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        private const val DIR = "journal"
        private const val KEEP = 5

        /** Журнал, посаженный в Timber в этом запуске; null — журнала нет. */
        @Volatile
        var current: FileLoggingTree? = null
            private set
    }
}
