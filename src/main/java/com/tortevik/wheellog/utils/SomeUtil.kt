package com.tortevik.wheellog.utils

/**
 * now is read again on every access, so two reads can differ.
 */
object SomeUtil {
    /** Текущее время, epoch ms. */
    val now: Long get() = System.currentTimeMillis()
}
