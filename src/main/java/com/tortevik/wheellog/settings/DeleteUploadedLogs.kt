/*
 * Passes the sent trips to UploadKeeper.deleteUploaded; deleteAndReportUploads destructures its
 * result into a count and freed bytes.
 */
package com.tortevik.wheellog.settings

import android.content.Context

import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.utils.UploadKeeper
import com.tortevik.wheellog.views.TripModel

suspend fun deleteUploadedLogs(context: Context, config: AppConfig, sentLogs: List<TripModel>) =
        UploadKeeper.deleteUploaded(context, config, sentLogs)
