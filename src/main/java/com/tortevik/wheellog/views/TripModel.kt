package com.tortevik.wheellog.views

import android.net.Uri

/**
 * Лог поездки в списках выгрузки: имя файла, размер в байтах, где он лежит и MAC колеса
 * ("" — неизвестно). [pathLegacyAndroid] — путь к файлу, если лог доступен как обычный файл.
 * [description] — строка под именем в списке; по умолчанию размер в килобайтах.
 */
class TripModel(
    val fileName: String,
    val fileSize: Long = 0L,
    val uri: Uri,
    val wheelMac: String = "",
    val description: String = "${(fileSize + 1023) / 1024} КБ",
    val pathLegacyAndroid: String? = null,
)
