package com.tortevik.wheellog

import android.content.Context
import android.content.SharedPreferences
import com.tortevik.wheellog.utils.GeoGate
import com.tortevik.wheellog.utils.SomeUtil
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import org.json.JSONObject

/**
 * Настройки приложения в SharedPreferences. Одна настройка — одно свойство со своим ключом
 * (snake_case) и значением по умолчанию. Ключи из [com.tortevik.wheellog.utils.SettingsReset.SURVIVES]
 * пишутся ровно так, как их называет сброс.
 */
class AppConfig(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    // ── Свой сервер и вход ───────────────────────────────────────────────
    var euclogUrl by string("euclog_url", "")
    var euclogUrlEdited by boolean("euclog_url_edited", false)
    /** Токен входа; null — не вошли. */
    var euclogToken by nullableString("euclog_token")
    var euclogAuthExpired by boolean("euclog_auth_expired", false)
    var euclogUser by string("euclog_user", "")
    /** Последний ответ /api/v1/places/ как есть. */
    var euclogPlaces by nullableString("euclog_places")
    /** Последний ответ /api/v1/range/ как есть. */
    var euclogRange by nullableString("euclog_range")
    /** Кэш истории поездок (RideHistory.toJson). */
    var euclogRides by string("euclog_rides", "")
    var autoUploadEucLog by boolean("auto_upload_euclog", false)
    var euclogBroadcast by boolean("euclog_broadcast", false)
    /** Ссылка на живую трансляцию из последнего ответа сервера. */
    var euclogLiveUrl by string("euclog_live_url", "")
    var euclogAutoUpdateCheck by boolean("euclog_auto_update_check", false)
    /** Глубина истории поездок: off, day, week, month, year, all. */
    var euclogRidesDepth by string("euclog_rides_depth", "month")
    /** Какие настройки пришли с сервера при последней подтяжке, через запятую. */
    var euclogSettingsPulled by string("euclog_settings_pulled", "")
    /** Времена изменения настроек для сверки с сервером (JSON имя → ISO-время). */
    var euclogSettingsAt by string("euclog_settings_at", "")
    /** Снимок значений настроек при последней отправке (Map.toString()). */
    var euclogSettingsSent by string("euclog_settings_sent", "")
    /** Папка с логами, выбранная для ручной выгрузки (uri дерева). */
    var euclogLogsFolder by string("euclog_logs_folder", "")

    // ── Отметки выгрузки ─────────────────────────────────────────────────
    /** Имена уже выгруженных логов. */
    val euclogUploaded: Set<String>
        get() = prefs.getStringSet("euclog_uploaded", null)?.toSet() ?: emptySet()

    /** Отклонённые сервером логи: имя → причина. */
    val euclogRejected: Map<String, String>
        get() = readMap("euclog_rejected").mapValues { it.value.toString() }

    /** Когда лог последний раз ушёл на сервер (epoch ms); 0 — неизвестно. */
    fun uploadedAt(fileName: String): Long =
        (readMap("euclog_uploaded_at")[fileName] as? Number)?.toLong() ?: 0L

    /** Отмечает лог выгруженным сейчас; прежний отказ по нему снимается. */
    @Synchronized
    fun markEuclogUploaded(fileName: String) {
        val at = readMap("euclog_uploaded_at").apply { put(fileName, SomeUtil.now) }
        val rejected = readMap("euclog_rejected").apply { remove(fileName) }
        prefs.edit()
            .putStringSet("euclog_uploaded", euclogUploaded + fileName)
            .putString("euclog_uploaded_at", JSONObject(at).toString())
            .putString("euclog_rejected", JSONObject(rejected).toString())
            .apply()
    }

    /** Отмечает отказ сервера по логу с причиной. */
    @Synchronized
    fun markEuclogRejected(fileName: String, reason: String) {
        val rejected = readMap("euclog_rejected").apply { put(fileName, reason) }
        prefs.edit().putString("euclog_rejected", JSONObject(rejected).toString()).apply()
    }

    /**
     * Параметры геофильтра для лога: (пороги, имя набора). Пороги на файл нигде не хранятся,
     * поэтому берутся действующие настройки. Свои пороги есть только у "custom", для прочих
     * наборов уходит одно имя. null — фильтр выключен.
     */
    @Suppress("UNUSED_PARAMETER")
    fun filterParamsOf(fileName: String): Pair<GeoGate.Config?, String?>? {
        if (!geoGateEnabled) return null
        val preset = geoGatePreset
        val config = if (preset == "custom") GeoGate.Config(
            maxAccuracyM = geoGateMaxAccuracy.toFloat(),
            minStepM = geoGateMinStep.toFloat(),
            maxSpeedMps = geoGateMaxSpeed / 3.6f,
        ) else null
        return config to preset
    }

    // ── Запись ───────────────────────────────────────────────────────────
    var autoLog by boolean("auto_log", false)
    /** Порог скорости автозаписи, км/ч. */
    var startAutoLoggingWhenIsMovingMore by float("auto_log_when_moving_more", 7f)
    var continueThisDayLog by boolean("continue_this_day_log", false)
    var logLocationData by boolean("log_location_data", false)
    var useGps by boolean("use_gps", false)
    var enableRawData by boolean("enable_raw_data", false)
    var rideWasActive by boolean("ride_was_active", false)

    // ── Геофильтр ────────────────────────────────────────────────────────
    var geoGateEnabled by boolean("geo_gate_enabled", true)
    /** Набор порогов: high, normal, eco, custom. */
    var geoGatePreset by string("geo_gate_preset", "normal")
    /** Пороги набора "custom": точность и шаг в метрах, скорость в км/ч. */
    var geoGateMaxAccuracy by int("geo_gate_max_accuracy", 25)
    var geoGateMinStep by int("geo_gate_min_step", 2)
    var geoGateMaxSpeed by int("geo_gate_max_speed", 100)
    var geoGateWheelDistance by boolean("geo_gate_wheel_distance", true)

    // ── Единицы ──────────────────────────────────────────────────────────
    var useMph by boolean("use_mph", false)
    var useFahrenheit by boolean("use_fahrenheit", false)
    /** Единица расстояния для [com.tortevik.wheellog.utils.DistanceUnit.of]: "mi" при милях, иначе "km". */
    val distanceUnit: String get() = if (useMph) "mi" else "km"

    // ── Колесо ───────────────────────────────────────────────────────────
    var lastMac by string("last_mac", "")
    var lastWheelMac by string("last_wheel_mac", "")
    var profileName by string("profile_name", "")

    // ── Страницы и строки состояния ──────────────────────────────────────
    /** Порядок страниц: map, params, graph, trips, events. */
    var pages: List<String>
        get() = prefs.getString("pages", null)?.split(",")?.filter { it.isNotEmpty() }
            ?: listOf("params", "map", "graph", "trips", "events")
        set(value) = prefs.edit().putString("pages", value.joinToString(",")).apply()
    var pageLiveMap by boolean("page_live_map", true)
    var pageGraph by boolean("page_graph", true)
    var pageTrips by boolean("page_trips", true)
    var pageEvents by boolean("page_events", true)
    var showServerStatus by boolean("show_server_status", true)
    var showGpsQuality by boolean("show_gps_quality", true)

    // ── Офлайн-карта ─────────────────────────────────────────────────────
    var offlineMapTiles by int("offline_map_tiles", 0)
    var offlineMapWifiOnly by boolean("offline_map_wifi_only", true)
    var offlineMapAlways by boolean("offline_map_always", false)
    /** Путь архива карты относительно адреса сервера. */
    var offlineMapPath by string("offline_map_path", "/static/maps/odoline.pmtiles")

    // ── Алармы ───────────────────────────────────────────────────────────
    var alarmsEnabled by boolean("alarms_enabled", false)
    var pwmBasedAlarms by boolean("pwm_based_alarms", false)
    /** ШИМ, на котором алармы включились сами; 0 — не включались. */
    var alarmsAutoOnPwm by int("alarms_auto_on_pwm", 0)
    var alarmsAutoOnAt by long("alarms_auto_on_at", 0L)

    // ── Последнее место ──────────────────────────────────────────────────
    var lastLocationLaltitude by double("last_location_latitude", 0.0)
    var lastLocationLongitude by double("last_location_longitude", 0.0)

    // ── Друзья ───────────────────────────────────────────────────────────
    /** Имена друзей через запятую. */
    var friendList by string("friend_list", "")
    var friendAlerts by boolean("friend_alerts", false)
    var friendAnnounce by boolean("friend_announce", false)
    /** Уже показанные поездки друзей (RideAlerts.packSeen). */
    var friendRidesSeen by string("friend_rides_seen", "")
    /** Время прошлой проверки поездок друзей (epoch ms); 0 — ещё не проверяли. */
    var friendRidesSince by long("friend_rides_since", 0L)

    // ── Хранение ─────────────────────────────────────────────────────────

    private fun readMap(key: String): MutableMap<String, Any?> {
        val json = runCatching { JSONObject(prefs.getString(key, null) ?: "{}") }.getOrElse { JSONObject() }
        return json.keys().asSequence().associateWithTo(LinkedHashMap()) { json.opt(it) }
    }

    private fun <T> pref(read: SharedPreferences.(String) -> T, write: SharedPreferences.Editor.(String, T) -> Unit, key: String) =
        object : ReadWriteProperty<Any?, T> {
            override fun getValue(thisRef: Any?, property: KProperty<*>): T = prefs.read(key)
            override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
                val editor = prefs.edit()
                editor.write(key, value)
                editor.apply()
            }
        }

    private fun boolean(key: String, default: Boolean) = pref({ getBoolean(it, default) }, { k, v -> putBoolean(k, v) }, key)
    private fun int(key: String, default: Int) = pref({ getInt(it, default) }, { k, v -> putInt(k, v) }, key)
    private fun long(key: String, default: Long) = pref({ getLong(it, default) }, { k, v -> putLong(k, v) }, key)
    private fun float(key: String, default: Float) = pref({ getFloat(it, default) }, { k, v -> putFloat(k, v) }, key)
    private fun string(key: String, default: String) = pref({ getString(it, null) ?: default }, { k, v -> putString(k, v) }, key)
    private fun nullableString(key: String) = pref<String?>({ getString(it, null) }, { k, v -> if (v == null) remove(k) else putString(k, v) }, key)

    /** Double хранится битами в Long: у SharedPreferences нет своего Double. */
    private fun double(key: String, default: Double) = pref(
        { if (contains(it)) Double.fromBits(getLong(it, 0L)) else default },
        { k, v -> putLong(k, v.toRawBits()) }, key)
}
