/*
 * Forwards one trip log and the app configuration unchanged to askAndUpload.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.views.TripModel

private suspend fun manualUploadAskAndUpload(context: Context, log: TripModel, appConfig: AppConfig) {
    askAndUpload(context, log, appConfig)
}
