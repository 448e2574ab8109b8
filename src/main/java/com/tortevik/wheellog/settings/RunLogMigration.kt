/*
 * Runs the log migration via LogMigration.run and returns its Result unchanged.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import com.tortevik.wheellog.utils.LogMigration

internal suspend fun runLogMigration(context: Context): LogMigration.Result {
    return LogMigration.run(context)
}
