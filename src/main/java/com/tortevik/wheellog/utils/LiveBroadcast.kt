package com.tortevik.wheellog.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Живая трансляция: точка, имя сессии и тело пачки для POST /api/v1/live/points/.
 *
 * Тело: {"session": имя, "final": последняя пачка, "points": [{"lat", "lon", "speed", "accuracy", "time"}]}.
 */
object LiveBroadcast {

    /** Точка трансляции: градусы, скорость в км/ч, точность в метрах, время в epoch ms. */
    data class Point(
        val lat: Double,
        val lon: Double,
        val speedKmh: Double,
        val accuracyM: Float,
        val timeMs: Long,
    )

    /**
     * Имя сессии из MAC колеса и начала записи (UTC): "AABBCCDDEEFF-20260603T120000Z".
     * Без MAC — "phone-…".
     */
    fun sessionName(mac: String, startedAtMs: Long): String {
        /**
         * Separators are dropped: "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF". A string of only
         * separators also gives "phone".
         */
        val wheel = mac.filter { it.isLetterOrDigit() }.uppercase(Locale.US).ifEmpty { "phone" }
        /**
         * A new formatter is made on each call because SimpleDateFormat is not thread-safe. UTC
         * makes the name independent of the device zone.
         */
        val at = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(startedAtMs))
        return "$wheel-$at"
    }

    /** Тело одной пачки; [final] — запись закончилась, сессия закрывается. */
    fun body(session: String, points: List<Point>, final: Boolean): JSONObject {
        val array = JSONArray()
        for (p in points) {
            array.put(
                JSONObject()
                    .put("lat", p.lat)
                    .put("lon", p.lon)
                    .put("speed", p.speedKmh)
                    .put("accuracy", p.accuracyM.toDouble())
                    .put("time", p.timeMs)
            )
        }
        return JSONObject()
            .put("session", session)
            .put("final", final)
            .put("points", array)
    }
}
