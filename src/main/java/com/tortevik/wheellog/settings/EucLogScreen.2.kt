package com.tortevik.wheellog.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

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
    clickablePref(
        title = stringResource(com.tortevik.wheellog.R.string.geo_gate_preset_unknown_title),
        desc = stringResource(
            com.tortevik.wheellog.R.string.geo_gate_preset_unknown_desc,
            getPreset(preset),
            stringResource(com.tortevik.wheellog.R.string.geo_gate_preset_normal),
        ),
        onClick = remember(appConfig) {
            {
                // The saved config is written before the UI state, and both get the same value, so
                // the shown preset matches what is stored.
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
    // The comparison uses the normalized form, so an entry that normalizes to the current baseUrl
    // keeps the session, the user and auto-upload as they are.
    val normalized = com.tortevik.wheellog.EucLogApi.normalizeUrl(entered)
    // Switching servers signs you out — clear the session and switch auto-upload off.
    if (normalized != com.tortevik.wheellog.EucLogApi.instance.baseUrl) {
        // The old session is ended before euclogUrl is saved, so it is never kept alongside the
        // new server's URL.
        com.tortevik.wheellog.EucLogApi.instance.logout()
        setServerUser(serverUser, "")
        autoUpload.value = false
    }
    appConfig.euclogUrl = normalized
    // This is set even when the URL is unchanged, so any confirmed entry counts as edited.
    appConfig.euclogUrlEdited = true
    setServerOwn(serverOwn, true)
    setServerUrl(serverUrl, normalized)
}
