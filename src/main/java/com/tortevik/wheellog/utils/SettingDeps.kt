package com.tortevik.wheellog.utils

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.R
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Что должно быть включено, чтобы функция заработала, и общий диалог,
 * предлагающий включить недостающее. Каждый вызывающий собирает свой список сам.
 */
object SettingDeps : KoinComponent {

    private val appConfig: AppConfig by inject()

    class Requirement(
        /** Название, которое показываем в списке. */
        @StringRes val name: Int,
        val isMet: () -> Boolean,
        /** null — включить отсюда нельзя, нужны системные настройки. */
        val turnOn: (() -> Unit)?,
    )

    /**
     * Each call builds a new Requirement, and its lambdas read appConfig at invocation time, not
     * at creation time.
     */
    private fun logLocation() = Requirement(
        R.string.log_location_title, { appConfig.logLocationData },
        { appConfig.logLocationData = true })

    private fun useGps() = Requirement(
        R.string.use_gps_title, { appConfig.useGps }, { appConfig.useGps = true })

    private fun locationPermission(context: Context) = Requirement(
        R.string.location_permission_requirement,
        { PermissionsUtil.checkLocationPermission(context) }, null)

    /** Запись маршрутов. */
    fun locationRecording(context: Context) = listOf(logLocation(), useGps(), locationPermission(context))

    /**
     * Only the permission is checked here, and the logLocation and useGps settings are not.
     */
    fun locationLogging(context: Context) = listOf(locationPermission(context))

    /** Запись координат и разрешение на доступ к местоположению. */
    fun gpsProvider(context: Context) = listOf(logLocation(), locationPermission(context))

    /** PWM-алармы. */
    fun pwmAlarm() = listOf(
        Requirement(R.string.enable_alarms_title,
            { appConfig.alarmsEnabled }, { appConfig.alarmsEnabled = true }),
        Requirement(R.string.pwm_based_alarms_title,
            { appConfig.pwmBasedAlarms }, { appConfig.pwmBasedAlarms = true }),
    )

    /**
     * Перечисляет невыполненные требования по имени в диалоге и включает их по кнопке.
     * Требования с `turnOn == null` включить отсюда нельзя.
     *
     * @return true, если диалог показан; false, если всё уже выполнено.
     */
    fun offerToEnable(
        activity: Activity,
        @StringRes title: Int,
        requirements: List<Requirement>,
        /** Вызывается после согласия, если что-то из списка включается только в системных настройках. */
        onSystemNeeded: () -> Unit = {},
        /** Вызывается, когда пользователь согласился включить. */
        onAccepted: () -> Unit = {},
    ): Boolean {
        // isMet is evaluated once, when the dialog is built. Pressing the button later acts on
        // this snapshot, not on a fresh check.
        val missing = requirements.filter { !it.isMet() }
        // An empty requirements list also returns false and shows nothing.
        if (missing.isEmpty()) return false
        val list = missing.joinToString("\n") { "• " + activity.getString(it.name) }
        // A single requirement without turnOn is enough to send the user to system settings after
        // they agree.
        val needsSystem = missing.any { it.turnOn == null }
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(activity.getString(R.string.setting_deps_message, list))
            .setPositiveButton(R.string.setting_deps_enable_all) { _, _ ->
                missing.forEach { it.turnOn?.invoke() }
                // onAccepted always runs before onSystemNeeded, and neither runs on cancel.
                onAccepted()
                if (needsSystem) onSystemNeeded()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        return true
    }
}
