package com.tortevik.wheellog.utils

/** Единица расстояния для показа: километры или мили. */
enum class DistanceUnit {
    KM,
    MI;

    companion object {
        /** "mi" (без учёта регистра) — мили, всё прочее — километры. */
        fun of(value: String): DistanceUnit = if (value.equals("mi", ignoreCase = true)) MI else KM
    }
}
