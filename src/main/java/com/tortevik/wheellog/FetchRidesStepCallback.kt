package com.tortevik.wheellog

import android.net.Uri
import com.tortevik.wheellog.utils.RideHistory
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import timber.log.Timber

// Ответ очередной страницы. Следующую просим, пока сервер отдаёт ссылку next;
// maxRidePages ограничивает число запрашиваемых страниц.
internal class FetchRidesStepCallback(
    private val api: EucLogApi,
    private val result: (rides: List<RideHistory.Ride>?, message: String) -> Unit,
    private val collected: ArrayList<RideHistory.Ride>,
    private val page: Int,
    // с какого момента запрашивалась история
    private val since: String?,
) : Callback {
    /**
     * The callback gets null rides, so callers can tell a failure apart from an empty history.
     */
    override fun onFailure(call: Call, e: IOException) {
        // Сбой сети в noteAuth не передаём.
        api.lastError = e.message
        result(null, e.message ?: "Нет связи с сервером")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string() ?: ""
            // Recorded before the success check so auth errors such as 401 are noted even on
            // failure.
            api.noteAuth(it.code)
            if (!it.isSuccessful) {
                api.lastError = "HTTP ${it.code}"
                result(null, "HTTP ${it.code}")
                return
            }
            val parsed = RideHistory.parsePage(body)
            // Pages accumulate into the shared list passed along each recursive step.
            collected.addAll(parsed.rides)

            val next = parsed.next
                ?.let { Uri.parse(it).let { u -> (u.encodedPath ?: "") + (u.encodedQuery?.let { q -> "?$q" } ?: "") } }
                ?.takeIf { it.isNotEmpty() }

            // Recursion stops once page reaches maxRidePages even if more pages exist.
            if (next != null && page < api.maxRidePages) {
                EucLogApi.fetchRidesStep(api, result, collected, since, next, page + 1)
                return
            }
            if (next != null) {
                Timber.w("EucLog: история обрезана на $page страницах")
            }

            // Ничего не собрали — показываем кэш.
            if (collected.isEmpty()) {
                // An empty result leaves the stored cache untouched instead of overwriting it with
                // nothing.
                result(api.cachedRides, "")
                return
            }

            // Полная загрузка (без since и хвоста) — берём список как есть.
            // Обычное обновление накладывает свежие поверх кэша, чтобы поездки
            // дальше страницы не пропадали.
            val merged = if (since.isNullOrEmpty() && next == null) collected
                         else RideHistory.merge(api.cachedRides, collected)
            // The merged list replaces the cached JSON, so the next call merges against it.
            api.appConfig.euclogRides = RideHistory.toJson(merged)
            result(merged, "")
        }
    }
}
