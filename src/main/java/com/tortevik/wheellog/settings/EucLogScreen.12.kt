package com.tortevik.wheellog.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.MainActivity
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.SettingDeps

// Recording settings group: automatic logging, location and GPS logging,
// continuing the day's log and raw data recording.
@Composable
private fun recordingGroup(appConfig: AppConfig) {
    val context = LocalContext.current
    // Null when the context is not MainActivity; then enabling skips the dependency offer and
    // writes the setting directly.
    val activity = context as? MainActivity
    group(stringResource(R.string.euclog_recording_group)) {
        androidx.compose.material3.Text(
            stringResource(R.string.settings_same_as_log),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // Mirrors autoLog only to drive the slider's visibility; the switch itself reads
        // appConfig.
        val autoLogState = remember { mutableStateOf(appConfig.autoLog) }
        // Location and GPS switches take state holders so their callbacks can force the shown
        // value back to off.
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
        // The start-speed threshold, 0 to 20 km/h, matters only while auto logging is on.
        AnimatedVisibility(visible = autoLogState.value) {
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
                    val handled = SettingDeps.offerToEnable(
                        activity = activity,
                        titleRes = R.string.log_location_title,
                        dep = SettingDeps.locationLogging(context),
                        onOpenLogSettings = { activity.openLogSettings() },
                        onEnabled = {
                            appConfig.logLocationData = true
                            logLocOn.value = true
                        }
                    )
                    // When offerToEnable reports it took over, the switch is turned back off;
                    // onEnabled sets it on once the dependency is met. Otherwise the setting is
                    // stored at once.
                    if (handled) logLocOn.value = false else appConfig.logLocationData = true
                } else {
                    // Turning off, or having no activity, stores the value without any dependency
                    // check.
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
                    // onEnabled also re-reads logLocationData so the location switch matches the
                    // stored value after the dependency flow.
                    val handled = SettingDeps.offerToEnable(
                        activity = activity,
                        titleRes = R.string.use_gps_title,
                        dep = SettingDeps.gpsProvider(context),
                        onOpenLogSettings = { activity.openLogSettings() },
                        onEnabled = {
                            appConfig.useGps = true
                            gpsOn.value = true
                            logLocOn.value = appConfig.logLocationData
                        }
                    )
                    // Same rule as location logging: off while the dependency flow is open, on via
                    // onEnabled or directly when not handled.
                    if (handled) gpsOn.value = false else appConfig.useGps = true
                } else {
                    appConfig.useGps = enabled
                }
            }
        )
        switchPref(
            title = stringResource(R.string.continue_this_day_log_title),
            description = stringResource(R.string.continue_this_day_log_description),
            value = appConfig.continueThisDayLog,
            onValueChange = { enabled -> appConfig.continueThisDayLog = enabled }
        )
        switchPref(
            title = stringResource(R.string.use_raw_title),
            description = stringResource(R.string.use_raw_description),
            value = appConfig.enableRawData,
            showDivider = false,
            onValueChange = { enabled -> appConfig.enableRawData = enabled }
        )
    }
}
