/*
 * Scans the chosen folder on Dispatchers.IO and stores the entries found. It then rebuilds the
 * combined upload list from the own logs plus those entries. The scanning flag is cleared last,
 * only after the list has been rebuilt.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.tortevik.wheellog.utils.LogFolder
import com.tortevik.wheellog.views.TripModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun manualUploadScan(
    context: Context,
    folder: MutableState<String>,
    scan: MutableState<List<LogFolder.Found>>,
    ownLogs: MutableState<List<TripModel>>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>,
    scanning: MutableState<Boolean>
) {
    val found = withContext(Dispatchers.IO) { scanManualFolder(context, folder) }
    scan.value = found
    rebuildManualUploadList(ownLogs, logs, fromFolder, found)
    scanning.value = false
}
