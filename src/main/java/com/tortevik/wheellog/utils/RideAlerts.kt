package com.tortevik.wheellog.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ride alerts: being pinged when riders you follow go live (or ride together). A pure parser for
 * the rides/groups feed and the follow list, plus the de-dup against what's already been seen,
 * the poll cursor and the deep link logic.
 *
 * No exceptions into the caller: anything malformed / nothing recognisable → empty result.
 * Pure rules, zero I/O.
 */
object RideAlerts {

    /**
     * One rider that's (probably) riding right now.
     * @param id backend id (dedup key).
     * @param rider owner's username as the server reports it (may be "").
     * @param startedAt raw ride_start from the API, kept as a string and parsed at use time.
     * @param liveKey backend live key (or a full URL; "" = just open the list).
     * @param title the owner's description, if any.
     */
    data class Ride(
        val id: Long,
        val rider: String,
        val startedAt: String,
        val liveKey: String,
        val title: String,
    )

    /**
     * One "we're riding together" group the backend found — its `id` is the de-dup key,
     * `covers` the individual rides it replaces.
     */
    data class Group(
        val id: Long,
        val kind: String,            // "named" for manual groups, as the backend reports it
        val name: String,            // group name (may be "")
        val shareKey: String,        // share_key used in the group link
        val rideStart: String,       // ride_start of the group (may be "" if unknown)
        val riders: List<Rider>,
        val covers: Set<Long>,       // individual ride ids this group replaces in the alerts
    ) {
        val named: Boolean get() = kind.equals("named", ignoreCase = true)
        val labels: String get() = riders.joinToString(", ") { it.label }
    }

    /** One rider inside a [Group] (owner/device; live_key = that rider's own live page key). */
    data class Rider(val rider: String, val device: String, val liveKey: String) {
        val label: String get() = rider.ifEmpty { device }
    }

    /** Parsed poll: who's live and any riding groups. */
    data class Feed(
        val rides: List<Ride> = emptyList(),
        val groups: List<Group> = emptyList(),
    )

    /**
     * My follow graph: who I follow and who follows me. Parse failures degrade to [NONE].
     */
    data class Friends(
        val following: List<Friend>,
        val followers: List<String>,
    ) {
        val empty: Boolean get() = following.isEmpty() && followers.isEmpty()
        val names: List<String> get() = following.map { it.name }
        companion object { val NONE = Friends(emptyList(), emptyList()) }
    }

    /** Where a followed rider's ride alerts go: the `channel` field of a follow entry. */
    object Channel {
        const val APP = "app"
        const val MAX = "max"
        const val BOTH = "both"
        val ALL = listOf(APP, MAX, BOTH)
        fun of(value: String?): String = if (value in ALL) value!! else APP
    }

    /**
     * One followee. A plain string entry gets [Channel.APP]; an entry with a `channel`
     * overrides it per rider.
     */
    data class Friend(val name: String, val channel: String = Channel.APP)

    /** Parse a feed body into its rides and groups. */
    fun parseFeed(body: String): Feed = Feed(parseRides(body), parseGroups(body))

    /** Parse a rides response body; anything malformed or nothing recognisable → emptyList(). */
    fun parseRides(body: String): List<Ride> = runCatching {
        val results = JSONObject(body).optJSONArray("results") ?: return@runCatching emptyList<Ride>()
        (0 until results.length()).mapNotNull { i ->
            val o = results.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optLong("", -1L).takeIf { it >= 0 } ?: return@mapNotNull null
            Ride(
                id = id,
                rider = firstOf(o, "rider", "user", "owner", "username"),
                startedAt = firstOf(o, "ride_start", "started_at"),
                liveKey = firstOf(o, "live_key", "key"),
                title = firstOf(o, "title"),
            )
        }
    }.getOrDefault(emptyList())

    /** Parse a friends response (bare list or object); anything unrecognisable → [Friends.NONE]. */
    fun parseFriends(body: String): Friends = runCatching {
        val trimmed = body.trim()
        if (trimmed.startsWith("[")) {
            Friends(subscriptions(JSONArray(trimmed)), emptyList())   // bare list = following only
        } else {
            val o = JSONObject(trimmed)
            val following = o.optJSONArray("following") ?: o.optJSONArray("results") ?: JSONArray()
            Friends(
                following = subscriptions(following),
                followers = names(o.optJSONArray("followers") ?: JSONArray()),
            )
        }
    }.getOrDefault(Friends.NONE)

    /** "following" entries → [Friend]s: strings get [Channel.APP], objects yield their `channel`; deduped by name. */
    private fun subscriptions(array: JSONArray): List<Friend> =
        (0 until array.length()).mapNotNull { i ->
            val entry = array.opt(i)
            when (entry) {
                is String -> entry.takeIf(String::isNotEmpty)?.let { Friend(it) }
                is JSONObject -> firstOf(entry, "rider", "user", "owner", "username", "name")
                    .takeIf(String::isNotEmpty)
                    ?.let { Friend(it, Channel.of(firstOf(entry, "channel"))) }     // unknown/missing channel → APP
                else -> null
            }
        }.distinctBy { it.name }

