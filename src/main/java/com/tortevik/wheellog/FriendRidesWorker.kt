package com.tortevik.wheellog

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tortevik.wheellog.utils.RideAlerts
import com.tortevik.wheellog.utils.RideHistory
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber

/**
 * Оповещения о поездках друзей: периодически спрашивает ленту [EucLogApi.fetchFriendRides]
 * и показывает уведомление на каждую новую поездку или группу. Что уже показано и когда
 * спрашивали в последний раз — в [AppConfig].
 */
class FriendRidesWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params), KoinComponent {

    private val appConfig: AppConfig by inject()

    override suspend fun doWork(): Result {
        val api = EucLogApi.getInstance()
        // без входа спрашивать нечего; следующий период попробует снова
        if (!api.isLoggedIn()) return Result.success()
        val now = System.currentTimeMillis()
        val since = RideAlerts.since(appConfig.friendRidesSince, now)
        val feed = suspendCoroutine { cont ->
            api.fetchFriendRides(RideHistory.iso(since)) { data, _ -> cont.resume(data) }
        }
        // сервер не ответил: курсор не двигаем, спросим в следующий раз
        if (feed == null) return Result.success()
        appConfig.friendRidesSince = now
        val seen = RideAlerts.unpackSeen(appConfig.friendRidesSeen)
        // поездки, уже вошедшие в группу, отдельно не показываем
        val rides = RideAlerts.fresh(RideAlerts.aloneRides(feed), seen)
        val groups = feed.groups.filter { it.id !in seen }
        val silent = RideAlerts.silent(appConfig.rideWasActive)
        val base = api.getBaseUrl()
        for (ride in rides) post(
            "ride", ride.id,
            applicationContext.getString(R.string.friend_riding_now, ride.rider),
            ride.title, RideAlerts.liveUrl(base, ride), silent,
        )
        for (g in groups) post(
            "group", g.id,
            if (g.named) applicationContext.getString(R.string.friend_group_named, g.name, g.labels)
            else applicationContext.getString(R.string.friend_group_auto, g.labels),
            "", RideAlerts.groupUrl(base, g), silent,
        )
        // группы помним в том же наборе, по их id
        appConfig.friendRidesSeen = RideAlerts.packSeen(RideAlerts.remember(
            seen, rides + groups.map { RideAlerts.Ride(it.id, "", "", "", "") }))
        Timber.i("Друзья: новых поездок %d, групп %d", rides.size, groups.size)
        return Result.success()
    }

    /** Одно уведомление; тап открывает [url], если он есть. */
    private fun post(tag: String, id: Long, title: String, text: String, url: String, silent: Boolean) = notifyLink(
        applicationContext, CHANNEL, applicationContext.getString(R.string.friend_alerts_title), tag, id.toInt(),
        android.R.drawable.ic_dialog_info, title, text, url, silent,
    )

    companion object {
        const val WORK = "friend-rides"
        private const val CHANNEL = "friend_rides"

        /**
         * Включает ([on]) или снимает периодический опрос ленты друзей. Экран зовёт это на
         * каждом опросе; KEEP в [schedulePeriodic] таймер не сбрасывает.
         */
        fun schedule(context: Context, on: Boolean) =
            schedulePeriodic<FriendRidesWorker>(context, WORK, on, 15, TimeUnit.MINUTES)
    }
}
