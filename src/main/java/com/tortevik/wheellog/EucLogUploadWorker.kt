/*
 * Uploads one ride log to EucLog as background WorkManager jobs, one job per file name. enqueue
 * packs the log's location, wheel data and optional geofilter settings into the job's input data
 * and tags the job twice: with the shared TAG and with a per-file tag. doWork reads the same keys
 * back. It skips logs that were already sent and not changed since, and it drops the job when
 * there is no login or the file cannot be read. Otherwise it attaches any pending app logs,
 * uploads, and maps the server's answer to success, permanent failure or a limited retry. queued
 * reads the per-file tags back to list files that still wait in the queue.
 */
package com.tortevik.wheellog

import android.content.Context
import android.net.Uri
import androidx.core.net.toUri
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.tortevik.wheellog.utils.AppLogs
import com.tortevik.wheellog.utils.AppSettingsSync
import com.tortevik.wheellog.utils.FileUtil
import com.tortevik.wheellog.utils.GeoGate
import com.tortevik.wheellog.utils.UploadMarks
import java.io.File
import java.util.concurrent.TimeUnit
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * Выгружает лог в EucLog в фоновой задаче WorkManager. Очередь ждёт сети ([NetworkType.CONNECTED]).
 *
 * Уникальность — по имени файла: [ExistingWorkPolicy.KEEP] не ставит тот же файл повторно, пока прежняя задача
 * не завершилась.
 */
class EucLogUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params), KoinComponent {

    /**
     * Injected lazily through Koin. It holds the uploaded and rejected marks per file name that
     * doWork reads and writes.
     */
    private val appConfig: AppConfig by inject()

    override suspend fun doWork(): Result {
        // orEmpty turns a missing key into an empty string, so one check covers both cases. Such a
        // job cannot be matched to a file, so it fails without a retry.
        val fileName = inputData.getString(KEY_FILE_NAME).orEmpty()
        if (fileName.isEmpty()) {
            Timber.w("EucLog: в задании нет имени файла, выбрасываю")
            return Result.failure()
        }
        // Дедуп: уже отправленный файл второй раз не шлём — но только если он не менялся с того раза.
        val alreadyUploaded = fileName in appConfig.euclogUploaded
        // The file's modification time is read from the URI when a non-empty one was given,
        // otherwise from the path. The job then returns success, so WorkManager does not schedule
        // it again.
        if (UploadMarks.alreadySent(
                alreadyUploaded,
                appConfig.uploadedAt(fileName),
                FileUtil.modifiedAt(applicationContext, inputData.getString(KEY_URI)?.takeIf { it.isNotEmpty() }?.toUri(), inputData.getString(KEY_PATH)),
            )
        ) {
            Timber.i("EucLog: %s уже отправлен и с тех пор не правился", fileName)
            return Result.success()
        }
        // Checked before the file is read, so no I/O is spent. Failure drops the job, so the log
        // is only sent again if enqueue is called again.
        if (!EucLogApi.getInstance().isLoggedIn()) {
            Timber.w("EucLog: сервер не настроен или нет входа, %s не отправлен", fileName)
            return Result.failure()
        }
        // Null only when both the URI and the path failed to give bytes.
        val data = readLog()
        if (data == null) {
            Timber.w("EucLog: не смог прочитать %s, выбрасываю из очереди", fileName)
            return Result.failure()
        }
        // The wheel fields that are missing become empty strings. The MAC is passed on as it is,
        // even when it is null.
        val device = EucLogApi.DeviceInfo.of(
            inputData.getString(KEY_MAC),
            inputData.getString(KEY_NAME).orEmpty(),
            inputData.getString(KEY_BRAND).orEmpty(),
            inputData.getString(KEY_MODEL).orEmpty(),
            inputData.getString(KEY_SERIAL).orEmpty(),
            inputData.getString(KEY_FIRMWARE).orEmpty(),
        )
        // Only a warning: the track is still uploaded without a wheel.
        if (!device.isKnown) {
            Timber.w("EucLog: %s уезжает без колеса — адрес неизвестен", fileName)
        }
        val preset = inputData.getString(KEY_PRESET)

        val appLogDir = AppLogs.dir(applicationContext)
        // Накопившиеся логи приложения уезжают вложением вместе с треком.
        val appLogs = AppLogs.claim(appLogDir)
        // With no claimed logs, the attachment, the tag and the note are all null, because
        // lastOrNull returns null.
        val attachment = if (appLogs.isNotEmpty()) AppLogs.blob(appLogs) else null
        // For example, a last claimed file named "a.log.sending" gives the tag "a.log".
        val attachmentTag = appLogs.lastOrNull()?.name?.removeSuffix(".sending")
        val attachmentNote = attachment?.let { AppLogs.note(String(it, Charsets.UTF_8)) }

        val result = EucLogApi.getInstance().uploadTrackAsync(
            data, fileName, device, readFilter(), preset, attachment, attachmentTag, attachmentNote,
        )

        return when (result) {
            is EucLogApi.UploadResult.Success -> {
                // runAttemptCount starts at zero, so the first run logs attempt 1.
                Timber.i("EucLog: %s выгружен, попытка %d", fileName, runAttemptCount + 1)
                // This mark is what the alreadySent check at the top reads, so enqueuing the same
                // unchanged file later ends at once with success.
                appConfig.markEuclogUploaded(fileName)
                AppLogs.done(appLogs)
                AppSettingsSync.push(applicationContext)
                Result.success()
            }
            // Постоянный отказ сервера: через ретраи не пройдёт. Помечаем отказ.
            is EucLogApi.UploadResult.Rejected -> {
                Timber.w("EucLog: %s отклонён сервером (HTTP %d): %s", fileName, result.code, result.reason)
                // The server's reason is stored with the file name, and the job ends for good,
                // without a retry.
                appConfig.markEuclogRejected(fileName, result.reason)
                // Returning the logs before enqueueCrashesJob lets AppLogUploadWorker send them on
                // its own. On this branch it is scheduled even when no logs were claimed.
                AppLogs.unclaim(appLogs)
                enqueueCrashesJob()
                Result.failure()
            }
            is EucLogApi.UploadResult.Retry -> {
                // The logs are released before the retry, so they are not kept claimed during the
                // backoff wait. The separate job is scheduled only if there were logs.
                AppLogs.unclaim(appLogs)
                if (appLogs.isNotEmpty()) enqueueCrashesJob()
                // With MAX_ATTEMPTS = 10, the runs with runAttemptCount 0 to 8 retry. The run with
                // runAttemptCount 9 fails, so there are at most ten runs.
                if (runAttemptCount + 1 >= MAX_ATTEMPTS) {
                    Timber.w("EucLog: %s не выгружен за %d попыток, последняя ошибка: %s", fileName, MAX_ATTEMPTS, EucLogApi.getInstance().lastError)
                    Result.failure()
                } else {
                    Timber.w("EucLog: попытка %d для %s не удалась (%s), повторю позже", runAttemptCount + 1, fileName, EucLogApi.getInstance().lastError)
                    Result.retry()
                }
            }
        }
    }

