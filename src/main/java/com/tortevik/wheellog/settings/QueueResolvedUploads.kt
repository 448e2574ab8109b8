package com.tortevik.wheellog.settings

import android.content.Context
import android.widget.Toast
import com.tortevik.wheellog.R
import com.tortevik.wheellog.views.TripModel

// Hand every resolved trip that has a name to the manual-upload queue,
// then show the queued toast.
internal suspend fun queueResolvedUploads(
    resolved: List<Pair<TripModel, String>>,
    context: Context,
    known: Int
) {
    // An empty name marks a trip with nothing to upload, so it is skipped rather than queued.
    resolved.filter { (_, name) -> name.isNotEmpty() }
        .forEach { (trip, name) -> enqueueManualUpload(context, trip, name) }
    // The toast reports the caller's known count, not how many trips passed the filter, and it
    // shows even when none were queued.
    Toast.makeText(context, context.getString(R.string.euclog_queued, known), Toast.LENGTH_LONG).show()
}
