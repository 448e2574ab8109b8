/*
 * Builds the EucLog settings screen as one scrolling Compose column: geo filter, own upload server
 * and account, last wheel, recording, live map with status lines and offline map, and alarms. Each
 * control writes its new value straight into AppConfig. A remembered MutableState copy of the same
 * value drives visibility, descriptions and the values shown. Many helpers below take those
 * MutableState objects whole and change them, so a helper's writes reach the screen without a
 * callback. Network replies arrive through EucLogApi callbacks and are turned into toasts or state
 * writes. Log rows merge local trips with a folder scan and queue EucLogUploadWorker jobs. When a
 * log's wheel is unknown, an AlertDialog asks first.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.AppLogUploadWorker
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.EucLogUploadWorker
import com.tortevik.wheellog.FileLoggingTree
import com.tortevik.wheellog.MainActivity
import com.tortevik.wheellog.R
import com.tortevik.wheellog.UpdateCheckWorker
import com.tortevik.wheellog.data.TripDatabase
import com.tortevik.wheellog.map.MapArchive
import com.tortevik.wheellog.map.MapDownload
import com.tortevik.wheellog.map.OfflineMap
import com.tortevik.wheellog.utils.Alarms
import com.tortevik.wheellog.utils.AppLogs
import com.tortevik.wheellog.utils.AppSettingsSync
import com.tortevik.wheellog.utils.GeoGate
import com.tortevik.wheellog.utils.LogFolder
import com.tortevik.wheellog.utils.LogMigration
import com.tortevik.wheellog.utils.SettingDeps
import com.tortevik.wheellog.utils.UploadKeeper
import com.tortevik.wheellog.views.TripModel
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import org.koin.java.KoinJavaComponent

/**
 * Cap on the rows drawn by both the route list and the manual upload list. Anything past it is
 * only counted in one text line, so 25 entries draw 20 rows plus a line for the other 5.
 */
private const val SHOWN_LOGS = 20

/**
 * Экран EucLog: геофильтр, свой сервер и аккаунт, колесо, запись, живая карта и сигналы.
 * [onOpenFriends] открывает экран друзей.
 */
