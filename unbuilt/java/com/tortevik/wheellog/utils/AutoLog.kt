package com.tortevik.wheellog.utils

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.AppLogUploadWorker
import com.tortevik.wheellog.LoggingService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * Сам начинает запись, когда колесо подключено, а запись ещё не идёт.
 *
 * Что считает поводом для старта:
 *
 * - уже ехали, приложение ушло в фон [rideWasActive] — продолжаем;
 * - авто-запись включена и порог [AppConfig.startAutoLoggingWhenIsMovingMore] равен 0 —
 *   стартуем при подключении;
 * - авто-запись включена и скорость перешла порог — стартуем.
 */
object AutoLog {

    enum class Reason { CONNECTED, MOVING, RESUMED }

    /** Не чаще одного старта за этот интервал (мс). */
    private const val COOLDOWN_MS = 3_000L
    /**
     * Zero means no start has happened yet; elapsedRealtime is far past 3000 ms soon after boot,
     * so the first start passes the cooldown.
     */
    private var lastStartAt = 0L

    /**
     * Чистое решение — без контекста. `null` — не стартуем.
     */
    fun decide(
        autoLog: Boolean,
        recording: Boolean,
        connected: Boolean,
        thresholdKmh: Float,
        speedKmh: Double,
        rideWasActive: Boolean,
        exited: Boolean = false,
    ): Reason? = when {
        // пользователь вышел сам — не стартуем
        exited -> null
        // уже пишем — ничего не делаем
        recording -> null
        // нет колеса — писать нечего
        !connected -> null
        // ехали, ушли в фон — продолжаем
        rideWasActive -> Reason.RESUMED
        // авто-запись выключена — сами не стартуем
        !autoLog -> null
        // порог 0 — старт при подключении
        thresholdKmh == 0f -> Reason.CONNECTED
        // Strictly greater: at exactly the threshold speed nothing starts. A negative threshold
        // starts at any non-negative speed.
        speedKmh > thresholdKmh -> Reason.MOVING
        else -> null
    }

    /**
     * Call on every connection or speed update; it returns quietly when decide() gives null or the
     * cooldown blocks.
     */
    fun consider(context: Context, appConfig: AppConfig, connected: Boolean, speedKmh: Double) {
        val reason = decide(
            autoLog = appConfig.autoLog,
            recording = LoggingService.isInstanceCreated(),
            connected = connected,
            thresholdKmh = appConfig.startAutoLoggingWhenIsMovingMore,
            speedKmh = speedKmh,
            rideWasActive = appConfig.rideWasActive,
            exited = appConfig.exitedByUser,
        ) ?: return

        val now = SystemClock.elapsedRealtime()
        // The cooldown check runs only after decide() returns a reason, so a refused start still
        // counts: after a failure, further attempts within 3 s are skipped.
        if (now - lastStartAt < COOLDOWN_MS) return
        lastStartAt = now
        Timber.i("APP-87: запись начинается сама, причина %s", reason)

        // startForegroundService can throw when the app is in the background; the failure is
        // logged and saved instead of crashing the caller.
        runCatching {
            ContextCompat.startForegroundService(
                context.applicationContext,
                Intent(context.applicationContext, LoggingService::class.java),
            )
        }.onFailure {
            Timber.w(it, "APP-102: служба записи не поднялась из фона")
            // сохраняем отказ на диск и ставим его на отправку
            noteRefusal(context.applicationContext, it)
        }
    }

    /**
     * Сохраняет сведения об отказе запуска службы в лог приложения
     * и ставит его в очередь на отправку.
     */
    private fun noteRefusal(context: Context, beda: Throwable) {
        // The local date and time in the US locale, so the digits stay ASCII whatever the device
        // language.
        val when_ = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val opStart = StartRefusal.op(context)
        val bgLoc = PermissionsUtil.hasBackgroundLocation(context)
        val batt = StartRefusal.batteryFree(context)
        val importance = PermissionsUtil.processImportance()
        // класс исключения и его сообщение
        val detail = "${beda::class.java.simpleName}: ${beda.message ?: ""}"
        val dump = StartRefusal.text(
            dtime = when_,
            opStart = opStart,
            bgLoc = bgLoc,
            batt = batt,
            importance = importance,
            service = 0,
            detail = detail,
            "не поднялась из фона",
        )
        // The dump goes to disk first, so the upload worker finds it when it runs.
        AppLogs.save(AppLogs.dir(context), dump)
        AppLogUploadWorker.enqueueCrashes(context)
    }
}
