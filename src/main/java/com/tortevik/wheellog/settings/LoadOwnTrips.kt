/*
 * Loads the user's own trips by delegating to FileUtil.fillTrips.
 */
package com.tortevik.wheellog.settings

import android.content.Context

import com.tortevik.wheellog.utils.FileUtil

suspend fun loadOwnTrips(context: Context) = FileUtil.fillTrips(context)