    private fun enqueueCrashesJob() = AppLogUploadWorker.enqueueCrashes(applicationContext)

    /**
     * Tries the content URI first, then the file path. runCatching turns any exception into null.
     * A null stream from openInputStream also falls through to the path. The return inside let
     * leaves readLog as soon as one source gives bytes.
     */
    private fun readLog(): ByteArray? {
        inputData.getString(KEY_URI)?.takeIf { it.isNotEmpty() }?.let { uri ->
            runCatching { applicationContext.contentResolver.openInputStream(uri.toUri())?.use { it.readBytes() } }
                .getOrNull()?.let { return it }
        }
        inputData.getString(KEY_PATH)?.takeIf { it.isNotEmpty() }?.let { path ->
            runCatching { File(path).readBytes() }.getOrNull()?.let { return it }
        }
        return null
    }

    /** Параметры геофильтра из задания. null — фильтр не задан. */
    private fun readFilter(): GeoGate.Config? {
        // A missing flag counts as false. When enqueue got no filter it writes false here, so the
        // null filter fields are never read.
        if (!inputData.getBoolean(KEY_FILTER, false)) return null
        // Each getter falls back to these defaults when its key is missing or was stored with
        // another type. The getter types here must therefore match the types enqueue writes:
        // Double for maxStepM, gapToLoseS and odoMismatchM.
        val defaults = GeoGate.Config()
        return GeoGate.Config(
            maxAccuracyM = inputData.getFloat(KEY_MAX_ACCURACY, defaults.maxAccuracyM),
            minStepM = inputData.getFloat(KEY_MIN_STEP, defaults.minStepM),
            maxStepM = inputData.getDouble(KEY_MAX_STEP, defaults.maxStepM),
            maxSpeedMps = inputData.getFloat(KEY_MAX_SPEED, defaults.maxSpeedMps),
            maxAccelMps2 = inputData.getFloat(KEY_MAX_ACCEL, defaults.maxAccelMps2),
            accuracySlack = inputData.getFloat(KEY_ACCURACY_SLACK, defaults.accuracySlack),
            rejectsToLose = inputData.getInt(KEY_REJECTS_TO_LOSE, defaults.rejectsToLose),
            gapToLoseS = inputData.getDouble(KEY_GAP_TO_LOSE, defaults.gapToLoseS),
            fixesToRecover = inputData.getInt(KEY_FIXES_TO_RECOVER, defaults.fixesToRecover),
            odoMismatchM = inputData.getDouble(KEY_ODO_MISMATCH, defaults.odoMismatchM),
            frozenSpeedMps = inputData.getFloat(KEY_FROZEN_SPEED, defaults.frozenSpeedMps),
        )
    }

