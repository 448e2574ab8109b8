/*
 * Wraps the app's calls to its tracking server: login, the status indicator, the wheel and place
 * lists, range data, rides, friends, settings, live points, update checks and the multipart track
 * and log uploads. Each network method reads the address and token from AppConfig. If what it
 * needs is missing, it reports an error through its callback before any I/O. Otherwise it enqueues
 * the call on one shared OkHttp client, so callbacks run on OkHttp worker threads. Most responses
 * pass their status code to noteAuth, which keeps the expired-token flag that pollServer and
 * isAuthExpired read. The companion holds the shared instance and pure helpers that normalize
 * addresses and parse JSON bodies without throwing.
 */
package com.tortevik.wheellog

import android.net.Uri
import android.os.Build
import android.os.SystemClock
import com.tortevik.wheellog.utils.GeoGate
import com.tortevik.wheellog.utils.RangeEstimate
import com.tortevik.wheellog.utils.RideAlerts
import com.tortevik.wheellog.utils.RideHistory
import com.tortevik.wheellog.utils.WheelNaming
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * Клиент для своего сервера EucLog. Сам вход (логин/пароль), токен, загрузка
 * треков и данные по колёсам. Работа с сетью в фоне, колбэки приходят
 * не из UI-потока.
 */
class EucLogApi : KoinComponent {

    /**
     * Koin's inject is lazy, so AppConfig is resolved on first access. The companion instance can
     * be built before Koin starts, but every method below needs Koin to be running by the time it
     * is called.
     */
    internal val appConfig by inject<AppConfig>()

    /**
     * One client serves every call. A connect attempt gives up after 15 seconds. Sending and
     * receiving each allow up to two minutes, and the multipart uploads share that limit with the
     * small JSON requests.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** Пути API относительно базового адреса. */
    private val devicesPath = "/api/v1/devices/"
    /**
     * Each path ends with a slash and is appended to the address from getBaseUrl, which has no
     * trailing slash. Query strings such as ?mac= go after that slash.
     */
    private val placesPath = "/api/v1/places/"
    /**
     * fetchRange appends ?mac=<encoded MAC> to this path.
     */
    private val rangePath = "/api/v1/range/"
    /**
     * This is the first page fetchRides asks for. When since is non-empty it becomes
     * ?since=<encoded value>.
     */
    private val ridesPath = "/api/v1/tracks/"
    /** Предохранитель от бесконечной пагинации поездок. */
    internal val maxRidePages = 20
    /**
     * sendAppSettings sends a PUT to this path. fetchAppSettings sends a GET to it, optionally
     * with ?device_id=.
     */
    private val appPrefsPath = "/api/v1/prefs/app/"
    /** Друзья аккаунта. */
    private val friendsPath = "/api/v1/friends/"
    /** Лента поездок друзей. Только новые с момента since. */
    private val friendRidesPath = "/api/v1/friends/rides/"
    /** Флажок «я еду». */
    private val announcePath = "/api/v1/prefs/announce/"

    /**
     * Holds the latest failure text. That is an IOException message, which may be null, or "HTTP
     * n", or the server's error field for uploads. Successful calls never clear it, so it can
     * describe an older failure. It is written from OkHttp callback threads and from the suspend
     * uploads.
     */
    var lastError: String? = null
        internal set

    /** Когда в последний раз проверяли токен авторизованным запросом
     *  (по elapsedRealtime). */
    private var lastAuthCheckAt = 0L

    // region server state

    /** Состояние сервера для индикатора. */
    enum class ServerState {
        /**
         * pollServer and checkServer report ONLINE when the server answers and the token is
         * accepted or was not checked. They report EXPIRED when the server is reachable but the
         * login is rejected, and OFFLINE when there is no link, no address, or a non-401 error
         * code.
         */
        ONLINE,
        EXPIRED,
        OFFLINE,
    }

    /** Адрес сервера берётся из настроек: свой вписанный или запасной.
     *  Возвращает адрес без завершающего слэша или пустую строку,
     *  если адрес стёрт вручную. */
    fun getBaseUrl(): String = serverUrl(
        stored = appConfig.euclogUrl,
        edited = appConfig.euclogUrlEdited,
        fallback = "https://203.0.113.10:18080",
    )
    /**
     * This property is recomputed from settings on every read. It gets its own JVM name because
     * its default getter would clash with the JVM signature of getBaseUrl().
     */
    @get:JvmName("baseUrlValue") val baseUrl: String get() = getBaseUrl()

    /** Интеграция включена: адрес сервера известен. */
    fun isConfigured(): Boolean = getBaseUrl().isNotEmpty()

    /** Вход выполнен (есть токен). */
    fun isLoggedIn(): Boolean = isConfigured() && !appConfig.euclogToken.isNullOrEmpty()

    /** Вход есть, но сервер последний раз ответил 401: перелогин. */
    fun isAuthExpired(): Boolean = isLoggedIn() && appConfig.euclogAuthExpired

    /** Помечает токен протухшим по коду ответа: 401 ставит флажок,
     *  2xx снимает, прочие коды его не трогают. */
    internal fun noteAuth(code: Int) {
        // When authVerdict returns null the elvis operator returns early, so the flag keeps its
        // last value. Examples: a 401 sets euclogAuthExpired to true, a 204 sets it to false, and
        // a 503 or 404 leaves it alone.
        val accepted = authVerdict(code) ?: return
        appConfig.euclogAuthExpired = !accepted
    }

    /** Готовит авторизованный запрос к серверу или null, если сервер
     *  не настроен или нет входа. */
    private fun authRequest(path: String): Request? {
        // Address and token are read on every call, so a new login or a changed address applies to
        // the next request without recreating anything.
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        // A null result lets each caller report "Сервер не настроен или нет входа" without
        // touching the network.
        if (base.isEmpty() || token.isNullOrEmpty()) return null
        // Only GET requests are built here. Methods that PUT, PATCH, POST or DELETE build their
        // own request with the same "Token <value>" header.
        return Request.Builder()
            .url(base + path)
            .header("Authorization", "Token $token")
            .get()
            .build()
    }

