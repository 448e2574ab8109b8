package com.tortevik.wheellog.settings

import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.Alarms
import java.util.Date

private fun setOfflineMapSize(size: MutableState<Long>, it: Long) {
    size.setValue(it)
}

@Composable
internal fun alarmGroup(appConfig: AppConfig) {
    val context = LocalContext.current
    group(stringResource(R.string.euclog_alarm_group)) {
        // Remembered once, so later changes to appConfig.alarmsEnabled elsewhere are not picked up
        // here.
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
                    // Called only when alarms are switched on, not when they are switched off.
                    if (enabled) Alarms.clearOffer()
                }
            },
        )

        // Shows when alarms were switched on automatically and at which PWM level.
        AnimatedVisibility(visible = alarmsOn.value && autoOnPwm > 0) {
            // autoOnAt is epoch milliseconds, formatted in the device's locale and 12/24-hour
            // setting.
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
    // Seeded from the cache so the summary has content before the fetch returns.
    val places = remember { mutableStateOf(EucLogApi.instance.cachedPlaces) }

    // Keyed on Unit, so the fetch runs once each time this row enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A null result keeps the cached list already shown. The second callback argument is
        // ignored.
        EucLogApi.instance.fetchPlaces { fetched, _ ->
            if (fetched != null) setPlaces(places, fetched)
        }
    }

    val snapshot = placesOf(places)
    val summary = if (snapshot.isEmpty()) {
        stringResource(R.string.euclog_places_none)
    } else {
        // Blank place names show as a dash, so the list never reads as ", ,".
        val names = snapshot.joinToString(", ") { it.name.ifEmpty { "—" } }
        stringResource(R.string.euclog_places_list, names)
    }

    clickablePref(
        title = stringResource(R.string.euclog_places_title),
        summary = summary,
        allowDividerAbove = false,
    ) {
        // With no server URL, a tap does nothing.
        if (serverUrl.isNotEmpty()) {
            // startActivity throws when no app can open the link. runCatching turns that into a
            // toast, so the settings screen does not crash.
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
    it: List<EucLogApi.RemotePlace>,
) {
    places.value = it
}
