package com.tortevik.wheellog

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

// Результат отправки пачки точек трансляции приходит в колбэк.
internal class SendLivePointsCallback(
    // ok, code — код ответа сервера (0, если не дошли), url — поле url из ответа
    private val result: (ok: Boolean, code: Int, url: String?) -> Unit,
    private val api: EucLogApi,
) : Callback {
    /**
     * Code 0 signals that no HTTP response arrived at all.
     */
    override fun onFailure(call: Call, e: IOException) {
        Timber.d("Трансляция: пачка не ушла — %s", e.message)
        result(false, 0, null)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string() ?: ""
            // Auth status is noted for every reply, successful or not.
            api.noteAuth(it.code)
            if (!it.isSuccessful) {
                Timber.d("Трансляция: сервер ответил %d", it.code)
                result(false, it.code, null)
                return
            }
            // An absent, empty or unparseable url gives null while ok stays true.
            val url = runCatching { JSONObject(body).optString("url") }.getOrNull()
                ?.takeIf { k -> k.isNotEmpty() }
            result(true, it.code, url)
        }
    }
}