    /** List-shaped JSON (bare strings or objects with a username field) → distinct usernames. */
    private fun names(array: JSONArray): List<String> = (0 until array.length()).mapNotNull { i ->
        val entry = array.opt(i)
        val name = when (entry) {
            is String -> entry
            is JSONObject -> firstOf(entry, "rider", "user", "owner", "username", "name")
            else -> ""
        }
        name.takeIf(String::isNotEmpty)
    }.distinct()

    /** Riding groups the backend found; anything malformed → emptyList(). */
    fun parseGroups(body: String): List<Group> = runCatching {
        val results = JSONObject(body).optJSONArray("groups") ?: return@runCatching emptyList<Group>()
        (0 until results.length()).mapNotNull { i ->
            val o = results.optJSONObject(i) ?: return@mapNotNull null
            val id = o.optLong("", -1L).takeIf { it >= 0 } ?: return@mapNotNull null
            val riders = o.optJSONArray("riders") ?: JSONArray()
            Group(
                id = id,
                kind = firstOf(o, "kind"),
                name = firstOf(o, "name"),
                shareKey = firstOf(o, "share_key", "key"),
                rideStart = firstOf(o, "ride_start", "started_at"),
                riders = (0 until riders.length()).mapNotNull { j ->
                    val r = riders.optJSONObject(j) ?: return@mapNotNull null
                    Rider(
                        rider = firstOf(r, "rider", "user", "owner", "username"),
                        device = firstOf(r, "device"),
                        liveKey = firstOf(r, "live_key", "key"),
                    )
                },
                covers = (o.optJSONArray("covers") ?: JSONArray()).let { c ->
                    (0 until c.length()).map { j -> c.optLong(j, -1L) }.filter { it >= 0 }.toSet()
                },
            )
        }
    }.getOrDefault(emptyList())

    /**
     * Only the rides the backend has NOT already grouped are sent as solo alerts, so a pair riding
     * together is one group ping instead of two separate "X is live" pings.
     */
    fun aloneRides(feed: Feed): List<Ride> {
        val grouped = feed.groups.flatMapTo(HashSet()) { it.covers }
        return feed.rides.filter { it.id !in grouped }
    }

    /**
     * Deep link for a group. Needs both the base and a share_key; otherwise the link is empty
     * and the caller should not offer anything to open.
     */
    fun groupUrl(baseUrl: String, group: Group): String =
        if (baseUrl.isEmpty() || group.shareKey.isEmpty()) ""
        else baseUrl.trimEnd(*charArrayOf()) + "" + group.shareKey + "/"

    /** The rides we haven't reported yet, in the feed's order. */
    fun fresh(rides: List<Ride>, seen: Set<Long>): List<Ride> = rides.filter { it.id !in seen }

    /**
     * Merge [shown] into [seen], capped at [limit] by dropping the oldest entries, so the set
     * stays bounded. (A ride whose id got cut is alerted again if it reappears.)
     */
    fun remember(seen: Set<Long>, shown: List<Ride>, limit: Int = 200): Set<Long> {
        val merged = ArrayList<Long>(seen.size + shown.size)
        merged.addAll(seen)
        for (ride in shown) if (ride.id !in seen) merged.add(ride.id)
        return if (merged.size <= limit) merged.toSet() else merged.takeLast(limit).toSet()
    }

    /** The de-dup set as one CSV string for the prefs store ("" when empty). */
    fun packSeen(seen: Set<Long>): String = seen.joinToString(",")

    /** Inverse of [packSeen]; tolerant of blanks and any token that isn't a number. */
    fun unpackSeen(stored: String): Set<Long> = stored
        .split(",")
        .mapNotNull { it.trim().toLongOrNull() }
        .toSet()

    /**
     * `since` for the next poll, epoch milliseconds: overlap 5 minutes under the last cursor but
     * never reach further back than 12 hours. First poll (last=0) = 12 hours back.
     */
    fun since(lastCheckAt: Long, now: Long): Long =
        maxOf(lastCheckAt - 5 * 60 * 1000L, now - 12 * 3600 * 1000L)

    /** Deep link for a ride; "" = nothing to open. */
    fun liveUrl(base: String, ride: Ride): String = when {
        base.isEmpty() -> ""
        ride.liveKey.startsWith("http") -> ride.liveKey
        ride.liveKey.isNotEmpty() -> "${base.trimEnd(*charArrayOf())}/live/k/${ride.liveKey}/"
        else -> "${base.trimEnd(*charArrayOf())}/live/"
    }

    // Alerts are silent while riding.
    fun silent(ridingNow: Boolean): Boolean = ridingNow

    /**
     * The JSON may name the same field differently (user/owner/username); the first non-empty
     * value among [keys] wins, "" if none.
     */
    private fun firstOf(o: JSONObject, vararg keys: String): String {
        for (k in keys) {
            if (o.has(k) && !o.isNull(k)) {
                val v = o.optString(k)
                if (v.isNotEmpty() && v != "null") return v
            }
        }
        return ""
    }
}
