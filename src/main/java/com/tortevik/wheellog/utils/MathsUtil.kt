package com.tortevik.wheellog.utils

/**
 * Example: 10 km × 0.62137119 ≈ 6.21 mi.
 */
object MathsUtil {
    /** Миль в одном километре. */
    const val kmToMilesMultiplier: Double = 0.62137119
}
