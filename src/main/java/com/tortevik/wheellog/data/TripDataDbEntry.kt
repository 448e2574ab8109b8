package com.tortevik.wheellog.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Поездка в локальной базе: файл лога, колесо (MAC, профиль) и итоги поездки.
 * Время и длительность в секундах, скорости в км/ч, расстояние в метрах, расход в Вт·ч.
 * Поля ec* — привязка к поездке на ElectroClub. id = 0 при вставке — номер выдаст база.
 */
@Entity(tableName = "trip_database")
data class TripDataDbEntry(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val fileName: String,
    val mac: String = "",
    val profileName: String = "",
    val start: Int = 0,
    val duration: Int = 0,
    val ecId: Int = 0,
    val ecStartTime: Int = 0,
    val ecDuration: Int = 0,
    val ecUrl: String = "",
    val ecUrlImage: String = "",
    val ecTransportId: Int = 0,
    val maxSpeed: Float = 0f,
    val maxSpeedGps: Float = 0f,
    val avgSpeed: Float = 0f,
    val maxPwm: Float = 0f,
    val maxCurrent: Float = 0f,
    val maxPower: Float = 0f,
    val distance: Int = 0,
    val consumptionTotal: Float = 0f,
    val consumptionByKm: Float = 0f,
    val additionalJson: String? = null,
)
