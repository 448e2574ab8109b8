package com.tortevik.wheellog.settings

import androidx.compose.runtime.MutableState

// Opened with the intent to log in but no user is signed in: show the login
// overlay. Either way, consume the intent.
internal fun eucLogShowLoginIfNeeded(serverUser: MutableState<String>, showLogin: MutableState<Boolean>) {
    // Consuming the intent in both branches keeps a later visit from reopening the login overlay.
    if (SettingsTarget.wantsLogin && serverUser.value.isEmpty()) {
        SettingsTarget.loginShown()
        showLogin.value = true
    } else if (SettingsTarget.wantsLogin) {
        SettingsTarget.loginShown()
    }
}
