package com.tortevik.wheellog.utils

/**
 * What the phone knows about the watch: whether it is linked and which build it runs.
 *
 * Session memory only. Not saved to prefs, because "linked" is a claim about right now and a
 * stale one is worse than none.
 */
object WearStatus {

    @Volatile var linked: Boolean = false
        private set

    /**
     * Zero means no build known; it is only replaced by a positive version and only reset by
     * forget().
     */
    @Volatile var versionCode: Long = 0
        private set

    /** Something answered: reachable, beacon fresh, or a message just landed. */
    fun connected() {
        linked = true
    }

    /** A beacon arrived - proof of life plus the build. */
    fun seen(version: Long) {
        linked = true
        // A beacon with no positive version still proves life but keeps the last known build.
        if (version > 0) versionCode = version
    }

    /** Traffic went silent. Forget the build as well as the link. */
    fun forget() {
        linked = false
        versionCode = 0
    }
}
