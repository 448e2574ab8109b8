/*
 * Drives the friends screen of MainActivity against an in-process EucLogStub. Before the activity
 * starts, the server rule sets up the subscriptions and leaves the API signed in as rider. The
 * single test then runs in a fixed order, and each step builds on the state left by the step
 * before it. Waiting goes through until(), which drains the paused main looper on each check so
 * server callbacks reach the screen. Some steps change the server directly through the stub or the
 * API and then check that the screen catches up.
 */
package com.tortevik.wheellog

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tortevik.wheellog.utils.RideAlerts
import euclogstub.EucLogStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Экран друзей (работа 16), открытый из MainActivity, против заглушки сервера. */
@RunWith(RobolectricTestRunner::class)
class FriendsScreenTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api get() = EucLogApi.getInstance()
    private lateinit var config: AppConfig
    /**
     * Assigned in the server rule's before(), which runs before the compose rule launches the
     * activity.
     */
    private lateinit var stub: EucLogStub

    @get:Rule(order = 0) val flush = SnapshotFlush()

    @get:Rule(order = 1) val tmp = TemporaryFolder()

    /** До MainActivity: заглушка с четырьмя аккаунтами, anna подписана на rider, rider — на boris. */
    @get:Rule(order = 2) val server = object : ExternalResource() {
        // Rider logs in last, so the activity starts with rider's session.
        override fun before() {
            stub = EucLogStub.start(0, tmp.root.toPath(),
                mapOf("rider" to "secret", "anna" to "a", "boris" to "b", "vera" to "v"))
            config = configAt(stub.baseUrl())
            login("anna", "a")
            follow("rider")
            login("rider", "secret")
            follow("boris")
        }

        override fun after() {
            stub.stop()
            org.koin.core.context.stopKoin()
        }
    }

    /**
     * Uses the default dispatcher, unlike AppStartTest, so waiting relies on waitUntil and the 60
     * s clock advance.
     */
    @get:Rule(order = 3) val compose = createAndroidComposeRule<MainActivity>()

    private fun login(user: String, password: String) =
        assertTrue(await<Boolean> { done -> api.login(user, password) { ok, _ -> done(ok) } })

    private fun follow(rider: String) =
        assertTrue(await<Boolean> { done -> api.addFriend(rider) { ok, _ -> done(ok) } })

    /**
     * Waits up to 10 s, draining the main looper before each check so callbacks posted from
     * network threads run.
     */
    private fun until(done: () -> Boolean) =
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    private fun shown(text: String) = until { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls first so the node is on screen before it is clicked.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Matches only text inside a dialog, since "OK" also labels the add-friend button on the
     * screen.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    /**
     * Blocks on the future for the unique work named FriendRidesWorker.WORK.
     */
    private fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork(FriendRidesWorker.WORK).get()

    /** Список и подписчики, повторный опрос, добавление, канал, удаление, два переключателя, выход. */
    @Test
    fun friendsScreenJob() {
        tap("Друзья")
        shown("Друзья: boris")
        shown("На вас подписаны: anna")

        // друг, добавленный на сервере, появляется на следующем опросе через 60 с
        follow("vera")
        // Sixty seconds of virtual time bring the next poll, which picks up vera.
        compose.mainClock.advanceTimeBy(60_000)
        shown("Друзья: boris, vera")

        // добавление с экрана: на сервере, в настройках и в списке
        compose.onNode(hasSetTextAction() and hasText("Добавить друга")).performScrollTo().performTextInput("anna")
        tap("OK")
        shown("Друзья: boris, vera, anna")
        // friendList keeps the names comma-joined in the order they were added.
        assertEquals("boris,vera,anna", config.friendList)

        // канал max без привязки Max — заметка; с привязкой канал встаёт и на сервере
        tap("boris")
        dialogButton("В Max")
        shown("Max не привязан")
        // Links Max for rider on the stub so the second attempt can set the channel.
        stub.setMaxLinked("rider", true)
        tap("boris")
        dialogButton("В Max")
        shown("Уведомления: В Max")
        val onServer = await<RideAlerts.Friends?> { done -> api.fetchFriends { f, _ -> done(f) } }!!
        // The channel is checked as the server reports it, not only on screen.
        assertEquals("max", onServer.following.first { it.name == "boris" }.channel)

        // удаление сначала спрашивает, потом удаляет
        tap("Удалить vera")
        shown("Удалить vera из друзей?")
        // While the confirmation dialog is open the list is unchanged.
        assertEquals("boris,vera,anna", config.friendList)
        dialogButton("OK")
        shown("Друзья: boris, anna")
        assertEquals("boris,anna", config.friendList)

        // оповещения: включение ставит опрос, выключение снимает
        tap("Поездки друзей")
        assertTrue(config.friendAlerts)
        // Turning alerts on queues the poll, and turning them off cancels every run of the unique
        // work.
        until { work().any { it.state == WorkInfo.State.ENQUEUED } }
        tap("Поездки друзей")
        until { work().all { it.state == WorkInfo.State.CANCELLED } }

        // «я еду» пишется, только когда сервер согласился
        tap("Сообщать о своих поездках")
        until { config.friendAnnounce }
        // A stale token makes the server refuse the change, so the error appears and
        // friendAnnounce stays true.
        config.euclogToken = "stale"
        tap("Сообщать о своих поездках")
        shown("нужен токен")
        assertTrue(config.friendAnnounce)

        // после выхода экран просит войти
        api.logout()
        // Recreating the activity makes the screen read the logged-out state again.
        compose.activityRule.scenario.recreate()
        shown("Войдите на сервер, чтобы видеть друзей")
    }
}
