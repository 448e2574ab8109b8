package com.tortevik.wheellog.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * История поездок аккаунта (GET /api/v1/tracks/): разбор страниц сервера, слияние с кэшем,
 * кэш в JSON и время в ISO-8601.
 *
 * Страница сервера: {"results": [поездка, ...], "next": абсолютная ссылка или null}.
 * Поездка: {"id": число, "ride_start": ISO-время, ...}; прочие поля хранятся как пришли.
 */
object RideHistory {

    /**
     * Одна поездка. [date] — начало поездки (epoch ms, 0 — неизвестно), по нему сортируют;
     * [raw] — объект поездки как его прислал сервер, он же уходит в кэш.
     */
    data class Ride(val id: Long, val date: Long, val raw: String)

    /**
     * Страница истории. [next] — ссылка сервера на следующую страницу как есть.
     */
    data class Page(val rides: List<Ride>, val next: String? = null)

    /** Разбор страницы сервера или кэша; непонятное тело — пустая страница. */
    fun parsePage(body: String): Page = runCatching {
        val page = JSONObject(body)
        val results = page.optJSONArray("results") ?: JSONArray()
        /**
         * Non-object entries are dropped. A ride without an id gets -1, and merge then keys it by
         * its start.
         */
        val rides = (0 until results.length()).mapNotNull { i ->
            val o = results.optJSONObject(i) ?: return@mapNotNull null
            Ride(
                id = o.optLong("id", -1L),
                date = o.optString("ride_start").takeIf { it.isNotEmpty() }?.let(::millisOf) ?: 0L,
                raw = o.toString(),
            )
        }
        /**
         * Both JSON null and an empty string mean there is no next page; optString alone would
         * turn null into the text "null".
         */
        val next = if (page.isNull("next")) null else page.optString("next").takeIf { it.isNotEmpty() }
        Page(rides, next)
    }.getOrDefault(Page(emptyList()))

    /**
     * Свежие поездки поверх кэша: одна и та же поездка (по id, без id — по началу) берётся
     * из [fresh]. Итог от новых к старым.
     */
    fun merge(cached: List<Ride>, fresh: List<Ride>): List<Ride> {
        val byKey = LinkedHashMap<String, Ride>()
        // fresh comes after cached, so its ride replaces the cached ride with the same key while
        // the key keeps its first position.
        for (ride in cached + fresh) byKey[keyOf(ride)] = ride
        // The sort is stable, so rides with the same start keep their insertion order.
        return byKey.values.sortedByDescending { it.date }
    }

    /**
     * Rides without an id that share a start time collapse into one.
     */
    private fun keyOf(ride: Ride) = if (ride.id >= 0) "id:${ride.id}" else "at:${ride.date}"

    /** Кэш поездок в виде страницы сервера без продолжения; [parsePage] читает его обратно. */
    fun toJson(rides: List<Ride>): String {
        val results = JSONArray()
        // A raw string that no longer parses is written as an empty object, so the list keeps its
        // length.
        rides.forEach { results.put(runCatching { JSONObject(it.raw) }.getOrElse { JSONObject() }) }
        return JSONObject().put("results", results).put("next", JSONObject.NULL).toString()
    }

    /** Время в ISO-8601 UTC до секунд, как его ждёт параметр since=: 2026-06-03T12:00:00Z. */
    fun iso(epochMs: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(epochMs))

    private val ISO = Regex(
        """^(\d{4})-(\d{2})-(\d{2})(?:[T ](\d{2}):(\d{2})(?::(\d{2})(?:\.(\d+))?)?)?\s*(Z|[+-]\d{2}(?::?\d{2})?)?$"""
    )

    /**
     * Время ISO-8601 в epoch ms: дата, дата со временем, с долями секунды и смещением
     * (Z, +07:00, +0700, +07). Без смещения — UTC. null, если текст не разобрать.
     */
    fun millisOf(text: String): Long? {
        val m = ISO.matchEntire(text.trim()) ?: return null
        val g = m.groupValues
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).apply {
            clear()
            // Because the calendar is strict, a date like 2026-02-30 makes timeInMillis throw, and
            // the result is null.
            isLenient = false
            set(g[1].toInt(), g[2].toInt() - 1, g[3].toInt(),
                g[4].ifEmpty { "0" }.toInt(), g[5].ifEmpty { "0" }.toInt(), g[6].ifEmpty { "0" }.toInt())
        }
        val base = runCatching { calendar.timeInMillis }.getOrNull() ?: return null
        // The fraction is cut to milliseconds: ".5" gives 500 and ".123456" gives 123.
        val millis = g[7].take(3).padEnd(3, '0').takeIf { g[7].isNotEmpty() }?.toLong() ?: 0L
        val zone = g[8]
        val offsetMs = if (zone.isEmpty() || zone == "Z") 0L else {
            val digits = zone.substring(1).replace(":", "")
            // Example: "+0530" is 5 h 30 min, or 19 800 000 ms; "+07" is 7 h with 0 min.
            val hours = digits.take(2).toLong()
            val minutes = digits.drop(2).ifEmpty { "0" }.toLong()
            (if (zone[0] == '-') -1 else 1) * (hours * 60 + minutes) * 60_000L
        }
        // The offset is subtracted to reach UTC: 12:00+07:00 becomes 05:00Z.
        return base + millis - offsetMs
    }
}
