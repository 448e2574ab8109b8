/*
 * Scans the given folder tree Uri by delegating to LogFolder.scan.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import android.net.Uri

import com.tortevik.wheellog.utils.LogFolder

suspend fun scanUploadFolder(context: Context, tree: Uri) = LogFolder.scan(context, tree)
