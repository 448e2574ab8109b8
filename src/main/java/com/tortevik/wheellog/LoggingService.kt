package com.tortevik.wheellog

import java.util.Locale

// Logging CSV schema. The GPS columns are optional. Location columns come
// before the wheel columns; quality, accuracy and rule columns follow the
// wheel columns, and the app columns come last.

const val APP_COLUMNS = ",app_build,app_device_id,app_device"

const val WHEEL_COLUMNS =
    "speed,voltage,phase_current,current,power,torque,pwm,battery_level,distance,totaldistance,system_temp,temp2,tilt,roll,mode,alert"

const val LOCATION_COLUMNS = "latitude,longitude,gps_speed,gps_alt,gps_heading,gps_distance,"

const val QUALITY_COLUMNS = ",gps_quality,gps_segment"

const val ACCURACY_COLUMN = ",gps_accuracy"

const val RULE_COLUMN = ",gps_rule"

/**
 * Commas become semicolons so one value never splits into extra CSV columns.
 */
fun csvSafe(value: String): String = value.replace(',', ';')

/**
 * Only the first row carries app values; later rows keep the three columns empty with ",,,".
 */
fun appFields(build: String, deviceId: String, device: String, first: Boolean): String =
    if (first) ",${csvSafe(build)},${csvSafe(deviceId)},${csvSafe(device)}" else ",,,"

fun logHeaderLine(location: Boolean, quality: Boolean, accuracy: Boolean, rule: Boolean = false, app: Boolean = false): String {
    val locationColumns = if (location) LOCATION_COLUMNS else ""
    val base = "date,time,$locationColumns$WHEEL_COLUMNS"
    val appColumns = if (app) APP_COLUMNS else ""
    if (!quality) return "$base$appColumns"
    // The rule column appears only with accuracy, matching gpsColumnsOf, which ignores gps_rule
    // unless accuracy is present.
    return "$base$QUALITY_COLUMNS" + (if (accuracy) ACCURACY_COLUMN else "") +
        (if (accuracy && rule) RULE_COLUMN else "") + appColumns
}

// True when the header line carries the app_build column.
fun hasAppColumns(header: String?): Boolean =
    header.orEmpty().lowercase(Locale.US).split(',').map { it.trim() }.contains("app_build")

// Blank location fields, plus GPS quality fields with the quality set to 0.
fun blankLocationFields(quality: Boolean, accuracy: Boolean, rule: Boolean = false): Pair<String, String> {
    // LOCATION_COLUMNS holds six commas, so this yields six commas, one empty field each, and
    // supplies the separator before the wheel fields.
    val location = ",".repeat(LOCATION_COLUMNS.count { it == ',' })
    if (!quality) return location to ""
    // Quality 0 and an empty segment; the accuracy comma adds one more empty field.
    val accFields = ",0," + (if (accuracy) "," else "")
    val ruleField = if (accuracy && rule) "," else ""
    return location to accFields + ruleField
}

// Detects which optional GPS columns a header line contains.
fun gpsColumnsOf(header: String?): GpsColumns {
    // Matching is case-insensitive and trims spaces around each name; a null header finds no
    // columns.
    val cols = header.orEmpty().lowercase(Locale.US).split(',').map { it.trim() }
    val quality = cols.contains("gps_quality") && cols.contains("gps_segment")
    val accuracy = quality && cols.contains("gps_accuracy")
    return GpsColumns(quality, accuracy, cols.contains("latitude") && cols.contains("longitude"), accuracy && cols.contains("gps_rule"))
}
