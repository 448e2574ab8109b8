/*
 * Makes the same FileUtil.fillTrips call, run after deletion to refresh trips.
 */
package com.tortevik.wheellog.settings

import android.content.Context

import com.tortevik.wheellog.utils.FileUtil

suspend fun loadOwnTripsForDelete(context: Context) = FileUtil.fillTrips(context)
