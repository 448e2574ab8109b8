package com.tortevik.wheellog.utils

/**
 * Builds the log-folder status stamp from caller-supplied inputs.
 */
object LogFolderReport {

    /**
     * The log-folder status: ride logs on the device, how many of them were
     * uploaded, the date of the oldest one not yet uploaded, and how many
     * changed after their upload.
     */
    data class Counts(
        val onDevice: Int,
        val uploaded: Int,
        val oldestPending: String,
        /** Uploaded logs whose file was modified after their last successful upload. */
        val changedAfterSend: Int = 0,
    ) {
        /**
         * With 5 logs, 3 uploaded, oldest pending on 2026-06-03 and 1 changed, this gives
         * "5/3/2026-06-03/1".
         */
        fun stamp() = "$onDevice/$uploaded/$oldestPending/$changedAfterSend"
    }

    private val NAME = Regex("""^\d{4}_\d{2}_\d{2}_\d{2}_\d{2}_\d{2}\.csv$""")

    /**
     * @param names folder entry names; only ride CSVs are counted
     * @param uploaded names that were already uploaded
     * @param uploadedAt names to the epoch-ms of their last
     *  successful upload
     * @param modifiedAt names to the file's lastModified epoch-ms
     */
    fun of(
        names: Collection<String>,
        uploaded: Set<String>,
        uploadedAt: (String) -> Long = { 0L },
        modifiedAt: (String) -> Long = { 0L },
    ): Counts {
        // Names are fixed-width zero-padded timestamps, so sorting them as text orders logs by
        // time and the first unuploaded entry is the oldest pending one.
        val logs = names.filter { NAME.matches(it) }.sorted()
        return Counts(
            onDevice = logs.size,
            uploaded = logs.count { it in uploaded },
            oldestPending = logs.firstOrNull { it !in uploaded }?.let(::dateOf) ?: "",
            changedAfterSend = logs.count {
                // Both times must be positive, so a log whose upload or modification time is
                // unknown (the default lambdas return 0) is never counted as changed after its
                // upload.
                it in uploaded && run {
                    val sentAt = uploadedAt(it)
                    val changedAt = modifiedAt(it)
                    sentAt > 0 && changedAt > 0 && changedAt > sentAt
                }
            },
        )
    }

    /** "2026_06_03_12_00_00.csv" -> "2026-06-03" */
    private fun dateOf(name: String) =
        name.take(10).replace('_', '-')
}
