package com.tortevik.wheellog.settings

import com.tortevik.wheellog.views.TripModel

/**
 * Результат сканирования папки WheelLog: найденные trip-и, признак `lost`
 * и счетчики `fromFolder`, `routes` и `tables`.
 */
internal class FolderScan(
    val logs: List<TripModel>,
    val fromFolder: Int,
    val lost: Boolean,
    val routes: Int,
    val tables: Int,
)