@Composable
fun eucLogScreen(
    appConfig: AppConfig = koinInject(),
    onOpenFriends: () -> Unit = {},
) {
    val context = LocalContext.current
    // This scope is tied to the screen's composition. Server-check toasts and the login coroutine
    // run in it, so they stop when the screen leaves.
    val scope = rememberCoroutineScope()
    // Every write in this screen goes through this one AppConfig instance. Its properties are not
    // Compose state, so each control below also keeps a remembered copy that triggers
    // recomposition.
    val config = appConfig
    // All groups share one vertical scroll. The groups are emitted in order and are not lazily
    // measured.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── Геофильтр ──────────────────────────────────────────────────
        group(title = stringResource(id = R.string.euclog_filter_group)) {
            // Состояние хранится на уровне группы, а не внутри AnimatedVisibility,
            // и инициализируется из appConfig.geoGateEnabled.
            var gateEnabled by remember { mutableStateOf(config.geoGateEnabled) }

            // The callback writes both the stored setting and gateEnabled. Only the second is
            // observed by Compose, so without it the section below would not open or close.
            switchPref(
                key = stringResource(id = R.string.geo_gate_title),
                description = stringResource(id = R.string.geo_gate_description),
                defaultValue = config.geoGateEnabled,
                onCheckedChange = {
                    config.geoGateEnabled = it
                    gateEnabled = it
                }
            )

            // The whole preset block, sliders and wheel-distance switch are hidden while the geo
            // filter is off. Their stored values stay untouched.
            AnimatedVisibility(visible = gateEnabled) {
                Column {
                    // Слайдеры порогов показываются только для пресета "custom".
                    val presetState = remember { mutableStateOf(config.geoGatePreset) }
                    var preset by presetState

                    // GeoGate.isKnownPreset decides whether the stored preset is one the filter
                    // understands. For an unknown value the error text and a reset row are shown
                    // above the list.
                    AnimatedVisibility(visible = !GeoGate.isKnownPreset(preset)) {
                        Column {
                            Text(
                                stringResource(R.string.geo_gate_preset_unknown, preset),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                            )
                            // Сброс неизвестного пресета на "normal" нажатием.
                            geoGatePresetUnknownRow(config, presetState)
                        }
                    }
                    // The map keys are the stored preset ids and the values are labels. onSelected
                    // receives a key/label pair, and it.first is the id written to config and to
                    // preset.
                    list(
                        key = stringResource(R.string.geo_gate_preset_title),
                        description = stringResource(R.string.geo_gate_preset_description),
                        entries = mapOf(
                            "high" to stringResource(R.string.geo_gate_preset_high),
                            "normal" to stringResource(R.string.geo_gate_preset_normal),
                            "eco" to stringResource(R.string.geo_gate_preset_eco),
                            "custom" to stringResource(R.string.geo_gate_preset_custom),
                        ),
                        defaultValue = config.geoGatePreset,
                        onSelected = {
                            config.geoGatePreset = it.first
                            preset = it.first
                        }
                    )

                    // Threshold sliders appear only when the preset id is exactly "custom". Named
                    // presets do not read these three values here.
                    AnimatedVisibility(visible = preset == "custom") {
                        Column {
                            // Accuracy limit between 5 and 100 metres. Float values are truncated
                            // by toInt, so 12.7 is stored as 12.
                            sliderPref(
                                key = stringResource(R.string.geo_gate_max_accuracy_title),
                                description = stringResource(R.string.geo_gate_max_accuracy_description),
                                valueText = R.string.metre,
                                valueFrom = 5f,
                                valueTo = 100f,
                                defaultValue = config.geoGateMaxAccuracy.toFloat(),
                                onValueChanged = { config.geoGateMaxAccuracy = it.toInt() }
                            )
                            // Minimum step between 0 and 50 metres, truncated to whole metres the
                            // same way.
                            sliderPref(
                                key = stringResource(R.string.geo_gate_min_step_title),
                                description = stringResource(R.string.geo_gate_min_step_description),
                                valueText = R.string.metre,
                                valueFrom = 0f,
                                valueTo = 50f,
                                defaultValue = config.geoGateMinStep.toFloat(),
                                onValueChanged = { config.geoGateMinStep = it.toInt() }
                            )
                            // Speed limit between 30 and 150 km/h, stored as a whole number.
                            sliderPref(
                                key = stringResource(R.string.geo_gate_max_speed_title),
                                description = stringResource(R.string.geo_gate_max_speed_description),
                                valueText = R.string.kmh,
                                valueFrom = 30f,
                                valueTo = 150f,
                                defaultValue = config.geoGateMaxSpeed.toFloat(),
                                onValueChanged = { config.geoGateMaxSpeed = it.toInt() }
                            )
                        }
                    }

                    // Учёт дистанции колеса в геофильтре
                    switchPref(
                        key = stringResource(R.string.geo_gate_wheel_distance_title),
                        description = stringResource(R.string.geo_gate_wheel_distance_description),
                        defaultValue = config.geoGateWheelDistance,
                        onCheckedChange = { config.geoGateWheelDistance = it }
                    )
                }
            }
        }

        // ── Загрузка на свой сервер ──────────────────────────────────────────
        group(title = stringResource(id = R.string.euclog_server_group)) {
            // Seeded from the API's current base URL, not from config.euclogUrl, so the field
            // shows the address uploads actually use.
            // Состояния держатся объектами: помощники ниже (onServerUrlEntered, logout,
            // openServerLink, eucLogLogin) получают их целиком.
            val serverUrlState = remember { mutableStateOf(EucLogApi.getInstance().baseUrl) }
            // The delegates below read and write the same objects that are handed to the helper
            // functions. A helper's change therefore shows up in these locals on the next
            // recomposition.
            var serverUrl by serverUrlState
            // URL задан вручную; влияет на текст описания поля.
            val serverOwnState = remember { mutableStateOf(config.euclogUrlEdited) }
            var serverOwn by serverOwnState
            val serverUserState = remember { mutableStateOf(config.euclogUser) }
            var serverUser by serverUserState
            val showLoginState = remember { mutableStateOf(false) }
            var showLogin by showLoginState
            // Запрос входа извне (SettingsTarget.wantsLogin): подставляем логин или открываем диалог ввода.
            LaunchedEffect(SettingsTarget.wantsLogin) {
                if (SettingsTarget.wantsLogin) {
                    SettingsTarget.wantsLogin = false
                    val mentioned = SettingsTarget.mentionedUser
                    SettingsTarget.mentionedUser = null
                    // A non-blank mentioned user only fills the login field. Without one, the
                    // login dialog opens so the user can type it.
                    if (!mentioned.isNullOrBlank()) {
                        serverUser = mentioned
                    } else showLogin = true
                }
            }
            val autoUploadState = remember { mutableStateOf(config.autoUploadEucLog) }
            var autoUpload by autoUploadState
            // Trace: the field shows the default address (serverOwn false) and the user confirms a
            // new one. wasEmpty is true, and onServerUrlEntered logs out and sets autoUpload false
            // if the normalized address differs from the current base. Then serverUrl is
            // non-empty, so serverOwn becomes true and autoUpload is switched back on. A later
            // change to yet another own address leaves wasEmpty false, so auto-upload stays off
            // after that logout.
            fun onServerChange(v: String) {
                // Captured before serverUrl is overwritten; reading it afterwards would always see
                // the new value, and the first-time check below could never pass.
                // Адрес по умолчанию (не свой) считается пустым: первый свой адрес включает загрузку.
                val wasEmpty = serverUrl.isEmpty() || !serverOwn
                // Адрес нормализуется и сохраняется; другой сервер завершает вход и выключает
                // автозагрузку.
                onServerUrlEntered(autoUploadState, config, serverUserState, serverOwnState, serverUrlState, v)
                config.euclogUrlEdited = serverUrl.isNotEmpty()   // пусто → сброс к дефолту
                serverOwn = serverUrl.isNotEmpty()
                if (wasEmpty && serverUrl.isNotEmpty()) {       // впервые задан свой сервер → включаем загрузку
                    config.autoUploadEucLog = true
                    autoUpload = true
                }
            }
            // Only onConfirm is wired, so typing alone changes nothing stored. The value shown is
            // the normalized address set by onServerUrlEntered.
            textPref(
                key = stringResource(R.string.own_server_title),
                value = serverUrl,
                description = when {
                    // Three descriptions: no address, an address the user set, or the API's own
                    // default address.
                    serverUrl.isEmpty() -> stringResource(R.string.own_server_description)
                    serverOwn -> stringResource(R.string.own_server_description_own)
                    else -> stringResource(R.string.own_server_description_default)
                },
                placeholder = "https://203.0.113.10:18080".ifEmpty { stringResource(R.string.own_server_placeholder) },
                hint = stringResource(R.string.own_server_hint),
                keyboardType = KeyboardType.Uri,
                // Адрес применяется по «Готово» или OK, а не на каждую правку.
                onConfirm = { onServerChange(it) },
            )
            // Everything about uploads, login and account features needs an address, so the block
            // is hidden while serverUrl is empty.
            AnimatedVisibility(visible = serverUrl.isNotEmpty()) {
                Column {
                    // Reads the autoUpload state, so logout and server changes that clear it also
                    // flip this switch on screen.
                    switchPref(
                        key = stringResource(R.string.autoupload_db_title),
                        defaultValue = autoUpload,
                        onCheckedChange = {
                            autoUpload = it
                            config.autoUploadEucLog = it
                        },
                    )
                    button(key = stringResource(R.string.own_server_scan_qr),
                        onBtnClick = {
                            try {
                                // Starting the scanner may throw. The catch keeps the settings
                                // screen alive and points the user to typing the code instead.
                                EucLogQrLogin.buildScanner().launch(context)
                            } catch (t: Throwable) {
                                // Сбой сканера не должен ронять экран настроек; код можно ввести вручную.
                                ToastUtil.showShortToast(context, "QR login unavailable — enter the code and tap Save")
                                // The failure is also written to the Android log with its stack
                                // trace.
                                android.util.Log.w("EucLogScreen", "QR server scan failed", t)
                            }
                        })
                    // Ручной ввод кода входа.
                    textPref(
                        key = stringResource(R.string.own_server_login),
                        value = serverUser,
                        description = if (serverUser.isEmpty()) stringResource(R.string.own_server_login_description)
                                      else stringResource(R.string.own_server_login_description_set),
                        placeholder = stringResource(R.string.own_server_login_placeholder),
                        hint = stringResource(R.string.own_server_login_hint),
                        keyboardType = KeyboardType.Ascii,
                        onValueChanged = { serverUser = it; config.euclogUser = it },
                    )
                    // openServerLink reads the current value from serverUrlState, so it always
                    // opens the address shown in the field.
                    clickablePref(
                        key = stringResource(R.string.own_server_open_title),
                        description = stringResource(R.string.own_server_open_description, serverUrl),
                        showDiv = false,
                        onClick = {
                            openServerLink(this@Column, context, serverUrlState)
                        },
                    )
                    // checkServer replies through a callback with a state and a message. Only
                    // ONLINE counts as success for the prefix text, and the server's message is
                    // appended on a new line.
                    clickablePref(
                        key = stringResource(R.string.own_server_check_title),
                        description = stringResource(R.string.own_server_check_description),
                        showDiv = false,
                        onClick = {
                            EucLogApi.instance.checkServer { serverState, serverMessage ->
                                val serverOk = serverState == EucLogApi.ServerState.ONLINE
                                // The reply comes back through a callback, so the message
                                // is launched in the screen's coroutine scope. That scope
                                // is cancelled when the screen leaves composition, so a
                                // reply that arrives after that shows nothing.
                                serverStateMessage(
                                    scope,
                                    context,
                                    serverState,
                                    context.getString(
                                        if (serverOk) R.string.own_server_check_ok
                                        else R.string.own_server_check_fail
                                    ) + "\n" + serverMessage,
                                )
                            }
                        },
                    )
                    // With no user set, a login row opens the dialog. With a user, the logout row
                    // and all account-bound options are shown.
                    if (serverUser.isEmpty()) {
                        clickablePref(
                            key = stringResource(R.string.own_server_login_title),
                            description = stringResource(R.string.own_server_login_description),
                            onClick = { showLogin = true },
                        )
                    } else {
                        // The row shows the current user as its description. Logging out clears
                        // the user and switches auto-upload off through the shared states.
                        clickablePref(
                            key = stringResource(R.string.own_server_logout_title),
                            description = serverUser,
                            showDiv = false,
                            onClick = {
                                logout(autoUploadState, serverUserState)
                            },
                        )
                        // Друзья: отдельный экран.
                        clickablePref(stringResource(R.string.friend_list_title)) { onOpenFriends() }
                        // Live view broadcast
                        val broadcastShown = remember { mutableStateOf(config.euclogBroadcast) }
                        // The switch reads config directly, while broadcastShown mirrors each
                        // change. This lets the link below appear or disappear at once.
                        switchPref(
                            key = stringResource(R.string.euclog_broadcast_title),
                            description = stringResource(R.string.euclog_broadcast_description),
                            checked = config.euclogBroadcast,
                            onCheckedChange = {
                                config.euclogBroadcast = it
                                writeBroadcast(broadcastShown, it)
                            },
                        )
                        // Read from config on each composition. The link text is the API base URL
                        // with this value appended as is, with no separator added.
                        val liveUrl = config.euclogLiveUrl
                        // The link shows only while broadcasting is on and the server has given a
                        // live URL.
                        AnimatedVisibility(readBroadcast(broadcastShown) && liveUrl.isNotEmpty()) {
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
                        AnimatedVisibility(!autoUpload) {
                            // autoUpload is changed by the switch above, by logout and by a server
                            // change, so this hint follows all three.
                            Text(
                                text = stringResource(R.string.own_server_manual_upload_hint),
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                        }
                        // logLocationData is read from config here, not from state. The note
                        // reflects the stored value whenever this section recomposes, for example
                        // after the recording group's switch changes.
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
                        // The list receives the stored depth key and writes back it.first, one of
                        // "off", "day", "week", "month", "year" or "all".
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
                        // Holds the comma-joined names of the settings the last pull changed.
                        // Empty text selects the generic pull description.
                        val pulled = remember { mutableStateOf(config.euclogSettingsPulled) }
                        // pullSettings returns immediately. The description and config are updated
                        // later, in onSettingsPulled, when AppSettingsSync calls back.
                        clickablePref(
                            key = stringResource(R.string.euclog_settings_pull),
                            description = if (pulled.value.isEmpty()) {
                                stringResource(R.string.euclog_settings_pull_desc)
                            } else {
                                stringResource(R.string.euclog_settings_pulled_list, pulled.value)
                            },
                            showDiv = false,
                            onClick = {
                                pullSettings(context, config, pulled)
                            },
                        )
                        // App journal: crash logs awaiting upload, or a manual send
                        val crashCount =
                            remember { mutableStateOf(AppLogs.pending(AppLogs.dir(context)).size) }
                        // The crash count is read once, when this entry first composes. After a
                        // tap uploadLogs rereads it from the pending files.
                        val fileTree = FileLoggingTree.current
                        // hasError marks the row while crash logs wait for upload. The description
                        // picks crash count, ready journal, or no journal, in that order.
                        clickablePref(
                            key = stringResource(R.string.euclog_applog_title),
                            description = when {
                                // Pending crash logs take priority over the journal in the
                                // description; a tap queues both.
                                crashCount.value > 0 -> stringResource(
                                    R.string.euclog_applog_crashes, crashCount.value
                                )

                                // A non-null file logging tree means a journal file exists that
                                // can be sent.
                                fileTree != null -> stringResource(R.string.euclog_applog_ready)
                                else -> stringResource(R.string.euclog_applog_no_journal)
                            },
                            showDiv = false,
                            hasError = crashCount.value > 0,
                            onClick = {
                                uploadLogs(context, fileTree, crashCount)
                            },
                        )
                        Text(
                            text = stringResource(R.string.euclog_applog_shared),
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                        )
                        // placesRow gets the address as plain text, so it recomposes with the
                        // current field value.
                        placesRow(serverUrl)
                        // The manual upload list is part of the logged-in block and leaves
                        // composition with it after logout, which drops all its remembered state.
                        manualUploadList(config)
                    }
                }
            }
            // Диалог ввода пользователя.
            if (showLogin) {
                // The entered login is trimmed of surrounding whitespace before it is sent to
                // the server. eucLogLogin sets serverUser and closes the dialog on success;
                // after a failure the dialog stays open and the reason is shown.
                loginAlertDialog(
                    title = serverUrl,
                    label = stringResource(R.string.own_server_username),
                    initial = null,
                    extendedErrorDescription = false,
                    onDismiss = { showLogin = false },
                    onClickOKBtn = { login, password ->
                        scope.launch {
                            // eucLogLogin returns a success flag and a message. Only a failure
                            // shows the message; on success the helper has already set the user
                            // and closed the dialog through the passed states.
                            val (ok, text) = eucLogLogin(login.trim(), password, serverUserState, showLoginState)
                            if (!ok) showEucLogMessage(context, text)
                        }
                    },
                )
            }
        }

        // The other groups follow the server group in this fixed order. wheelGroup draws nothing
        // when no wheel has connected yet.
        wheelGroup(appConfig)

        recordingGroup(appConfig)

        liveMapGroup(appConfig)

        alarmGroup(appConfig)
    }
}

private fun getGateEnabled(gateEnabled: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return gateEnabled.value
}

private fun setGateEnabled(gateEnabled: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    gateEnabled.value = v
}

private fun getPreset(preset: androidx.compose.runtime.MutableState<String>): String {
    return preset.value
}

private fun setPreset(preset: androidx.compose.runtime.MutableState<String>, v: String) {
    preset.value = v
}

// Row offered while the geo-gate preset is not a known one; clicking it resets to "normal".
@Composable
private fun AnimatedVisibilityScope.geoGatePresetUnknownRow(
    appConfig: com.tortevik.wheellog.AppConfig,
    preset: MutableState<String>,
) {
    // The description names the unknown id and the label of the preset it will be reset to.
    clickablePref(
        title = stringResource(com.tortevik.wheellog.R.string.geo_gate_preset_unknown_title),
        desc = stringResource(
            com.tortevik.wheellog.R.string.geo_gate_preset_unknown_desc,
            getPreset(preset),
            stringResource(com.tortevik.wheellog.R.string.geo_gate_preset_normal),
        ),
        onClick = remember(appConfig) {
            {
                // The reset writes config and the shared state together. The list and the custom
                // sliders then switch to "normal" on the next recomposition.
                appConfig.geoGatePreset = "normal"
                setPreset(preset, "normal")
            }
        },
    )
}

private fun getServerUrl(serverUrl: androidx.compose.runtime.MutableState<String>): String {
    return serverUrl.value
}

private fun setServerUrl(serverUrl: androidx.compose.runtime.MutableState<String>, v: String) {
    serverUrl.value = v
}

private fun getServerOwn(serverOwn: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return serverOwn.value
}

private fun setServerOwn(serverOwn: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    serverOwn.value = v
}

private fun getServerUser(serverUser: androidx.compose.runtime.MutableState<String>): String {
    return serverUser.value
}

private fun setServerUser(serverUser: androidx.compose.runtime.MutableState<String>, v: String) {
    serverUser.value = v
}

private fun getShowLogin(showLogin: androidx.compose.runtime.MutableState<Boolean>): Boolean {
    return showLogin.value
}

private fun setShowLogin(showLogin: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) {
    showLogin.value = v
}

private fun onServerUrlEntered(
    autoUpload: androidx.compose.runtime.MutableState<Boolean>,
    appConfig: com.tortevik.wheellog.AppConfig,
    serverUser: MutableState<String>,
    serverOwn: MutableState<Boolean>,
    serverUrl: MutableState<String>,
    entered: String,
) {
    // Whatever the user typed is normalized by EucLogApi first. Both the comparison below and the
    // stored URL use that normalized form.
    val normalized = com.tortevik.wheellog.EucLogApi.normalizeUrl(entered)
    // Switching servers signs you out — clear the session and switch auto-upload off.
    if (normalized != com.tortevik.wheellog.EucLogApi.instance.baseUrl) {
        // A different server means the session no longer applies. The API logs out, the login is
        // cleared and auto-upload is turned off on screen.
        com.tortevik.wheellog.EucLogApi.instance.logout()
        setServerUser(serverUser, "")
        autoUpload.value = false
    }
    // Stored as the user's own address even when it matches the current base. The caller may
    // overwrite euclogUrlEdited and serverOwn right after, based on whether the result is empty.
    appConfig.euclogUrl = normalized
    appConfig.euclogUrlEdited = true
    setServerOwn(serverOwn, true)
    // Setting the field last lets the caller read the normalized value through its serverUrl
    // delegate.
    setServerUrl(serverUrl, normalized)
}

/**
 * Opens the current address in whatever app handles ACTION_VIEW. runCatching turns a missing
 * handler or a bad URI into a long toast instead of a crash.
 */
private fun openServerLink(column: ColumnScope, context: Context, serverUrl: MutableState<String>) {
    val server = getServerUrl(serverUrl)
    val opened = runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(server)))
    }.isSuccess
    if (!opened) {
        Toast.makeText(context, R.string.own_server_open_failed, Toast.LENGTH_LONG).show()
    }
}

