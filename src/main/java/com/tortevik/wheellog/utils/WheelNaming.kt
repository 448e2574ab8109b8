package com.tortevik.wheellog.utils

/**
 * Placeholders count as no name - an empty string, "unknown", "null" and the like.
 */
object WheelNaming {

    private val NOT_A_NAME = setOf("", "unknown", "null", "n/a", "-")

    /**
     * Trimmed and lowercased before the lookup, so "Unknown" and " NULL " are placeholders too.
     */
    fun meaningful(value: String?): Boolean =
        (value ?: "").trim().lowercase() !in NOT_A_NAME

    /**
     * The first meaningful name in precedence order: the wheel's own, then the protocol's, then
     * the Bluetooth one. Returns an empty string when nothing is meaningful.
     */
    fun choose(own: String?, protocol: String?, bluetooth: String?): String {
        // Trimming first means " Foo " is returned as "Foo", and whitespace-only names count as
        // empty.
        val candidates = listOf(own, protocol, bluetooth).map { it.orEmpty().trim() }
        return candidates.firstOrNull { meaningful(it) } ?: ""
    }
}
