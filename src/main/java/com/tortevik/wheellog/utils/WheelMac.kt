package com.tortevik.wheellog.utils

import java.util.Locale

/**
 * Reads the wheel's MAC out of a log path, so the device can be recovered from a file even
 * when the file itself carries no metadata.
 *
 * Only a folder that actually looks like a MAC is accepted.
 */
object WheelMac {

    // The directories the app writes logs into. Walking up from the file, we stop at the first
    // of these we meet - everything beneath it is ours, everything above it may not be.
    internal val LOG_FOLDERS = setOf("Odoline", "WheelLog")
    private val MAC_PATTERN = Regex("^[0-9A-Fa-f]{2}([:_][0-9A-Fa-f]{2}){5}$")

    /** The wheel's MAC, or "" when the path gives no identity. */
    fun fromPath(path: String?): String {
        // Both separators are split so Windows-style and Unix paths parse alike; empty segments
        // from doubled slashes drop out.
        val parts = (path ?: "").split('/', '\\').filter { it.isNotEmpty() }
        if (parts.isEmpty()) return ""
        for (part in parts.asReversed()) {
            // A log folder ends the search, so a MAC-shaped name above it is never read.
            if (LOG_FOLDERS.any { part.equals(it, ignoreCase = true) }) break
            // Returns the nearest MAC folder; underscores become colons and letters go upper case,
            // so "aa_bb_cc_dd_ee_ff" yields "AA:BB:CC:DD:EE:FF".
            if (MAC_PATTERN.matches(part)) return part.replace('_', ':').uppercase(Locale.US)
        }
        return ""
    }
}
