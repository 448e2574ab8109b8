package com.tortevik.wheellog.utils

/**
 * Exit helpers: confirmation is asked only while recording, and the log line records recording and
 * connection state at exit.
 */
object AppExit {
    /** Подтверждение выхода нужно только при идущей записи. */
    fun needsConfirm(recording: Boolean): Boolean = recording

    /** Строка для журнала о выходе по кнопке: состояние записи и связи. */
    fun text(at: String, wasRecording: Boolean, wasConnected: Boolean): String =
        "$at APP-123: выход по кнопке, запись ${if (wasRecording) "шла и остановлена" else "не шла"}, связь ${if (wasConnected) "была и отпущена" else "не была установлена"}"
}