/**
 * The checkServer callback may arrive off the main thread. Launching on Dispatchers.Main keeps
 * Toast on the UI thread, and a cancelled scope drops the message.
 */
private fun serverStateMessage(scope: CoroutineScope, context: Context, state: EucLogApi.ServerState, msg: String) {
    scope.launch(Dispatchers.Main) { Toast.makeText(context, msg, Toast.LENGTH_LONG).show() }
}

/**
 * Same sign-out steps as a server change, without touching the address. Only the screen's
 * autoUpload state is cleared here; config.autoUploadEucLog is not written.
 */
private fun logout(autoUpload: MutableState<Boolean>, serverUser: MutableState<String>) {
    EucLogApi.getInstance().logout()
    setServerUser(serverUser, "")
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
    // The pull runs asynchronously, and the changed names come back as a list in the callback.
    AppSettingsSync.pull(context) { changed -> onSettingsPulled(appConfig, context, pulled, changed) }
}

private fun onSettingsPulled(
    appConfig: AppConfig,
    context: Context,
    pulled: MutableState<String>,
    changed: List<String>,
) {
    // Trace: changed ["a", "b"] becomes "a, b", which is shown and stored in euclogSettingsPulled.
    // An empty list stores empty text, so the row falls back to its generic description.
    writePulled(pulled, changed.joinToString(", "))
    appConfig.euclogSettingsPulled = readPulled(pulled)
    // An empty change list gets its own "nothing changed" toast instead of an empty list of names.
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
    // any starts true only if crash logs are already counted. A present journal also makes it
    // true, so the toast says "queued" when there was something to send.
    var any = readCrashes(crashes) > 0
    // Crash uploads are enqueued on every tap, even when the count is zero.
    AppLogUploadWorker.enqueueCrashes(context)
    if (journal != null) {
        any = true
        AppLogUploadWorker.enqueueJournal(context, journal.uri, journal.path, journal.fileName)
    }
    val msg = if (any) context.getString(R.string.euclog_applog_queued)
    else context.getString(R.string.euclog_applog_no_journal)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    // After queuing, the pending count is read again from the crash log folder. It drops to zero
    // only once those files are no longer pending.
    writeCrashes(crashes, AppLogs.pending(AppLogs.dir(context)).size)
}

