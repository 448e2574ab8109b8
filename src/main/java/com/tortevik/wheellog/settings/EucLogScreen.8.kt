package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.EucLogUploadWorker
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.LogFolder

/** Route-only tracks found in the logs folder with their upload status, plus a count of foreign tables. */
@Composable
private fun routesFound(
    scan: List<LogFolder.Found>?,
    uploaded: Set<String>,
    rejected: Map<String, String?>,
    onImport: (List<LogFolder.Found>) -> Unit
) {
    Text(
        stringResource(R.string.euclog_other_tracks_where),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall
    )
    // The hint above always shows; before a scan result exists nothing else is drawn.
    if (scan == null) return
    val routes = scan.filter { it.kind == LogFolder.TrackKind.ROUTE_ONLY }
    val tables = scan.count { it.kind == LogFolder.TrackKind.FOREIGN_TABLE }

    if (routes.isEmpty()) {
        Text(
            stringResource(R.string.euclog_other_tracks_none),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
    } else {
        // Import every route not yet uploaded.
        val pending = routes.filter { it.name !in uploaded }
        clickablePref(
            key = stringResource(R.string.euclog_import_title),
            onClick = { if (pending.isNotEmpty()) onImport(pending) },
            summary = stringResource(R.string.euclog_import_desc, pending.size, routes.size)
        )
        val typeRoute = stringResource(R.string.euclog_route_only)
        val sentText = stringResource(R.string.euclog_log_sent)
        val pendingText = stringResource(R.string.euclog_log_not_sent)
        val badText = stringResource(R.string.euclog_log_rejected)
        // Show at most 20 routes, each with its upload status.
        routes.take(20).forEach { f ->
            val reject = rejected[f.name]
            // An upload wins over a rejection, so a name in both sets shows as sent. A rejection
            // stored with a null reason reads the same as no entry and shows as not sent.
            val status = when {
                f.name in uploaded -> sentText
                reject != null -> "$badText: $reject"
                else -> pendingText
            }
            // Tapping one row queues that route even if it was already uploaded; only the bulk
            // action skips uploaded ones.
            clickablePref(
                key = f.name,
                onClick = { onImport(listOf(f)) },
                summary = "$typeRoute \u00b7 ${f.size} \u00b7 $status"
            )
        }
        // With 27 routes, 20 rows appear and this note reports 7.
        if (routes.size > 20) {
            Text(
                stringResource(R.string.euclog_logs_hidden, routes.size - 20),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Foreign tables are only counted, and the count shows even when no routes were found.
    if (tables > 0) {
        Text(
            stringResource(R.string.euclog_other_tables, tables),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Queue uploads for the given routes and show how many were queued. */
private suspend fun importRoutes(
    context: Context,
    routes: List<LogFolder.Found>
) {
    routes.forEach { f ->
        EucLogUploadWorker.enqueue(context, f.uri, null, f.name, EucLogApi.DeviceInfo.of(""))
    }
    Toast.makeText(
        context,
        context.getString(R.string.euclog_queued, routes.size),
        Toast.LENGTH_LONG
    ).show()
}
