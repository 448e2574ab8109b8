/*
 * Returns LogFolder.isGranted for the given folder tree Uri, suspending until it completes.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import android.net.Uri

import com.tortevik.wheellog.utils.LogFolder

suspend fun isUploadFolderGranted(context: Context, tree: Uri) = LogFolder.isGranted(context, tree)
