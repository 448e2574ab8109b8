/*
 * Launches MainActivity under Robolectric and checks that it opens on the EucLog screen, then taps
 * "Друзья" and checks that the friends screen opens, writing a PNG of each screen. The server is
 * either the external one named by system properties or an in-process EucLogStub. The rules run in
 * their order numbers, with lower numbers outer. SnapshotFlush wraps everything, and the temporary
 * folder exists before the stub stores data in it. The server rule sets the address and logs in
 * before the compose rule creates the activity, and its after() runs once the activity is gone.
 */
package com.tortevik.wheellog

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import euclogstub.EucLogStub
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Запуск приложения (работа 1): открывается экран EucLog, из него — друзья.
 * Снимки экранов пишутся в target/screenshots. Сервер: -Deuclog.url
 * (с -Deuclog.user и -Deuclog.password), иначе заглушка сервера в этом процессе.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * Set only when the stub is started here, so after() calls stop() only on a server this test
     * started.
     */
    private var stub: EucLogStub? = null

    @get:Rule(order = 0) val flush = SnapshotFlush()

    @get:Rule(order = 1) val tmp = TemporaryFolder()

    /** До MainActivity: адрес сервера в настройках и вход. */
    @get:Rule(order = 2) val server = object : ExternalResource() {
        override fun before() {
            // Port 0 lets the stub take a free port. Its single account rider/secret matches the
            // default euclog.user and euclog.password below, so the login succeeds without
            // properties.
            configAt(System.getProperty("euclog.url")
                ?: EucLogStub.start(0, tmp.root.toPath(), mapOf("rider" to "secret")).also { stub = it }.baseUrl())
            // check throws IllegalStateException with this message when login fails, so the
            // activity is never started.
            check(await<Boolean> { done ->
                EucLogApi.instance.login(System.getProperty("euclog.user", "rider"),
                    System.getProperty("euclog.password", "secret")) { ok, _ -> done(ok) }
            }) { "вход не удался" }
        }

        override fun after() {
            stub?.stop()
            // Stopping Koin lets the next test build its own context, which thisTestConfig then
            // reads.
            org.koin.core.context.stopKoin()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** Приложение открывается на экране EucLog; по строке «Друзья» — экран друзей; снимки обоих. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun opensOnEucLogScreenAndShowsFriends() {
        compose.onNodeWithText(compose.activity.getString(R.string.euclog_server_group)).assertExists()
        settle()
        shot("euclog")
        compose.onNodeWithText("Друзья").performSemanticsAction(SemanticsActions.OnClick)
        settle()
        compose.onNodeWithText(compose.activity.getString(R.string.friend_notify_group)).assertExists()
        shot("friends")
    }

    /**
     * Ten rounds of 100 ms give 1 s of virtual time. Draining the paused main looper after each
     * step lets posted work, including SnapshotFlush's posts, run.
     */
    private fun settle() = repeat(10) {
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shot(name: String) {
        val view = compose.activity.window.decorView
        // The bitmap takes the decor view's current size. Drawing into it yields real pixels only
        // because the test uses GraphicsMode NATIVE.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and mkdirs creates it when missing. The
        // same name overwrites the previous run's file, and PNG ignores the quality value 100.
        File(File("target/screenshots").apply { mkdirs() }, "$name.png").outputStream()
            .use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
