package com.tortevik.wheellog.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.compose.runtime.MutableState
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.R
import com.tortevik.wheellog.data.TripDatabase
import com.tortevik.wheellog.utils.LogFolder
import com.tortevik.wheellog.utils.LogMigration
import com.tortevik.wheellog.views.TripModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Merges the own logs with the wheel logs found by the folder scan, newest file name first,
 * and records how many of them came from the folder.
 */
private fun rebuildManualUploadList(
    ownLogs: MutableState<List<TripModel>>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>,
    found: List<LogFolder.Found>?,
) {
    // A null scan is treated as an empty one, and only OWN_LOG entries are kept.
    val external = (found ?: emptyList())
        .filter { it.kind == LogFolder.TrackKind.OWN_LOG }
        .map {
            TripModel(
                fileName = it.name,
                fileSize = it.size,
                uri = it.uri,
                wheelMac = it.wheelMac,
            )
        }
    // File names are compared as plain strings when sorting.
    logs.value = LogFolder.mergeByName(ownLogs.value, external) { it.fileName }
        .sortedByDescending { it.fileName }
    // Counts folder entries before merging, so names also present among own logs are still
    // counted.
    fromFolder.value = external.size
}

private fun launchOwnLogsRefresh(
    scope: CoroutineScope,
    context: Context,
    ownLogs: MutableState<List<TripModel>>,
    counts: MutableState<LogMigration.Counts>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>,
    routeScan: MutableState<List<LogFolder.Found>>,
) {
    scope.launch {
        counts.value = LogMigration.counts(context)
        ownLogs.value = LogMigration.ownLogs(context)
        // Reuses the last folder scan, so the folder is not rescanned on refresh.
        rebuildManualUploadList(ownLogs, logs, fromFolder, routeScan.value)
    }
}

/** Opens the folder picker and marks that a scan should follow the pick. */
private fun pickWheelLogFolder(
    picker: ManagedActivityResultLauncher<String?, Uri?>,
    scanAfterPick: MutableState<Boolean>,
) {
    // Scan only after the user granted the folder.
    scanAfterPick.value = true
    picker.launch(LogFolder.wheelLogHint())
}

private fun scanIfReady(
    ready: Boolean,
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    context: Context,
    folder: MutableState<String>,
    scan: MutableState<List<LogFolder.Found>>,
    ownLogs: MutableState<List<TripModel>>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>,
) {
    // The flag is set before launching, so a second call made before the coroutine starts is
    // turned away and scans never overlap.
    if (ready && !scanning.value) {
        scanning.value = true
        scope.launch {
            try {
                scan.value = LogFolder.scan(context, folder.value)
                ownLogs.value = LogMigration.ownLogs(context)
                rebuildManualUploadList(ownLogs, logs, fromFolder, scan.value)
            } finally {
                // Cleared in finally so a failed scan does not leave the flag set and block every
                // later scan.
                scanning.value = false
            }
        }
    }
}

private fun onRoutesFound(
    scope: CoroutineScope,
    context: Context,
    routes: List<TripModel>,
) {
    scope.launch { LogMigration.importRoutes(context, routes) }
}

/** Queues every log that was not sent yet. */
private fun uploadUnsent(
    unsent: List<TripModel>,
    scope: CoroutineScope,
    context: Context,
    appConfig: AppConfig,
) {
    // With nothing to send, no coroutine starts and no toast appears.
    if (unsent.isEmpty()) return
    scope.launch {
        unsent.forEach { enqueueManualUpload(context, it, it.wheelMac) }
        // Shown once, after every log has been queued.
        Toast.makeText(context, context.getString(R.string.euclog_queued, unsent.size), Toast.LENGTH_LONG).show()
    }
}

/** Handles the logs already sent, then reloads the list. */
private fun launchSentLogsUpdate(
    scope: CoroutineScope,
    context: Context,
    appConfig: AppConfig,
    sentLogs: List<TripModel>,
    ownLogs: MutableState<List<TripModel>>,
    scan: MutableState<List<LogFolder.Found>>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>,
) {
    scope.launch {
        LogMigration.freeSent(context, appConfig, sentLogs)
        ownLogs.value = LogMigration.ownLogs(context)
        // Reloads only after freeSent has finished, so the list shows its result.
        rebuildManualUploadList(ownLogs, logs, fromFolder, scan.value)
    }
}

/** One-log upload from the row tap. */
private fun launchSingleLogUpload(
    scope: CoroutineScope,
    context: Context,
    log: TripModel,
    appConfig: AppConfig,
) {
    scope.launch { askAndUpload(context, log, appConfig) }
}

/**
 * Wheel MAC for a log: the one stored on the log itself, else the MAC of the
 * local trip row with the same file name, or empty when none is known.
 */
private suspend fun wheelOfLog(context: Context, log: TripModel): String {
    // A MAC stored on the log wins; the database is not queried then.
    if (log.wheelMac.isNotEmpty()) return log.wheelMac
    return withContext(Dispatchers.IO) {
        // Any database failure gives an empty MAC, which leads to the dialog just like a missing
        // trip row.
        runCatching {
            TripDatabase.getDataBase(context).tripDao().getTripByFileName(log.fileName)?.mac
        }.getOrNull().orEmpty()
    }
}

/**
 * Queues one log for upload from the row tap.
 *
 * When the wheel of the log is unknown, the user is asked first: attach the
 * last connected wheel (if there is one) or send the log without a wheel.
 */
private suspend fun askAndUpload(
    context: Context,
    log: TripModel,
    appConfig: AppConfig,
) {
    val mac = wheelOfLog(context, log)
    if (mac.isEmpty()) {
        val lastKnown = appConfig.lastWheelMac
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.euclog_wheel_unknown_title)
            .setNegativeButton(android.R.string.cancel, null)
        // Without a last wheel the dialog offers only sending without a wheel, or cancel.
        if (lastKnown.isNotEmpty()) {
            dialog.setMessage(context.getString(R.string.euclog_wheel_unknown_message, lastKnown))
                .setPositiveButton(R.string.euclog_wheel_attach_last) { _, _ ->
                    enqueueManualUploadAsync(context, log, lastKnown)
                }
                .setNeutralButton(R.string.euclog_wheel_send_anyway) { _, _ ->
                    enqueueManualUploadAsync(context, log, "")
                }
        } else {
            dialog.setMessage(R.string.euclog_wheel_unknown_no_last)
                .setPositiveButton(R.string.euclog_wheel_send_anyway) { _, _ ->
                    enqueueManualUploadAsync(context, log, "")
                }
        }
        dialog.show()
        // Return here: the dialog buttons queue the log themselves, so the direct queue and its
        // toast below must not run as well.
        return
    }
    enqueueManualUpload(context, log, mac)
    Toast.makeText(context, context.getString(R.string.euclog_queued, 1), Toast.LENGTH_LONG).show()
}
