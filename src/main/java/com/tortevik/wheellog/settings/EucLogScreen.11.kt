package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.EucLogUploadWorker
import com.tortevik.wheellog.R
import com.tortevik.wheellog.views.TripModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

// Bulk upload flow: resolves each trip's wheel and asks the user what to do with
// trips whose wheel is unknown.
private suspend fun askAndUploadAll(
    context: Context,
    logs: List<TripModel>,
    appConfig: AppConfig,
) {
    // Resolve each trip's wheel.
    val resolved = logs.map { it to wheelOfLog(context, it) }
    val unknown = resolved.filter { it.second.isEmpty() }

    // Queues every trip; trips without a known wheel get the given MAC.
    val queueAll: suspend (String) -> Unit = { mac ->
        for ((log, wheel) in resolved) {
            // With queueAll(""), trips whose wheel is unknown are queued with an empty MAC.
            val target = if (wheel.isEmpty()) mac else wheel
            enqueueManualUpload(context, log, target)
        }
        Toast.makeText(
            context, context.getString(R.string.euclog_queued, resolved.size), Toast.LENGTH_LONG
        ).show()
    }

    if (unknown.isNotEmpty()) {
        val lastMac = appConfig.lastWheelMac
        val hasHistory = lastMac.isNotEmpty()
        // The known-only toast reports this count. For example, 5 trips with 2 unknown gives 3.
        val knownCount = resolved.size - unknown.size
        val sendKnownOnly = {
            CoroutineScope(Dispatchers.Main).launch {
                for ((log, wheel) in resolved) {
                    if (wheel.isNotEmpty()) enqueueManualUpload(context, log, wheel)
                }
                Toast.makeText(
                    context, context.getString(R.string.euclog_queued, knownCount), Toast.LENGTH_LONG
                ).show()
            }
        }
        val b = AlertDialog.Builder(context)
            .setTitle(R.string.euclog_wheel_unknown_title)
            .setMessage(context.getString(R.string.euclog_wheel_unknown_bulk, unknown.size, resolved.size))
            .setNegativeButton(R.string.euclog_wheel_send_known) { _, _ -> sendKnownOnly() }
        // Attaching the last wheel is offered only when a MAC is stored. Otherwise sending anyway
        // becomes the positive button.
        if (hasHistory) {
            b.setPositiveButton(R.string.euclog_wheel_attach_last) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch { queueAll(lastMac) }
            }
            b.setNeutralButton(R.string.euclog_wheel_send_anyway) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch { queueAll("") }
            }
        } else {
            b.setPositiveButton(R.string.euclog_wheel_send_anyway) { _, _ ->
                CoroutineScope(Dispatchers.Main).launch { queueAll("") }
            }
        }
        // show() does not block, so this function returns before the user chooses. Each button
        // starts its own main-thread coroutine because dialog callbacks cannot suspend.
        b.show()
    } else {
        // Every trip has a wheel here, so the empty MAC is never used and no dialog is shown.
        queueAll("")
    }
}

/**
 * Returns at once, and the toast always reports a single trip.
 */
private fun enqueueManualUploadAsync(context: Context, log: TripModel, mac: String) {
    CoroutineScope(Dispatchers.Main).launch {
        enqueueManualUpload(context, log, mac)
        Toast.makeText(
            context,
            context.getString(R.string.euclog_queued, 1),
            Toast.LENGTH_LONG
        ).show()
    }
}

private suspend fun enqueueManualUpload(context: Context, log: TripModel, mac: String) {
    val appConfig = KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
    // A null result leaves both filter arguments null.
    val fp = appConfig.filterParamsOf(log.fileName)
    EucLogUploadWorker.enqueue(
        context,
        log.uri,
        log.pathLegacyAndroid,
        log.fileName,
        EucLogApi.DeviceInfo.of(mac),
        fp?.first,
        fp?.second
    )
}
