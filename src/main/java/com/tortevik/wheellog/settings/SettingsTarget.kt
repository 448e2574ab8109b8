package com.tortevik.wheellog.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Вход, запрошенный извне экрана (например, код из QR-сканера). Кто ставит wantsLogin
 * (и, если знает, mentionedUser), тот открывает на экране EucLog диалог входа или
 * подставляет пользователя. wantsLogin — состояние Compose, чтобы открытый экран заметил запрос.
 */
object SettingsTarget {
    /**
     * Only this flag is Compose state, so set mentionedUser before it; otherwise the screen may
     * react to the flag while the user is still unset.
     */
    var wantsLogin by mutableStateOf(false)

    /** Пользователь (код входа), с которым пришёл запрос; null — не назван. */
    var mentionedUser: String? = null

    /** Запрос обработан: больше не показывать. */
    fun loginShown() {
        // Both fields are cleared together, so a later request that names no user never picks up
        // the previous one.
        wantsLogin = false
        mentionedUser = null
    }
}
