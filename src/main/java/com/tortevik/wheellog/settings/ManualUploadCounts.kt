/*
 * Returns LogMigration.counts for the context, backing the manual upload counts.
 */
package com.tortevik.wheellog.settings

import android.content.Context

import com.tortevik.wheellog.utils.LogMigration

suspend fun manualUploadCounts(context: Context) = LogMigration.counts(context)
