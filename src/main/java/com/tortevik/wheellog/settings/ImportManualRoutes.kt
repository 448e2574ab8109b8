/*
 * Passes the found folder routes unchanged to importRoutes for the given context.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import com.tortevik.wheellog.utils.LogFolder

private suspend fun importManualRoutes(context: Context, routes: List<LogFolder.Found>) {
    importRoutes(context, routes)
}
