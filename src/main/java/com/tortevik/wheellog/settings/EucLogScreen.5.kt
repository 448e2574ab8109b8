package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.MainActivity
import com.tortevik.wheellog.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
    // The local name is always saved, even when empty. The server is told only about a non-empty
    // name, and only when the remote id is zero or more and the user is logged in.
    textPref(
        title = stringResource(R.string.wheel_name_title),
        text = wheelGroupName(nameState),
        description = if (wheelGroupRemoteModel(remoteModelState).isEmpty()) {
            stringResource(R.string.wheel_name_description, mac)
        } else {
            "${wheelGroupRemoteModel(remoteModelState)} · $mac"
        },
        placeholder = stringResource(R.string.wheel_name_placeholder),
        description2 = stringResource(R.string.wheel_name_hint),
        onConfirm = { entered ->
            val clean = entered.trim()
            // apply locally first
            appConfig.profileName = clean
            setWheelGroupName(nameState, clean)
            // push to backend if logged in and the wheel exists server-side
            if (clean.isNotEmpty() && wheelGroupRemoteId(remoteIdState) >= 0 && EucLogApi.instance.isLoggedIn()) {
                // The reply is moved onto the main dispatcher before a Toast is shown. A failed
                // rename only shows the error and does not roll back the name already saved
                // locally.
                EucLogApi.instance.renameWheel(wheelGroupRemoteId(remoteIdState), clean) { ok, err ->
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
        // This is read from appConfig only once. Both callbacks below write it so the switch and
        // the list stay in step.
        val mapEnabled = remember { mutableStateOf(appConfig.pages.contains("map")) }
        switchPref(
            title = stringResource(R.string.live_map_page_title),
            description = stringResource(R.string.live_map_page_description),
            state = mapEnabled,
            onValueChanged = { ena ->
                val pages = appConfig.pages.toMutableList()
                if (ena) {
                    // Turning the map on puts it first in the pager. If it is already listed, its
                    // current position is kept.
                    if (!pages.contains("map")) pages.add(0, "map")
                } else {
                    // remove drops only the first "map" entry.
                    pages.remove("map")
                }
                appConfig.pages = pages
                appConfig.pageLiveMap = ena
                mapEnabled.value = ena
            }
        )
        // The ordered page list drives everything else. For example, ["graph", "map"] sets
        // pageLiveMap and pageGraph to true and pageTrips and pageEvents to false, and turns the
        // map switch on.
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
            default = appConfig.pages,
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
        // The warning shows while at least one status line is off. After each write it is
        // recomputed from both stored flags, so it also reflects the other switch.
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
