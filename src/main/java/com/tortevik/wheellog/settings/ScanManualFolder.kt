/*
 * Parses the folder state's string as a Uri and returns the entries that LogFolder.scan finds
 * there.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.tortevik.wheellog.utils.LogFolder

internal suspend fun scanManualFolder(context: Context, folder: MutableState<String>): List<LogFolder.Found> {
    val uri = Uri.parse(folder.value)
    return LogFolder.scan(context, uri)
}
