/*
 * Computes the size of already-sent trip logs by delegating to UploadKeeper.uploadedSize.
 */
package com.tortevik.wheellog.settings

import android.content.Context

import com.tortevik.wheellog.utils.UploadKeeper
import com.tortevik.wheellog.views.TripModel

suspend fun uploadedLogsSize(context: Context, sentLogs: List<TripModel>) = UploadKeeper.uploadedSize(context, sentLogs)
