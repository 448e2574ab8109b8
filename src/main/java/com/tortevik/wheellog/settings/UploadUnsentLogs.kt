/*
 * Forwards the unsent trips and config to askAndUploadAll in the same argument order, returning
 * its result.
 */
package com.tortevik.wheellog.settings

import android.content.Context

import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.views.TripModel

suspend fun uploadUnsentLogs(context: Context, unsent: List<TripModel>, config: AppConfig) =
        askAndUploadAll(context, unsent, config)