    companion object {
        /**
         * The shared tag on every job of this worker, used by queued to find them all.
         */
        const val TAG = "euclog-upload"
        private const val KEY_URI = "uri"
        private const val KEY_PATH = "path"
        private const val KEY_FILE_NAME = "file_name"
        private const val KEY_MAC = "mac"
        private const val KEY_NAME = "name"
        private const val KEY_BRAND = "brand"
        private const val KEY_MODEL = "model"
        private const val KEY_SERIAL = "serial"
        private const val KEY_FIRMWARE = "firmware"
        private const val KEY_FILTER = "filter"
        private const val KEY_PRESET = "filter_preset"
        private const val KEY_MAX_ACCURACY = "filter_max_accuracy_m"
        private const val KEY_MIN_STEP = "filter_min_step_m"
        private const val KEY_MAX_STEP = "filter_max_step_m"
        private const val KEY_MAX_SPEED = "filter_max_speed_mps"
        private const val KEY_MAX_ACCEL = "filter_max_accel_mps2"
        private const val KEY_ACCURACY_SLACK = "filter_accuracy_slack"
        private const val KEY_REJECTS_TO_LOSE = "filter_rejects_to_lose"
        private const val KEY_GAP_TO_LOSE = "filter_gap_to_lose_s"
        private const val KEY_FIXES_TO_RECOVER = "filter_fixes_to_recover"
        private const val KEY_ODO_MISMATCH = "filter_odo_mismatch_m"
        private const val KEY_FROZEN_SPEED = "filter_frozen_speed_mps"
        /**
         * The cap on runs of one job, counting the first run.
         */
        private const val MAX_ATTEMPTS = 10

        /**
         * For example, "ride.csv" gives "euclog-upload:ride.csv". The same string is both a tag
         * and the unique work name.
         */
        fun tagFor(fileName: String) = "$TAG:$fileName"

        /** Имена файлов, уже стоящих в очереди (ещё не доехавших). */
        fun queued(context: Context): Set<String> = runCatching {
            // get() blocks the calling thread until WorkManager answers, and any error gives an
            // empty set. The bare TAG has no colon after it, so only the per-file tags pass the
            // startsWith filter.
            WorkManager.getInstance(context.applicationContext)
                .getWorkInfosByTag(TAG).get()
                .filter { !it.state.isFinished }
                .flatMap { it.tags.filter { it.startsWith("$TAG:") } }
                .map { it.removePrefix("$TAG:") }
                .toSet()
        }.getOrDefault(emptySet())

        /**
         * Ставит лог в очередь на выгрузку. [device] — данные колеса; [filter] — параметры геофильтра, если они
         * есть; [preset] — имя набора этих параметров.
         */
        fun enqueue(
            context: Context,
            uri: Uri?,
            path: String?,
            fileName: String,
            device: EucLogApi.DeviceInfo,
            filter: GeoGate.Config? = null,
            preset: String? = null,
        ) {
            // Absent values go in as nulls. The boolean KEY_FILTER tells doWork whether the filter
            // fields mean anything.
            val data = workDataOf(
                KEY_URI to uri?.toString(),
                KEY_PATH to path,
                KEY_FILE_NAME to fileName,
                KEY_MAC to device.mac,
                KEY_NAME to device.name,
                KEY_BRAND to device.brand,
                KEY_MODEL to device.model,
                KEY_SERIAL to device.serial,
                KEY_FIRMWARE to device.firmware,
                KEY_FILTER to (filter != null),
                KEY_PRESET to preset,
                KEY_MAX_STEP to filter?.maxStepM,
                KEY_MAX_ACCURACY to filter?.maxAccuracyM,
                KEY_MIN_STEP to filter?.minStepM,
                KEY_MAX_SPEED to filter?.maxSpeedMps,
                KEY_MAX_ACCEL to filter?.maxAccelMps2,
                KEY_ACCURACY_SLACK to filter?.accuracySlack,
                KEY_REJECTS_TO_LOSE to filter?.rejectsToLose,
                KEY_GAP_TO_LOSE to filter?.gapToLoseS,
                KEY_FIXES_TO_RECOVER to filter?.fixesToRecover,
                KEY_ODO_MISMATCH to filter?.odoMismatchM,
                KEY_FROZEN_SPEED to filter?.frozenSpeedMps,
            )
            // With EXPONENTIAL backoff, WorkManager waits 30 s before the first retry and doubles
            // the wait for each retry after that.
            val request = OneTimeWorkRequestBuilder<EucLogUploadWorker>()
                .setInputData(data)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .addTag(tagFor(fileName))
                .build()
            // With KEEP, if a job for this name has not finished yet, this new request is dropped,
            // along with any new device or filter data in it.
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniqueWork(tagFor(fileName), ExistingWorkPolicy.KEEP, request)
            // Logged even when KEEP dropped the request.
            Timber.i("EucLog: %s поставлен в очередь на выгрузку", fileName)
        }
    }
}
