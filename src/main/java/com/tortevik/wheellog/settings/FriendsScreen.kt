/*
 * Builds the friends settings screen on Compose: a logged-out user sees only a notice, and a
 * logged-in one gets `friendsGroup`. That group seeds its list from the comma-joined names in
 * `AppConfig`. While shown, it re-polls the server every minute for the followed list, the
 * followers, and the rides of the last hour. Changes to a channel, a removal, an addition or the
 * announce switch are applied locally only after the server's callback reports success. Every list
 * change goes through `keep`, which saves the config, updates the state and reschedules the
 * ride-alert worker; failures surface as text in `note`.
 */
package com.tortevik.wheellog.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tortevik.wheellog.EucLogApi
import com.tortevik.wheellog.R
import com.tortevik.wheellog.utils.RideAlerts

/** Friends screen: the followed list with a notification channel per friend,
 *  the riding groups and friends riding now, the followers, and the
 *  ride-alert / announce switches. Needs a logged-in account. */
@Composable
fun friendsScreen(
    appConfig: com.tortevik.wheellog.AppConfig = org.koin.compose.koinInject(),
) {
    // This value alone picks between the login notice and the friends group.
    val logged = com.tortevik.wheellog.EucLogApi.getInstance().isLoggedIn()
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!logged) {
            Text(
                text = stringResource(R.string.friend_need_login),
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            friendsGroup(appConfig = appConfig)
        }
    }
}

