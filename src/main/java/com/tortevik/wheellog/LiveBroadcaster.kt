/*
 * Buffers points and sends them in batches through api.sendLivePoints while a session name is set.
 * start must run first: it sets the session only when euclogBroadcast is on and the api reports a
 * login. offer appends to the buffer and triggers a flush at 200 points or 12 seconds since the
 * last send. stop flushes once with final set and then clears the session. The buffer is guarded
 * by its own lock, while sending and unauthorized are plain flags, with sending cleared in the
 * send callback.
 */
package com.tortevik.wheellog

import android.os.SystemClock
import com.tortevik.wheellog.utils.LiveBroadcast
import timber.log.Timber

/**
 * Transmits GPS points to the Euclog service in batches while a
 * broadcast session is running.
 */
class LiveBroadcaster(private val appConfig: AppConfig, private val api: EucLogApi = EucLogApi.instance) {
    private val buffer = ArrayList<LiveBroadcast.Point>()
    private var session: String = ""
    private var lastSentAt = 0L
    private var sending = false
    private var unauthorized = false

    val isRunning: Boolean
        get() = session.isNotEmpty()

    /** A recording has started. */
    fun start(mac: String, startedAtMs: Long) {
        if (!appConfig.euclogBroadcast || !api.isLoggedIn()) return
        session = LiveBroadcast.sessionName(mac, startedAtMs)
        synchronized(buffer) { buffer.clear() }
        lastSentAt = SystemClock.elapsedRealtime()
        unauthorized = false
        Timber.i("Трансляция: начата, сессия %s", session)
    }

    /** New GPS point; sends a batch once it is full or the interval has passed. */
    fun offer(point: LiveBroadcast.Point) {
        if (!isRunning || unauthorized) return
        val flush = synchronized(buffer) {
            buffer.add(point)
            buffer.size >= BATCH_SIZE || SystemClock.elapsedRealtime() - lastSentAt >= FLUSH_INTERVAL_MS
        }
        if (flush) flush(false)
    }

    /** Recording has stopped. */
    fun stop() {
        if (!isRunning) return
        flush(true)
        session = ""
        Timber.i("Трансляция: закончена")
    }

    private fun flush(final: Boolean) {
        // A non-final flush is skipped while a send is in flight, but the final one still goes
        // out, even with an empty batch, so a body with final set is always sent on stop.
        if (unauthorized || (sending && !final)) return
        val batch: List<LiveBroadcast.Point>
        synchronized(buffer) {
            if (buffer.isEmpty() && !final) return
            // At most BATCH_SIZE points leave per send; for example, 250 buffered points give a
            // batch of 200 and leave 50 for the next flush.
            batch = ArrayList(buffer.take(BATCH_SIZE))
            buffer.subList(0, batch.size).clear()
        }
        val sessionName = session
        if (sessionName.isEmpty()) return
        sending = true
        lastSentAt = SystemClock.elapsedRealtime()
        api.sendLivePoints(LiveBroadcast.body(sessionName, batch, final)) { ok, code, url ->
            sending = false
            when {
                ok -> {
                    if (url != null) appConfig.euclogLiveUrl = url
                    Timber.d("Трансляция: пачка из %d точек принята", batch.size)
                }
                code == 401 -> {
                    // Token rejected: stay silent until the next start.
                    unauthorized = true
                    Timber.w("Трансляция: сервер не принял токен, замолкаю до входа")
                }
                else -> Timber.d("Трансляция: пачка из %d точек потеряна, код %d", batch.size, code)
            }
        }
    }

    private companion object {
        const val BATCH_SIZE = 200
        const val FLUSH_INTERVAL_MS = 12_000L
    }
}
