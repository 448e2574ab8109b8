/*
 * Checks the pure helpers behind friend ride alerts. They parse the friends reply, keep a bounded
 * set of seen ride ids in text form, and pick rides that are not yet seen or not in a group. They
 * also set the start of the polling window and build the live link.
 */
package com.tortevik.wheellog.utils

import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RideAlertsTest {

    @After
    fun tearDown() = stopKoin()

    /**
     * Builds a ride by "ann" with the given id and live key, with all other text fields empty.
     */
    private fun ride(id: Long, key: String = "") = RideAlerts.Ride(id, "ann", "", key, "")

    @Test
    fun friendsParseFromObjectOrBareList() {
        // Following entries may be objects or bare names. The second "bob" is dropped, and the
        // unknown channel "x" leaves cat with the default Friend channel. Followers may be bare
        // names or objects with a username, and the repeated "dan" is dropped.
        val f = RideAlerts.parseFriends("""{"following":[{"rider":"ann","channel":"max"},"bob","bob",{"rider":"cat","channel":"x"}],"followers":["dan",{"username":"eve"},"dan"]}""")
        assertEquals(listOf(RideAlerts.Friend("ann", "max"), RideAlerts.Friend("bob"), RideAlerts.Friend("cat")), f.following)
        assertEquals(listOf("dan", "eve"), f.followers)
        // A bare array is read as the list of following names.
        assertEquals(listOf("ann"), RideAlerts.parseFriends("""["ann"]""").names)
        // Text that is not JSON gives Friends.NONE rather than an exception.
        assertEquals(RideAlerts.Friends.NONE, RideAlerts.parseFriends("oops"))
    }

    @Test
    fun freshRidesAreRememberedWithinTheLimit() {
        // Spaces are trimmed, and the non-number and empty parts are skipped.
        val seen = RideAlerts.unpackSeen(" 1, x,2,")
        assertEquals(setOf(1L, 2L), seen)
        // Ride 2 is already seen, so rides 3 and 4 are fresh, in input order.
        val fresh = RideAlerts.fresh(listOf(ride(2), ride(3), ride(4)), seen)
        assertEquals(listOf(3L, 4L), fresh.map { it.id })
        // Ids 1, 2, 3 and 4 exceed the limit of 3, so id 1 is dropped.
        val remembered = RideAlerts.remember(seen, fresh, limit = 3)
        assertEquals(setOf(2L, 3L, 4L), remembered)
        // The ids are stored in ascending order, joined by commas without spaces.
        assertEquals("2,3,4", RideAlerts.packSeen(remembered))
        val group = RideAlerts.Group(9, "auto", "", "k", "", emptyList(), setOf(3L))
        // Ride 3 belongs to a group, so only ride 4 stands alone.
        assertEquals(listOf(4L), RideAlerts.aloneRides(RideAlerts.Feed(fresh, listOf(group))).map { it.id })
    }

    @Test
    fun pollCursorAndLinks() {
        val h = 3600 * 1000L
        // With no previous poll (0), the window starts 12 h before now.
        assertEquals(100 * h - 12 * h, RideAlerts.since(0, 100 * h))
        // After a poll at 99 h, the window starts 5 minutes before that poll, so the two windows
        // overlap.
        assertEquals(99 * h - 5 * 60 * 1000L, RideAlerts.since(99 * h, 100 * h))
        // A bare key goes under live/k/ on the base address, and a key that is already a full
        // address is returned as it is. An empty key gives the bare live/ path, and an empty base
        // gives an empty link.
        assertEquals("http://s/live/k/abc/", RideAlerts.liveUrl("http://s", ride(1, "abc")))
        assertEquals("https://x/y", RideAlerts.liveUrl("http://s", ride(1, "https://x/y")))
        assertEquals("http://s/live/", RideAlerts.liveUrl("http://s", ride(1)))
        assertEquals("", RideAlerts.liveUrl("", ride(1, "abc")))
        // A missing channel name means APP.
        assertEquals(RideAlerts.Channel.APP, RideAlerts.Channel.of(null))
        assertEquals(RideAlerts.Channel.MAX, RideAlerts.Channel.of("max"))
    }
}
