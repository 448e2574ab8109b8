package com.tortevik.wheellog.utils

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.BuildConfig
import com.tortevik.wheellog.EucLogApi
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Настройки приложения на сервере EucLog: [push] отправляет письмо
 * ([AppSettingsReport.collect]) с временами изменений полей и счётчиками своих логов
 * ([LogFolderReport]), [pull] забирает
 * с сервера то, что там новее ([AppSettingsReport.toPull]).
 * Времена изменений и снимок значений — [AppConfig.euclogSettingsAt] и
 * [AppConfig.euclogSettingsSent].
 */
object AppSettingsSync {

    /** Шлёт текущие настройки на сервер; итог только в журнал. */
    fun push(context: Context) {
        val appConfig = KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
        // Stamping first also saves the snapshot, so any field changed since the last push is sent
        // with "now" as its time.
        val at = stamp(context, appConfig)
        val own = FileUtil.fillTrips(context).associateBy { it.fileName }
        val body = AppSettingsReport.collect(
            appConfig,
            BuildConfig.VERSION_CODE,
            BuildConfig.VERSION_NAME,
            "${Build.MANUFACTURER} ${Build.MODEL}",
            Build.VERSION.RELEASE,
            stamps = at,
            now = RideHistory.iso(System.currentTimeMillis()),
            logs = LogFolderReport.of(own.keys, appConfig.euclogUploaded, appConfig::uploadedAt) {
                // A name that is not among our own logs, or a log whose change time is unknown,
                // reports 0.
                own[it]?.let { log -> FileUtil.modifiedAt(context, log.uri, log.pathLegacyAndroid) } ?: 0L
            },
        )
        EucLogApi.getInstance().sendAppSettings(body) { ok, error ->
            if (ok) Timber.i("EucLog: настройки отправлены")
            else Timber.w("EucLog: настройки не отправлены — %s", error)
        }
    }

    /**
     * Забирает настройки с сервера и применяет те, что там новее.
     * [onDone] получает имена изменённых настроек, в главном потоке.
     */
    fun pull(context: Context, onDone: (changed: List<String>) -> Unit) {
        val appConfig = KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
        EucLogApi.getInstance().fetchAppSettings { settings, at, error ->
            val changed = if (settings == null) {
                Timber.w("EucLog: настройки не получены — %s", error)
                emptyList()
            } else {
                adopt(context, appConfig, settings, at)
            }
            // The fetch callback may run off the main thread, so onDone is always posted to the
            // main looper. A failed fetch posts an empty list.
            Handler(Looper.getMainLooper()).post { onDone(changed) }
        }
    }

    /** Применяет более новые значения сервера; их времена становятся нашими. */
    @Synchronized
    private fun adopt(
        context: Context,
        appConfig: AppConfig,
        remote: Map<String, Any?>,
        remoteAt: Map<String, String>,
    ): List<String> {
        // adopt and stamp both lock this object, so a push and a pull cannot interleave their
        // read, change and save of the stamps.
        val known = stamp(context, appConfig)
        // Local edits are stamped before comparing, so edits made since the last snapshot count
        // against the server's times.
        val take = AppSettingsReport.toPull(remote, remoteAt, AppSettingsReport.current(appConfig), known)
        val changed = take.filter { (name, value) -> AppSettingsReport.apply(appConfig, name, value) }.keys.toList()
        // Applied fields take the server's time, not now, so the next push does not report them as
        // local edits.
        save(appConfig, known + changed.associateWith { remoteAt[it].orEmpty() }, AppSettingsReport.current(appConfig))
        return changed
    }

    /** Времена изменений полей: изменённые со снимка получают «сейчас». */
    @Synchronized
    private fun stamp(context: Context, appConfig: AppConfig): Map<String, String> {
        val known = runCatching {
            // Empty or unparsable stored JSON gives no known times instead of failing the sync.
            val o = JSONObject(appConfig.euclogSettingsAt.ifEmpty { "{}" })
            o.keys().asSequence().associateWith { o.optString(it) }
        }.getOrDefault(emptyMap())
        val values = AppSettingsReport.current(appConfig)
        val at = AppSettingsReport.stamps(
            known,
            appConfig.euclogSettingsSent,
            values,
            RideHistory.iso(System.currentTimeMillis()),
            RideHistory.iso(installedAt(context)),
        )
        save(appConfig, at, values)
        return at
    }

    private fun save(appConfig: AppConfig, at: Map<String, String>, values: Map<String, Any?>) {
        appConfig.euclogSettingsAt = JSONObject(at).toString()
        appConfig.euclogSettingsSent = values.toString()
    }

    private fun installedAt(context: Context): Long = runCatching {
        // If the package lookup fails, this returns 0, the epoch.
        context.packageManager.getPackageInfo(context.packageName, 0).firstInstallTime
    }.getOrDefault(0L)
}
