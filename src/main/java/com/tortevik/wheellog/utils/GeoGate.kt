package com.tortevik.wheellog.utils

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Геофильтр точек GPS: его пороги ([Config]), точка ([Fix]) и наборы порогов, которые
 * предлагает экран настроек.
 */
object GeoGate {

    /** Наборы порогов экрана настроек; у "custom" пороги свои, из ползунков. */
    private val PRESETS = setOf("high", "normal", "eco", "custom")

    /**
     * Пороги фильтра. Расстояния в метрах, скорости в м/с, время в секундах.
     * @param maxAccuracyM точка хуже этой точности отбрасывается
     * @param minStepM шаг короче этого не двигает трек
     * @param maxStepM шаг длиннее этого считается прыжком
     * @param maxSpeedMps скорость выше этой считается прыжком
     * @param maxAccelMps2 ускорение выше этого считается прыжком
     * @param accuracySlack во сколько раз точность может ухудшиться против соседних точек
     * @param rejectsToLose столько отказов подряд — сигнал потерян
     * @param gapToLoseS столько секунд без точек — сигнал потерян
     * @param fixesToRecover столько хороших точек подряд — сигнал вернулся
     * @param odoMismatchM расхождение с пробегом колеса, после которого верим колесу
     * @param frozenSpeedMps ниже этой скорости точка считается стоянием на месте
     */
    data class Config(
        val maxAccuracyM: Float = 25f,
        val minStepM: Float = 2f,
        val maxStepM: Double = 1000.0,
        val maxSpeedMps: Float = 100f / 3.6f,
        val maxAccelMps2: Float = 8f,
        val accuracySlack: Float = 1.5f,
        val rejectsToLose: Int = 5,
        val gapToLoseS: Double = 30.0,
        val fixesToRecover: Int = 3,
        val odoMismatchM: Double = 50.0,
        val frozenSpeedMps: Float = 0.5f,
    )

    /**
     * Точка GPS: координаты в градусах, точность в метрах, скорость в м/с, время в мс;
     * [hasSpeed] — приёмник сообщил скорость.
     */
    data class Fix(
        val lat: Double,
        val lon: Double,
        val accuracyM: Float,
        val speedMps: Float,
        val timeMs: Long,
        val hasSpeed: Boolean,
    ) {
        /** Расстояние по дуге большого круга (гаверсинус), в метрах. */
        fun distanceTo(other: Fix): Double {
            // Example: a step of 0.001° in latitude alone gives about 111 m.
            val dLat = Math.toRadians(other.lat - lat)
            val dLon = Math.toRadians(other.lon - lon)
            val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * sin(dLon / 2) * sin(dLon / 2)
            // min(1.0, …) keeps rounding error from pushing asin past its domain for
            // near-antipodal points.
            return 2 * EARTH_RADIUS_M * asin(min(1.0, sqrt(a)))
        }
    }

    /** Средний радиус Земли, м. */
    private const val EARTH_RADIUS_M = 6_371_000.0

    /** Набор порогов из тех, что предлагает экран настроек. */
    fun isKnownPreset(preset: String): Boolean = preset in PRESETS
}
