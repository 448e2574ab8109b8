/*
 * Drives the EucLog settings screen of MainActivity through Compose semantics against a local
 * EucLogStub started on a temp folder. setUp also starts a test WorkManager and signs in as rider.
 * Helpers tap rows by their onClick action, replace field text, wait with until (which idles the
 * main looper inside compose.waitUntil) and read AppCompat dialogs and toasts through Robolectric
 * shadows. Each test opens the screen with open(), acts on it, then checks AppConfig, queued
 * unique work, toasts, or data read back from the stub through EucLogApi. tearDown closes the
 * activity and resets MapDownload, the folder scan, the stub and Koin.
 */
package com.tortevik.wheellog.settings

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import com.tortevik.wheellog.AppConfig
import com.tortevik.wheellog.AppLogUploadWorker
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.EucLogUploadWorker
import com.tortevik.wheellog.FileLoggingTree
import com.tortevik.wheellog.MainActivity
import com.tortevik.wheellog.R
import com.tortevik.wheellog.SnapshotFlush
import com.tortevik.wheellog.await
import com.tortevik.wheellog.configAt
import com.tortevik.wheellog.logHeaderLine
import com.tortevik.wheellog.map.MapArchive
import com.tortevik.wheellog.map.MapDownload
import com.tortevik.wheellog.map.OfflineMap
import com.tortevik.wheellog.map.PmTiles
import com.tortevik.wheellog.utils.AppLogs
import com.tortevik.wheellog.utils.FileUtil
import com.tortevik.wheellog.utils.LogFolder
import com.tortevik.wheellog.utils.LogFolderTest
import com.tortevik.wheellog.utils.RideHistory
import euclogstub.EucLogStub
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Экран настроек EucLog (выпуск 6), показанный MainActivity, против заглушки сервера. */
@RunWith(RobolectricTestRunner::class)
class EucLogScreenTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reads the singleton on every use instead of keeping one instance in the test.
     */
    private val api get() = EucLogApi.getInstance()
    /**
     * Points at the stub's base address through configAt in setUp.
     */
    private lateinit var config: AppConfig
    private lateinit var stub: EucLogStub

    /**
     * Order 0 is the outermost rule, so SnapshotFlush wraps both the temp folder and the Compose
     * rule.
     */
    @get:Rule(order = 0) val flush = SnapshotFlush()

    @get:Rule(order = 1) val tmp = TemporaryFolder()

    /**
     * Корутины экрана идут через планировщик теста и продолжаются в главном потоке, как в
     * приложении; с планировщиком по умолчанию тест продолжал бы их в потоке, где закончился
     * запрос, и диалоги и тосты падали бы вне главного потока.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 2) val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * Null until open(); tearDown closes the activity only if a test opened it.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    /** WorkManager, заглушка с двумя местами, адрес на неё и вход rider; экран ещё не открыт. */
    @Before
    fun setUp() {
        // Must run before anything enqueues work, so uploads and update checks land in the test
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        // One named place and one with an empty name; placesAreListed and the offline map test
        // depend on them.
        File(tmp.root, "places.json").writeText(
            """[{"id":1,"name":"Дом","lat":55.75,"lon":37.62},{"id":2,"name":"","lat":55.9,"lon":37.9}]"""
        )
        // The map argument lists the accounts the stub accepts, here only rider with password
        // secret.
        stub = EucLogStub.start(0, tmp.root.toPath(), mapOf("rider" to "secret"))
        config = configAt(stub.baseUrl())
        // await turns the callback into a Boolean; every test starts signed in unless it calls
        // api.logout().
        assertTrue(await<Boolean> { done -> api.login("rider", "secret") { ok, _ -> done(ok) } })
    }

    @After
    fun tearDown() {
        // try/finally makes the resets and the stub and Koin stops run even when closing the
        // activity throws.
        try {
            scenario?.close()
        } finally {
            MapDownload.forget()
            LogFolder.forgetScan()
            stub.stop()
            org.koin.core.context.stopKoin()
        }
    }

    /** Приложение открывается на экране EucLog (MainActivity). */
    private fun open() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private val activity: MainActivity
        get() {
            var current: MainActivity? = null
            // onActivity hands the instance out of the main-thread callback; both !! fail if
            // open() was not called.
            scenario!!.onActivity { current = it }
            return current!!
        }

    private fun str(id: Int, vararg args: Any) = context.getString(id, *args)
    private val ok get() = str(android.R.string.ok)

    private fun until(done: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun shown(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun toast(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Даёт планировщику теста прогнать поставленное нажатием и эффектами. */
    private fun settle() {
        // Advancing the test clock five frames lets work queued by the click on
        // StandardTestDispatcher run, and waitForIdle then lets composition settle.
        repeat(5) { compose.mainClock.advanceTimeByFrame() }
        compose.waitForIdle()
    }

    /**
     * Нажимает строку действием onClick (без прокрутки: с планировщиком теста касание теряет
     * отпускание пальца, а performScrollTo ставит прокрутку в очередь и повторяет без конца).
     */
    private fun tap(text: String) = tap(hasText(text))

    private fun tap(what: SemanticsMatcher) {
        // onNode must match exactly one node, so a text that appears on two rows fails here.
        compose.onNode(what).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /**
     * Needing a SetText action limits the match to editable fields, not rows with the same text.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    /** Вписывает [text] в поле [label]; [done] — подтверждает, как «Готово» на клавиатуре. */
    private fun enter(label: String, text: String, done: Boolean = false) {
        field(label).performTextReplacement(text)
        // Without done the text is only replaced; the IME action runs the field's confirm handler.
        if (done) field(label).performImeAction()
        settle()
    }

    /**
     * Restricting to nodes inside a dialog keeps the screen's own OK-labelled nodes from matching.
     */
    private fun dialogButton(text: String) = tap(hasText(text) and hasAnyAncestor(isDialog()))
    /**
     * Returns every slider in screen order; the indices used in the tests depend on that order.
     */
    private fun sliders() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))

    /** Нажатие строки [text] и открытый им диалог AppCompat. */
    private fun dialogAfter(text: String): AlertDialog {
        // The previous latest dialog is remembered so the wait ends only when a new one is
        // showing.
        val before = ShadowDialog.getLatestDialog()
        tap(text)
        until { ShadowDialog.getLatestDialog().let { it != null && it !== before && it.isShowing } }
        // The cast fails if the dialog opened is not an AppCompat AlertDialog.
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** MAC, с которым лог стоит в очереди выгрузки; null — не стоит. */
    private fun queuedMac(name: String): String? {
        // The unique work name comes from tagFor(name); the first unfinished entry counts, and
        // null means nothing is pending.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(EucLogUploadWorker.tagFor(name)).get()
            .firstOrNull { !it.state.isFinished } ?: return null
        // The "mac" input is read from WorkManagerImpl's stored WorkSpec; an empty string means
        // the log was queued without a wheel.
        return WorkManagerImpl.getInstance(context).workDatabase.workSpecDao()
            .getWorkSpec(work.id.toString())!!.input.getString("mac")
    }

    /**
     * single() fails if the name has no work or more than one entry.
     */
    private fun workState(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single().state

    /** Свой лог в папке приложения, правленный минуту назад. */
    private fun ownLog(path: String) = File(FileUtil.ownLogDir(context), path).apply {
        parentFile!!.mkdirs()
        writeText(logHeaderLine(false, false, false) + "\n")
        // The timestamp is set 60 s in the past, so a file marked as uploaded afterwards counts as
        // unchanged; unknownWheelChoicesAndNothingToDelete moves one into the future to reverse
        // this.
        setLastModified(System.currentTimeMillis() - 60_000)
    }

    /** Набранный адрес нормализуется и сохраняется; первый свой адрес включает автозагрузку. */
    @Test
    fun serverAddressIsNormalisedAndStored() {
        api.logout()
        // Signing out and clearing the address makes the typed address the first own one.
        config.euclogUrl = ""
        open()
        // Leading spaces and a trailing slash must be removed, and the stored value must equal
        // stub.baseUrl().
        enter(str(R.string.own_server_title), "  127.0.0.1:${stub.port()}/ ", done = true)
        shown(str(R.string.own_server_login_title))
        shown(str(R.string.own_server_description_own))
        assertEquals(stub.baseUrl(), config.euclogUrl)
        assertTrue(config.euclogUrlEdited && config.autoUploadEucLog)
    }

    /** Тот же сервер в другом написании оставляет вход; другой сервер завершает его. */
    @Test
    fun otherServerSignsOut() {
        config.autoUploadEucLog = true
        open()
        // The same host and port with a trailing slash counts as the same server, so the sign-in
        // and autoupload survive.
        enter(str(R.string.own_server_title), "127.0.0.1:${stub.port()}/", done = true)
        assertTrue(config.euclogToken != null && config.autoUploadEucLog)
        assertEquals("rider", config.euclogUser)
        enter(str(R.string.own_server_title), "localhost:${stub.port()}", done = true)
        shown(str(R.string.own_server_login_title))
        assertEquals("http://localhost:${stub.port()}", config.euclogUrl)
        assertNull(config.euclogToken)
        assertEquals("", config.euclogUser)
        assertFalse(config.autoUploadEucLog)
    }

    /** Неверная пара — сообщение, диалог остаётся; верная — пользователь на экране; выход. */
    @Test
    fun signInShowsUserOrMessage() {
        api.logout()
        open()
        tap(str(R.string.own_server_login_title))
        enter(str(R.string.own_server_username), "rider")
        // The password field is found by a literal label, not a resource string.
        enter("Пароль", "wrong")
        dialogButton(ok)
        // A failed sign-in keeps the dialog open, so the same fields can be filled again.
        toast("Неверный логин или пароль")
        enter("Пароль", "secret")
        dialogButton(ok)
        // Waits for one node carrying both the logout title and the user name.
        until {
            compose.onAllNodes(hasText(str(R.string.own_server_logout_title)) and hasText("rider"))
                .fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("rider", config.euclogUser)
        tap(str(R.string.own_server_logout_title))
        shown(str(R.string.own_server_login_title))
        assertNull(config.euclogToken)
    }

    /** Вход, запрошенный извне: код из QR-сканера (ответ приходит в MainActivity) встаёт в поле входа. */
    @Test
    fun scannedCodeLandsInLoginField() {
        api.logout()
        open()
        tap(str(R.string.own_server_scan_qr))
        val scanner = shadowOf(activity)
        // The scanner launch is the next activity started for a result.
        val intent = scanner.nextStartedActivityForResult.intent
        assertEquals(EucLogQrLogin.SCAN_ACTION, intent.action)
        // The padded " qr-code " must appear trimmed, since shown matches whole text.
        scanner.receiveResult(intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", " qr-code "))
        shown("qr-code")
    }

    /** «Проверить сервер» показывает состояние: на связи, а без связи — недоступен. */
    @Test
    fun checkShowsServerState() {
        open()
        tap(str(R.string.own_server_check_title))
        // The toast is the check-ok text, a newline, then the stub's status line.
        toast(str(R.string.own_server_check_ok) + "\nСервер на связи")
        // Points the check at an address it cannot reach; only the prefix is compared because the
        // text after the newline varies.
        config.euclogUrl = "http://127.0.0.1:1"
        tap(str(R.string.own_server_check_title))
        until { ShadowToast.getTextOfLatestToast().orEmpty().startsWith(str(R.string.own_server_check_fail) + "\n") }
    }

    /** Автозагрузка, трансляция со ссылкой, проверка обновлений и глубина истории. */
    @Test
    fun accountSwitchesStoreSettings() {
        open()
        tap(str(R.string.autoupload_db_title))
        assertTrue(config.autoUploadEucLog)
        // A relative live path is joined to the base address in the link shown below.
        config.euclogLiveUrl = "/live/k/abc/"
        tap(str(R.string.euclog_broadcast_title))
        assertTrue(config.euclogBroadcast)
        shown(str(R.string.euclog_broadcast_link, stub.baseUrl() + "/live/k/abc/"))
        tap(str(R.string.update_auto_check_title))
        assertTrue(config.euclogAutoUpdateCheck)
        // Turning the check on enqueues unique work "update-check"; turning it off cancels that
        // same entry.
        assertEquals(WorkInfo.State.ENQUEUED, workState("update-check"))
        tap(str(R.string.update_auto_check_title))
        assertEquals(WorkInfo.State.CANCELLED, workState("update-check"))
        tap(str(R.string.euclog_rides_title))
        tap(str(R.string.euclog_rides_week))
        assertEquals("week", config.euclogRidesDepth)
    }

    /** Переключатели и ползунки геофильтра, записи, карты (список страниц идёт за ней), строк состояния, алармов и офлайн-карты. */
    @Test
    fun switchesAndSlidersStoreSettings() {
        open()
        tap(str(R.string.geo_gate_preset_title))
        tap(str(R.string.geo_gate_preset_custom))
        assertEquals("custom", config.geoGatePreset)
        // The first slider sets the accuracy limit; progress 42 is stored as the Int 42.
        sliders()[0].performSemanticsAction(SemanticsActions.SetProgress) { it(42f) }
        assertEquals(42, config.geoGateMaxAccuracy)
        tap(str(R.string.geo_gate_wheel_distance_title))
        assertFalse(config.geoGateWheelDistance)

        tap(str(R.string.auto_log_title))
        assertTrue(config.autoLog)
        // Turning on auto log shows a fourth slider; the wait is needed before index 3 exists.
        until { sliders().fetchSemanticsNodes().size == 4 }
        sliders()[3].performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        assertEquals(12f, config.startAutoLoggingWhenIsMovingMore)
        tap(str(R.string.continue_this_day_log_title))
        assertTrue(config.continueThisDayLog)

        tap(str(R.string.live_map_page_description))
        // Tapping the live map row drops it from the pages, leaving the four other pages.
        assertEquals(listOf("params", "graph", "trips", "events"), config.pages)
        assertFalse(config.pageLiveMap)
        tap(str(R.string.pager_pages_title))
        // Confirming the pages dialog without changes keeps the list and the live map flag as they
        // were.
        dialogButton(ok)
        assertEquals(listOf("params", "graph", "trips", "events"), config.pages)
        assertFalse(config.pageLiveMap)
        tap(str(R.string.status_line_server_title))
        assertFalse(config.showServerStatus)
        // Turning a status line off shows the warning row.
        shown(str(R.string.status_lines_warning))
        tap(str(R.string.enable_alarms_title))
        assertTrue(config.alarmsEnabled)
        tap(str(R.string.offline_map_wifi_title))
        assertFalse(config.offlineMapWifiOnly)
        tap(str(R.string.offline_map_always_title))
        assertTrue(config.offlineMapAlways)
    }

    /** Неизвестный сохранённый режим фильтра показан, строка под ним ставит «обычный». */
    @Test
    fun unknownPresetRowResetsToNormal() {
        // A preset value the screen does not know, so the unknown row is shown.
        config.geoGatePreset = "turbo"
        open()
        shown(str(R.string.geo_gate_preset_unknown, "turbo"))
        tap(str(R.string.geo_gate_preset_unknown_title))
        assertEquals("normal", config.geoGatePreset)
        // After the reset the unknown-value row must disappear.
        until { compose.onAllNodesWithText(str(R.string.geo_gate_preset_unknown, "turbo")).fetchSemanticsNodes().isEmpty() }
    }

    /** Подтяжка берёт более новые настройки сервера и перечисляет их. */
    @Test
    fun settingsPullListsChanged() {
        open()
        // Server change times far in the future make the pull take the server's values.
        val at = "2099-01-01T00:00:00Z"
        val letter = """{"settings":{"auto_log":true,"use_mph":true},"at":{"auto_log":"$at","use_mph":"$at"}}"""
        assertTrue(await<Boolean> { done -> api.sendAppSettings(letter) { ok, _ -> done(ok) } })
        tap(str(R.string.euclog_settings_pull))
        // The pulled keys are listed joined with ", ".
        shown(str(R.string.euclog_settings_pulled_list, "auto_log, use_mph"))
        assertEquals("auto_log, use_mph", config.euclogSettingsPulled)
        assertTrue(config.autoLog && config.useMph)
    }

    /** Отчёт о сбое и журнал сессии встают в очередь отправки. */
    @Test
    fun journalAndCrashLogsAreQueued() {
        // Saves one crash report, so the screen counts one crash.
        AppLogs.save(AppLogs.dir(context), "поток: main\njava.lang.IllegalStateException: сломалось")
        open()
        shown(str(R.string.euclog_applog_crashes, 1))
        tap(str(R.string.euclog_applog_title))
        toast(str(R.string.euclog_applog_queued))
        val tag = AppLogUploadWorker.TAG
        // The crash report is queued under "<tag>:crash".
        assertEquals(WorkInfo.State.ENQUEUED, workState("$tag:${AppLogUploadWorker.KIND_CRASH}"))
        val journal = FileLoggingTree.current!!.fileName
        // The session journal is queued under "<tag>:log:<journal file name>".
        assertEquals(WorkInfo.State.ENQUEUED, workState("$tag:${AppLogUploadWorker.KIND_LOG}:$journal"))
    }

    /** Места приходят с сервера (пустое имя — прочерк); нажатие открывает страницу мест. */
    @Test
    fun placesAreListed() {
        open()
        // The place names are joined with ", ", and the empty name shows as a dash.
        shown("Дом, —")
        tap(str(R.string.euclog_places_title))
        // The row opens the stub's /places/ page through the started activity's data URI.
        assertEquals(Uri.parse(stub.baseUrl() + "/places/"), shadowOf(activity).nextStartedActivity.data)
    }

    /** Колесо берёт имя и модель с сервера, новое имя уходит и туда. */
    @Test
    fun wheelIsRenamedOnServer() {
        val mac = "AA:BB:CC:DD:EE:FF"
        val device = EucLogApi.DeviceInfo.of(mac, name = "Старое", brand = "Begode", model = "Master")
        // The upload registers the wheel with its name, brand and model on the stub.
        val sent = runBlocking { api.uploadTrackAsync(logHeaderLine(false, false, false).toByteArray(), "w.csv", device) }
        assertEquals(EucLogApi.UploadResult.Success, sent)
        // lastMac selects which wheel the screen shows.
        config.lastMac = mac
        open()
        shown("Begode Master · $mac")
        assertEquals("Старое", config.profileName)
        // Surrounding spaces are trimmed before storing; until then polls fetchWheels until the
        // server holds the new name.
        enter(str(R.string.wheel_name_title), " Новое ", done = true)
        assertEquals("Новое", config.profileName)
        until { await<List<EucLogApi.RemoteWheel>?> { done -> api.fetchWheels { w, _ -> done(w) } }?.single()?.name == "Новое" }
    }

    /** Замер даёт варианты, «вся карта» скачивается и показывается, потом удаляется. */
    @Test
    fun offlineMapMeasuresAndDownloads() {
        open()
        val sample = mapSample()
        File(tmp.root, "static/maps").mkdirs()
        File(tmp.root, "static/maps/odoline.pmtiles").writeBytes(sample)
        // The whole-map choice shows megabytes with no decimals, while the done and state texts
        // show one decimal.
        val mb = MapArchive.megabytes(sample.size.toLong())
        // Waits until the screen has fetched the places into config before measuring.
        until { config.euclogPlaces != null }
        // Turns Wi-Fi-only off, so the download is not refused in the test environment.
        tap(str(R.string.offline_map_wifi_title))
        tap(str(R.string.offline_map_title))
        val whole = str(R.string.offline_map_whole, "%.0f".format(mb))
        shown(whole)
        // One "Вокруг мест" choice is expected per radius.
        compose.onAllNodesWithText("Вокруг мест", substring = true).assertCountEquals(MapDownload.RADII.size)
        tap(whole)
        shown(str(R.string.offline_map_done, "%.1f".format(mb)) + " " + str(R.string.offline_map_where))
        // 21 tiles are all tiles of zooms 0..2: 1 + 4 + 16.
        shown(str(R.string.offline_map_state_have, "%.1f".format(mb), 21))
        assertTrue(OfflineMap.ready(context))
        assertEquals(21, config.offlineMapTiles)
        tap(str(R.string.offline_map_delete))
        shown(str(R.string.offline_map_state_none))
        assertFalse(OfflineMap.file(context).exists())
        assertEquals(0, config.offlineMapTiles)
    }

    /** Архив PMTiles: все 21 плитка уровней 0–2, у каждой свои байты, каталог в gzip. */
    private fun mapSample(): ByteArray {
        // Tile ids 0..20 cover zooms 0..2 in PMTiles numbering, and each tile has distinct text.
        val tiles = (0 until 21).map { "плитка $it".toByteArray() }
        var at = 0L
        // Offsets accumulate in id order and every run length is 1.
        val entries = tiles.mapIndexed { id, t -> PmTiles.Entry(id.toLong(), at, t.size, 1).also { at += t.size } }
        val root = PmTiles.compress(PmTiles.writeDirectory(entries), PmTiles.GZIP)
        val meta = PmTiles.compress("{}".toByteArray(), PmTiles.GZIP)
        // Tile data starts after the 127-byte header, the root directory and the metadata; the
        // empty leaf section shares that offset.
        val data = 127L + root.size + meta.size
        val header = PmTiles.Header(
            127, root.size.toLong(), 127L + root.size, meta.size.toLong(), data, 0, data, at, 21, 21, 21, true,
            PmTiles.GZIP, PmTiles.NONE, 1, 0, 2, 370_000_000, 552_000_000, 383_000_000, 564_000_000, 1, 376_200_000, 557_500_000,
        )
        // reduce concatenates the tiles in id order, matching the offsets.
        return PmTiles.writeHeader(header) + root + meta + tiles.reduce(ByteArray::plus)
    }

    /** Свои логи: отправка одного, «отправить все» с диалогом неизвестного колеса, удаление отправленных. */
    @Test
    fun manualUploadsActOnOwnLogs() {
        ownLog("aa_bb_cc_dd_ee_ff/2026_06_01.csv")
        ownLog("2026_06_02.csv")
        // Three logs: one in a MAC-named folder, one at the top level, and one marked as uploaded.
        val sent = ownLog("2026_06_03.csv")
        config.markEuclogUploaded(sent.name)
        config.lastWheelMac = LAST
        open()
        // Two of the three logs are still unsent.
        shown(str(R.string.euclog_send_all_desc, 2, 3))

        tap("2026_06_01.csv")
        toast(str(R.string.euclog_queued, 1))
        // The MAC comes from the folder name: aa_bb_cc_dd_ee_ff becomes AA:BB:CC:DD:EE:FF.
        assertEquals(KNOWN, queuedMac("2026_06_01.csv"))

        // Send-all includes a log with no wheel, so a dialog asks; its positive button attaches
        // the last wheel.
        val ask = dialogAfter(str(R.string.euclog_send_all))
        assertEquals(str(R.string.euclog_wheel_attach_last), ask.getButton(AlertDialog.BUTTON_POSITIVE).text)
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toast(str(R.string.euclog_queued, 2))
        assertEquals(LAST, queuedMac("2026_06_02.csv"))

        // The freed size is formatted in MB with one decimal, as in the toast.
        val freed = "%.1f".format(sent.length() / 1024.0 / 1024.0)
        tap(str(R.string.euclog_delete_uploaded))
        dialogButton(ok)
        toast(str(R.string.euclog_deleted_uploaded, 1, freed))
        assertFalse(sent.exists())
        until { compose.onAllNodesWithText(sent.name).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * Выборы диалога неизвестного колеса: только известные, без колеса, последнее колесо
     * (для одного лога), без последнего колеса; дописанный после отправки лог удалять нельзя.
     */
    @Test
    fun unknownWheelChoicesAndNothingToDelete() {
        ownLog("aa_bb_cc_dd_ee_ff/2026_07_01.csv")
        ownLog("2026_07_02.csv")
        val edited = ownLog("2026_07_03.csv")
        config.markEuclogUploaded(edited.name)
        // Moving the timestamp after the upload mark makes the file count as changed since upload,
        // so the delete row is not shown.
        edited.setLastModified(System.currentTimeMillis() + 60_000)
        config.lastWheelMac = LAST
        open()
        shown(str(R.string.euclog_send_all_desc, 2, 3))
        compose.onAllNodesWithText(str(R.string.euclog_delete_uploaded)).assertCountEquals(0)

        // The negative button sends only logs with a known wheel.
        dialogAfter(str(R.string.euclog_send_all)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        until { queuedMac("2026_07_01.csv") == KNOWN }
        assertNull(queuedMac("2026_07_02.csv"))

        // The neutral button sends the rest without a wheel, which queues them with an empty MAC.
        dialogAfter(str(R.string.euclog_send_all)).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        until { queuedMac("2026_07_02.csv") == "" }

        // Cancelling first means queuedMac sees only the work queued by the next click; tapping a
        // single log opens the same dialog.
        WorkManager.getInstance(context).cancelAllWork()
        dialogAfter("2026_07_02.csv").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { queuedMac("2026_07_02.csv") == LAST }

        WorkManager.getInstance(context).cancelAllWork()
        // With no last wheel the neutral button is hidden, and the positive button sends anyway
        // with an empty MAC.
        config.lastWheelMac = ""
        val noLast = dialogAfter(str(R.string.euclog_send_all))
        assertEquals(View.GONE, noLast.getButton(AlertDialog.BUTTON_NEUTRAL).visibility)
        assertEquals(str(R.string.euclog_wheel_send_anyway), noLast.getButton(AlertDialog.BUTTON_POSITIVE).text)
        noLast.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { queuedMac("2026_07_02.csv") == "" && queuedMac("2026_07_01.csv") == KNOWN }
    }

    /** Выбранная папка WheelLog ищется сразу: свой лог встаёт в список, маршрут — в свой, чужая таблица считается; импортированный маршрут становится поездкой. */
    @Test
    fun scannedFolderListsOwnLogsAndRoutes() {
        open()
        // Setting LogFolderTest.root makes DirProvider serve this folder.
        val root = tmp.newFolder("docs").also { LogFolderTest.root = it }
        val own = File(root, "WheelLog/AA_BB_CC_DD_EE_FF/2024_01_02_03_04_05.csv")
        own.parentFile!!.mkdirs()
        own.writeText(logHeaderLine(true, true, true, false, true) + "\n")
        val track = File(root, "WheelLog/track.csv").apply {
            // A CSV with time, latitude, longitude and elevation is a route, while table.csv's
            // unrelated columns make it an other table.
            writeText("time,latitude,longitude,ele\n2026-06-01T18:00:00Z,55.75,37.62,150\n2026-06-01T18:10:00Z,55.76,37.62,151\n")
        }
        File(root, "WheelLog/table.csv").writeText("a,b,c\n")
        // Registers the document provider under AUTH with MANAGE_DOCUMENTS permissions, so the
        // tree URI resolves.
        Robolectric.buildContentProvider(LogFolderTest.DirProvider::class.java).create(ProviderInfo().apply {
            authority = LogFolderTest.AUTH
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        })
        val tree = DocumentsContract.buildTreeDocumentUri(LogFolderTest.AUTH, "WheelLog")

        tap(str(R.string.euclog_wheellog_title))
        val picker = shadowOf(activity)
        // Returns the tree URI as the folder picker's result.
        picker.receiveResult(picker.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(tree))
        // All three scan counts are 1.
        shown(str(R.string.euclog_scan_result, 1, 1, 1))
        assertEquals(tree.toString(), config.euclogLogsFolder)
        shown(str(R.string.euclog_logs_folder_chosen, "WheelLog", 1))
        shown(own.name)
        shown(str(R.string.euclog_other_tables, 1))
        shown("${str(R.string.euclog_route_only)} · ${track.length()} · ${str(R.string.euclog_log_not_sent)}")

        tap(str(R.string.euclog_import_title))
        toast(str(R.string.euclog_queued, 1))
        // The imported route is queued with an empty MAC.
        assertEquals("", queuedMac(track.name))
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(EucLogUploadWorker.tagFor(track.name)).get().single()
        // Marks all constraints met so the upload worker actually runs.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(work.id)
        until { track.name in config.euclogUploaded }
        val ride = JSONObject(await<List<RideHistory.Ride>?> { done -> api.fetchRides(null) { r, _ -> done(r) } }!!.single().raw)
        assertEquals(RideHistory.millisOf("2026-06-01T18:00:00Z"), RideHistory.millisOf(ride.getString("ride_start")))
        // The two points are 0.01° of latitude apart, about 1.11 km; the zero tolerance requires
        // exactly 1.11.
        assertEquals(1.11, ride.getDouble("distance"), 0.0)
    }

    private companion object {
        /**
         * Matches the aa_bb_cc_dd_ee_ff log folder.
         */
        const val KNOWN = "AA:BB:CC:DD:EE:FF"
        /**
         * Used as the last wheel, so the tests can tell it apart from KNOWN.
         */
        const val LAST = "11:22:33:44:55:66"
    }
}
