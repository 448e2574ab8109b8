package com.tortevik.wheellog.settings

import android.net.Uri
import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.LogFolder
import com.tortevik.wheellog.utils.LogMigration
import com.tortevik.wheellog.utils.UploadKeeper
import com.tortevik.wheellog.views.TripModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun manualUploadList(appConfig: AppConfig) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val logs = remember { mutableStateOf<List<TripModel>>(emptyList()) }
    val ownLogs = remember { mutableStateOf<List<TripModel>>(emptyList()) }
    val uploaded = remember { mutableStateOf(appConfig.euclogUploaded) }
    val queued = remember { mutableStateOf<Set<String>>(emptySet()) }
    val rejected = remember { mutableStateOf(appConfig.euclogRejected) }
    val folder = remember { mutableStateOf(appConfig.euclogLogsFolder) }
    val fromFolder = remember { mutableStateOf(0) }
    val folderLost = remember { mutableStateOf(false) }
    val scan = remember { mutableStateOf(LogFolder.lastScan(folder.value)) }
    val scanning = remember { mutableStateOf(false) }
    val counts = remember { mutableStateOf(LogMigration.Counts(0, 0)) }
    val scanAfterPick = remember { mutableStateOf(false) }

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Жёсткая проверка: если persistable-разрешение не взялось, папка
        // «сломается» после рестарта — не подтверждаем выбор, а говорим как есть.
        if (!LogFolder.remember(ctx, uri)) {
            Toast.makeText(ctx, R.string.euclog_logs_folder_failed, Toast.LENGTH_LONG).show()
            return@rememberLauncherForActivityResult
        }
        // The old grant is released only after the new one is held, and never when the same folder
        // is picked again, which would drop the permission just taken.
        appConfig.euclogLogsFolder.takeIf { it.isNotEmpty() && it != uri.toString() }
            ?.let { old -> LogFolder.forget(ctx, Uri.parse(old)) }
        appConfig.euclogLogsFolder = uri.toString()
        folder.value = uri.toString()
        // Прежний результат сканирования относится к другой папке:
        // убираем прямо сейчас, не дожидаясь, пока LaunchedEffect это заметит.
        LogFolder.forgetScan()
        scan.value = null
    }

    // Keyed on the folder string, so this reruns only when a different folder is stored, not when
    // the same one is picked again.
    LaunchedEffect(folder.value) {
        val own = withContext(Dispatchers.IO) { manualUploadOwn(ctx) }
        val tree = folder.value.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
        // With no folder set, access is not checked and the folder does not count as lost.
        val granted = tree != null && withContext(Dispatchers.IO) { manualUploadGranted(ctx, tree) }
        ownLogs.value = own
        folderLost.value = tree != null && !granted
        // Показываем ПОСЛЕДНИЙ результат сразу — чтобы после перезапуска приложения экран
        // не прыгал на «ищу…». Но только если папка та, по которой этот результат найден;
        // иначе — старые треки другой папки.
        scan.value = LogFolder.lastScan(folder.value)
        // The list is rebuilt from the stored scan before the slower queue and count reads, so
        // known folder logs appear at once.
        manualUploadListRebuild(ownLogs, logs, fromFolder, scan.value)
        uploaded.value = appConfig.euclogUploaded
        rejected.value = appConfig.euclogRejected
        // Очередь считаем каждый раз заново: что-то могло уже отправиться.
        queued.value = withContext(Dispatchers.IO) { manualUploadQueued(ctx) }
        // Сколько своих логов уже в новой папке и сколько осталось в старой.
        val moved = withContext(Dispatchers.IO) { manualUploadCounts(ctx) }
        counts.value = moved
        // Папку только что выбрали через кнопку WheelLog — один раз ищем в ней сразу,
        // не дожидаясь нажатия «искать».
        if (scanAfterPick.value && tree != null && granted) {
            // Cleared before scanning so the automatic search runs only once per pick.
            scanAfterPick.value = false
            scanning.value = true
            val found = withContext(Dispatchers.IO) { manualUploadFound(ctx, tree) }
            scan.value = found
            manualUploadListRebuild(ownLogs, logs, fromFolder, found)
            scanning.value = false
        }
    }

    // Своя папка логов: сколько логов уже в ней и сколько осталось в старой.
    clickablePref(
        title = stringResource(R.string.euclog_own_folder_title),
        desc = if (counts.value.inOld == 0)
            stringResource(R.string.euclog_own_folder_ok, counts.value.inOwn)
        else
            stringResource(R.string.euclog_own_folder_left, counts.value.inOwn, counts.value.inOld),
        onClick = {
            moveOwnLogs(scope, ctx, counts, ownLogs, scan, logs, fromFolder)
        }
    )

    // Общая папка WheelLog: выбор папки и сразу поиск в ней.
    clickablePref(
        title = stringResource(R.string.euclog_wheellog_title),
        desc = stringResource(R.string.euclog_wheellog_desc),
        onClick = {
            // После выбора папки поиск запустится сам.
            scanAfterPick.value = true
            picker.launch(null)
        }
    )
    clickablePref(
        title = stringResource(R.string.euclog_logs_folder_title),
        desc = if (folder.value.isEmpty()) stringResource(R.string.euclog_logs_folder_none)
            else if (folderLost.value) stringResource(R.string.euclog_logs_folder_lost)
            else stringResource(
                R.string.euclog_logs_folder_chosen, LogFolder.title(Uri.parse(folder.value)), fromFolder.value
            ),
        onClick = { picker.launch(null) }
    )
    if (folder.value.isEmpty()) Text(
        text = stringResource(R.string.euclog_logs_folder_hint),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall
    )

    // Искать можно только в выбранной и доступной папке.
    val ready = folder.value.isNotEmpty() && !folderLost.value
    clickablePref(
        title = stringResource(R.string.euclog_scan_title),
        desc = when {
            !ready -> stringResource(R.string.euclog_scan_needs_folder)
            scanning.value -> stringResource(R.string.euclog_scan_running)
            // Order matters: a missing folder wins over a running scan, and a running scan wins
            // over an old result.
            scan.value == null -> stringResource(R.string.euclog_scan_idle)
            else -> scan.value.orEmpty().let { found ->
                stringResource(
                    R.string.euclog_scan_result,
                    found.count { it.kind == LogFolder.TrackKind.OWN_LOG },
                    found.count { it.kind == LogFolder.TrackKind.ROUTE_ONLY },
                    found.count { it.kind == LogFolder.TrackKind.FOREIGN_TABLE })
            }
        },
        onClick = {
            if (ready) scope.launch {
                // The label shows the running state until the IO scan returns, and then the list
                // is rebuilt from the new result.
                scanning.value = true
                val found = withContext(Dispatchers.IO) { manualUploadFound(ctx, Uri.parse(folder.value)) }
                scan.value = found
                manualUploadListRebuild(ownLogs, logs, fromFolder, found)
                scanning.value = false
            }
        }
    )

    // Маршруты, найденные в папке.
    routesFound(scan.value, uploaded.value, rejected.value) { found ->
        sendFoundRoutes(scope, ctx, found)
    }

    // With no logs, only the folder and scan rows and found routes are shown.
    if (logs.value.isEmpty()) return

    // Counted over all logs, not just the 20 shown, so the send-all total can exceed the visible
    // rows.
    val unsent = logs.value.filterNot { it.fileName in uploaded.value }
    clickablePref(
        title = stringResource(R.string.euclog_send_all),
        desc = stringResource(R.string.euclog_send_all_desc, unsent.size, logs.value.size),
        onClick = {
            sendManualUploads(unsent, scope, ctx, appConfig)
        }
    )

    // Уже отправленные логи можно удалить с телефона — с подтверждением и размером.
    val removable = remember(logs.value, uploaded.value) {
        // Recomputed only when the log list or the uploaded set changes.
        UploadKeeper.safeToDelete(ctx, appConfig, logs.value)
    }
    if (removable.isNotEmpty()) {
        // Starts at 0 and is filled by the effect below, so the size briefly reads 0.0 MB.
        val size = remember(removable.size) { mutableStateOf(0L) }
        // The size is recomputed only when the number of removable logs changes.
        LaunchedEffect(removable.size) {
            size.value = withContext(Dispatchers.IO) { manualUploadSize(ctx, removable) }
        }
        // Bytes are shown as MB to one decimal; for example, 5242880 bytes reads 5.0.
        clickableAndAlert(
            title = stringResource(R.string.euclog_delete_uploaded),
            desc = stringResource(
                R.string.euclog_delete_uploaded_desc,
                removable.size, "%.1f".format(size.value / 1024.0 / 1024.0)
            ),
            alert = stringResource(
                R.string.euclog_delete_uploaded_ask,
                removable.size, "%.1f".format(size.value / 1024.0 / 1024.0)
            ),
            okTitle = stringResource(android.R.string.ok),
            onClick = {
                deleteUploaded(scope, ctx, appConfig, removable, ownLogs, scan, logs, fromFolder)
            }
        )
    }

    // Показываем не больше 20 логов; об остальных — строкой ниже.
    val shown = logs.value.take(20)
    // Labels are read once here rather than for every row.
    val sent = stringResource(R.string.euclog_log_sent)
    val notSent = stringResource(R.string.euclog_log_not_sent)
    val queuedLabel = stringResource(R.string.euclog_log_queued)
    val unknownWheel = stringResource(R.string.euclog_log_wheel_unknown)
    val failedLabel = stringResource(R.string.euclog_log_rejected)
    shown.forEach { model ->
        val isSent = model.fileName in uploaded.value
        // Logs with an empty wheel MAC show the unknown-wheel label instead.
        val mac = model.wheelMac.ifEmpty { unknownWheel }
        val problem = rejected.value[model.fileName]
        // Sent takes priority over a rejection, and a rejection over the queue, so a sent log
        // never shows an older error.
        val state = when {
            isSent -> {
                val at = appConfig.uploadedAt(model.fileName)
                // A time of 0 or less means no upload time was recorded, and only the plain label
                // is shown.
                if (at > 0) "$sent ${DateFormat.format("dd.MM HH:mm", at)}" else sent
            }
            problem != null -> "$failedLabel: $problem"
            model.fileName in queued.value -> queuedLabel
            else -> notSent
        }
        val summary = "${model.description} · $state · $mac"
        clickablePref(
            title = model.fileName,
            desc = summary,
            onClick = {
                sendLog(scope, ctx, model, appConfig)
            }
        )
    }

    // For example, 35 logs show 20 rows, and this line reports the other 15.
    if (logs.value.size > shown.size)
        Text(
            text = stringResource(R.string.euclog_logs_hidden, logs.value.size - shown.size),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )

}