/** Settings group for the last connected wheel, with its server-side id and model. */
@Composable
private fun wheelGroup(appConfig: com.tortevik.wheellog.AppConfig) {
    // Shows the last connected wheel by MAC. Its name is editable, and the model and server id
    // come from the account's wheel list.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read from config on each composition, so a new connection changes the key of the effect
    // below and refetches.
    val mac = appConfig.lastMac
    // State holders stay above the early return so their order is stable; the refresh is
    // keyed on the mac.
    val name = remember { mutableStateOf(appConfig.profileName) }
    // -1 means the wheel was not found on the server yet. Renaming is pushed to the server only
    // once a real id arrives.
    val remoteId = remember { mutableStateOf(-1) }
    val remoteModel = remember { mutableStateOf("") }
    // On a new connection, fetch this wheel's id, model and name from the server's wheel list.
    LaunchedEffect(mac) {
        // With no wheel or no session there is nothing to look up. The effect ends and the local
        // name stays as stored.
        if (mac.isEmpty() || !EucLogApi.getInstance().isLoggedIn()) return@LaunchedEffect
        EucLogApi.getInstance().fetchWheels { wheels, _ ->
            val mine = wheels?.firstOrNull { it.mac.equals(mac, ignoreCase = true) } ?: return@fetchWheels
            remoteId.value = mine.id
            // Brand and model are joined with a space after dropping empty parts: brand "A", model
            // "B" gives "A B"; brand "", model "B" gives "B".
            remoteModel.value = listOf(mine.brand, mine.model).filter(String::isNotEmpty).joinToString(" ")
            // A non-empty server name that differs from the local one replaces it both in config
            // and on screen.
            if (mine.name.isNotEmpty() && mine.name != name.value) {
                appConfig.profileName = mine.name
                name.value = mine.name
            }
        }
    }
    // The early return comes after all remembered state and the effect, so their call order is the
    // same on every composition.
    if (mac.isEmpty()) return
    group(
        stringResource(R.string.euclog_wheel_group),
    ) {
        // This wheel's name, with the resolved server model beside the mac.
        WheelGroupContent(mac, appConfig, scope, context, name, remoteModel, remoteId, this)
    }
}

