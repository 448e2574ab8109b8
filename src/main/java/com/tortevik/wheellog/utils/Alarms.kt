package com.tortevik.wheellog.utils

import com.tortevik.wheellog.AppConfig
import org.koin.java.KoinJavaComponent

object Alarms {
    /**
     * Снимает отметку «алармы включились сами на ШИМ N»: после того как райдер сам включил
     * алармы, предложение и отметка о самовключении больше не показываются.
     */
    fun clearOffer() {
        val config = KoinJavaComponent.get<AppConfig>(AppConfig::class.java)
        // Zeroing both the PWM and the time drops the mark entirely, so neither the offer nor the
        // notice shows again.
        config.alarmsAutoOnPwm = 0
        config.alarmsAutoOnAt = 0L
    }
}
