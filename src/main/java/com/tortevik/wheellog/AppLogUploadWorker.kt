/*
 * Uploads crash records and session journals to the server as WorkManager jobs. Callers use
 * enqueueCrashes or enqueueJournal, which build a one-time request that needs a network
 * connection. doWork then routes by the kind in the input data to sendCrashes or sendJournal, and
 * both end in send. Crash files go through AppLogs: they are claimed before upload, then marked
 * done on success or permanent rejection, or returned to the queue when a retry is needed. A
 * network failure asks for a retry until the attempt cap, after which the job fails.
 */
package com.tortevik.wheellog

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.tortevik.wheellog.utils.AppLogs
import java.io.File
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * APP-97: отправка журналов сессий и записей о падениях на сервер через очередь работ.
 * Сетевая неудача ставится в повтор, а не теряется.
 */
class AppLogUploadWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        // Without a login the job ends as a failure rather than a retry, and since nothing has
        // been claimed, crash files stay pending for the next enqueue.
        if (!EucLogApi.getInstance().isLoggedIn()) {
            // без входа в аккаунт отправка невозможна
            Timber.i("APP-97: нет входа, журнал остаётся на диске")
            return Result.failure()
        }
        // Any kind other than the log kind, including a missing one, is treated as a crash upload.
        return if (inputData.getString(KEY_KIND) == KIND_LOG) sendJournal() else sendCrashes()
    }

    /** Умершие сессии лежат хвостом очереди; отправляем все разом, по свежей. */
    private suspend fun sendCrashes(): Result {
        val dir = AppLogs.dir(applicationContext)
        // Everything below works only on this returned list: it is what gets sent, and then it is
        // passed to done or unclaim.
        val claimed = AppLogs.claim(dir)
        if (claimed.isEmpty()) {
            Timber.i("APP-97: падений на отправку нет")
            return Result.success()
        }
        val blob = AppLogs.blob(claimed)
        // The upload takes the name of the last claimed file with the sending mark stripped; a
        // name without that suffix is kept as it is.
        val name = claimed.last().name.removeSuffix(SENDING_SUFFIX)
        val note = AppLogs.note(String(blob, Charsets.UTF_8))
        return when (val result = send(blob, name, KIND_CRASH, note)) {
            is EucLogApi.UploadResult.Success -> {
                Timber.i("APP-97: падений уехало %d", claimed.size)
                AppLogs.done(claimed)
                Result.success()
            }
            // отвергли навсегда: пересылать нечего
            is EucLogApi.UploadResult.Rejected -> {
                Timber.w("APP-97: падения отвергнуты (HTTP %d): %s", result.code, result.reason)
                // Rejected files are marked done as well, so later runs do not resend a rejected
                // batch.
                AppLogs.done(claimed)
                Result.failure()
            }
            is EucLogApi.UploadResult.Retry -> {
                // Claimed files go back to the queue before the retry decision, so even a final
                // failure leaves them for the next enqueueCrashes.
                AppLogs.unclaim(claimed)
                // runAttemptCount starts at 0, so with a cap of 10 the tenth run (count 9) gives 9
                // + 1 >= 10 and fails instead of retrying.
                if (runAttemptCount + 1 >= MAX_ATTEMPTS) {
                    Timber.w("APP-97: падения не уехали за %d попыток", MAX_ATTEMPTS)
                    Result.failure()
                } else Result.retry()
            }
        }
    }

    private suspend fun sendJournal(): Result {
        // A missing or empty name falls back to the default file name.
        val name = inputData.getString(KEY_NAME).orEmpty().ifEmpty { "journal.html" }
        val blob = read()
        // An unreadable or empty journal fails at once without a retry, since another attempt
        // would read the same inputs.
        if (blob == null || blob.isEmpty()) {
            Timber.w("APP-97: журнал %s не прочитался или пуст", name)
            return Result.failure()
        }
        val body = AppLogs.tail(blob)
        return when (val result = send(body, name, KIND_LOG, "журнал сессии")) {
            is EucLogApi.UploadResult.Success -> Result.success()
            is EucLogApi.UploadResult.Rejected -> {
                Timber.w("APP-97: журнал отвергнут (HTTP %d): %s", result.code, result.reason)
                Result.failure()
            }
            is EucLogApi.UploadResult.Retry ->
                if (runAttemptCount + 1 >= MAX_ATTEMPTS) Result.failure() else Result.retry()
        }
    }

    /**
     * Both upload paths go through here, and each upload gets the app version and a device
     * description.
     */
    private suspend fun send(data: ByteArray, name: String, kind: String, note: String) =
        EucLogApi.getInstance().uploadAppLogAsync(
            data = data,
            fileName = name,
            kind = kind,
            note = note,
            build = "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})",
            device = "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}"
        )

    /** Читает журнал по URI исходника, а если не вышло - по пути копии. */
    private fun read(): ByteArray? {
        val uri = inputData.getString(KEY_URI)
        if (!uri.isNullOrEmpty()) {
            // The return inside use leaves read directly with the bytes. An exception is swallowed
            // by runCatching, and a null stream also falls through to the copy path.
            runCatching {
                applicationContext.contentResolver.openInputStream(Uri.parse(uri))
                    ?.use { return it.readBytes() }
            }
            // исходник не прочитался - пробуем копию
        }
        val path = inputData.getString(KEY_PATH)
        if (!path.isNullOrEmpty()) {
            // A read error on the copy also yields null, which sendJournal treats as a failure.
            runCatching { return File(path).readBytes() }
        }
        return null
    }

    companion object {
        const val KIND_CRASH = "crash"
        const val KIND_LOG = "log"
        const val TAG = "euclog-applog"
        private const val MAX_ATTEMPTS = 10
        // метка "в отправке" стоит в самом имени файла
        private const val SENDING_SUFFIX = ".sending"
        private const val KEY_KIND = "kind"
        private const val KEY_URI = "uri"
        private const val KEY_PATH = "path"
        private const val KEY_NAME = "name"

        /** Ставит падения на отправку, если в очереди есть что слать. */
        fun enqueueCrashes(context: Context) {
            val dir = AppLogs.dir(context)
            // файлы, оставшиеся с меткой "в отправке", возвращаются в очередь
            val back = AppLogs.recover(dir)
            if (back > 0) Timber.i("APP-97: вернул в очередь %d записей", back)
            // No work is enqueued when there is nothing to send.
            if (AppLogs.pending(dir).isEmpty()) return
            // одно имя работы на все падения: KEEP не ставит вторую, пока первая не завершена
            enqueue(context, "$TAG:$KIND_CRASH", workDataOf(KEY_KIND to KIND_CRASH))
        }

        /** Ставит на отправку журнал сессии по URI исходника или по пути копии. */
        fun enqueueJournal(context: Context, uri: Uri?, path: String?, name: String) {
            // имя работы своё для каждого журнала
            enqueue(
                context,
                "$TAG:$KIND_LOG:$name",
                workDataOf(KEY_KIND to KIND_LOG, KEY_URI to uri?.toString(), KEY_PATH to path, KEY_NAME to name)
            )
        }

        private fun enqueue(context: Context, work: String, data: Data) {
            val request = OneTimeWorkRequest.Builder(AppLogUploadWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag(TAG)
                .build()
            // постановка в очередь может не удаться; тогда только предупреждение
            runCatching {
                WorkManager.getInstance(context.applicationContext)
                    .enqueueUniqueWork(work, ExistingWorkPolicy.KEEP, request)
            }.onSuccess {
                Timber.i("APP-97: %s поставлен в очередь", work)
            }.onFailure {
                Timber.w(it, "APP-97: %s в очередь не встал, уедет при следующем запуске", work)
            }
        }
    }
}
