package com.tortevik.wheellog.utils

/**
 * Следит, пишется ли маршрут, и один раз предупреждает, если запись не идёт.
 * Время движения считается по скорости, а не по отсчётам геопровайдера.
 *
 * Класс не зависит от Android: всё нужное передаёт вызывающий.
 */
class RouteWatch {

    /** BLOCKED — запись координат включена, но доступ запрещён системой. */
    enum class State { OFF, DENIED, BLOCKED, NONE, REJECTED, LOST, REVOKED, WRITING }

    data class Signal(val state: State, val warn: Boolean)

    /**
     * null means no tick has been seen since construction or reset().
     */
    private var lastTickMs: Long? = null
    private var movingMs: Long = 0
    private var warned = false

    fun reset() { lastTickMs = null; movingMs = 0; warned = false }

    fun update(
        nowMs: Long,
        speedKmh: Double,
        locationLogged: Boolean,
        permitted: Boolean,
        routePoints: Int,
        blind: Boolean,
        systemBlocked: Boolean = false,
        receiverSilent: Boolean = true,
    ): Signal {
        val prev = lastTickMs
        lastTickMs = nowMs
        // The first tick after construction or reset() only sets the baseline. A gap is credited
        // only when the current speed is at least MOVING_KMH, so two ticks 12 s apart at 20 km/h
        // add 5 000 ms, and a clock that steps backwards adds 0.
        if (prev != null && speedKmh >= MOVING_KMH) {
            // Большой промежуток между тиками не считается движением: берём не больше MAX_GAP_MS.
            movingMs += (nowMs - prev).coerceIn(0, MAX_GAP_MS)
        }
        val state = when {
            // When location logging is off, systemBlocked, routePoints and blind are ignored, and
            // the result is only OFF or DENIED.
            !locationLogged -> if (permitted) State.OFF else State.DENIED
            // Проверяем раньше permitted.
            systemBlocked -> State.BLOCKED
            !permitted -> State.REVOKED
            // This branch is reached only with permission, so a route with no points is never
            // reported as LOST.
            routePoints == 0 ->
                // Точек нет: приёмник молчал — NONE, иначе отсчёты были, но не приняты — REJECTED.
                if (receiverSilent) State.NONE else State.REJECTED
            blind -> State.LOST
            else -> State.WRITING
        }
        // Предупреждаем один раз: при REVOKED и BLOCKED сразу, при NONE, REJECTED и DENIED —
        // после WARN_AFTER_MS движения.
        val warn = !warned && (
            state == State.REVOKED || state == State.BLOCKED ||
            (movingMs >= WARN_AFTER_MS &&
                (state == State.NONE || state == State.REJECTED || state == State.DENIED)))
        // Once set, warned stays true until reset(), so each state can trigger the warning at most
        // once per session, and then only one of them does.
        if (warn) warned = true
        return Signal(state, warn)
    }

    /**
     * Integer division truncates, so 1 999 ms reads as 1 s.
     */
    val movingSeconds: Long
        get() = movingMs / 1000

    companion object {
        const val MAX_GAP_MS = 5_000L
        const val MOVING_KMH = 3.0
        /**
         * Two minutes of counted movement, which is at least 24 ticks when each adds the full
         * MAX_GAP_MS.
         */
        const val WARN_AFTER_MS = 2 * 60_000L

        fun record(at: String, state: State, movingS: Long, fixesSeen: Int, points: Int): String =
            "$at APP-120: маршрута нет, состояние $state, движение $movingS с, " +
                "отсчётов пришло $fixesSeen, принято $points"
    }
}
