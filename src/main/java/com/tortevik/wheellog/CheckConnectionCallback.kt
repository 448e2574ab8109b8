/*
 * Reports whether a server connectivity request reached a compatible server, as one result call
 * with a success flag and a user-facing message.
 */
package com.tortevik.wheellog

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

/** Проверка связи с сервером. */
internal class CheckConnectionCallback(
    private val result: (ok: Boolean, message: String) -> Unit,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Timber.w(e, "EucLog: сервер недоступен")
        // Uses a fixed text when the exception carries no message.
        result(false, e.message ?: "Сервер недоступен")
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string() ?: ""
            if (!it.isSuccessful) {
                result(false, "HTTP ${it.code}")
                return
            }
            // Проверяем, что ответил именно наш сервер, а не чужой.
            val ours = runCatching { JSONObject(body).optInt("filter_version", -1) }.getOrDefault(-1)
            // Non-JSON bodies and a missing filter_version both give -1 and fail; any value of 0
            // or more, e.g. {"filter_version": 3}, passes.
            if (ours < 0) result(false, "Это не сервер Odoline")
            else result(true, "Сервер на связи")
        }
    }
}
