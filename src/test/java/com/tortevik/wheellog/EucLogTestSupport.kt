package com.tortevik.wheellog

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf

/** Настройки из Koin этого теста ([thisTestConfig]) со своим адресом сервера [url]. */
internal fun configAt(url: String): AppConfig {
    val config = thisTestConfig()
    config.euclogUrl = url
    // The edited flag makes the given URL win over the fallback server (see
    // fallbackServerIsHttps).
    config.euclogUrlEdited = true
    return config
}

/** [configAt] сервер-подделку [server], вход с токеном. */
internal fun signedIn(server: MockWebServer, token: String? = "token-1"): AppConfig {
    // server.url("/") ends in a slash. Trimming it lets request paths such as /healthz be joined
    // with a single slash.
    val config = configAt(server.url("/").toString().trimEnd('/'))
    config.euclogToken = token
    return config
}

/** Ждёт ответа колбэчного вызова. */
internal fun <T> await(call: ((T) -> Unit) -> Unit): T {
    // The value is assigned before countDown, so after await returns it is visible to this thread.
    val latch = CountDownLatch(1)
    var value: T? = null
    call { value = it; latch.countDown() }
    // A call that never answers fails after 10 seconds instead of hanging.
    assertTrue("нет ответа", latch.await(10, TimeUnit.SECONDS))
    // The unchecked cast lets a null answer through when T is nullable.
    @Suppress("UNCHECKED_CAST") return value as T
}

/** Крутит главный поток, пока не выполнится [done] (до 10 с). */
internal fun idleMainUntil(done: () -> Boolean) {
    // Limited by wall-clock time. Each pass idles the main looper, then sleeps 20 ms so background
    // threads can post their results.
    val until = System.currentTimeMillis() + 10_000
    while (!done() && System.currentTimeMillis() < until) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    // Checked once more, so running out of time fails the test.
    assertTrue("не дождался", done())
}

/**
 * Настройки из Koin этого теста. Одиночки, лениво взявшие настройки первого теста,
 * переводятся на них: [EucLogApi.instance] и [com.tortevik.wheellog.map.MapDownload]
 * (у объекта поле статическое и final, поэтому подменяется значение внутри его Lazy).
 */
internal fun thisTestConfig(): AppConfig {
    val config = GlobalContext.get().get<AppConfig>()
    // appConfig$delegate is the backing field of a by-lazy property. Replacing it with
    // lazyOf(config) makes EucLogApi.instance read this test's config.
    EucLogApi::class.java.getDeclaredField("appConfig\$delegate")
        .apply { isAccessible = true }
        .set(EucLogApi.instance, lazyOf(config))
    val map = com.tortevik.wheellog.map.MapDownload::class.java.getDeclaredField("appConfig\$delegate")
        .apply { isAccessible = true }.get(null)
    // This relies on the Lazy storing its value in a field named _value, as Kotlin's default lazy
    // does.
    map.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(map, config)
    return config
}

/** Тест против [MockWebServer] с входом ([signedIn]) и тестовым WorkManager. */
abstract class SignedInServerTest {
    protected val context: Context = ApplicationProvider.getApplicationContext()
    protected val server = MockWebServer()
    protected lateinit var config: AppConfig

    @Before
    fun startServer() {
        // Workers are started from several tests, and the test WorkManager must be initialised
        // before any use.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        server.start()
        config = signedIn(server)
    }

    @After
    fun stopServer() {
        server.shutdown()
        // Koin is stopped so the next test's Application can start it again.
        org.koin.core.context.stopKoin()
    }
}

/**
 * Записи в состояние экрана из колбэков OkHttp Compose рассылает через свой главный диспетчер,
 * запущенный один раз на процесс; под Robolectric его очередь теряется между тестами, записи
 * повисают, и экран «не успокаивается». Правило рассылает их само через главный поток.
 */
class SnapshotFlush : ExternalResource() {
    private var observer: ObserverHandle? = null

    override fun before() {
        // Pending writes are applied first, so the observer only handles writes made from now on.
        Snapshot.sendApplyNotifications()
        val main = Handler(Looper.getMainLooper())
        // Every write posts a notification send to the main thread, which then runs whenever a
        // test idles the main looper.
        observer = Snapshot.registerGlobalWriteObserver { main.post { Snapshot.sendApplyNotifications() } }
    }

    override fun after() {
        // Disposed so this test's observer does not keep posting during the next test.
        observer?.dispose()
    }
}
