/*
 * Runs the log migration, then recounts and reloads the trip list, with each step on
 * Dispatchers.IO and each waiting for the one before. The upload list is then rebuilt from the
 * fresh own logs and the last scan result, and a long Toast reports how many logs were moved.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.LogFolder
import com.tortevik.wheellog.utils.LogMigration
import com.tortevik.wheellog.views.TripModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun manualUploadMigrate(
    context: Context,
    counts: MutableState<LogMigration.Counts>,
    ownLogs: MutableState<List<TripModel>>,
    scan: MutableState<List<LogFolder.Found>?>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>
) {
    val result = withContext(Dispatchers.IO) { runLogMigration(context) }
    counts.value = withContext(Dispatchers.IO) { countLogMigration(context) }
    ownLogs.value = withContext(Dispatchers.IO) { fillTripList(context) }
    // The stored scan result is nullable here, and it is passed on as it stands.
    rebuildManualUploadList(ownLogs, logs, fromFolder, scan.value)
    Toast.makeText(context, context.getString(R.string.euclog_own_folder_moved, result.moved), Toast.LENGTH_LONG).show()
}