    /**
     * Состояние сервера для индикатора: связи нет, вход не принят сервером
     * или всё в порядке. Токен проверяется не чаще [AUTH_CHECK_PERIOD_MS],
     * в остальное время проверяется только связь.
     */
    fun pollServer(result: (ServerState, String) -> Unit) {
        // While the flag is set, this path sends no authorized request, only /healthz. EXPIRED
        // therefore persists until login() clears the flag or some other authorized call gets a
        // 2xx through noteAuth.
        if (isAuthExpired()) {
            // Reachability alone decides between EXPIRED and OFFLINE here, because the token is
            // already known to be rejected.
            checkConnection { reachable, reason ->
                if (reachable) result(ServerState.EXPIRED, "Вход не принят сервером")
                else result(ServerState.OFFLINE, reason)
            }
            return
        }
        // authCheckDue is true on the first poll, when lastAuthCheckAt is 0, and then at most once
        // per AUTH_CHECK_PERIOD_MS. checkServer stamps the time itself.
        if (isLoggedIn() && authCheckDue(SystemClock.elapsedRealtime(), lastAuthCheckAt)) {
            checkServer(result)
            return
        }
        // Covers both "not logged in" and "token check not due yet". A reachable server then reads
        // as ONLINE even with no login.
        checkConnection { reachable, reason ->
            result(if (reachable) ServerState.ONLINE else ServerState.OFFLINE, reason)
        }
    }

