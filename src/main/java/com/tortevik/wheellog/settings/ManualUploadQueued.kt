package com.tortevik.wheellog.settings

import android.content.Context
import com.tortevik.wheellog.EucLogUploadWorker

// The entries that have a manual upload pending.
fun manualUploadQueued(context: Context): Set<String> =
    EucLogUploadWorker.queued(context)
