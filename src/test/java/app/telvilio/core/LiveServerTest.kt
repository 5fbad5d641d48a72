/*
 * Tests the live-game path between two simulated devices and the in-process SyncServer that
 * ServerFixture starts. Each Device gets its own ApiClient and anonymous account, and a LiveHub
 * over its own Store; the hub's host callbacks lock on that store and record every LiveEvent. The
 * hub works on the shared IO scope and answers through callbacks, so the helpers poll with
 * waitFor. Each test drives share, join or input on one device, then waits until the other
 * device's replayed scores or recorded events change. JUnit 4 runs this subclass's @After before
 * the fixture's, so the hubs are cancelled before the server stops.
 */
package app.telvilio.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections

/** Two devices, each a LiveHub over its own Store and account, sharing a live game through the stand-in. */
class LiveServerTest : ServerFixture() {
    /**
     * A SupervisorJob keeps one failing hub coroutine from cancelling the other device's; both
     * devices share this scope until stopHubs cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    inner class Device(players: List<Player> = emptyList()) {
        val api = client()
        // runBlocking is needed because a property initializer cannot suspend; the anonymous
        // sign-in leaves the client holding tokens before the hub is built.
        val uid = runBlocking { api.authAnonymous().userId }
        // A device given players hosts: me is its first player, and its only game is g1, with team
        // A holding p1 and team B holding p2. A device with no players has no games and only gets
        // g1 by joining.
        val store = Store(AppState(players = players.toMutableList(), me = players.firstOrNull()?.id,
            games = if (players.isEmpty()) mutableListOf() else mutableListOf(Game("g1", "2026-12-01T10:00:00.000Z",
                teams = listOf(Team("A", playerIds = listOf("p1")), Team("B", playerIds = listOf("p2")))))))
        val events = Collections.synchronizedList(mutableListOf<LiveEvent>())
        val hub = LiveHub(api, object : LiveHost {
            override fun state() = store.state
            // mutate, game() and scores() all lock the same store object, so writes from hub
            // threads never interleave with the test's reads.
            override fun mutate(block: (Store) -> Unit) = synchronized(store) { block(store) }
            override fun onLiveEvent(e: LiveEvent) { events += e }
        }, scope)
        fun game() = synchronized(store) { store.state.games.first { it.id == "g1" } }
        // Scores come from replaying g1's log, one entry per team in team order: after p1 throws
        // 7, the list is [7, 0].
        fun scores() = synchronized(store) { replay(game()).scores.toList() }
        // The conflict test skips this on purpose, so its hubs never sync.
        fun online() = apply { hub.start(); waitFor { hub.synced } }
        // The hub answers through a callback on another thread, so share and join poll a local
        // variable until the callback sets it; join also requires that the callback reported
        // success.
        fun share(): LiveGame { var lg: LiveGame? = null; hub.share("g1", null) { lg = it }; waitFor { lg != null }; return lg!! }
        fun join(lg: LiveGame, watch: Boolean = false) { var ok: Boolean? = null; hub.join(lg.id, lg.joinToken!!, watch) { ok = it }; waitFor { ok != null }; assertTrue(ok!!) }
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 5 seconds, so a lost message fails the
     * test instead of hanging it.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }

    @After fun stopHubs() = scope.cancel()

    /**
     * B comes online empty and gets g1 only by joining A's share with its join token. B's thrower
     * is looked up through localPid("p2") rather than used as the raw id.
     */
    @Test fun aJoinedGameGetsTheThrowsOfEitherSideOverTheSocket() {
        val b = Device().online()
        val a = Device(listOf(Player("p1", "Aki"), Player("p2", "Ben"))).online()
        b.join(a.share())
        assertTrue(a.hub.input("g1", "throw", 7, thrower = "p1"))
        waitFor { b.scores() == listOf(7, 0) }
        assertTrue(b.hub.input("g1", "throw", 5, thrower = b.store.state.localPid("p2")))
        waitFor { a.scores() == listOf(7, 5) }
    }

    /**
     * The server lists a watcher apart from the members, so getLive reports watching. A direct op
     * post from B is refused with 403, while ops still reach B because the server broadcasts them
     * to members and watchers alike.
     */
    @Test fun aWatchJoinIsReadOnly() {
        val b = Device().online()
        val a = Device(listOf(Player("p1", "Aki"), Player("p2", "Ben"))).online()
        b.join(a.share(), watch = true)
        assertTrue(b.game().watch)
        assertTrue(runBlocking { b.api.getLive("g1") }.watching)
        assertEquals(403, status { b.api.addOp("g1", LiveOpReq(1, "throw", "w", pts = 3)) })
        a.hub.input("g1", "throw", 7, thrower = "p1")
        waitFor { b.scores() == listOf(7, 0) }
    }

    /**
     * Because p2 carries B's uid, the server records p2's consent as pending, makes B a member at
     * once and pushes the game to B's socket. B's decline turns p2 into one guest locally, and A
     * sees it once the server broadcasts the changed game to the other members.
     */
    @Test fun aPlayerLinkedToAnotherAccountWaitsForConsentAndADeclineMakesAGuest() {
        val b = Device().online()
        val a = Device(listOf(Player("p1", "Aki"), Player("p2", "Ben", uid = b.uid))).online()
        assertEquals(mapOf("p2" to "pending"), a.share().consent)
        // B is a member of the new game: the socket brings it, with consent asked.
        waitFor { b.hub.consentAsk("g1") }
        assertTrue(LiveEvent.Started("g1", a.uid) in b.events)
        var ok: Boolean? = null
        b.hub.consent("g1", false) { ok = it }
        waitFor { ok == true }
        assertEquals(1, b.game().guestIds.size)
        waitFor { a.game().guestIds == listOf("p2") }
    }

    /**
     * Neither hub is started, so B never learns of A's op. Both sends carry seq 1; the server
     * keeps the first and answers the second with 409 and its own log. B then reports Conflict,
     * and both devices replay only A's 7.
     */
    @Test fun twoHubsSendingTheSameSeqBothEndWithTheServerOps() {
        val b = Device()
        val a = Device(listOf(Player("p1", "Aki"), Player("p2", "Ben")))
        b.join(a.share())
        a.hub.input("g1", "throw", 7, thrower = "p1")
        waitFor { runBlocking { a.api.getLive("g1") }.ops.size == 1 }
        // B is offline and still at seq 0, so its throw takes seq 1 again.
        b.hub.input("g1", "throw", 5, thrower = b.store.state.localPid("p2"))
        waitFor { LiveEvent.Conflict("g1") in b.events }
        val server = runBlocking { a.api.getLive("g1") }.ops
        assertEquals(listOf(7 to a.uid), server.map { it.pts to it.by })
        waitFor { b.scores() == listOf(7, 0) && a.scores() == listOf(7, 0) }
    }
}
