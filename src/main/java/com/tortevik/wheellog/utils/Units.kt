/*
 * Converts metric speed, distance and energy-per-distance values into the unit chosen in
 * AppConfig, and picks matching label resources. Every call re-reads the setting through
 * getCurrent, so a change takes effect on the next conversion.
 */
package com.tortevik.wheellog.utils

import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.R
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Unit conversions. Values are metric (km/h, km); these convert them to the user's display unit,
 * taken from [AppConfig.distanceUnit].
 */
object Units : KoinComponent {
    private val appConfig: AppConfig by inject()

    fun getCurrent(): DistanceUnit = DistanceUnit.of(appConfig.distanceUnit)

    fun getMultiplier(): Double = when (getCurrent()) {
        DistanceUnit.KM -> 1.0
        DistanceUnit.MI -> MathsUtil.kmToMilesMultiplier
    }

    fun getSpeedRes(): Int = when (getCurrent()) {
        DistanceUnit.KM -> R.string.kmh
        DistanceUnit.MI -> R.string.mph
    }

    fun getDistanceRes(): Int = when (getCurrent()) {
        DistanceUnit.KM -> R.string.km
        DistanceUnit.MI -> R.string.miles
    }

    fun getConsumptionRes(): Int = when (getCurrent()) {
        DistanceUnit.KM -> R.string.whkm
        DistanceUnit.MI -> R.string.whmi
    }

    fun speed(kmh: Double): Double = kmh * getMultiplier()
    fun distance(km: Double): Double = km * getMultiplier()
    /**
     * Divides instead of multiplying because distance is the denominator here, so the factor works
     * the other way.
     */
    fun consumption(whPerKm: Double): Double = whPerKm / getMultiplier()

    /**
     * Locale.US keeps a dot as the decimal separator on any device locale. With km,
     * speedString(12.345) gives "12.3".
     */
    fun speedString(kmh: Double, digits: Int = 1): String = "%.${digits}f".format(Locale.US, speed(kmh))
    fun distanceString(km: Double, digits: Int = 2): String = "%.${digits}f".format(Locale.US, distance(km))
}
