package com.tortevik.wheellog.settings

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Вход по QR-коду. Камера — устройство, поэтому код читает приложение-сканер через
 * общий интент SCAN; если сканера нет, launch бросает исключение, и экран просит ввести код
 * вручную. Результат приходит в onActivityResult активности: она передаёт его в [onResult],
 * и код попадает в поле входа через [SettingsTarget].
 */
object EucLogQrLogin {
    /**
     * Any installed app that handles this action can answer; its text comes back in the
     * "SCAN_RESULT" extra.
     */
    const val SCAN_ACTION = "com.google.zxing.client.android.SCAN"
    /**
     * onResult compares against this code to tell the scanner's reply from other results.
     */
    const val REQUEST_CODE = 0x51C

    class Scanner {
        /** Запускает сканер; context должен быть активностью. */
        fun launch(context: Context) {
            // startActivityForResult needs an Activity, so any other context throws here instead
            // of silently starting nothing.
            val activity = context as? Activity ?: throw IllegalStateException("нужна активность")
            val intent = Intent(SCAN_ACTION).putExtra("SCAN_MODE", "QR_CODE_MODE")
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent, REQUEST_CODE)
        }
    }

    fun buildScanner() = Scanner()

    /**
     * Разбирает ответ сканера: непустой код становится mentionedUser, и экран EucLog
     * подставляет его как пользователя. Возвращает true, если это был ответ сканера.
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // false lets the activity hand other request codes to their own handlers.
        if (requestCode != REQUEST_CODE) return false
        // A missing intent, a missing extra, or whitespace only all end up as an empty code, which
        // is ignored.
        val code = data?.getStringExtra("SCAN_RESULT")?.trim().orEmpty()
        if (resultCode == Activity.RESULT_OK && code.isNotEmpty()) {
            SettingsTarget.mentionedUser = code
            SettingsTarget.wantsLogin = true
        }
        // true even on cancel or an empty code: the reply is consumed either way.
        return true
    }
}
