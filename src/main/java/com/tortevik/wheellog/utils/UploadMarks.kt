package com.tortevik.wheellog.utils

/**
 * Rule for "may this log file be considered already delivered?". A log counts as delivered only
 * if all of these hold:
 *  - it is marked as uploaded ([marked]),
 *  - the upload moment is known ([uploadedAtMs] > 0),
 *  - the modified time is known and not later than that moment ([modifiedAtMs] ≤ [uploadedAtMs]).
 */
object UploadMarks {
    /**
     * A time of 0 means unknown and always blocks; equal times count as delivered, but a
     * modification even 1 ms later does not.
     */
    fun alreadySent(marked: Boolean, uploadedAtMs: Long, modifiedAtMs: Long): Boolean =
        marked && uploadedAtMs > 0 && modifiedAtMs > 0 && modifiedAtMs <= uploadedAtMs
}
