package com.tortevik.wheellog.utils

import com.tortevik.wheellog.EucLogApi

/**
 * Чистый расчёт «хватит ли заряда». Без Android и сети — одни числа на вход, одно решение.
 */
object RangeEstimate {

    /** Доля оставшегося пробега, в которую нужный путь должен уложиться, чтобы ответ был SURE. */
    const val COMFORT_SHARE = 0.7

    /** Имя места, которое считается домом (регистр не важен). */
    private const val HOME_NAME = "Дом"

    /** Коэффициент извилистости пути, когда таблицы крюка нет. */
    const val UNKNOWN_WINDING = 1.5

    /**
     * Оценка по напряжению: к текущему напряжению добавляется просадка ohm·I, запас над [Basis.emptyV]
     * переводится в Wh через [Basis.whVLo], а Wh — в километры через [Basis.whKmHi].
     * Нужный путь — прямая [straightM], умноженная на [winding].
     */
    fun reach(basis: Basis, winding: Double, voltage: Double, current: Double, straightM: Double): Answer {
        // Sag under load is added back: with ohm 0.1 and current 20 A, 80.0 V reads as 82.0 V at
        // rest. A null ohm means no correction.
        val restV = voltage + (basis.ohm ?: 0.0) * current
        // Voltage at or below emptyV clamps to zero, so kmLeft is never negative.
        val aboveEmpty = (restV - basis.emptyV).coerceAtLeast(0.0)
        val whLeft = basis.whVLo * aboveEmpty
        // A zero whKmHi gives zero range instead of a division by zero, which makes the verdict NO
        // for any nonzero path.
        val kmLeft = if (basis.whKmHi == 0.0) 0.0 else whLeft / basis.whKmHi
        val needKm = straightM / 1000 * winding
        val verdict = when {
            // SURE only if the path fits in 70% of the range: with 10 km left, 7 km is SURE and 9
            // km is TIGHT.
            needKm <= COMFORT_SHARE * kmLeft -> Verdict.SURE
            needKm <= kmLeft -> Verdict.TIGHT
            else -> Verdict.NO
        }
        // Every figure is rounded to one decimal, but spareKm is taken from the unrounded values.
        // The winding factor is passed through unrounded.
        return Answer(verdict, round1(kmLeft), round1(needKm), round1(kmLeft - needKm), round1(restV),
            round1(restV - voltage), winding, basis.rides)
    }

    data class Basis(val cells: Int, val emptyV: Double, val whKm: Double, val whKmHi: Double,
                     val whV: Double, val whVLo: Double, val ohm: Double?, val rides: Int)

    /**
     * Скользящее среднее напряжения и тока за окно [windowMs].
     */
    class Smoother(private val windowMs: Long = WINDOW_MS) {
        private companion object { const val WINDOW_MS = 10_000L }
        private data class Sample(val atMs: Long, val voltage: Double, val current: Double)
        private val samples = ArrayDeque<Sample>()

        fun push(atMs: Long, voltage: Double, current: Double) {
            /**
             * Zero or negative voltage readings are dropped so they cannot pull the average down.
             */
            if (voltage <= 0.0) return
            samples.addLast(Sample(atMs, voltage, current))
            /**
             * Samples are evicted relative to the newest timestamp, so a sample exactly windowMs
             * old stays in the window.
             */
            while (samples.isNotEmpty() && atMs - samples.first().atMs > windowMs) samples.removeFirst()
        }

        /** (среднее напряжение, средний ток) за окно или null, если ещё ничего не пришло. */
        fun average(): Pair<Double, Double>? {
            if (samples.isEmpty()) return null
            // This is a plain, unweighted mean over the stored samples, however unevenly they
            // arrived.
            return samples.sumOf { it.voltage } / samples.size to (samples.sumOf { it.current } / samples.size)
        }

        fun clear() {
            samples.clear()
        }
    }

    /** SURE — хватит с запасом, TIGHT — впритык, NO — не хватит. */
    enum class Verdict { SURE, TIGHT, NO }

    data class Answer(val verdict: Verdict, val kmLeft: Double, val needKm: Double,
                      val spareKm: Double, val restV: Double, val sagV: Double,
                      val winding: Double, val rides: Int)

    /** [factorHi] — во сколько раз путь длиннее прямой на расстоянии до [straightKm]. */
    data class Winding(val straightKm: Double, val factorHi: Double, val segments: Int)

    /**
     * Коэффициент для ближайшей строки таблицы, чья прямая не короче нужной;
     * если такой нет — самый большой коэффициент в таблице.
     */
    fun windingFor(table: List<Winding>, straightM: Double): Double {
        /**
         * An empty table falls back to UNKNOWN_WINDING.
         */
        if (table.isEmpty()) return UNKNOWN_WINDING
        val km = straightM / 1000
        /**
         * For 3 km with rows at 2, 5 and 8 km, the 5 km row is used. Beyond the longest row, the
         * largest factor is used.
         */
        return table.filter { it.straightKm >= km }.minByOrNull { it.straightKm }?.factorHi
            ?: table.maxOf { it.factorHi }
    }

    fun distanceM(fromLat: Double, fromLon: Double, toLat: Double, toLon: Double): Double =
        com.tortevik.wheellog.utils.GeoGate.Fix(fromLat, fromLon, 0f, 0f, 0L, false)
            .distanceTo(com.tortevik.wheellog.utils.GeoGate.Fix(toLat, toLon, 0f, 0f, 0L, false))

    fun isAt(place: com.tortevik.wheellog.EucLogApi.RemotePlace, lat: Double, lon: Double): Boolean =
        distanceM(lat, lon, place.lat, place.lon) <= place.radiusM

    /** Ближайшее место, не обязательно то, где уже находимся. */
    fun nearest(places: List<com.tortevik.wheellog.EucLogApi.RemotePlace>, lat: Double, lon: Double) =
        places.minByOrNull { distanceM(lat, lon, it.lat, it.lon) }

    /** Место с именем дома, а если его нет — ближайшее. */
    fun destination(places: List<com.tortevik.wheellog.EucLogApi.RemotePlace>, lat: Double, lon: Double) =
        places.firstOrNull { it.name.trim().equals(HOME_NAME, ignoreCase = true) } ?: nearest(places, lat, lon)

    /**
     * Math.rint rounds halves to even, so 0.25 becomes 0.2.
     */
    private fun round1(value: Double) = Math.rint(value * 10.0) / 10.0
}
