package com.tortevik.wheellog.settings

// Sends an empty name.
internal suspend fun sendEmptyNameA(send: suspend (String) -> Unit): Unit = send("")
