/*
 * Keeps Double values by name with an expiry time: setDouble stores a value and its deadline,
 * inCache compares that deadline with SomeUtil.now, and getDouble reads the value.
 */
package com.tortevik.wheellog.utils

object Cached {
    private val expiredFunctions = HashMap<String, Long>()
    private val doubleValues = HashMap<String, Double>()

    /**
     * A name never set gets deadline 0, so it counts as expired.
     */
    fun inCache(funName: String): Boolean = (expiredFunctions[funName] ?: 0L) > SomeUtil.now

    /**
     * Does not check expiry: an expired value is still returned, and 0.0 is returned for a name
     * never set.
     */
    fun getDouble(funName: String): Double = doubleValues[funName] ?: 0.0

    fun setDouble(funName: String, value: Double, cacheInMillis: Long) {
        doubleValues[funName] = value
        expiredFunctions[funName] = SomeUtil.now + cacheInMillis
    }
}
