package com.tortevik.wheellog.utils

import android.content.SharedPreferences
import timber.log.Timber

/**
 * Сброс настроек с сохранением ключей из SURVIVES: keep() выбирает их до сброса,
 * restore() записывает обратно по типу значения.
 */
object SettingsReset {

    val SURVIVES = listOf(
        "euclog_url", "euclog_url_edited",
        "euclog_token", "euclog_uploaded", "euclog_uploaded_at",
        "euclog_rejected", "euclog_settings_at", "euclog_settings_sent",
        "last_mac", "last_wheel_mac",
    )

    /**
     * Keys in SURVIVES that are absent from all are simply missing from the result, and restore()
     * writes nothing for them.
     */
    fun keep(all: Map<String, Any?>): Map<String, Any?> =
        all.filterKeys { it in SURVIVES }

    /**
     * Only keys whose values have a handled type are written. A null value falls through to the
     * log branch and is not restored.
     */
    fun restore(editor: SharedPreferences.Editor, kept: Map<String, Any?>) {
        kept.forEach { (k, v) ->
            // Значение неизвестного типа не записываем, а только отмечаем в логе.
            when (v) {
                is String -> editor.putString(k, v)
                is Boolean -> editor.putBoolean(k, v)
                is Int -> editor.putInt(k, v)
                is Long -> editor.putLong(k, v)
                is Float -> editor.putFloat(k, v)
                is Set<*> -> editor.putStringSet(
                    k, v.filterIsInstance<String>().toSet())
                else -> Timber.w("APP-117: %s не сохранён, тип %s", k, v?.javaClass)
            }
        }
    }
}
