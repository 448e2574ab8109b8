/*
 * Reports whether fine location permission is granted by comparing
 * ContextCompat.checkSelfPermission with PERMISSION_GRANTED; any other result gives false.
 */
package com.tortevik.wheellog.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionsUtil {
    /** Есть ли разрешение на точное местоположение. */
    fun checkLocationPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
}
