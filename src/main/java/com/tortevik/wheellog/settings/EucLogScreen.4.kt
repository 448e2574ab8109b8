package com.tortevik.wheellog.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.AppLogUploadWorker
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.FileLoggingTree
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.AppLogs
import com.tortevik.wheellog.utils.AppSettingsSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun openServerLink(column: ColumnScope, context: Context, serverUrl: MutableState<String>) {
    val server = readServerUrl(serverUrl)
    // Starting the activity can throw, for example when no app handles the URL; the failure is
    // shown as a Toast instead of a crash.
    val opened = runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(server)))
    }.isSuccess
    if (!opened) {
        Toast.makeText(context, R.string.own_server_open_failed, Toast.LENGTH_LONG).show()
    }
}

private fun serverStateMessage(scope: CoroutineScope, context: Context, state: EucLogApi.ServerState, msg: String) {
    // The Toast is posted on the main dispatcher because this may be called from a background
    // callback.
    scope.launch(Dispatchers.Main) { Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
}

private fun logout(autoUpload: MutableState<Boolean>, serverUser: MutableState<String>) {
    EucLogApi.getInstance().logout()
    writeServerUser(serverUser, "")
    // Auto-upload is switched off on logout.
    autoUpload.value = false
}

private fun readBroadcast(broadcast: MutableState<Boolean>) = broadcast.value

private fun writeBroadcast(broadcast: MutableState<Boolean>, value: Boolean) {
    broadcast.value = value
}

private fun readPulled(pulled: MutableState<String>) = pulled.value

private fun writePulled(pulled: MutableState<String>, value: String) {
    pulled.value = value
}

/** Pull app settings from the server and record which ones changed. */
private fun pullSettings(context: Context, appConfig: AppConfig, pulled: MutableState<String>) {
    AppSettingsSync.pull(context) { changed -> onSettingsPulled(appConfig, context, pulled, changed) }
}

private fun onSettingsPulled(
    appConfig: AppConfig,
    context: Context,
    pulled: MutableState<String>,
    changed: List<String>,
) {
    writePulled(pulled, changed.joinToString(", "))
    // The joined list is saved as well as shown; an empty list saves an empty string.
    appConfig.euclogSettingsPulled = readPulled(pulled)
    val msg = if (changed.isEmpty()) context.getString(R.string.euclog_settings_pull_none)
    else context.getString(R.string.euclog_settings_pulled_list, readPulled(pulled))
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

private fun readCrashes(crashes: MutableState<Int>) = crashes.value

private fun writeCrashes(crashes: MutableState<Int>, value: Int) {
    crashes.value = value
}

/** Queue pending crash reports and the current journal for upload. */
private fun uploadLogs(context: Context, journal: FileLoggingTree?, crashes: MutableState<Int>) {
    // Pending crashes alone count as something queued, even when there is no journal.
    var any = readCrashes(crashes) > 0
    AppLogUploadWorker.enqueueCrashes(context)
    if (journal != null) {
        any = true
        AppLogUploadWorker.enqueueJournal(context, journal.uri, journal.path, journal.fileName)
    }
    val msg = if (any) context.getString(R.string.euclog_applog_queued)
    else context.getString(R.string.euclog_applog_no_journal)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    // The badge count is reread from the pending files in the log directory rather than cleared,
    // so it shows whatever is still left.
    writeCrashes(crashes, AppLogs.pending(AppLogs.dir(context)).size)
}

/** Settings group for the last connected wheel, with its server-side id and model. */
@Composable
private fun wheelGroup(appConfig: com.tortevik.wheellog.AppConfig) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mac = appConfig.lastMac
    // State holders stay above the early return so their order is stable; the refresh is
    // keyed on the mac.
    val name = remember { mutableStateOf(appConfig.profileName) }
    val remoteId = remember { mutableStateOf(-1) }
    val remoteModel = remember { mutableStateOf("") }
    // On a new connection, fetch this wheel's id, model and name from the server's wheel list.
    LaunchedEffect(mac) {
        // The effect restarts whenever the mac changes, and does nothing without a stored mac or a
        // login, so the id row stays hidden.
        if (mac.isEmpty() || !EucLogApi.getInstance().isLoggedIn()) return@LaunchedEffect
        EucLogApi.getInstance().fetchWheels { wheels, _ ->
            val mine = wheels?.firstOrNull { it.mac.equals(mac, ignoreCase = true) } ?: return@fetchWheels
            remoteId.value = mine.id
            // Empty parts are dropped before joining, so brand "A" with an empty model gives "A"
            // rather than "A ".
            remoteModel.value = listOf(mine.brand, mine.model).filter(String::isNotEmpty).joinToString(" ")
            // The local profile name is replaced only by a non-empty server name that differs, so
            // a blank server name never erases it.
            if (mine.name.isNotEmpty() && mine.name != name.value) {
                appConfig.profileName = mine.name
                name.value = mine.name
            }
        }
    }
    if (mac.isEmpty()) return
    group(
        stringResource(R.string.euclog_wheel_group),
    ) {
        // Read-only: resolved server id + model.
        if (remoteId.value > 0) {
            textInputPreference(
                title = "#${remoteId.value}",
                value = remoteModel.value,
                summary = null,
                onValueChange = { },
                useMaterialDialog = false,
                lineLimits = 1,
                keyboardOptions = null,
            )
        }
        // This wheel's name.
        editTextPreference(
            appConfig = appConfig,
            titleId = R.string.euclog_wheel_name,
            keyId = R.string.pref_profile_name_key,
            defaultValue = name.value,
            onDefaultValueChanged = {
                name.value = it
            },
        )
    }
}
