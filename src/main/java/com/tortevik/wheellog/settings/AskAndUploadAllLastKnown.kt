package com.tortevik.wheellog.settings

// Sends the last-known name.
internal suspend fun sendLastKnownName(send: suspend (String) -> Unit, lastKnown: String): Unit =
    send(lastKnown)
