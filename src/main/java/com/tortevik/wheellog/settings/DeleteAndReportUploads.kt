/*
 * Deletes already-uploaded trip logs on the IO dispatcher, reloads the user's own trips, rebuilds
 * the manual upload list from them and the current folder scan, then toasts the deleted count and
 * freed space. The reload must follow the delete so the rebuilt list drops removed trips.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.LogFolder
import com.tortevik.wheellog.views.TripModel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteAndReportUploads(
    context: Context,
    appConfig: AppConfig,
    sentLogs: List<TripModel>,
    ownLogs: MutableState<List<TripModel>>,
    scan: MutableState<List<LogFolder.Found>?>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>
) {
  val (count, freedBytes) = withContext(Dispatchers.IO) { deleteUploadedLogs(context, appConfig, sentLogs) }
  ownLogs.value = withContext(Dispatchers.IO) { loadOwnTripsForDelete(context) }
  rebuildManualUploadList(ownLogs, logs, fromFolder, scan.value)
  // Bytes become megabytes with one decimal, so 3145728 freed bytes shows as "3.0".
  Toast.makeText(
      context,
      context.getString(R.string.euclog_deleted_uploaded, count, "%.1f".format(freedBytes / 1024.0 / 1024.0)),
      Toast.LENGTH_LONG
  ).show()
}