    /**
     * То же, что [checkConnection], но ещё проверяет токен по авторизованному
     * пути. Без входа проверяется только связь.
     */
    fun checkServer(result: (ServerState, String) -> Unit) {
        // The devices list doubles as the token probe. Its body is ignored and only the status
        // code matters.
        val request = authRequest(devicesPath)
        // With no token or address, this degrades to a plain connection check, so callers always
        // get exactly one ServerState.
        if (request == null) {
            checkConnection { reachable, reason ->
                result(if (reachable) ServerState.ONLINE else ServerState.OFFLINE, reason)
            }
            return
        }
        // The time is stamped before the call goes out, so a failed or non-2xx check also counts.
        // Polls within the next period then test only the connection.
        lastAuthCheckAt = SystemClock.elapsedRealtime()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // An IOException may carry no message, in which case lastError becomes null and
                // the callback gets the fixed fallback text.
                lastError = e.message
                result(ServerState.OFFLINE, e.message ?: "Сервер недоступен")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // Recording the code first means a 401 here sets the flag, so later pollServer
                    // calls take the EXPIRED shortcut without sending the token again.
                    noteAuth(it.code)
                    when {
                        it.isSuccessful ->
                            result(ServerState.ONLINE, "Сервер на связи")
                        // The string is the same one pollServer uses when the flag is already set,
                        // so the indicator shows one message either way.
                        it.code == 401 ->
                            result(ServerState.EXPIRED, "Вход не принят сервером")
                        else -> {
                            // Any code other than 2xx or 401, such as 500 or 404, is shown as
                            // OFFLINE with "HTTP n" as the reason.
                            lastError = "HTTP ${it.code}"
                            result(ServerState.OFFLINE, "HTTP ${it.code}")
                        }
                    }
                }
            }
        })
    }

    /**
     * Проверка связи с сервером через открытый /healthz, без токена.
     * Колбэк: (на связи, строка-причина).
     */
    fun checkConnection(result: (Boolean, String) -> Unit) {
        val base = getBaseUrl()
        // serverUrl yields an empty address only when the user has wiped a previously edited
        // address, so this is the integration-off case.
        if (base.isEmpty()) {
            result(false, "Адрес сервера не задан")
            return
        }
        // /healthz is requested without an Authorization header, so it tests reachability only.
        // CheckConnectionCallback turns the response into the (reachable, reason) pair.
        val request = Request.Builder().url("$base/healthz").get().build()
        client.newCall(request).enqueue(CheckConnectionCallback(result))
    }

    // endregion

    // region auth & upload

    /** Колесо из гаража аккаунта. */
    data class RemoteWheel(val id: Int, val mac: String, val name: String, val brand: String, val model: String)

    /** Колёса аккаунта. null при неудаче, [] при пустом ответе. */
    fun fetchWheels(result: (wheels: List<RemoteWheel>?, error: String?) -> Unit) {
        /**
         * Reuses the authorized GET builder. A missing address or token is reported at once with
         * wheels = null.
         */
        val request = authRequest(devicesPath)
        if (request == null) {
            result(null, "Сервер не настроен или нет входа")
            return
        }

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(null, e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is read before the status is checked so the response is fully
                    // consumed inside use. On non-2xx the text is discarded.
                    val text = it.body?.string().orEmpty()
                    noteAuth(it.code)
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        result(null, "HTTP ${it.code}")
                        return
                    }
                    // Success passes an empty error string, not null. Callers should therefore
                    // test the wheels list for null, not the error.
                    result(parseWheels(text), "")
                }
            }
        })
    }

    /** Тело /api/v1/devices/. Пустое или битое превращается в []. */
    internal fun parseWheels(body: String): List<RemoteWheel> = runCatching {
        // A bare JSON array is tried first, then an object's "results" array. Examples: "{}" gives
        // [] with no warning via the non-local return, while non-JSON text makes JSONObject throw,
        // which the outer runCatching logs and turns into [].
        val arr = runCatching { JSONArray(body) }.getOrNull()
            ?: JSONObject(body).optJSONArray("results")
            ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val obj = arr.optJSONObject(i) ?: return@mapNotNull null
            val mac = obj.optString("mac").orEmpty()
            // Entries without a mac are skipped. A missing id becomes -1 and missing text fields
            // become "", so one bad entry does not drop the whole list.
            if (mac.isEmpty()) return@mapNotNull null
            RemoteWheel(
                id = obj.optInt("id", -1),
                mac = mac,
                name = obj.optString("name").orEmpty(),
                brand = obj.optString("brand").orEmpty(),
                model = obj.optString("model").orEmpty(),
            )
        }
    }.onFailure { Timber.w(it, "EucLog: гараж не разобрался") }.getOrDefault(emptyList())

    /**
     * One place as received from the server: a centre (lat, lon), a radius in metres (0 when
     * absent) and the hide flag (false when absent).
     */
    data class RemotePlace(
        val id: Int,
        val name: String,
        val lat: Double,
        val lon: Double,
        val radiusM: Int,
        val hide: Boolean,
    )

    /**
     * Места аккаунта. Ответ, похожий на список мест, сохраняется в кэш,
     * иначе кэш остаётся прежним.
     */
    fun fetchPlaces(result: (places: List<RemotePlace>?, error: String?) -> Unit) {
        val request = authRequest(placesPath)
        if (request == null) {
            result(null, "Сервер не настроен или нет входа")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(null, e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    noteAuth(it.code)
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        result(null, "HTTP ${it.code}")
                        return
                    }
                    // The cache is overwritten only when the body has one of the two list shapes.
                    // A 2xx body of another kind leaves the last good list for getCachedPlaces.
                    // The callback still gets parsePlaces(text), which is [] for such a body.
                    if (looksLikePlaces(text)) {
                        appConfig.euclogPlaces = text
                    } else {
                        Timber.w("EucLog: вместо мест пришло не пойми что, кэш не трогаю")
                    }
                    result(parsePlaces(text), "")
                }
            }
        })
    }

    /** Последний сохранённый ответ /api/v1/range/. */
    val cachedRange: String? get() = appConfig.euclogRange

    /**
     * Основа запаса для колеса [mac] (GET /api/v1/range/). Ответ, похожий
     * на основу запаса, сохраняется в кэш; колбэк получает тело как есть.
     */
    fun fetchRange(mac: String, result: (range: String?, error: String?) -> Unit) {
        // An empty MAC is rejected before any request, since the range query needs a wheel.
        if (mac.isEmpty()) {
            result(null, "Колесо неизвестно")
            return
        }
        // Uri.encode escapes the colons in a MAC, so "AA:BB" travels as "AA%3ABB" inside the query
        // string.
        val request = authRequest(rangePath + "?mac=" + Uri.encode(mac))
        if (request == null) {
            result(null, "Сервер не настроен или нет входа")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(null, e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    noteAuth(it.code)
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        result(null, "HTTP ${it.code}")
                        return
                    }
                    // Either test alone is enough to cache. A body with a valid basis but no
                    // "winding" is cached. So is {"basis":{},"winding":[]}, where parseBasis
                    // returns null but both keys are present.
                    if (parseBasis(text) != null || looksLikeRange(text)) {
                        appConfig.euclogRange = text
                    }
                    // The raw body is passed on whether or not it was cached. The caller is
                    // expected to parse it with parseBasis and parseWinding.
                    result(text, "")
                }
            }
        })
    }

    /** Поездки аккаунта постранично, начиная с [since]. null плюс текст
     *  ошибки при неудаче. */
    fun fetchRides(since: String?, result: (List<RideHistory.Ride>?, String?) -> Unit) {
        // This list is shared across all pages. FetchRidesStepCallback appends to it as each page
        // arrives, starting at page 1.
        val collected = ArrayList<RideHistory.Ride>()
        // A null or empty since asks for the first page without a query. Otherwise the value is
        // URL-encoded into ?since=.
        fetchRidesStep(this, result, collected, since, ridesPath + (if (since.isNullOrEmpty()) "" else "?since=" + Uri.encode(since)), 1)
    }

    /**
     * Поездки из локального кэша настроек. Пустой список, если кэша нет.
     */
    fun getCachedRides(): List<RideHistory.Ride> =
        appConfig.euclogRides.takeIf { it.isNotEmpty() }?.let { RideHistory.parsePage(it).rides } ?: emptyList()
    /**
     * Re-parses the stored page on every read. An empty euclogRides yields [] without calling
     * RideHistory.parsePage.
     */
    internal val cachedRides get() = getCachedRides()

    /** Отправляет JSON с настройками приложения на сервер (PUT).
     *  404 приходит как [NOT_IMPLEMENTED]. */
    fun sendAppSettings(body: String, result: (ok: Boolean, error: String?) -> Unit) {
        // The JSON body is sent as given. Nothing here checks that it is valid JSON.
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            result(false, "Сервер не настроен или нет входа")
            return
        }
        val request = Request.Builder()
            .url(base + appPrefsPath)
            .header("Authorization", "Token $token")
            .put(body.toRequestBody("application/json".toMediaType()))
            .build()
        // send reports 404 as NOT_IMPLEMENTED before checking for success. Other failures carry
        // the server's code or error field.
        send(request, result)
    }

    /**
     * Тянет с сервера настройки приложения: значения (settings) и времена
     * их изменения (at). [deviceId] пустой — общие настройки.
     * result: (settings, at, ошибка); settings=null при неудаче,
     * ошибка [NOT_IMPLEMENTED] на 404.
     */
    fun fetchAppSettings(
        deviceId: String = "",
        result: (settings: Map<String, Any?>?, at: Map<String, String>, error: String?) -> Unit,
    ) {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            result(null, emptyMap(), "Сервер не настроен или нет входа")
            return
        }
        // An empty deviceId means no query, which asks for the shared settings. Otherwise the id
        // is appended as the device_id parameter.
        val q = if (deviceId.isEmpty()) "" else "?device_id=$deviceId"
        val request = Request.Builder()
            .url(base + appPrefsPath + q)
            .header("Authorization", "Token $token")
            .get()
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(null, emptyMap(), e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    noteAuth(it.code)
                    // The 404 check runs before the success check, so a missing endpoint yields
                    // NOT_IMPLEMENTED instead of "HTTP 404", and lastError is not touched.
                    if (it.code == 404) {
                        result(null, emptyMap(), NOT_IMPLEMENTED)
                        return
                    }
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        result(null, emptyMap(), "HTTP ${it.code}")
                        return
                    }
                    // For example, {"settings":{"a":1,"b":null},"at":{"a":"t"}} gives settings
                    // {a=1, b=JSONObject.NULL} and at {a="t"}. A missing key gives an empty map,
                    // and non-JSON text makes pair null.
                    val pair = runCatching {
                        val o = JSONObject(text)
                        val settings = o.optJSONObject("settings") ?: JSONObject()
                        val at = o.optJSONObject("at") ?: JSONObject()
                        settings.keys().asSequence().associateWith { k -> settings.opt(k) } to
                            at.keys().asSequence().associateWith { k -> at.optString(k) }
                    }.getOrNull()
                    if (pair == null) {
                        // The callback still receives an empty at map alongside null settings, so
                        // its at parameter is never null.
                        result(null, emptyMap(), "Ответ портала не разобран")
                        return
                    }
                    result(pair.first, pair.second, "")
                }
            }
        })
    }

    /**
     * Список друзей аккаунта. 404 приходит как [NOT_IMPLEMENTED].
     */
    fun fetchFriends(result: (friends: RideAlerts.Friends?, error: String?) -> Unit) {
        val request = authRequest(friendsPath)
        if (request == null) {
            result(null, "Сервер не настроен или нет входа")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(null, e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    noteAuth(it.code)
                    // As in fetchAppSettings, 404 is turned into NOT_IMPLEMENTED before the
                    // generic failure branch and leaves lastError as it was.
                    if (it.code == 404) {
                        result(null, NOT_IMPLEMENTED)
                        return
                    }
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        result(null, "HTTP ${it.code}")
                        return
                    }
                    // Parsing is delegated to RideAlerts.parseFriends, and the error slot is "" on
                    // success.
                    result(RideAlerts.parseFriends(text), "")
                }
            }
        })
    }

    /** code из тела ошибки: отличить «MAX-бот не подключён» от прочего. */
    fun isMaxNotLinked(error: String): Boolean = error == MAX_NOT_LINKED

    /**
     * Меняет канал звонка у друга (PATCH /friends/{rider}/).
     */
    fun setFriendChannel(rider: String, channel: String, result: (ok: Boolean, error: String?) -> Unit) {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            result(false, "Сервер не настроен или нет входа")
            return
        }
        // The body is {"channel":"<value>"}. The channel string is sent as given and not checked
        // here.
        val body = JSONObject().put("channel", channel).toString()
            .toRequestBody("application/json".toMediaType())
        // Uri.encode keeps a rider name containing spaces or slashes inside one path segment, and
        // the trailing slash matches the other friend paths.
        val request = Request.Builder()
            .url(base + friendsPath + Uri.encode(rider) + "/")
            .header("Authorization", "Token $token")
            .patch(body)
            .build()
        send(request, result)
    }

    /**
     * Добавляет друга на сервер (POST /friends/, имя и канал в теле).
     */
    fun addFriend(rider: String, channel: String = "app", result: (ok: Boolean, error: String?) -> Unit) {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        // A blank rider is reported with the same not-configured message as a missing login, and
        // no request is sent.
        if (base.isEmpty() || token.isNullOrEmpty() || rider.isBlank()) {
            result(false, "Сервер не настроен или нет входа")
            return
        }
        // The rider is trimmed in the body, so " bob " and "bob" add the same friend. The channel
        // defaults to "app".
        val body = JSONObject().put("rider", rider.trim()).put("channel", channel).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(base + friendsPath)
            .header("Authorization", "Token $token")
            .post(body)
            .build()
        send(request, result)
    }

    /** Убирает своего друга (DELETE /friends/{rider}/). */
    fun removeFriend(rider: String, result: (ok: Boolean, error: String?) -> Unit) {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            result(false, "Сервер не настроен или нет входа")
            return
        }
        // DELETE has no body. The result depends only on the status code and the error fields send
        // reads.
        val request = Request.Builder()
            .url(base + friendsPath + Uri.encode(rider) + "/")
            .header("Authorization", "Token $token")
            .delete()
            .build()
        send(request, result)
    }

    /**
     * Флажок «я еду» на аккаунте (PATCH /prefs/announce/).
     */
    fun setAnnounce(on: Boolean, result: (ok: Boolean, error: String?) -> Unit) {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            result(false, "Сервер не настроен или нет входа")
            return
        }
        // The body is {"on":true} or {"on":false}. The flag's state is not cached locally.
        val body = JSONObject().put("on", on).toString()
            .toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(base + announcePath)
            .header("Authorization", "Token $token")
            .patch(body)
            .build()
        send(request, result)
    }

    /** Общая отправка: 2xx — успех, 404 — [NOT_IMPLEMENTED],
     *  иначе code или error из тела. */
    private fun send(request: Request, result: (ok: Boolean, error: String?) -> Unit) {
        // Shared by the PUT, PATCH, POST and DELETE helpers. The response body is read only to
        // pull an error code out of failures.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(false, e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    noteAuth(it.code)
                    when {
                        // 404 is tested first. In OkHttp, isSuccessful covers 200..299.
                        it.code == 404 -> result(false, NOT_IMPLEMENTED)
                        it.isSuccessful -> result(true, "")
                        else -> {
                            lastError = "HTTP ${it.code}"
                            // The "code" field wins over "error". Examples: 403
                            // {"code":"max_not_linked","error":"x"} gives "max_not_linked", which
                            // isMaxNotLinked matches. {"error":"x"} gives "x". A non-JSON body
                            // makes both lookups "" and the result "HTTP 403".
                            val code = runCatching { JSONObject(text).optString("code") }
                                .getOrDefault("")
                            val err = runCatching { JSONObject(text).optString("error") }
                                .getOrDefault("")
                            result(false, code.ifEmpty { err.ifEmpty { "HTTP ${it.code}" } })
                        }
                    }
                }
            }
        })
    }

    /**
     * Лента новых поездок друзей с момента [sinceIso] (GET /friends/rides/).
     * 404 приходит как [NOT_IMPLEMENTED].
     */
    fun fetchFriendRides(sinceIso: String, result: (feed: RideAlerts.Feed?, error: String?) -> Unit) {
        // Uri.encode turns a "+" in the timestamp's offset into %2B, so the server does not read
        // it as a space.
        val request = authRequest("$friendRidesPath?since=${Uri.encode(sinceIso)}")
        if (request == null) {
            result(null, "Сервер не настроен или нет входа")
            return
        }
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(null, e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    noteAuth(it.code)
                    if (it.code == 404) {
                        result(null, NOT_IMPLEMENTED)
                        return
                    }
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        result(null, "HTTP ${it.code}")
                        return
                    }
                    result(RideAlerts.parseFeed(text), "")
                }
            }
        })
    }

    /**
     * Места из последнего сохранённого ответа /places/; пустой список,
     * если его нет.
     */
    fun getCachedPlaces(): List<RemotePlace> {
        // Reads only what fetchPlaces stored. No request is made, and a missing or empty cache
        // gives [].
        val json = appConfig.euclogPlaces
        if (json.isNullOrEmpty()) return emptyList()
        return parsePlaces(json)
    }

    /**
     * Переименовывает колесо на сервере (PATCH /devices/{id}/).
     */
    fun renameWheel(id: Int, name: String, result: (ok: Boolean, error: String?) -> Unit) {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            result(false, "Сервер не настроен или нет входа")
            return
        }

        // The body is {"name":"<new name>"}. The numeric id is placed directly into the path.
        val body = JSONObject().put("name", name).toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url("$base/api/v1/devices/$id/")
            .header("Authorization", "Token $token")
            .patch(body)
            .build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(false, e.message ?: "Нет связи с сервером")
            }

            // Unlike send, this does not map 404 to NOT_IMPLEMENTED and does not read the body.
            // Every non-2xx becomes "HTTP n".
            override fun onResponse(call: Call, response: Response) {
                response.use {
                    noteAuth(it.code)
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        result(false, "HTTP ${it.code}")
                        return
                    }
                    result(true, "")
                }
            }
        })
    }

    /**
     * Шлёт пакет живых точек (POST /api/v1/live/points/).
     * Колбэк: (ok, httpCode, ссылка трансляции из ответа). Без входа сразу (false, 401, null).
     */
    fun sendLivePoints(body: JSONObject, result: (ok: Boolean, httpCode: Int?, url: String?) -> Unit) {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            // With no address or token, the callback is called synchronously with code 401 and no
            // network, so callers can treat a missing login like a rejected token.
            result(false, 401, null)
            return
        }
        val req = Request.Builder()
            .url("$base/api/v1/live/points/")
            .header("Authorization", "Token $token")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // SendLivePointsCallback receives this instance together with the (ok, httpCode, url)
        // callback.
        client.newCall(req).enqueue(SendLivePointsCallback(result, this))
    }

    /**
     * Авторизуется по логину/паролю, сохраняет токен и имя.
     * Колбэк: (успех, имя пользователя или сообщение об ошибке).
     */
    fun login(username: String, password: String, result: (success: Boolean, message: String) -> Unit) {
        // Login needs only an address. Any existing token is neither sent nor checked.
        val base = getBaseUrl()
        if (base.isEmpty()) {
            result(false, "Адрес сервера не задан")
            return
        }

        // The credentials go as multipart form fields. The username is trimmed and the password is
        // sent exactly as typed.
        val form = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("username", username.trim())
            .addFormDataPart("password", password)
            .build()

        // The token endpoint is called without an Authorization header.
        val request = Request.Builder().url("$base/api/v1/auth/token").post(form).build()

        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                lastError = e.message
                result(false, e.message ?: "Нет связи с сервером")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    val text = it.body?.string().orEmpty()
                    // noteAuth is not called here, so a failed login does not set the expired
                    // flag. Only a successful login changes it, by clearing it below.
                    if (!it.isSuccessful) {
                        lastError = "HTTP ${it.code}"
                        // 400 is the one code shown as a wrong-credentials message. Every other
                        // failure shows "HTTP n".
                        result(false, if (it.code == 400) "Неверный логин или пароль" else "HTTP ${it.code}")
                        return
                    }
                    // optString returns "" for a missing key, and a non-JSON body gives null, so
                    // both cases end in "Сервер не вернул токен".
                    val token = runCatching { JSONObject(text).optString("token") }.getOrNull()
                    if (token.isNullOrEmpty()) {
                        result(false, "Сервер не вернул токен")
                        return
                    }
                    // Token and user are saved before the callback runs, so isLoggedIn() is
                    // already true inside it.
                    appConfig.euclogToken = token
                    appConfig.euclogUser = username
                    // Свежий вход принят сервером: флажок протухшего токена снимается.
                    appConfig.euclogAuthExpired = false
                    result(true, username)
                }
            }
        })
    }

    // endregion

    // region updates

    data class UpdateInfo(
        val packageName: String,
        val versionCode: Long,
        val versionName: String,
        val path: String,
        val sizeBytes: Long,
        val sha256: String,
    ) {
        /** Полный адрес: адрес сервера плюс относительный путь. */
        fun urlFrom(baseUrl: String): String = baseUrl + path
    }

    /**
     * OtherPackage is returned when the server describes a different package id. Failed carries a
     * reason text and no UpdateInfo.
     */
    sealed interface UpdateStatus {
        data class Newer(val info: UpdateInfo) : UpdateStatus
        data class UpToDate(val info: UpdateInfo) : UpdateStatus
        data class OtherPackage(val info: UpdateInfo) : UpdateStatus
        data class Failed(val reason: String) : UpdateStatus
    }

    /**
     * The update check is anonymous: it sends no token and works without login.
     */
    fun checkUpdate(result: (UpdateStatus) -> Unit) {
        val base = getBaseUrl()
        if (base.isEmpty()) {
            result(UpdateStatus.Failed("Адрес сервера не задан"))
            return
        }

        // Сервер спрашивают про пакет этой сборки.
        val request = Request.Builder()
            .url("$base/api/v1/app/latest?package=${BuildConfig.APPLICATION_ID}")
            .get()
            .build()

        // CheckUpdateCallback receives this instance and the result callback.
        client.newCall(request).enqueue(CheckUpdateCallback(result, this))
    }

    /**
     * Сравнивает пришедшее с установленным: чужой пакет, новее или актуально.
     */
    fun compare(info: UpdateInfo): UpdateStatus = when {
        // An empty packageName counts as this app. A different non-empty package gives
        // OtherPackage whatever its versionCode.
        info.packageName.isNotEmpty() && info.packageName != BuildConfig.APPLICATION_ID ->
            UpdateStatus.OtherPackage(info)
        // Only a strictly higher versionCode is Newer. An equal or lower one, for example a server
        // build equal to BuildConfig.VERSION_CODE, gives UpToDate.
        info.versionCode > BuildConfig.VERSION_CODE -> UpdateStatus.Newer(info)
        else -> UpdateStatus.UpToDate(info)
    }

    // endregion

    fun logout() {
        // Logout is local only and makes no request. The address settings are untouched, so
        // isConfigured() is unchanged while isLoggedIn() becomes false.
        appConfig.euclogToken = null
        appConfig.euclogUser = ""
        // Automatic upload is switched off along with the token.
        appConfig.autoUploadEucLog = false
        appConfig.euclogAuthExpired = false
    }

    // region track upload

    /**
     * Колесо, к которому относится выгружаемый трек.
     */
    data class DeviceInfo(
        val mac: String,
        val name: String = "",
        val brand: String = "",
        val model: String = "",
        val serial: String = "",
        val firmware: String = "",
    ) {
        /** Колесо определено (есть MAC). */
        val isKnown: Boolean get() = mac.isNotEmpty()

        /**
         * Сводит свежие данные с уже известными, не затирая известное
         * пустотой или бессмысленным значением.
         */
        fun mergeWith(fresh: DeviceInfo): DeviceInfo = DeviceInfo(
            mac = mac.ifEmpty { fresh.mac },
            name = better(name, fresh.name),
            brand = better(brand, fresh.brand),
            model = better(model, fresh.model),
            serial = better(serial, fresh.serial),
            // прошивка берётся свежая, если она есть
            firmware = fresh.firmware.ifEmpty { firmware },
        )

        /**
         * A meaningful own value wins, then a meaningful fresh one, then fresh only if own is
         * empty. Traces: ("", "") gives "", own "x" with fresh "y" where neither is meaningful
         * gives "x", and ("", "y") gives "y".
         */
        private fun better(mine: String, fresh: String): String =
            when {
                WheelNaming.meaningful(mine) -> mine
                WheelNaming.meaningful(fresh) -> fresh
                mine.isEmpty() -> fresh
                else -> mine
            }

        /**
         * of() is the entry point that folds blank and placeholder MACs into "", which is what
         * isKnown tests.
         */
        companion object {
            /** Заглушка вместо MAC, когда колесо не определено;
             *  в [of] превращается в пустой MAC. */
            const val UNKNOWN_MAC = "default"
            fun of(mac: String?, name: String = "", brand: String = "", model: String = "", serial: String = "", firmware: String = ""): DeviceInfo {
                val trimmed = mac?.trim().orEmpty()
                // The MAC is trimmed and compared case-insensitively: null, "  " and " DEFAULT "
                // all become "". The other fields are passed through untrimmed.
                return DeviceInfo(trimmed.takeUnless { it.isEmpty() || it.equals(UNKNOWN_MAC, true) }.orEmpty(), name, brand, model, serial, firmware)
            }
        }
    }

    /**
     * Итог выгрузки на сервер.
     */
    sealed class UploadResult {
        /** Принято; 409 (уже есть на сервере) тоже считается принятым. */
        object Success : UploadResult()
        /** Попробовать ещё раз: сеть, обрыв, таймаут, авторизация,
         *  ошибка сервера. */
        data class Retry(val reason: String) : UploadResult()
        /** Отказ 4xx, повтор его не исправит. */
        data class Rejected(val code: Int, val reason: String) : UploadResult()
    }

    /**
     * Значения порогов геофильтра для отправки полями формы вместе с треком.
     */
    private fun asFormFields(cfg: GeoGate.Config): Map<String, String> = mapOf(
        "filter_max_accuracy_m" to "%.1f".format(Locale.US, cfg.maxAccuracyM),
        "filter_min_step_m" to "%.1f".format(Locale.US, cfg.minStepM),
        "filter_max_step_m" to "%.1f".format(Locale.US, cfg.maxStepM),
        "filter_max_speed_mps" to "%.2f".format(Locale.US, cfg.maxSpeedMps),
        "filter_max_accel_mps2" to "%.2f".format(Locale.US, cfg.maxAccelMps2),
        "filter_accuracy_slack" to "%.2f".format(Locale.US, cfg.accuracySlack),
        "filter_rejects_to_lose" to cfg.rejectsToLose.toString(),
        "filter_gap_to_lose_s" to "%.1f".format(Locale.US, cfg.gapToLoseS),
        "filter_fixes_to_recover" to cfg.fixesToRecover.toString(),
        "filter_odo_mismatch_m" to "%.1f".format(Locale.US, cfg.odoMismatchM),
        "filter_frozen_speed_mps" to "%.2f".format(Locale.US, cfg.frozenSpeedMps),
    )

    /**
     * Итог по коду ответа: 409 — трек уже есть, 401 и 408 стоит повторить,
     * прочие 4xx — отказ, остальное — повтор.
     */
    private fun classify(code: Int, reason: String): UploadResult = when (code) {
        // A 409 counts as Success, so resending a track the server already holds ends its retries.
        409 -> UploadResult.Success
        // 401 and 408 are matched before the 4xx range. Examples: 401 gives Retry, 404 gives
        // Rejected(404), and 503 or any code outside 400..499 gives Retry.
        401,
        408 -> UploadResult.Retry(reason)
        in 400..499 -> UploadResult.Rejected(code, reason)
        else -> UploadResult.Retry(reason)
    }

    /**
     * Выгружает трек на сервер. [filter]/[preset] уходят полями формы,
     * [applog] прикладывается как журнал падения.
     */
    suspend fun uploadTrackAsync(
        data: ByteArray,
        fileName: String,
        device: DeviceInfo,
        filter: GeoGate.Config? = null,
        preset: String? = null,
        applog: ByteArray? = null,
        applogName: String? = null,
        applogNote: String? = null,
    ): UploadResult {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            lastError = "Сервер не настроен или нет входа"
            // A missing login returns Retry, not Rejected, so the track stays pending until a
            // login exists. The !! reads the message assigned just above.
            return UploadResult.Retry(lastError!!)
        }

        // Смещение часового пояса телефона
        val calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.US)
        // Pattern "Z" formats the default zone's current offset as sign plus four digits,
        // including daylight saving at this moment.
        val tz = SimpleDateFormat("Z", Locale.US).format(calendar.time)
        // The colon goes two characters from the end, so "-0330" becomes "-03:30". The result is
        // always six characters for a four-digit offset.
        val tzFormatted = tz.replaceRange(tz.length - 2, tz.length - 2, ":") // "+0700" -> "+07:00"

        // The track is the "file" part, sent as text/csv under the given fileName.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, data.toRequestBody("text/csv".toMediaType()))
            .addFormDataPart("time_zone", tzFormatted)
            .apply {
                // Поля колеса только для определённого колеса; пустые не шлются.
                if (device.isKnown) {
                    // Wheel fields are sent only for a wheel with a MAC, and each empty
                    // descriptive field is left out rather than sent blank.
                    addFormDataPart("mac", device.mac)
                    listOf(
                        "wheel_name" to device.name,
                        "wheel_brand" to device.brand,
                        "wheel_model" to device.model,
                        "wheel_serial" to device.serial,
                        "wheel_firmware" to device.firmware,
                    ).forEach { (key, value) ->
                        if (value.isNotEmpty()) addFormDataPart(key, value)
                    }
                }
                // Пороги геофильтра, которыми прогнали трек.
                filter?.let { cfg -> asFormFields(cfg).forEach { (key, value) -> addFormDataPart(key, value) } }
                // A null or empty preset adds no field. A filter config adds all eleven threshold
                // fields.
                if (!preset.isNullOrEmpty()) addFormDataPart("filter_preset", preset)
                // Журнал приложения при падении
                if (applog != null && applog.isNotEmpty()) {
                    // Crash fields are added only when applog has bytes. The name defaults to
                    // applog.txt and the note to "падение". Build and device always come from
                    // BuildConfig and the platform.
                    addFormDataPart("applog", applogName ?: "applog.txt", applog.toRequestBody("text/plain".toMediaType()))
                    addFormDataPart("kind", "crash")
                    addFormDataPart("note", applogNote ?: "падение")
                    addFormDataPart("build", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
                    addFormDataPart("device", "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
                }
            }
            .build()

        // The upload is sent to a fixed path with the same token header as the other calls.
        val request = Request.Builder()
            .url("$base/api/v1/tracks/upload/")
            .header("Authorization", "Token $token")
            .post(body)
            .build()

        // Each callback path calls resume exactly once, on an OkHttp thread. The coroutine
        // continues there after the response is closed.
        return suspendCoroutine { cont ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    lastError = e.message
                    Timber.w(e, "EucLog: выгрузка не удалась")
                    cont.resume(UploadResult.Retry(e.message ?: "нет связи"))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val text = it.body?.string().orEmpty()
                        noteAuth(it.code)
                        if (!it.isSuccessful) {
                            // Uses the body's non-empty "error" field, otherwise "HTTP n". For
                            // example, a 413 with non-JSON text gives "HTTP 413".
                            val reason = runCatching { JSONObject(text).optString("error") }.getOrNull()
                                ?.takeIf { e -> e.isNotEmpty() } ?: "HTTP ${it.code}"
                            lastError = reason
                            Timber.w("EucLog: сервер ответил %s", reason)
                            // classify picks the result from the code alone. The reason text only
                            // travels along for display.
                            cont.resume(classify(it.code, reason))
                            return
                        }
                        // The server id is only logged. -1 is logged if it is absent or the body
                        // is not JSON. Any 2xx is treated as success.
                        val id = runCatching { JSONObject(text).optInt("id", -1) }.getOrDefault(-1)
                        Timber.i("EucLog: трек загружен, id=%d", id)
                        cont.resume(UploadResult.Success)
                    }
                }
            })
        }
    }

    /**
     * Отправляет журнал приложения через POST /api/v1/logs/;
     * сервер раскладывает его по [kind].
     */
    suspend fun uploadAppLogAsync(
        data: ByteArray,
        fileName: String,
        kind: String,
        note: String,
        build: String,
        device: String,
    ): UploadResult {
        val base = getBaseUrl()
        val token = appConfig.euclogToken
        if (base.isEmpty() || token.isNullOrEmpty()) {
            lastError = "Сервер не настроен или нет входа"
            // As with tracks, a missing login yields Retry with the message stored in lastError.
            return UploadResult.Retry(lastError!!)
        }

        // appLogBody builds the form, leaving out empty build and device values.
        val body = appLogBody(data, fileName, kind, note, build, device)

        val request = Request.Builder()
            .url("$base/api/v1/logs/")
            .header("Authorization", "Token $token")
            .post(body)
            .build()

        // This follows the same resume-once pattern as the track upload, with classify applied to
        // failure codes.
        return suspendCoroutine { cont ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    lastError = e.message
                    Timber.w(e, "EucLog: журнал не отправлен")
                    cont.resume(UploadResult.Retry(e.message ?: "нет связи"))
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use {
                        val text = it.body?.string().orEmpty()
                        noteAuth(it.code)
                        if (!it.isSuccessful) {
                            // Same reason rule as tracks: a non-empty "error" field, else "HTTP
                            // n".
                            val reason = runCatching { JSONObject(text).optString("error") }.getOrNull()
                                ?.takeIf { e -> e.isNotEmpty() } ?: "HTTP ${it.code}"
                            lastError = reason
                            Timber.w("EucLog: журнал отвергнут — %s", reason)
                            cont.resume(classify(it.code, reason))
                            return
                        }
                        val id = runCatching { JSONObject(text).optInt("id", -1) }.getOrDefault(-1)
                        Timber.i("EucLog: журнал принят, id=%d", id)
                        cont.resume(UploadResult.Success)
                    }
                }
            })
        }
    }

    // endregion

    companion object {
        @JvmField
        val instance: EucLogApi = EucLogApi()
        @JvmStatic fun getInstance(): EucLogApi = instance

        /** Ошибка, которой отвечают на 404: сервер этого ещё не умеет. */
        const val NOT_IMPLEMENTED = "not-implemented"
        /** Код отказа, когда MAX-бот не подключён. */
        const val MAX_NOT_LINKED = "max_not_linked"

        /** Не чаще раза в десять минут проверять токен авторизованным запросом. */
        const val AUTH_CHECK_PERIOD_MS = 10 * 60_000L

        /** Одна страница поездок по пути [path]; ответ разбирает [FetchRidesStepCallback]. */
        internal fun fetchRidesStep(
            api: EucLogApi,
            result: (List<RideHistory.Ride>?, String) -> Unit,
            collected: ArrayList<RideHistory.Ride>,
            since: String?,
            path: String,
            page: Int,
        ) {
            // Each page rebuilds the request from current settings. A missing address or token
            // reported mid-way ends the run with null.
            val request = api.authRequest(path)
            if (request == null) {
                result(null, "Сервер не настроен или нет входа")
                return
            }
            // The callback receives everything needed to fetch the next page or finish: the api
            // instance, the accumulator, the page number and since.
            api.client.newCall(request).enqueue(FetchRidesStepCallback(api, result, collected, page, since))
        }

        /** Форма пакета журнала; пустые build и device не шлются. */
        internal fun appLogBody(
            data: ByteArray,
            fileName: String,
            kind: String,
            note: String,
            build: String,
            device: String,
        ): MultipartBody = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", fileName, data.toRequestBody("text/plain".toMediaType()))
            .addFormDataPart("kind", kind)
            .addFormDataPart("note", note)
            .apply {
                // Empty build and device values are left out here, unlike the crash branch of
                // uploadTrackAsync, which always sends both.
                if (build.isNotEmpty()) addFormDataPart("build", build)
                if (device.isNotEmpty()) addFormDataPart("device", device)
            }
            .build()

        /** Обрезает пробелы и слэши в конце, без схемы добавляет http://. */
        fun normalizeUrl(raw: String?): String {
            // Null, empty and whitespace-only input all give "", which serverUrl treats as no own
            // address.
            var s = raw.orEmpty().trim()
            if (s.isEmpty()) return ""
            if (!s.contains("://")) s = "http://$s"
            return s.trimEnd('/')
        }

        /** Свой адрес, а если его нет — запасной, пока адрес не правили
         *  вручную: стёртый вручную адрес значит «выключено». */
        fun serverUrl(stored: String?, edited: Boolean, fallback: String): String {
            // Traces: stored "" with edited = false gives the normalized fallback. Stored "" with
            // edited = true gives "". Any non-empty stored value wins whatever edited says.
            val own = normalizeUrl(stored)
            if (own.isNotEmpty()) return own
            return if (edited) "" else normalizeUrl(fallback)
        }

        /** true для 2xx, false для 401, null для прочих кодов. */
        internal fun authVerdict(code: Int): Boolean? = when {
            // 401 is checked first. Codes like 403, 404 or 500 fall through to null and leave the
            // flag unchanged.
            code == 401 -> false
            code in 200..299 -> true
            else -> null
        }

        /**
         * The check is due when none has run (last == 0), when the period has passed, or when now
         * < last. With last = 1000000, now = 1599999 is not due and now = 1600000 is.
         */
        internal fun authCheckDue(now: Long, last: Long): Boolean =
            last == 0L || now - last >= AUTH_CHECK_PERIOD_MS || now < last

        /** Две формы: голый массив или {"results": […]}. */
        private fun placesArray(body: String): JSONArray? = runCatching {
            // The inner runCatching turns a failed array parse into null so the object form can be
            // tried. The outer one turns non-JSON into null.
            runCatching { JSONArray(body) }.getOrNull()
                ?: JSONObject(body).optJSONArray("results")
        }.getOrNull()

        /** Разбирается ли тело /places/ как список мест. */
        internal fun looksLikePlaces(body: String): Boolean =
            placesArray(body) != null

        /**
         * Похоже ли тело на ответ /api/v1/range/: есть и basis, и winding.
         */
        internal fun looksLikeRange(body: String): Boolean = runCatching {
            // Only the presence of both keys is checked, not their types. {"basis":1,"winding":1}
            // passes.
            val o = JSONObject(body)
            o.has("basis") && o.has("winding")
        }.getOrDefault(false)

        /**
         * Основа запаса из ответа /api/v1/range/. null, если её нет,
         * она битая или без нужных положительных значений.
         */
        internal fun parseBasis(body: String): RangeEstimate.Basis? = runCatching {
            // A missing basis returns null without a warning through the non-local return. Missing
            // numbers default to 0. ohm is null when the key is absent or JSON null.
            val b = JSONObject(body).optJSONObject("basis") ?: return null
            RangeEstimate.Basis(
                b.optInt("cells", 0),
                b.optDouble("empty_v", 0.0),
                b.optDouble("wh_km", 0.0),
                b.optDouble("wh_km_hi", 0.0),
                b.optDouble("wh_v", 0.0),
                b.optDouble("wh_v_lo", 0.0),
                if (b.isNull("ohm")) null else b.optDouble("ohm"),
                b.optInt("rides", 0),
            )
        }.onFailure { Timber.w(it, "EucLog: основа запаса не разобралась") }
            .getOrNull()?.takeIf {
                // The takeIf drops a basis lacking any of three values, so cells or wh_km may be 0
                // while empty_v 60, wh_km_hi 25 and wh_v_lo 0 still give null.
                it.emptyV > 0 && it.whKmHi > 0 && it.whVLo > 0
            }

        /**
         * Таблица крюка из ответа /api/v1/range/: на каких длинах прямого
         * отрезка и во сколько раз дорога длиннее отрезка.
         */
        internal fun parseWinding(body: String): List<RangeEstimate.Winding> = runCatching {
            // A missing "winding" array returns [] through the non-local return. Non-JSON text is
            // logged and also gives [].
            val arr = JSONObject(body).optJSONArray("winding") ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                val km = o.optDouble("straight_km", 0.0)
                val hi = o.optDouble("factor_hi", 0.0)
                // Rows without a positive straight_km and factor_hi are skipped.
                // {"straight_km":5,"factor_hi":0} is dropped, and missing segments become 0.
                if (km <= 0 || hi <= 0) return@mapNotNull null
                RangeEstimate.Winding(
                    straightKm = km, factorHi = hi,
                    segments = o.optInt("segments", 0),
                )
            }
        }.onFailure { Timber.w(it, "EucLog: таблица крюка не разобралась") }
            .getOrDefault(emptyList())

        /** Разбор тела /places/. Битое тело даёт пустой список, места без
         *  координат пропускаются. */
        internal fun parsePlaces(body: String): List<RemotePlace> = runCatching {
            // The same two list shapes as looksLikePlaces are accepted, so a body fetchPlaces
            // cached always parses to a list here.
            val arr = placesArray(body) ?: return emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Both keys must be present. Without them the place is skipped, not placed at 0,0.
                if (!o.has("lat") || !o.has("lon")) return@mapNotNull null
                val place = RemotePlace(
                    id = o.optInt("id", -1),
                    name = o.optString("name").orEmpty(),
                    lat = o.optDouble("lat", Double.NaN),
                    lon = o.optDouble("lon", Double.NaN),
                    radiusM = o.optInt("radius_m", 0),
                    hide = o.optBoolean("hide", false),
                )
                // optDouble gives NaN for a non-numeric value, so "lat":"x" also drops the place.
                if (place.lat.isNaN() || place.lon.isNaN()) null else place
            }
        }.onFailure { Timber.w(it, "EucLog: места не разобрались") }.getOrDefault(emptyList())
    }
}