@Composable
private fun WheelGroupContent(
    mac: String,
    appConfig: AppConfig,
    scope: CoroutineScope,
    context: Context,
    nameState: MutableState<String>,
    remoteModelState: MutableState<String>,
    remoteIdState: MutableState<Int>,
    group: ColumnScope,
) {
    // The description shows the server model next to the MAC once known, otherwise a text with the
    // MAC only.
    textPref(
        title = stringResource(R.string.wheel_name_title),
        text = nameState.value,
        description = if (remoteModelState.value.isEmpty()) {
            stringResource(R.string.wheel_name_description, mac)
        } else {
            "${remoteModelState.value} · $mac"
        },
        placeholder = stringResource(R.string.wheel_name_placeholder),
        description2 = stringResource(R.string.wheel_name_hint),
        onConfirm = { entered ->
            val clean = entered.trim()
            // apply locally first
            appConfig.profileName = clean
            nameState.value = clean
            // push to backend if logged in and the wheel exists server-side
            if (clean.isNotEmpty() && remoteIdState.value >= 0 && EucLogApi.instance.isLoggedIn()) {
                // The local name is already saved. Only a failure comes back to the user, as a
                // toast posted on the main thread because the callback thread is not known.
                EucLogApi.instance.renameWheel(remoteIdState.value, clean) { ok, err ->
                    scope.launch(Dispatchers.Main) {
                        if (!ok) {
                            Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        },
    )
}

@Composable
private fun liveMapGroup(appConfig: AppConfig) {
    val activity = LocalContext.current as? MainActivity
    group(title = stringResource(R.string.euclog_map_group)) {
        // True when the pager page list holds "map". The switch and the multi-list below both
        // write it, so they stay in step.
        val mapEnabled = remember { mutableStateOf(appConfig.pages.contains("map")) }
        switchPref(
            title = stringResource(R.string.live_map_page_title),
            description = stringResource(R.string.live_map_page_description),
            state = mapEnabled,
            onValueChanged = { ena ->
                val pages = appConfig.pages.toMutableList()
                if (ena) {
                    // Enabling puts "map" first if absent: ["params", "graph"] becomes ["map",
                    // "params", "graph"]. Disabling removes it, and the other pages keep their
                    // order.
                    if (!pages.contains("map")) pages.add(0, "map")
                } else {
                    pages.remove("map")
                }
                appConfig.pages = pages
                appConfig.pageLiveMap = ena
                mapEnabled.value = ena
            }
        )
        // The default is remembered against mapEnabled.value, so flipping the switch re-reads
        // appConfig.pages and the list shows the new order. Each pick rewrites the page list and
        // every per-page flag from it.
        multiList(
            title = stringResource(R.string.pager_pages_title),
            description = stringResource(R.string.live_map_page_same),
            entries = mapOf(
                "map" to stringResource(R.string.live_map_page_title),
                "params" to stringResource(R.string.pager_page_params),
                "graph" to stringResource(R.string.show_page_graph_title),
                "trips" to stringResource(R.string.show_page_trips_title),
                "events" to stringResource(R.string.show_page_events_title),
            ),
            default = remember(mapEnabled.value) { appConfig.pages },
            showIndices = true,
            showReset = false,
            syncEnabled = true,
            onValueChanged = { newPages ->
                appConfig.pages = newPages
                // keep the per-page flags in step with the ordered pager list
                appConfig.pageLiveMap = newPages.contains("map")
                appConfig.pageGraph = newPages.contains("graph")
                appConfig.pageTrips = newPages.contains("trips")
                appConfig.pageEvents = newPages.contains("events")
                mapEnabled.value = newPages.contains("map")
            }
        )
    }

    // Status lines overlaid on the map.
    statusLinesGroup(appConfig)

    // Offline map pack, as its own group.
    offlineMapGroup(appConfig)
}

@Composable
private fun statusLinesGroup(appConfig: AppConfig) {
    group(title = stringResource(R.string.status_lines_group)) {
        // True when either status line is hidden. Both switches recompute it from the stored
        // values after writing their own.
        val warning = remember { mutableStateOf(!appConfig.showServerStatus || !appConfig.showGpsQuality) }
        switchPref(
            title = stringResource(R.string.status_line_server_title),
            description = stringResource(R.string.status_line_server_desc),
            default = appConfig.showServerStatus,
            onValueChanged = {
                appConfig.showServerStatus = it
                warning.value = !appConfig.showServerStatus || !appConfig.showGpsQuality
            }
        )
        switchPref(
            title = stringResource(R.string.status_line_gps_title),
            description = stringResource(R.string.status_line_gps_desc),
            default = appConfig.showGpsQuality,
            showDivider = false,
            onValueChanged = {
                appConfig.showGpsQuality = it
                warning.value = !appConfig.showServerStatus || !appConfig.showGpsQuality
            }
        )
        // The warning is drawn only while at least one of the two overlays is off.
        if (warning.value) {
            Text(
                text = stringResource(R.string.status_lines_warning),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** The offline map group: map status, download choices, delete and download settings. */
@Composable
private fun offlineMapGroup(appConfig: AppConfig) {
    val context = LocalContext.current
    group(stringResource(R.string.offline_map_group)) {
        // Download progress comes from a shared state flow, so a download started earlier is shown
        // when this group composes again.
        val state by MapDownload.state.collectAsState()
        // Remembered and re-written by hand whenever the archive changes (download done or deleted).
        var haveMap by remember { mutableStateOf(OfflineMap.ready(context)) }
        var sizeBytes by remember { mutableStateOf(OfflineMap.sizeBytes(context)) }

        // With a map present, the status shows its size in MB with one decimal and the stored tile
        // count.
        val status =
            if (haveMap) {
                stringResource(
                    R.string.offline_map_state_have,
                    "%.1f".format(MapArchive.megabytes(sizeBytes)),
                    appConfig.offlineMapTiles,
                )
            } else {
                stringResource(R.string.offline_map_state_none)
            }
        Text(
            text = status,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // Measuring and Running are shown as text, Failed as an error line, Done as a summary, and
        // Ready lists the download choices. Other states draw nothing.
        when (val s = state) {
            is MapDownload.State.Measuring ->
                Text(
                    text = stringResource(R.string.offline_map_measuring),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            is MapDownload.State.Running ->
                Text(
                    text =
                        stringResource(
                            R.string.offline_map_running,
                            "%.1f".format(MapArchive.megabytes(s.done)),
                            "%.1f".format(MapArchive.megabytes(s.total)),
                        ),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            is MapDownload.State.Failed ->
                Text(
                    text = s.reason,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            is MapDownload.State.Done -> {
                // Reaching Done marks the archive as present and rereads its size, so the status
                // line and the delete row appear without leaving the screen.
                haveMap = true
                sizeBytes = OfflineMap.sizeBytes(context)
                Text(
                    text = stringResource(R.string.offline_map_done, "%.1f".format(MapArchive.megabytes(s.bytes))) +
                        " " + stringResource(R.string.offline_map_where),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            is MapDownload.State.Ready ->
                s.choices.forEach { choice ->
                    val label =
                        if (choice.kind == MapDownload.Kind.WHOLE) {
                            // The whole-map choice shows its size in whole MB. Area choices show
                            // the radius in km and the size with one decimal.
                            stringResource(R.string.offline_map_whole, "%.0f".format(MapArchive.megabytes(choice.bytes)))
                        } else {
                            stringResource(R.string.offline_map_around, "%.0f".format(choice.radiusKm), "%.1f".format(MapArchive.megabytes(choice.bytes)))
                        }
                    // Each choice starts its own download through MapDownload.start.
                    clickablePref(label) { MapDownload.start(context, choice) }
                }
            else -> Unit
        }

        // A tap asks MapDownload to measure the choices. The results come back through the Ready
        // state above.
        clickablePref(
            stringResource(R.string.offline_map_title),
            description = stringResource(R.string.offline_map_desc),
        ) { MapDownload.measure(context) }

        // The delete row appears only while an archive is present.
        if (haveMap) {
            clickablePref(stringResource(R.string.offline_map_delete)) {
                // After the file is deleted, the tile count is reset, the download state is
                // dropped and the local flags are cleared so the status shows no map.
                OfflineMap.delete(context)
                appConfig.offlineMapTiles = 0
                MapDownload.forget()
                haveMap = false
                sizeBytes = 0L
            }
        }

        // Only the stored flag is written; this group does not read it.
        switchPref(
            stringResource(R.string.offline_map_wifi_title),
            description = stringResource(R.string.offline_map_wifi_desc),
            checked = appConfig.offlineMapWifiOnly,
        ) { appConfig.offlineMapWifiOnly = it }

        switchPref(
            stringResource(R.string.offline_map_always_title),
            description = stringResource(R.string.offline_map_always_desc),
            checked = appConfig.offlineMapAlways,
        ) { appConfig.offlineMapAlways = it }
    }
}

private fun setOfflineMapSize(size: MutableState<Long>, value: Long) {
    size.value = value
}

@Composable
internal fun alarmGroup(appConfig: AppConfig) {
    val context = LocalContext.current
    group(stringResource(R.string.euclog_alarm_group)) {
        // A remembered copy of alarmsEnabled that the switch reads. The auto-on note below keys
        // its visibility on it.
        var alarmsOn = remember { mutableStateOf(appConfig.alarmsEnabled) }
        val autoOnPwm = appConfig.alarmsAutoOnPwm
        val autoOnAt = appConfig.alarmsAutoOnAt

        switchPref(
            title = stringResource(R.string.enable_alarms_title),
            summary = stringResource(R.string.enable_alarms_description),
            choice = alarmsOn,
            allowDividerAbove = false,
            onChange = remember(appConfig) {
                { enabled: Boolean ->
                    appConfig.alarmsEnabled = enabled
                    // Turning alarms on by hand also clears any pending offer from Alarms.
                    if (enabled) Alarms.clearOffer()
                }
            },
        )

        // Shows when alarms were switched on automatically and at which PWM level.
        AnimatedVisibility(visible = alarmsOn.value && autoOnPwm > 0) {
            // autoOnAt is formatted with the device's date and time formats. The note appears only
            // while alarms are on and a positive auto-on PWM level is stored.
            val dateStr = DateFormat.getDateFormat(context).format(Date(autoOnAt))
            val timeStr = DateFormat.getTimeFormat(context).format(Date(autoOnAt))
            Text(
                text = stringResource(R.string.alarm_auto_on_mark, "$dateStr, $timeStr", autoOnPwm),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun placesRow(serverUrl: String) {
    val context = LocalContext.current
    // Starts from the API's cached places, so the row has names before the network reply.
    val places = remember { mutableStateOf(EucLogApi.instance.getCachedPlaces()) }

    // Runs once per composition of the row. A null reply keeps the cached list, and a non-null one
    // replaces it.
    LaunchedEffect(Unit) {
        EucLogApi.instance.fetchPlaces { fetched, _ ->
            if (fetched != null) setPlaces(places, fetched)
        }
    }

    val snapshot = placesOf(places)
    val summary = if (snapshot.isEmpty()) {
        stringResource(R.string.euclog_places_none)
    } else {
        // Places with an empty name are shown as a dash, so the list keeps its count.
        val names = snapshot.joinToString(", ") { it.name.ifEmpty { "—" } }
        stringResource(R.string.euclog_places_list, names)
    }

    clickablePref(
        title = stringResource(R.string.euclog_places_title),
        summary = summary,
        allowDividerAbove = false,
    ) {
        // With no address the tap does nothing. Otherwise the places page under the server address
        // is opened, and a failure shows the same toast as the server link.
        if (serverUrl.isNotEmpty()) {
            runCatching {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("$serverUrl/places/")))
            }.onFailure {
                Toast.makeText(context, R.string.own_server_open_failed, Toast.LENGTH_LONG).show()
            }
        }
    }
}

private fun placesOf(places: MutableState<List<EucLogApi.RemotePlace>>): List<EucLogApi.RemotePlace> {
    return places.value
}

private fun setPlaces(
    places: MutableState<List<EucLogApi.RemotePlace>>,
    value: List<EucLogApi.RemotePlace>,
) {
    places.value = value
}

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
    if (scan == null) return
    // Only route-only tracks are listed. Foreign tables are only counted and reported in a line at
    // the end.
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
        // The summary shows pending and total routes. A tap with nothing pending does nothing.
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
        routes.take(SHOWN_LOGS).forEach { f ->
            val reject = rejected[f.name]
            // Uploaded wins over rejected, and rejected wins over pending. A rejection reason is
            // shown after the label.
            val status = when {
                f.name in uploaded -> sentText
                reject != null -> "$badText: $reject"
                else -> pendingText
            }
            // A tap on one row imports just that route, even if it was already uploaded.
            clickablePref(
                key = f.name,
                onClick = { onImport(listOf(f)) },
                summary = "$typeRoute \u00b7 ${f.size} \u00b7 $status"
            )
        }
        // With 25 routes, 20 rows are drawn and the line reports 5 hidden.
        if (routes.size > SHOWN_LOGS) {
            Text(
                stringResource(R.string.euclog_logs_hidden, routes.size - SHOWN_LOGS),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    // Only a positive count of foreign tables is shown.
    if (tables > 0) {
        Text(
            stringResource(R.string.euclog_other_tables, tables),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/** Queue uploads for the given routes and show how many were queued. */
internal suspend fun importRoutes(
    context: Context,
    routes: List<LogFolder.Found>
) {
    // Each route is queued with no legacy path and an empty MAC, so none of them carries a wheel.
    routes.forEach { f ->
        EucLogUploadWorker.enqueue(context, f.uri, null, f.name, EucLogApi.DeviceInfo.of(""))
    }
    // The count is the number of routes passed in, not the number the worker later accepts.
    Toast.makeText(
        context,
        context.getString(R.string.euclog_queued, routes.size),
        Toast.LENGTH_LONG
    ).show()
}

@Composable
private fun manualUploadList(appConfig: AppConfig) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // logs is the merged list that is shown, and ownLogs holds only the app's own trips.
    // rebuildManualUploadList derives the first from the second and the latest scan.
    val logs = remember { mutableStateOf<List<TripModel>>(emptyList()) }
    val ownLogs = remember { mutableStateOf<List<TripModel>>(emptyList()) }
    // Uploaded names and rejection reasons start from config and are reloaded from it whenever the
    // folder effect runs.
    val uploaded = remember { mutableStateOf(appConfig.euclogUploaded) }
    val queued = remember { mutableStateOf<Set<String>>(emptySet()) }
    val rejected = remember { mutableStateOf(appConfig.euclogRejected) }
    val folder = remember { mutableStateOf(appConfig.euclogLogsFolder) }
    // Number of own-format logs the last scan found in the chosen folder, shown in the folder row.
    val fromFolder = remember { mutableStateOf(0) }
    // True when a folder is stored but access to it is no longer granted. It blocks scanning.
    val folderLost = remember { mutableStateOf(false) }
    // Starts from the last scan, but only if LogFolder kept one for this folder.
    val scan = remember { mutableStateOf(LogFolder.lastScan(folder.value)) }
    val scanning = remember { mutableStateOf(false) }
    val counts = remember { mutableStateOf(LogMigration.Counts(0, 0)) }
    // Set by the WheelLog folder row so the folder effect scans once right after the pick. It is
    // cleared only when that scan runs.
    val scanAfterPick = remember { mutableStateOf(false) }

    // A null URI means the picker was cancelled, and nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Жёсткая проверка: если persistable-разрешение не взялось, папка
        // «сломается» после рестарта — не подтверждаем выбор, а говорим как есть.
        if (!LogFolder.remember(ctx, uri)) {
            // The chosen folder is not stored when LogFolder.remember fails, and the previous one
            // stays in place.
            Toast.makeText(ctx, R.string.euclog_logs_folder_failed, Toast.LENGTH_LONG).show()
            return@rememberLauncherForActivityResult
        }
        // A different previous folder is released through LogFolder.forget. Picking the same
        // folder again skips this, so its grant is not dropped.
        appConfig.euclogLogsFolder.takeIf { it.isNotEmpty() && it != uri.toString() }
            ?.let { old -> LogFolder.forget(ctx, Uri.parse(old)) }
        appConfig.euclogLogsFolder = uri.toString()
        folder.value = uri.toString()
        // Прежний результат сканирования относится к другой папке:
        // убираем прямо сейчас, не дожидаясь, пока LaunchedEffect это заметит.
        LogFolder.forgetScan()
        // Changing folder.value restarts the effect below, which reloads everything for the new
        // folder.
        scan.value = null
    }

    // Reruns on every folder change, including the first composition. Disk and permission work
    // runs on the IO dispatcher, and state writes happen back in this coroutine.
    LaunchedEffect(folder.value) {
        val own = withContext(Dispatchers.IO) { loadOwnTrips(ctx) }
        val tree = folder.value.takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }
        // Access is checked only when a folder is stored, so an empty folder never counts as lost.
        val granted = tree != null && withContext(Dispatchers.IO) { isUploadFolderGranted(ctx, tree) }
        ownLogs.value = own
        folderLost.value = tree != null && !granted
        // Показываем ПОСЛЕДНИЙ результат сразу — чтобы после перезапуска приложения экран
        // не прыгал на «ищу…». Но только если папка та, по которой этот результат найден;
        // иначе — старые треки другой папки.
        scan.value = LogFolder.lastScan(folder.value)
        // The list is rebuilt right away from own trips and the last scan, before the slower queue
        // and count lookups below.
        rebuildManualUploadList(ownLogs, logs, fromFolder, scan.value)
        uploaded.value = appConfig.euclogUploaded
        rejected.value = appConfig.euclogRejected
        // Очередь считаем каждый раз заново: что-то могло уже отправиться.
        queued.value = withContext(Dispatchers.IO) { manualUploadQueued(ctx) }
        // Сколько своих логов уже в новой папке и сколько осталось в старой.
        counts.value = withContext(Dispatchers.IO) { manualUploadCounts(ctx) }
        // Папку только что выбрали через кнопку WheelLog — один раз ищем в ней сразу,
        // не дожидаясь нажатия «искать».
        if (scanAfterPick.value && tree != null && granted) {
            // The flag is cleared before scanning, so a later restart of this effect does not scan
            // again.
            scanAfterPick.value = false
            scanning.value = true
            val found = withContext(Dispatchers.IO) { scanUploadFolder(ctx, tree) }
            scan.value = found
            rebuildManualUploadList(ownLogs, logs, fromFolder, found)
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
            scope.launch { manualUploadMigrate(ctx, counts, ownLogs, scan, logs, fromFolder) }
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
    // The description is one of three: no folder, folder lost, or the folder's title with the
    // count of logs found in it.
    clickablePref(
        title = stringResource(R.string.euclog_logs_folder_title),
        desc = if (folder.value.isEmpty()) stringResource(R.string.euclog_logs_folder_none)
            else if (folderLost.value) stringResource(R.string.euclog_logs_folder_lost)
            else stringResource(
                R.string.euclog_logs_folder_chosen, LogFolder.title(Uri.parse(folder.value)), fromFolder.value
            ),
        onClick = { picker.launch(null) }
    )
    // The hint shows only until a folder is chosen.
    if (folder.value.isEmpty()) Text(
        text = stringResource(R.string.euclog_logs_folder_hint),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
        style = MaterialTheme.typography.bodySmall
    )

    // Искать можно только в выбранной и доступной папке.
    val ready = folder.value.isNotEmpty() && !folderLost.value
    // The text goes from "needs folder" to running, idle and result. The result counts own logs,
    // route-only tracks and foreign tables found.
    clickablePref(
        title = stringResource(R.string.euclog_scan_title),
        desc = when {
            !ready -> stringResource(R.string.euclog_scan_needs_folder)
            scanning.value -> stringResource(R.string.euclog_scan_running)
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
                // The scan runs on IO. Its result replaces the saved scan and rebuilds the merged
                // list, so both lists change together.
                scanning.value = true
                val found = withContext(Dispatchers.IO) { scanUploadFolder(ctx, Uri.parse(folder.value)) }
                scan.value = found
                rebuildManualUploadList(ownLogs, logs, fromFolder, found)
                scanning.value = false
            }
        }
    )

    // Маршруты, найденные в папке.
    routesFound(scan.value, uploaded.value, rejected.value) { found ->
        onRoutesFound(scope, ctx, found)
    }

    // Below this point everything needs at least one log, so an empty merged list ends the section
    // after the routes.
    if (logs.value.isEmpty()) return

    // Unsent means not in the uploaded set. Queued and rejected logs still count as unsent.
    val unsent = logs.value.filterNot { it.fileName in uploaded.value }
    clickablePref(
        title = stringResource(R.string.euclog_send_all),
        desc = stringResource(R.string.euclog_send_all_desc, unsent.size, logs.value.size),
        onClick = {
            scope.launch { uploadUnsentLogs(ctx, unsent, appConfig) }
        }
    )

    // Уже отправленные логи можно удалить с телефона — с подтверждением и размером.
    val removable = remember(logs.value, uploaded.value) {
        // Recomputed only when the log list or uploaded set changes. UploadKeeper decides which
        // logs may be deleted.
        UploadKeeper.safeToDelete(ctx, appConfig, logs.value)
    }
    if (removable.isNotEmpty()) {
        // The size is reset and remeasured whenever the removable count changes. Until the IO
        // measure returns it shows 0.0.
        val size = remember(removable.size) { mutableStateOf(0L) }
        LaunchedEffect(removable.size) {
            size.value = withContext(Dispatchers.IO) { uploadedLogsSize(ctx, removable) }
        }
        // Size is shown in MB with one decimal: 5,242,880 bytes / 1024 / 1024 gives "5.0".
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
                scope.launch { deleteAndReportUploads(ctx, appConfig, removable, ownLogs, scan, logs, fromFolder) }
            }
        )
    }

    // Показываем не больше 20 логов; об остальных — строкой ниже.
    val shown = logs.value.take(SHOWN_LOGS)
    // Labels are resolved once, outside the loop, and reused for every row.
    val sent = stringResource(R.string.euclog_log_sent)
    val notSent = stringResource(R.string.euclog_log_not_sent)
    val queuedLabel = stringResource(R.string.euclog_log_queued)
    val unknownWheel = stringResource(R.string.euclog_log_wheel_unknown)
    val failedLabel = stringResource(R.string.euclog_log_rejected)
    shown.forEach { model ->
        val isSent = model.fileName in uploaded.value
        val mac = model.wheelMac.ifEmpty { unknownWheel }
        val problem = rejected.value[model.fileName]
        // Sent wins, then rejected with its reason, then queued, then not sent. A log both
        // rejected and queued shows as rejected.
        val state = when {
            isSent -> {
                val at = appConfig.uploadedAt(model.fileName)
                // A stored upload time above zero is added as day.month hours:minutes; without one
                // only the label is shown.
                if (at > 0) "$sent ${DateFormat.format("dd.MM HH:mm", at)}" else sent
            }
            problem != null -> "$failedLabel: $problem"
            model.fileName in queued.value -> queuedLabel
            else -> notSent
        }
        // Each row reads description, status and wheel, with a fallback text when the wheel MAC is
        // empty.
        val summary = "${model.description} · $state · $mac"
        clickablePref(
            title = model.fileName,
            desc = summary,
            onClick = {
                launchSingleLogUpload(scope, ctx, model, appConfig)
            }
        )
    }

    // Same cut as the route list: rows beyond SHOWN_LOGS are reported as a count.
    if (logs.value.size > shown.size)
        Text(
            text = stringResource(R.string.euclog_logs_hidden, logs.value.size - shown.size),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )

}

/**
 * Merges the own logs with the wheel logs found by the folder scan, newest file name first,
 * and records how many of them came from the folder.
 */
internal fun rebuildManualUploadList(
    ownLogs: MutableState<List<TripModel>>,
    logs: MutableState<List<TripModel>>,
    fromFolder: MutableState<Int>,
    found: List<LogFolder.Found>?,
) {
    // Only OWN_LOG entries become rows. Each gets the file name, size, URI and wheel MAC the scan
    // recorded, and a null scan adds nothing.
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
    // LogFolder.mergeByName joins both lists by file name. The result is sorted by name in
    // descending string order, so "b.csv" comes before "a.csv".
    logs.value = LogFolder.mergeByName(ownLogs.value, external) { it.fileName }
        .sortedByDescending { it.fileName }
    // The count covers every OWN_LOG entry found, before the merge with own trips.
    fromFolder.value = external.size
}

/**
 * Rereads the migration counts and own trips, then rebuilds against the current scan. The calls
 * run one after another in one coroutine.
 */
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
        ownLogs.value = loadOwnTrips(context)
        rebuildManualUploadList(ownLogs, logs, fromFolder, routeScan.value)
    }
}

/** Opens the folder picker and marks that a scan should follow the pick. */
private fun pickWheelLogFolder(
    picker: ManagedActivityResultLauncher<Uri?, Uri?>,
    scanAfterPick: MutableState<Boolean>,
) {
    // Scan only after the user granted the folder.
    scanAfterPick.value = true
    // The flag is set before the picker opens, so the folder effect already sees it when the pick
    // changes the folder.
    picker.launch(null)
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
    // The scanning flag blocks a second scan while one runs. The finally block clears it even when
    // the scan throws or is cancelled.
    if (ready && !scanning.value) {
        scanning.value = true
        scope.launch {
            try {
                scan.value = scanManualFolder(context, folder)
                ownLogs.value = loadOwnTrips(context)
                rebuildManualUploadList(ownLogs, logs, fromFolder, scan.value)
            } finally {
                scanning.value = false
            }
        }
    }
}

/**
 * Hands the chosen routes to importRoutes in the given scope, so the toast appears once they are
 * queued.
 */
private fun onRoutesFound(
    scope: CoroutineScope,
    context: Context,
    routes: List<LogFolder.Found>,
) {
    scope.launch { importRoutes(context, routes) }
}

/** Queues every log that was not sent yet. */
private fun uploadUnsent(
    unsent: List<TripModel>,
    scope: CoroutineScope,
    context: Context,
    appConfig: AppConfig,
) {
    // An empty list returns before launching, so no toast with zero is shown.
    if (unsent.isEmpty()) return
    scope.launch {
        unsent.forEach { enqueueManualUpload(context, it, it.wheelMac) }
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
    // Reloads own trips and rebuilds the list only after deleteUploadedLogs has returned.
    scope.launch {
        deleteUploadedLogs(context, appConfig, sentLogs)
        ownLogs.value = loadOwnTrips(context)
        // Reloads only after deleteUploadedLogs has finished, so the list shows its result.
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
    // Runs in the screen's scope; a dialog or toast follows, depending on the log's wheel.
    scope.launch { askAndUpload(context, log, appConfig) }
}

/**
 * Wheel MAC for a log: the one stored on the log itself, else the MAC of the
 * local trip row with the same file name, or empty when none is known.
 */
private suspend fun wheelOfLog(context: Context, log: TripModel): String {
    // A MAC on the log itself wins. Otherwise the trip table is searched by file name on IO.
    if (log.wheelMac.isNotEmpty()) return log.wheelMac
    return withContext(Dispatchers.IO) {
        // Any database failure and a missing row both end as empty text, which callers treat as an
        // unknown wheel.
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
internal suspend fun askAndUpload(
    context: Context,
    log: TripModel,
    appConfig: AppConfig,
) {
    // An empty result means the wheel is unknown, and the user decides before anything is queued.
    val mac = wheelOfLog(context, log)
    if (mac.isEmpty()) {
        val lastKnown = appConfig.lastWheelMac
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.euclog_wheel_unknown_title)
            .setNegativeButton(android.R.string.cancel, null)
        // With a last wheel known, the dialog offers to attach it or send without one. Otherwise
        // it offers only sending without a wheel; cancel queues nothing either way.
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
        // The function returns as soon as the dialog is shown. Queuing happens later in the button
        // callbacks, in their own main-thread scope and not the screen's.
        dialog.show()
        return
    }
    // A known wheel queues the log at once with that MAC and shows a count of one.
    enqueueManualUpload(context, log, mac)
    Toast.makeText(context, context.getString(R.string.euclog_queued, 1), Toast.LENGTH_LONG).show()
}

// Bulk upload flow: resolves each trip's wheel and asks the user what to do with
// trips whose wheel is unknown.
internal suspend fun askAndUploadAll(
    context: Context,
    logs: List<TripModel>,
    appConfig: AppConfig,
) {
    // Resolve each trip's wheel.
    val resolved = logs.map { it to wheelOfLog(context, it) }
    // Wheels are resolved one log after another, since each wheelOfLog call may suspend on a
    // database read.
    val unknown = resolved.filter { it.second.isEmpty() }

    // Queues every trip; trips without a known wheel get the given MAC.
    val queueAll: suspend (String) -> Unit = { mac ->
        for ((log, wheel) in resolved) {
            // A known wheel keeps its own MAC; only unknown ones take the given mac, which may be
            // empty.
            val target = if (wheel.isEmpty()) mac else wheel
            enqueueManualUpload(context, log, target)
        }
        Toast.makeText(
            context, context.getString(R.string.euclog_queued, resolved.size), Toast.LENGTH_LONG
        ).show()
    }

    // With no unknown wheels, everything is queued at once and no dialog is shown.
    if (unknown.isNotEmpty()) {
        val lastMac = appConfig.lastWheelMac
        val hasHistory = lastMac.isNotEmpty()
        // Trace: 5 logs with 2 unknown gives a dialog about 2 of 5. "Send known" queues 3 and
        // toasts 3, while the other buttons queue all 5.
        val knownCount = resolved.size - unknown.size
        // Skips every log without a wheel. The toast counts only the logs that were queued.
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
        // The negative button sends only known wheels. The other buttons depend on whether a last
        // wheel MAC exists.
        val b = AlertDialog.Builder(context)
            .setTitle(R.string.euclog_wheel_unknown_title)
            .setMessage(context.getString(R.string.euclog_wheel_unknown_bulk, unknown.size, resolved.size))
            .setNegativeButton(R.string.euclog_wheel_send_known) { _, _ -> sendKnownOnly() }
        // With a last wheel known, the positive button gives it to every unknown log, and the
        // neutral button sends them without a wheel.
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
        b.show()
    } else {
        // Every wheel is known here, so the empty MAC is never used.
        queueAll("")
    }
}

/**
 * Queues one log from a dialog button in a new main-thread scope. It runs even after the screen
 * that opened the dialog has gone.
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

internal suspend fun enqueueManualUpload(context: Context, log: TripModel, mac: String) {
    // AppConfig is fetched from Koin here instead of being passed in, so callers outside Compose
    // can queue uploads too.
    val appConfig = KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
    // Filter parameters stored for this file name are passed with the upload as a pair. Without
    // them both values are null.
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

// Recording settings group: automatic logging, location and GPS logging,
// continuing the day's log and raw data recording.
@Composable
private fun recordingGroup(appConfig: AppConfig) {
    // The activity is needed for the dependency offers below. Without a MainActivity both switches
    // store the new value directly.
    val context = LocalContext.current
    val activity = context as? MainActivity
    group(stringResource(R.string.euclog_recording_group)) {
        androidx.compose.material3.Text(
            stringResource(R.string.settings_same_as_log),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // The auto-log state controls the speed slider's visibility. The location and GPS states
        // are handed to their switches so the dependency flow can turn them back off.
        val autoLogState = remember { mutableStateOf(appConfig.autoLog) }
        val logLocOn = remember { mutableStateOf(appConfig.logLocationData) }
        val gpsOn = remember { mutableStateOf(appConfig.useGps) }
        switchPref(
            title = stringResource(R.string.auto_log_title),
            description = stringResource(R.string.auto_log_description),
            value = appConfig.autoLog,
            onValueChange = { enabled ->
                appConfig.autoLog = enabled
                autoLogState.value = enabled
            }
        )
        // The speed threshold shows only while automatic logging is on.
        AnimatedVisibility(visible = autoLogState.value) {
            // Start speed between 0 and 20 km/h, stored as the slider's value.
            sliderPref(
                title = stringResource(R.string.auto_log_when_moving_title),
                description = stringResource(R.string.auto_log_when_moving_description),
                value = appConfig.startAutoLoggingWhenIsMovingMore,
                min = 0f,
                max = 20f,
                stringResId = R.string.kmh,
                onValueChange = { speed ->
                    appConfig.startAutoLoggingWhenIsMovingMore = speed
                }
            )
        }
        switchPref(
            title = stringResource(R.string.log_location_title),
            description = stringResource(R.string.log_location_description),
            valueState = logLocOn,
            onValueChange = { enabled ->
                if (enabled && activity != null) {
                    // SettingDeps checks what location logging needs and may open a dialog or the
                    // system settings. It returns whether it took over.
                    val handled = SettingDeps.offerToEnable(
                        activity = activity,
                        title = R.string.log_location_title,
                        requirements = SettingDeps.locationLogging(context),
                        onSystemNeeded = { activity.openLogSettings() },
                        onAccepted = {
                            appConfig.logLocationData = true
                            logLocOn.value = true
                        }
                    )
                    // When offerToEnable reports it took over, the switch is turned back off;
                    // onAccepted sets it on once the dependency is met. Otherwise the setting is
                    // stored at once.
                    if (handled) logLocOn.value = false else appConfig.logLocationData = true
                } else {
                    // Turning off, or on without an activity, writes the value straight to config.
                    appConfig.logLocationData = enabled
                }
            }
        )
        switchPref(
            title = stringResource(R.string.use_gps_title),
            description = stringResource(R.string.use_gps_description),
            valueState = gpsOn,
            onValueChange = { enabled ->
                if (enabled && activity != null) {
                    // onAccepted also re-reads logLocationData so the location switch matches the
                    // stored value after the dependency flow.
                    val handled = SettingDeps.offerToEnable(
                        activity = activity,
                        title = R.string.use_gps_title,
                        requirements = SettingDeps.gpsProvider(context),
                        onSystemNeeded = { activity.openLogSettings() },
                        onAccepted = {
                            appConfig.useGps = true
                            gpsOn.value = true
                            logLocOn.value = appConfig.logLocationData
                        }
                    )
                    // Same rule as location logging: off while the dependency flow is open, on via
                    // onAccepted or directly when not handled.
                    if (handled) gpsOn.value = false else appConfig.useGps = true
                } else {
                    // Turning GPS off does not change location logging.
                    appConfig.useGps = enabled
                }
            }
        )
        // Written straight to config; this group does not read it back.
        switchPref(
            title = stringResource(R.string.continue_this_day_log_title),
            description = stringResource(R.string.continue_this_day_log_description),
            value = appConfig.continueThisDayLog,
            onValueChange = { enabled -> appConfig.continueThisDayLog = enabled }
        )
        // The last switch in the group, so its divider is turned off.
        switchPref(
            title = stringResource(R.string.use_raw_title),
            description = stringResource(R.string.use_raw_description),
            value = appConfig.enableRawData,
            showDivider = false,
            onValueChange = { enabled -> appConfig.enableRawData = enabled }
        )
    }
}
