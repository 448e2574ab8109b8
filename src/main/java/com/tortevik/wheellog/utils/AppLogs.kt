package com.tortevik.wheellog.utils

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Журналы падений: запись в папку приложения, захват на отправку и возврат в очередь.
 */
object AppLogs {
    const val KEEP = 20                     // сколько логов падений хранить
    private const val CRASH = "crash-"        // префикс имени файла лога
    private const val SENDING = ".sending"   // суффикс захваченного на отправку лога
    const val TAIL_LIMIT = 2 * 1024 * 1024   // предельный размер отправляемого журнала

    fun dir(context: Context): File =
        File(context.filesDir, "applogs").apply { if (!exists()) mkdirs() }

    /** Пишет лог падения в новый файл; при ошибке возвращает null. */
    fun save(dir: File, text: String, at: Long = System.currentTimeMillis()): File? = runCatching {
        if (!dir.exists()) dir.mkdirs()
        val stamp = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date(at))
        var file = File(dir, "$CRASH$stamp.txt"); var i = 1   // одинаковое время — добавляем номер
        // When several crashes share the same second, a counter is added to the name, such as "-1"
        // and then "-2", so no file is overwritten.
        while (file.exists()) { file = File(dir, "$CRASH${stamp}-${i++}.txt") }
        file.writeText(text)
        tidy(dir)
        file
    }.getOrNull()

    /** Логи, ожидающие отправки, по имени (то есть по времени). */
    fun pending(dir: File): List<File> =
        dir.listFiles()?.filter { it.isFile && it.name.endsWith(".txt") }?.sortedBy { it.name }.orEmpty()

    /** Захватывает ожидающие логи на отправку переименованием в *.sending; возвращает захваченные. */
    fun claim(dir: File): List<File> = pending(dir).mapNotNull { file ->
        val claimed = File(dir, file.name + SENDING)
        // If the rename fails, the file is left out of the result and stays pending, so it is
        // never sent twice within one claim.
        if (file.renameTo(claimed)) claimed else null
    }

    /** Отправлено — удалить. */
    fun done(files: List<File>) {
        files.forEach { runCatching { it.delete() } }
    }

    /** Не отправлено — вернуть в очередь. */
    fun unclaim(files: List<File>) {
        files.forEach { runCatching { it.renameTo(File(it.parentFile, it.name.removeSuffix(SENDING))) } }
    }

    /** Возвращает в очередь логи, застрявшие в *.sending; возвращает их число. */
    fun recover(dir: File): Int {
        // These files were claimed but never marked done or unclaimed, for example because the
        // process died mid-send.
        val stuck = dir.listFiles()?.filter { it.isFile && it.name.endsWith(SENDING) }.orEmpty()
        unclaim(stuck)
        return stuck.size
    }

    /** Склеивает захваченные логи в одно тело для отправки. */
    fun blob(files: List<File>): ByteArray = buildString {
        files.forEach { file ->
            if (isNotEmpty()) append("\n\n")
            // The header shows the original name without the claim suffix.
            append("=== ").append(file.name.removeSuffix(SENDING)).append(" ===\n")
            append(runCatching { file.readText() }.getOrDefault("(не прочиталось)"))
        }
    }.toByteArray()

    /** Краткая подпись к падению: строка после «поток:», иначе первая содержательная строка. */
    fun note(text: String): String {
        val lines = text.lineSequence()
            .map { it.trim() }
            .filterNot { it.isBlank() || it.isSeparator() }
        // The sequence is walked again for the fallback. If "поток:" is the last line, the first
        // meaningful line is used instead.
        val stack = lines
            .dropWhile { !it.startsWith("поток:") }
            .drop(1)
            .firstOrNull()
            ?: lines.firstOrNull()
            ?: "падение"
        return stack.take(300)
    }

    /**
     * This skips the "=== name ===" headers that blob inserts.
     */
    private fun String.isSeparator() = startsWith("===") && endsWith("===")

    /** Оставляет последние [limit] байт, предваряя их пометкой о срезанном начале. */
    fun tail(bytes: ByteArray, limit: Int = TAIL_LIMIT): ByteArray {
        if (bytes.size <= limit) return bytes
        val note =
            ("(начало журнала срезано: было ${bytes.size} байт, отправлены последние $limit)\n")
                .toByteArray()
        // The result is the note's length longer than limit. A 3 MB input with the default keeps
        // its last 2 MB.
        return note + bytes.copyOfRange(bytes.size - limit, bytes.size)
    }

    /** Хранит не больше [KEEP] логов, удаляя самые старые. */
    private fun tidy(dir: File) {
        // Claimed *.sending files are not counted, so they are never pruned here.
        val all: List<File> = pending(dir)
        if (all.size <= KEEP) return
        // The list is sorted by name, so the oldest files are deleted first.
        all.take(all.size - KEEP).forEach { runCatching { it.delete() } }
    }
}
