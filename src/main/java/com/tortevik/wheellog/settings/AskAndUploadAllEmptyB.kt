package com.tortevik.wheellog.settings

// Sends an empty name.
internal suspend fun sendEmptyNameB(send: suspend (String) -> Unit): Unit = send("")
