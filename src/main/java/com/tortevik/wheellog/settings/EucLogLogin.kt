/*
 * Wraps the callback-based login in a suspend call that returns the success flag and the server's
 * text; on success it stores the user and hides the login overlay first.
 */
package com.tortevik.wheellog.settings

import androidx.compose.runtime.MutableState
import com.tortevik.wheellog.EucLogApi
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

// Bridge the API's non-suspend callback into a call the coroutine can await.
internal suspend fun eucLogLogin(
    login: String,
    password: String,
    serverUser: MutableState<String>,
    showLogin: MutableState<Boolean>,
): Pair<Boolean, String> = suspendCoroutine { cont ->
    EucLogApi.getInstance().login(login, password) { ok, text ->
        if (ok) {
            // Set before resuming, so the awaiting caller already sees the new user.
            serverUser.value = login
            showLogin.value = false
        }
        cont.resume(ok to text)
    }
}
