package com.tortevik.wheellog.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.GeoGate
import org.koin.compose.koinInject

private const val SHOWN_LOGS = 20

@Composable
fun eucLogScreen(
    appConfig: AppConfig = koinInject(),
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val config = appConfig
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        wheelGroup(appConfig)

        recordingGroup(appConfig)

        liveMapGroup(appConfig)

        alarmGroup(appConfig)

        // ── Геофильтр ──────────────────────────────────────────────────
        group(title = stringResource(id = R.string.euclog_filter_group)) {
            // Состояние хранится на уровне группы, а не внутри AnimatedVisibility,
            // и инициализируется из appConfig.geoGateEnabled.
            var gateEnabled by remember { mutableStateOf(config.geoGateEnabled) }

            // Config and the local state are both updated, because the AnimatedVisibility below
            // reads only the local state.
            switchPref(
                key = stringResource(id = R.string.geo_gate_title),
                description = stringResource(id = R.string.geo_gate_description),
                defaultValue = config.geoGateEnabled,
                onCheckedChange = {
                    config.geoGateEnabled = it
                    gateEnabled = it
                }
            )

            AnimatedVisibility(visible = gateEnabled) {
                Column {
                    // Слайдеры порогов показываются только для пресета "custom".
                    var preset by remember { mutableStateOf(config.geoGatePreset) }

                    // A stored preset that GeoGate does not recognise is reported in error colour
                    // instead of being silently replaced.
                    AnimatedVisibility(visible = !GeoGate.isKnownPreset(preset)) {
                        Text(
                            stringResource(R.string.geo_gate_preset_unknown, preset),
                            style = MaterialTheme.typography.body2,
                            color = MaterialTheme.colors.error,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                        )
                    }
                    // Map keys are the stored values and the map values are the shown labels;
                    // onSelected saves the key (it.first).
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

                    // The threshold sliders appear only for "custom"; the other presets keep their
                    // stored thresholds untouched.
                    AnimatedVisibility(visible = preset == "custom") {
                        Column {
                            // Each slider value is cut to an Int by toInt(), so 12.7 is stored as
                            // 12. The accuracy range is 5 to 100 m.
                            sliderPref(
                                key = stringResource(R.string.geo_gate_max_accuracy_title),
                                description = stringResource(R.string.geo_gate_max_accuracy_description),
                                valueText = R.string.metre,
                                valueFrom = 5f,
                                valueTo = 100f,
                                defaultValue = config.geoGateMaxAccuracy.toFloat(),
                                onValueChanged = { config.geoGateMaxAccuracy = it.toInt() }
                            )
                            // A minimum step of 0 m is allowed at the bottom of its 0 to 50 m
                            // range.
                            sliderPref(
                                key = stringResource(R.string.geo_gate_min_step_title),
                                description = stringResource(R.string.geo_gate_min_step_description),
                                valueText = R.string.metre,
                                valueFrom = 0f,
                                valueTo = 50f,
                                defaultValue = config.geoGateMinStep.toFloat(),
                                onValueChanged = { config.geoGateMinStep = it.toInt() }
                            )
                            // The speed limit runs from 30 to 150 km/h.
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
            var serverUrl by remember { mutableStateOf(EucLogApi.getInstance().baseUrl) }
            // URL задан вручную; влияет на текст описания поля.
            var serverOwn by remember { mutableStateOf(config.euclogUrlEdited) }
            var serverUser by remember { mutableStateOf(config.euclogUser) }
            var showLogin by remember { mutableStateOf(false) }
            // Запрос входа извне (SettingsTarget.wantsLogin): подставляем логин или открываем диалог ввода.
            LaunchedEffect(SettingsTarget.wantsLogin) {
                // The effect is keyed on wantsLogin, so resetting it to false relaunches the
                // effect; this check makes that second run do nothing.
                if (SettingsTarget.wantsLogin) {
                    // Both request fields are cleared before acting, so one request is handled
                    // once and a stale mentioned user never carries into a later request.
                    SettingsTarget.wantsLogin = false
                    val mentioned = SettingsTarget.mentionedUser
                    SettingsTarget.mentionedUser = null
                    // A non-blank mentioned user is filled in directly; a missing or blank one
                    // opens the dialog instead.
                    if (!mentioned.isNullOrBlank()) {
                        serverUser = mentioned
                    } else showLogin = true
                }
            }
            var autoUpload by remember { mutableStateOf(config.autoUploadEucLog) }
            fun onServerChange(v: String) {
                // Captured before serverUrl is overwritten; reading it afterwards would always see
                // the new value, and the first-time check below could never pass.
                val wasEmpty = serverUrl.isEmpty()
                serverUrl = v
                config.euclogUrl = v
                // Clearing the field marks the URL as not edited, which the description below
                // reports as the default server.
                config.euclogUrlEdited = v.isNotEmpty()   // пусто → сброс к дефолту
                serverOwn = v.isNotEmpty()
                // The API base URL is reconfigured on every keystroke, including with an empty
                // string.
                EucLogApi.getInstance().configureBaseUrl(v)
                // Auto-upload is forced on only on the empty-to-non-empty transition, so later
                // edits to an existing URL leave a user's choice to switch it off intact.
                if (wasEmpty && v.isNotEmpty()) {       // впервые задан свой сервер → включаем загрузку
                    config.autoUploadEucLog = true
                    autoUpload = true
                }
            }
            textPref(
                key = stringResource(R.string.own_server_title),
                value = serverUrl,
                description = when {
                    // Checked before serverOwn, so an empty field always shows the generic
                    // description whatever the edited flag says.
                    serverUrl.isEmpty() -> stringResource(R.string.own_server_description)
                    serverOwn -> stringResource(R.string.own_server_description_own)
                    else -> stringResource(R.string.own_server_description_default)
                },
                placeholder = "http://203.0.113.10:18080".ifEmpty { stringResource(R.string.own_server_placeholder) },
                hint = stringResource(R.string.own_server_hint),
                keyboardType = KeyboardType.Uri,
                onValueChanged = { onServerChange(it) },
            )
            // Auto-upload, QR scan and login code stay hidden until a server URL is entered.
            AnimatedVisibility(visible = serverUrl.isNotEmpty()) {
                Column {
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
                                // Any Throwable from building or launching the scanner is caught
                                // here, so a failure only shows a toast and the login code can
                                // still be typed.
                                EucLogLoginWebSever.buildScanner().launch(context)
                            } catch (t: Throwable) {
                                // Сбой сканера не должен ронять экран настроек; код можно ввести вручную.
                                ToastUtil.showShortToast(context, "QR login unavailable — enter the code and tap Save")
                                // The exception is logged with its stack trace because the toast
                                // shows no detail.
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
                }
            }
            // Диалог ввода пользователя.
            if (showLogin) {
                // The entered login is trimmed of surrounding whitespace before it replaces
                // serverUser.
                loginAlertDialog(
                    title = serverUrl,
                    label = stringResource(R.string.own_server_username),
                    initial = null,
                    extendedErrorDescription = false,
                    onDismiss = { showLogin = false },
                    onClickOKBtn = { login, _ ->
                        val l = login.trim()
                        showLogin = false
                        serverUser = l
                    },
                )
            }
        }
    }
}
