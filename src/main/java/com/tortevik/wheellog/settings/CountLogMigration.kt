/*
 * Returns the migration counts by delegating directly to LogMigration.counts for the given
 * context.
 */
package com.tortevik.wheellog.settings

import android.content.Context
import com.tortevik.wheellog.utils.LogMigration

internal suspend fun countLogMigration(context: Context): LogMigration.Counts {
    return LogMigration.counts(context)
}
