/*
 * Converts an update-check reply into an EucLogApi.UpdateStatus: network errors, HTTP errors and
 * unusable bodies become Failed with a message, and a parsed release description that carries a
 * sha256 goes to api.compare, whose status is passed on.
 */
package com.tortevik.wheellog

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import timber.log.Timber

internal class CheckUpdateCallback(
    private val result: (status: EucLogApi.UpdateStatus) -> Unit,
    private val api: EucLogApi,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        Timber.w(e, "EucLog: обновление не проверить")
        result(EucLogApi.UpdateStatus.Failed(e.message ?: "Сервер недоступен"))
    }

    override fun onResponse(call: Call, response: Response) {
        response.use {
            val body = it.body?.string() ?: ""
            if (!it.isSuccessful) {
                // Текст ошибки сервер может отдать в поле error.
                val err = runCatching { JSONObject(body).optString("error") }.getOrNull()
                    .orEmpty().ifEmpty { "HTTP ${it.code}" }
                result(EucLogApi.UpdateStatus.Failed(err))
                return
            }
            // version_code and path are required: getLong and getString throw when they are
            // absent, and runCatching turns that into null; the other fields default to empty or
            // zero.
            val info = runCatching {
                val j = JSONObject(body)
                EucLogApi.UpdateInfo(
                    j.optString("package"),
                    j.getLong("version_code"),
                    j.optString("version_name"),
                    j.getString("path"),
                    j.optLong("size"),
                    j.optString("sha256"),
                )
            }.getOrNull()
            // Без контрольной суммы обновление не принимаем.
            if (info == null || info.sha256.isEmpty()) {
                result(EucLogApi.UpdateStatus.Failed("Сервер ответил без контрольной суммы"))
                return
            }
            result(api.compare(info))
        }
    }
}