@Composable
private fun friendsGroup(appConfig: com.tortevik.wheellog.AppConfig) {
    // The context is captured here because the server callbacks and click handlers below need it
    // to schedule the worker and launch the browser.
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Both strings are resolved during composition so the non-composable callbacks can assign them
    // to `note`, and `maxNotLinked` can also be compared against it.
    val notReady = stringResource(R.string.friend_not_ready)
    val maxNotLinked = stringResource(R.string.friend_max_not_linked)
    // The friends list, seeded from the names saved in the app config.
    val friends = remember {
        // Blank pieces are dropped, so an empty config gives an empty list rather than one empty
        // name, and "ann,,bob" gives ann and bob.
        androidx.compose.runtime.mutableStateOf(
            appConfig.friendList.split(",").filter { it.isNotBlank() }
                .map { com.tortevik.wheellog.utils.RideAlerts.Friend(it) },
        )
    }
    // Empty until the first successful fetch, so no followers line shows before then.
    val followers = remember { androidx.compose.runtime.mutableStateOf<List<String>>(emptyList()) }
    // Who is riding now, and which live groups form — fetched on a re-poll.
    val feed = remember { androidx.compose.runtime.mutableStateOf(com.tortevik.wheellog.utils.RideAlerts.Feed()) }
    // An empty note hides the message line; any other text shows in the error colour.
    val note = remember { androidx.compose.runtime.mutableStateOf("") }

    // The single path for changing the followed list: it persists the names first, then replaces
    // the state, and keeps the worker running only while alerts are on and at least one friend
    // exists.
    fun keep(list: List<com.tortevik.wheellog.utils.RideAlerts.Friend>) {
        // save the names locally
        appConfig.friendList = list.joinToString(",") { it.name }
        friends.value = list
        // schedule the ride-alerts worker to match the switch and the list
        com.tortevik.wheellog.FriendRidesWorker.schedule(ctx, appConfig.friendAlerts && list.isNotEmpty())
    }
    fun ask() {
        com.tortevik.wheellog.EucLogApi.getInstance().fetchFriends { data, reason ->
            if (data != null) {
                // The Max-not-linked notice survives a successful fetch because the channel
                // callback sets it and then calls `ask()` at once; clearing it here would erase it
                // immediately.
                if (note.value != maxNotLinked) note.value = ""
                followers.value = data.followers
                // mirror the server list locally
                keep(data.following)
            }
            else if (reason == EucLogApi.NOT_IMPLEMENTED) note.value = notReady
            // offline / unreachable: keep what the app already has — never error
        }
    }
    // Who is riding + which live groups form. Refreshed on the same re-poll as the list.
    fun askRides() {
        // One hour back from now, 60 × 60 × 1000 = 3,600,000 ms, so at 10:00 the query starts at
        // 09:00.
        val since = com.tortevik.wheellog.utils.RideHistory.iso(System.currentTimeMillis() - 60 * 60 * 1000L)
        // A failed fetch leaves the previous feed on screen.
        com.tortevik.wheellog.EucLogApi.getInstance().fetchFriendRides(since) { data, _ ->
            if (data != null) feed.value = data
        }
    }
    // Keyed on `Unit`, the loop starts once on entering composition and is cancelled at `delay`
    // when the screen leaves; the first fetch runs immediately.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // re-poll the server while the screen is open
        while (true) {
            ask()
            askRides()
            kotlinx.coroutines.delay(60_000)
        }
    }

    group(stringResource(R.string.friend_list_title)) {
        // Shown above the list so a server error or hint stays visible next to what it concerns.
        if (note.value.isNotEmpty()) {
            Text(
                text = note.value,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // read-only summary of who is followed
        val names = friends.value
        // With friends ann and bob, the summary gets "ann, bob"; with none, it shows the
        // empty-list text.
        Text(
            text = if (names.isEmpty()) stringResource(R.string.friend_list_none)
            else stringResource(R.string.friend_list_have, names.joinToString(", ") { it.name }),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
        )
        // the riding groups. Named groups show their name; the rest list
        // their members. Each opens its group page.
        for (g in feed.value.groups) {
            // Named groups pass both name and member labels to their string; unnamed ones pass
            // only the labels.
            val line = if (g.named) stringResource(R.string.friend_group_named, g.name, g.labels)
                else stringResource(R.string.friend_group_auto, g.labels)
            clickablePref(line, actionTitle = stringResource(R.string.friend_group_open), showArrow = false) {
                val url = com.tortevik.wheellog.utils.RideAlerts.groupUrl(
                    com.tortevik.wheellog.EucLogApi.getInstance().baseUrl, g)
                // An empty URL from `groupUrl` means nothing is launched.
                if (url.isNotEmpty()) ctx.startActivity(
                    android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(url)))
            }
        }
        // friends riding alone right now — tap opens the first one's live screen
        val riding = com.tortevik.wheellog.utils.RideAlerts.aloneRides(feed.value)
        if (riding.isNotEmpty()) {
            // The same rider with several solo rides appears once, but the tap below opens only
            // the first ride in the list.
            val who = riding.map { it.rider }.distinct().joinToString(", ")
            clickablePref(stringResource(R.string.friend_riding_now, who),
                actionTitle = stringResource(R.string.friend_riding_open), showArrow = false) {
                val url = com.tortevik.wheellog.utils.RideAlerts.liveUrl(
                    com.tortevik.wheellog.EucLogApi.getInstance().baseUrl, riding.first())
                if (url.isNotEmpty()) ctx.startActivity(
                    android.content.Intent(android.content.Intent.ACTION_VIEW,
                        android.net.Uri.parse(url)))
            }
        }
        // followers, shown under the list
        if (followers.value.isNotEmpty()) {
            Text(
                text = stringResource(R.string.friend_followers, followers.value.joinToString(", ")),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // how a friend's rides should notify you: app, Max, or both —
        // each friend independently (friend_channel_*)
        val channels = mapOf(
            RideAlerts.Channel.APP to stringResource(R.string.friend_channel_app),
            RideAlerts.Channel.MAX to stringResource(R.string.friend_channel_max),
            RideAlerts.Channel.BOTH to stringResource(R.string.friend_channel_both),
        )
        // Each friend gets a channel picker and a remove item, both acting on that friend's name.
        for (friend in friends.value) {
            // If a friend's channel is missing from the map, the summary falls back to an empty
            // label.
            list(
                title = friend.name,
                summary = stringResource(R.string.friend_channel_now, channels[friend.channel] ?: ""),
                entries = channels,
                value = friend.channel,
            ) { chosen ->
                com.tortevik.wheellog.EucLogApi.getInstance().setFriendChannel(
                    friend.name, chosen.first) { ok, reason ->
                    if (ok) {
                        // The local channel changes only after the server accepts; `chosen.first`
                        // is the `Channel` key of the picked entry.
                        note.value = ""
                        keep(friends.value.map {
                            if (it.name == friend.name) it.copy(channel = chosen.first) else it
                        })
                    } else if (com.tortevik.wheellog.EucLogApi.getInstance().isMaxNotLinked(reason.orEmpty())) {
                        // The notice is set before the re-fetch, and `ask()` deliberately leaves
                        // this exact text in place.
                        note.value = maxNotLinked
                        ask()
                    }
                    else if (reason == EucLogApi.NOT_IMPLEMENTED) note.value = notReady
                    else note.value = reason.orEmpty()
                }
            }
            clickableAndAlert(
                stringResource(R.string.friend_remove, friend.name),
                dialogTitle = stringResource(R.string.friend_remove_title, friend.name),
                actionTitle = stringResource(android.R.string.ok),
            ) {
                // The friend is dropped locally only when the server confirms the removal.
                com.tortevik.wheellog.EucLogApi.getInstance().removeFriend(friend.name) { ok, reason ->
                    if (ok) {
                        keep(friends.value.filter { it.name != friend.name })
                    } else if (reason == EucLogApi.NOT_IMPLEMENTED) note.value = notReady
                    else note.value = reason.orEmpty()
                }
            }
        }
        // link Max so Max alerts work (max_not_linked until then)
        clickablePref(stringResource(R.string.friend_max_link),
            actionTitle = stringResource(R.string.friend_max_link_desc), showArrow = false) {
            // Without a base URL there is no page to open, so the tap does nothing.
            val base = com.tortevik.wheellog.EucLogApi.getInstance().baseUrl
            if (base.isNotEmpty()) ctx.startActivity(
                android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("$base/friends/")))
        }
        // Blank input is ignored entirely, and no server call is made.
        textPref(
            title = stringResource(R.string.friend_add),
            defaultValue = "",
            summary = stringResource(R.string.friend_add_hint),
            showDiv = false,
        ) { newName ->
            if (newName.isNotBlank()) {
                com.tortevik.wheellog.EucLogApi.getInstance().addFriend(newName) { ok, reason ->
                    if (ok) {
                        note.value = ""
                        // The local entry is trimmed, and `distinctBy` on the name prevents a
                        // duplicate when the friend is already listed.
                        keep((friends.value + com.tortevik.wheellog.utils.RideAlerts.Friend(newName.trim()))
                            .distinctBy { it.name })
                        // A re-fetch follows so the server's copy, with its channel, replaces the
                        // locally built entry.
                        ask()
                    } else if (reason == EucLogApi.NOT_IMPLEMENTED) note.value = notReady
                    else note.value = reason.orEmpty()
                }
            }
        }
    }

    // Unlike the announce switch, the alerts switch is purely local and takes effect at once.
    group(stringResource(R.string.friend_notify_group)) {
        switchPref(
            title = stringResource(R.string.friend_alerts_title),
            summary = stringResource(R.string.friend_alerts_desc),
            value = appConfig.friendAlerts,
        ) { on ->
            appConfig.friendAlerts = on
            // The worker is enabled only if friends exist; `keep` reapplies the same rule whenever
            // the list changes.
            com.tortevik.wheellog.FriendRidesWorker.schedule(ctx, on && friends.value.isNotEmpty())
        }
        switchPref(
            title = stringResource(R.string.friend_announce_title),
            summary = stringResource(R.string.friend_announce_desc),
            value = appConfig.friendAnnounce,
            showDiv = false,
        ) { on ->
            // saved locally only once the server accepted it
            com.tortevik.wheellog.EucLogApi.getInstance().setAnnounce(on) { ok, reason ->
                if (ok) {
                    // The config is updated only on server success, so a failed toggle leaves the
                    // saved value unchanged.
                    appConfig.friendAnnounce = on
                    note.value = ""
                } else if (reason == EucLogApi.NOT_IMPLEMENTED) note.value = notReady
                else note.value = reason.orEmpty()
            }
        }
    }
}
