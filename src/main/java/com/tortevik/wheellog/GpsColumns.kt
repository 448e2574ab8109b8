/*
 * Holds four flags, the last defaulting to false, compared by value.
 */
package com.tortevik.wheellog

data class GpsColumns(val quality: Boolean, val accuracy: Boolean, val location: Boolean, val rule: Boolean = false)
