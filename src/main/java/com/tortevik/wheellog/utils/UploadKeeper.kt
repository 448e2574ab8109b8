package com.tortevik.wheellog.utils

import android.content.Context
import android.provider.MediaStore
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.AppLogUploadWorker
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.EucLogUploadWorker
import com.tortevik.wheellog.data.TripDatabase
import com.tortevik.wheellog.views.TripModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * Decides which trip logs were already uploaded to EUC Log and may be safely deleted from the
 * device, and re-queues the not yet uploaded ones.
 */
object UploadKeeper {
    /**
     * MAC of the wheel the log is tied to: the log's own one, or else looked up in the trip
     * database by the log's file name. Empty if unknown.
     */
    suspend fun wheelOf(context: Context, log: TripModel): String {
        if (log.wheelMac.isNotEmpty()) return log.wheelMac
        return runCatching {
            TripDatabase.getDataBase(context).tripDao().getTripByFileName(log.fileName)?.mac
        }.getOrNull().orEmpty()
    }

    /**
     * If the user is logged in to EUC Log and autoupload is on, queues for upload every log
     * that is neither rejected nor already sent. Runs on IO.
     */
    fun retryAll(context: Context) {
        val config = KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
        val scope = CoroutineScope(Dispatchers.IO + Job())
        // Returns before launching, so nothing is queued while logged out or with autoupload off;
        // the scope is then left unused.
        if (!EucLogApi.instance.isLoggedIn() || !config.autoUploadEucLog) return
        scope.launch {
            val uploaded = config.euclogUploaded
            val rejected = config.euclogRejected.keys
            // A rejected file is never retried; any other log is queued unless alreadySent holds,
            // so a log edited after its upload is sent again.
            val need = FileUtil.fillTrips(context).filter { log ->
                log.fileName !in rejected &&
                    !UploadMarks.alreadySent(
                        log.fileName in uploaded,
                        config.uploadedAt(log.fileName),
                        FileUtil.modifiedAt(context, log.uri, log.pathLegacyAndroid)
                    )
            }
            // An empty list skips both the log line and the per-log wheel lookups.
            if (need.isEmpty()) return@launch
            Timber.i("APP-90: колесо отключилось, ставлю в очередь %d логов", need.size)
            need.forEach { log ->
                val fp = config.filterParamsOf(log.fileName)
                EucLogUploadWorker.enqueue(
                    context, log.uri, log.pathLegacyAndroid, log.fileName,
                    EucLogApi.DeviceInfo.of(wheelOf(context, log)),
                    fp?.first, fp?.second
                )
            }
        }
    }

    /**
     * Logs from [logs] that are considered safe to delete: already uploaded (marked in
     * [AppConfig]) and not modified since the recorded upload moment.
     * Only reports; changes nothing.
     */
    fun safeToDelete(context: Context, appConfig: AppConfig, logs: List<TripModel>): List<TripModel> {
        val uploaded = appConfig.euclogUploaded
        return logs.filter { log ->
            UploadMarks.alreadySent(
                marked = log.fileName in uploaded,
                uploadedAtMs = appConfig.uploadedAt(log.fileName),
                modifiedAtMs = FileUtil.modifiedAt(context, log.uri, log.pathLegacyAndroid)
            )
        }
    }

    /**
     * Total on-disk bytes of [logs].
     */
    fun uploadedSize(context: Context, logs: List<TripModel>): Long = logs.sumOf { sizeOf(context, it) }

    /**
     * Deletes from [logs] exactly the logs [safeToDelete] allows. Returns how many were deleted
     * and how many bytes that freed.
     */
    fun deleteUploaded(context: Context, appConfig: AppConfig, logs: List<TripModel>): Pair<Int, Long> {
        var deleted = 0
        var freed = 0L
        // Filtering goes through safeToDelete, so a log modified after upload or with an unknown
        // time is never deleted here.
        safeToDelete(context, appConfig, logs).forEach { log ->
            val size = sizeOf(context, log)
            val ok = runCatching {
                // A legacy path that exists on disk is deleted directly; otherwise the content URI
                // is used and counts only if at least one row was removed.
                val file = log.pathLegacyAndroid?.let { File(it) }
                if (file != null && file.exists()) {
                    file.delete()
                } else {
                    context.contentResolver.delete(log.uri, null, null) > 0
                }
            }.getOrDefault(false)
            // Failed or thrown deletions count neither file nor bytes.
            if (ok) {
                deleted++
                freed += size
            }
        }
        // total - deleted counts every other log passed in, including ones whose delete failed.
        if (deleted > 0) noteCleanup(context, deleted, freed, logs.size)
        return deleted to freed
    }

    private fun noteCleanup(context: Context, deleted: Int, freed: Long, total: Int) {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(Date())
        // Bytes to megabytes by 1024 twice: 3,145,728 bytes is "3.0".
        val mb = String.format("%.1f", freed / 1024.0 / 1024.0)
        val line =
            "$stamp APP-131: уборка удалила логов $deleted, мегабайт $mb" +
            ", оставлено неотправленных или дописанных ${total - deleted}"
        Timber.i(line)
        // Пишем сразу в файл и будим выгрузку журнала.
        AppLogs.save(AppLogs.dir(context), line)
        AppLogUploadWorker.enqueueCrashes(context)
    }

    private fun sizeOf(context: Context, log: TripModel): Long {
        log.pathLegacyAndroid?.let { path ->
            File(path).let { if (it.exists()) return it.length() }
        }
        // Any query failure, missing cursor or empty result gives 0, so an unmeasurable log adds
        // nothing to the totals.
        return runCatching {
            context.contentResolver.query(log.uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getLong(0) else 0L
            } ?: 0L
        }.getOrDefault(0L)
    }
}
