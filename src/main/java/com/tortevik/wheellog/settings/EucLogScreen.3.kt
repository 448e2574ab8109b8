package com.tortevik.wheellog.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.FileLoggingTree
import com.tortevik.wheellog.R
import com.tortevik.wheellog.UpdateCheckWorker
import com.tortevik.wheellog.utils.AppLogs
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun eucLogScreen(
    onBackPressed: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one AppConfig and one AuthRepository across recompositions. Without it, each
    // redraw would build new instances.
    val config = remember { AppConfig(context) }
    val authRepository = remember { AuthRepository(context) }

    // These states take their first value from config and the repository once, when the screen
    // enters composition. Later changes made elsewhere do not show here until the screen is
    // composed again.
    var serverUrl by remember { mutableStateOf(config.eucLogServerUrl) }
    var serverUser by remember { mutableStateOf(authRepository.currentUser) }
    // This is kept as a MutableState object rather than a delegate, because switchPref takes the
    // state itself as checkedState. The logout action also resets it.
    val autoUpload = remember { mutableStateOf(config.autoUploadEucLog) }

    // whether the login overlay is shown
    var showLogin by remember { mutableStateOf(false) }

    SettingsScaffold(
        title = stringResource(R.string.settings_common_title),
        description = stringResource(R.string.settings_common_description),
        resourceId = R.drawable.ic_contrast_icon,
        onBackPressed = onBackPressed,
    ) {
        scaffoldList {
            // Own server and account
            item {
                EucLogServerSettingsCard {
                    Column {
                        clickablePref(
                            key = stringResource(R.string.own_server_open_title),
                            description = stringResource(R.string.own_server_open_description, serverUrl),
                            showDiv = false,
                            onClick = {
                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl)))
                            },
                        )
                        clickablePref(
                            key = stringResource(R.string.own_server_check_title),
                            description = stringResource(R.string.own_server_check_description),
                            showDiv = false,
                            onClick = {
                                EucLogApi.instance.checkServer { serverOk, serverMessage ->
                                    scope.launch {
                                        // The reply comes back through a callback, so the dialog
                                        // is launched in the screen's coroutine scope. That scope
                                        // is cancelled when the screen leaves composition, so a
                                        // reply that arrives after that shows nothing.
                                        MessageBox.show(
                                            context,
                                            context.getString(
                                                if (serverOk) R.string.own_server_check_ok
                                                else R.string.own_server_check_fail
                                            ),
                                            serverMessage,
                                        )
                                    }
                                }
                            },
                        )
                        // An empty user name means nobody is logged in. Only then is the login
                        // entry offered instead of the account settings.
                        if (serverUser.isEmpty()) {
                            clickablePref(
                                key = stringResource(R.string.own_server_login_title),
                                description = stringResource(R.string.own_server_login_description),
                                onClick = { showLogin = true },
                            )
                        } else {
                            // Logging out clears serverUser and the auto-upload switch state. The
                            // emptied name sends the next recomposition back to the login branch.
                            clickablePref(
                                key = stringResource(R.string.own_server_logout_title),
                                description = serverUser,
                                showDiv = false,
                                onClick = {
                                    serverUser = ""
                                    autoUpload.value = false
                                },
                            )
                            switchPref(
                                key = stringResource(R.string.own_server_auto_upload_title),
                                description = stringResource(R.string.own_server_auto_upload_description),
                                checkedState = autoUpload,
                                onCheckedChange = { config.autoUploadEucLog = it },
                            )
                            // Live view broadcast
                            val broadcastShown = remember { mutableStateOf(config.euclogBroadcast) }
                            // The switch reads config directly. broadcastShown copies the new
                            // value into Compose state so the link below appears or hides when the
                            // switch flips.
                            switchPref(
                                key = stringResource(R.string.euclog_broadcast_title),
                                description = stringResource(R.string.euclog_broadcast_description),
                                checked = config.euclogBroadcast,
                                onCheckedChange = {
                                    config.euclogBroadcast = it
                                    broadcastShown.value = it
                                },
                            )
                            val liveUrl = config.euclogLiveUrl
                            // The link is shown only while broadcasting is on and a live path is
                            // stored. baseUrl and liveUrl are joined as they are, with no
                            // separator added.
                            AnimatedVisibility(broadcastShown.value && liveUrl.isNotEmpty()) {
                                Text(
                                    text = stringResource(
                                        R.string.euclog_broadcast_link,
                                        EucLogApi.instance.baseUrl + liveUrl
                                    ),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                )
                            }
                            // Shown only while auto-upload is off
                            AnimatedVisibility(!autoUpload.value) {
                                Text(
                                    text = stringResource(R.string.own_server_manual_upload_hint),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                                )
                            }
                            // This check reads config once per composition, not from remembered
                            // state.
                            if (!config.logLocationData) {
                                Text(
                                    text = stringResource(R.string.euclog_server_required),
                                    modifier = Modifier
                                )
                            }
                            // Automatic update check
                            switchPref(
                                key = stringResource(R.string.update_auto_check_title),
                                description = stringResource(R.string.update_auto_check_description),
                                checked = config.euclogAutoUpdateCheck,
                                onCheckedChange = {
                                    config.euclogAutoUpdateCheck = it
                                    // apply the change to the scheduled check
                                    UpdateCheckWorker.schedule(context, it)
                                },
                            )
                            // Ride history depth
                            val rangeNames = mapOf(
                                "off" to stringResource(R.string.euclog_rides_off),
                                "day" to stringResource(R.string.euclog_rides_day),
                                "week" to stringResource(R.string.euclog_rides_week),
                                "month" to stringResource(R.string.euclog_rides_month),
                                "year" to stringResource(R.string.euclog_rides_year),
                                "all" to stringResource(R.string.euclog_rides_all),
                            )
                            // The map keys are the stored values and the strings are only labels.
                            // Picking "Week" stores "week" through it.first.
                            list(
                                key = stringResource(R.string.euclog_rides_title),
                                description = stringResource(R.string.euclog_rides_description),
                                entries = rangeNames,
                                preference = config.euclogRidesDepth,
                                onValuePicked = { config.euclogRidesDepth = it.first },
                            )
                            // Account-wide settings pull
                            Text(
                                text = stringResource(R.string.euclog_settings_shared),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                            // An empty value means no pull has happened yet, and the generic
                            // description is shown. Otherwise the result of the last import is
                            // listed.
                            val pulled = remember { mutableStateOf(config.euclogSettingsPulled) }
                            clickablePref(
                                key = stringResource(R.string.euclog_settings_pull),
                                description = if (pulled.value.isEmpty()) {
                                    stringResource(R.string.euclog_settings_pull_desc)
                                } else {
                                    stringResource(R.string.euclog_settings_pulled_list, pulled.value)
                                },
                                showDiv = false,
                                onClick = {
                                    EucLogApi.initialize(context)
                                    EucLogApi.instance.getSettings { response, _ ->
                                        val json = response?.get("settings")?.asJsonObject
                                        if (json != null) {
                                            pulled.value = AppSettingsSync.import(config, json)
                                        }
                                    }
                                },
                            )
                            // App journal: crash logs awaiting sharing, or a manual send
                            val crashCount =
                                remember { mutableStateOf(AppLogs.pending(AppLogs.dir(context)).size) }
                            // The crash count is read once, when this entry first composes. It
                            // only returns to zero through the shareCrashes callback.
                            val fileTree = FileLoggingTree.current
                            clickablePref(
                                key = stringResource(R.string.euclog_applog_title),
                                description = when {
                                    // Pending crash logs take priority over the journal, both in
                                    // the description and in what a tap shares.
                                    crashCount.value > 0 -> stringResource(
                                        R.string.euclog_applog_crashes, crashCount.value
                                    )

                                    fileTree != null -> stringResource(R.string.euclog_applog_ready)
                                    else -> stringResource(R.string.euclog_applog_no_journal)
                                },
                                showDiv = false,
                                hasError = crashCount.value > 0,
                                onClick = {
                                    AppLogs.eatErrors(context)
                                    if (crashCount.value > 0) {
                                        // share the pending crash logs
                                        AppLogs.shareCrashes(context) { crashCount.value = 0 }
                                    } else {
                                        // otherwise share the current journal
                                        fileTree?.let { tree ->
                                            AppLogs.makeLogZip(
                                                tree.file,
                                                AppLogs.dir(context)
                                            )?.let { zip ->
                                                val uri =
                                                    FileProvider.getUriForFile(
                                                        context,
                                                        Consts.FILE_PROVIDER,
                                                        zip
                                                    )
                                                // The zip goes out through a FileProvider content
                                                // URI. The read grant lets the receiving app open
                                                // it. setFlags replaces any flags already set on the
                                                // intent.
                                                val send =
                                                    Intent(Intent.ACTION_SEND)
                                                        .setType("application/zip")
                                                        .putExtra(
                                                            Intent.EXTRA_STREAM,
                                                            uri
                                                        )
                                                        .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                // The chooser has a null title, so the platform's
                                                // default title is used.
                                                context.startActivity(
                                                    Intent.createChooser(
                                                        send,
                                                        null
                                                    )
                                                )
                                            }
                                        }
                                    }
                                },
                            )
                            Text(
                                text = stringResource(R.string.euclog_applog_shared),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                            placesRow(serverUrl)
                            manualUploadList(config)
                        }
                    }
                }
            }
        }
    }

    // --- login / registration overlay ---
    if (showLogin) {
        // The overlay is drawn after the scaffold, so it sits on top of it. A server change is
        // saved to config right away, even if the login is then abandoned. A successful login sets
        // serverUser, which switches the card to the logged-in branch.
        EucLogLoginScreen(
            initialServerUrl = serverUrl,
            onServerChanged = { newServer ->
                config.eucLogServerUrl = newServer
                serverUrl = newServer
            },
            onLoggedIn = { newUser ->
                serverUser = newUser
                showLogin = false
            },
            onBackPressed = { showLogin = false },
        )
    }
}
