package com.tortevik.wheellog.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.R
import com.tortevik.wheellog.map.MapArchive
import com.tortevik.wheellog.map.MapDownload
import com.tortevik.wheellog.map.OfflineMap

/** The offline map group: map status, download choices, delete and download settings. */
@Composable
private fun offlineMapGroup(appConfig: AppConfig) {
    val context = LocalContext.current
    group(stringResource(R.string.offline_map_group)) {
        val state by MapDownload.state.collectAsState()
        // Remembered and re-written by hand whenever the archive changes (download done or deleted).
        var haveMap by remember { mutableStateOf(OfflineMap.ready(context)) }
        var sizeBytes by remember { mutableStateOf(OfflineMap.sizeBytes(context)) }

        // The tile count appears only while an archive is present.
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
        // Only the current download state adds a line. Any other state adds nothing.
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
                // Done is the only state that means a new archive exists, so the remembered map
                // flag and size are refreshed here. These writes repeat on every recomposition
                // while the state stays Done.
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
                            // The whole-map size is rounded to whole megabytes, so 12.6 shows as
                            // "13".
                            stringResource(R.string.offline_map_whole, "%.0f".format(MapArchive.megabytes(choice.bytes)))
                        } else {
                            // Area choices show the radius as a whole number and the size to one
                            // decimal. For example, 25.0 km becomes "25".
                            stringResource(R.string.offline_map_around, "%.0f".format(choice.radiusKm), "%.1f".format(MapArchive.megabytes(choice.bytes)))
                        }
                    clickablePref(label) { MapDownload.start(context, choice) }
                }
            else -> Unit
        }

        // Tapping only measures. Downloading starts from one of the Ready choices listed above.
        clickablePref(
            stringResource(R.string.offline_map_title),
            description = stringResource(R.string.offline_map_desc),
        ) { MapDownload.measure(context) }

        if (haveMap) {
            clickablePref(stringResource(R.string.offline_map_delete)) {
                OfflineMap.delete(context)
                // The tile count is reset along with the files, so it never describes an archive
                // that is gone.
                appConfig.offlineMapTiles = 0
                // The download state is cleared too, otherwise a lingering Done would set haveMap
                // back to true on the next recomposition.
                MapDownload.forget()
                haveMap = false
                sizeBytes = 0L
            }
        }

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
