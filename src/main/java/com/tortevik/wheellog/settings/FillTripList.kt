/*
 * Delegates to FileUtil.fillTrips for the trip list; manualUploadMigrate calls it on
 * Dispatchers.IO.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import com.tortevik.wheellog.utils.FileUtil
import com.tortevik.wheellog.views.TripModel
import java.util.ArrayList

internal suspend fun fillTripList(context: Context): ArrayList<TripModel> {
    return FileUtil.fillTrips(context)
}
