/*
 * Tests LiveHub, which keeps a local game in step with a sync server. share posts the game to
 * /live, input sends each move as a LiveOpReq to /live/{id}/ops, and onWs applies messages from
 * the socket. A LiveHost built on an in-memory Store supplies the state, runs changes under the
 * store's lock and collects LiveEvents. A MockEngine plays the server: it logs ops in sentOps and
 * answers through each test's onOp.
 */
package app.telvilio.core

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockEngineConfig
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Collections

class LiveHubTest {
    private val json = headersOf(HttpHeaders.ContentType, "application/json")
    /**
     * The hub writes these lists while the test polls them, so both are synchronized.
     */
    private val events = Collections.synchronizedList(mutableListOf<LiveEvent>())
    private val store = Store(AppState(
        players = mutableListOf(Player("p1", "Aki"), Player("p2", "Ben")),
        games = mutableListOf(Game("g1", "2026-12-01T10:00:00.000Z",
            teams = listOf(Team("A", playerIds = listOf("p1")), Team("B", playerIds = listOf("p2"))))),
    ))
    private val host = object : LiveHost {
        override fun state() = store.state
        // Locking on the store stops hub updates from interleaving with one another.
        override fun mutate(block: (Store) -> Unit) = synchronized(store) { block(store) }
        override fun onLiveEvent(e: LiveEvent) { events += e }
    }
    private val sentOps = Collections.synchronizedList(mutableListOf<LiveOpReq>())

    /** A server that creates the game from the request and answers each op with [onOp]. */
    private fun hub(onOp: (LiveOpReq) -> Pair<HttpStatusCode, LiveOpResult>): LiveHub {
        // On the calling thread, as the app's main scope runs them, so each request is answered in turn.
        val engine = MockEngine(MockEngineConfig().apply { dispatcher = Dispatchers.Unconfined; addHandler { req ->
            val body = String(req.body.toByteArray())
            when (req.url.encodedPath) {
                "/live" -> {
                    val c = AppJson.json.decodeFromString(LiveCreate.serializer(), body)
                    // The server's game is the create request echoed back with join token "tok".
                    val lg = LiveGame(c.id, date = c.date, teams = c.teams, players = c.players, ops = c.ops, joinToken = "tok")
                    respond(AppJson.json.encodeToString(LiveGame.serializer(), lg), HttpStatusCode.OK, json)
                }
                "/live/g1/ops" -> {
                    val op = AppJson.json.decodeFromString(LiveOpReq.serializer(), body)
                    sentOps += op
                    // Each test decides the status and the op log returned.
                    val (code, r) = onOp(op)
                    respond(AppJson.json.encodeToString(LiveOpResult.serializer(), r), code, json)
                }
                else -> respond("", HttpStatusCode.NotFound)
            }
        } })
        val api = ApiClient("https://sync.example", InMemoryTokenStore(Tokens("a", "r", "u1")), engine)
        return LiveHub(api, host, CoroutineScope(Dispatchers.Unconfined))
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 20 s.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }

    private fun game() = store.state.games.first { it.id == "g1" }

    /**
     * Once the callback has received the LiveGame, the hub reports g1 as live and the local game
     * carries the live flag.
     */
    private fun share(h: LiveHub) {
        var shared: LiveGame? = null
        h.share("g1", null) { shared = it }
        waitFor { shared != null }
        assertTrue(h.isLive("g1")); assertTrue(game().live)
    }

    @Test fun sharedThrowsReachTheServerAsOpsAndAConflictAdoptsTheServerLog() {
        val server = mutableListOf<LiveOp>()
        // The server keeps its own log. An op whose seq is already taken gets a 409 with the whole
        // log; any other op is appended, marked as sent by u1.
        val h = hub { op ->
            if (server.any { it.seq == op.seq }) HttpStatusCode.Conflict to LiveOpResult(false, server.toList())
            else { server += op.toOp("u1"); HttpStatusCode.OK to LiveOpResult(true, server.toList()) }
        }
        share(h)
        // input returns true because the game is shared, and the throw goes out as seq 1.
        assertTrue(h.input("g1", "throw", 7, thrower = "p1"))
        waitFor { sentOps.size == 1 && server.size == 1 }
        assertEquals(1, sentOps[0].seq); assertEquals(7, sentOps[0].pts); assertEquals("p1", sentOps[0].p)
        assertEquals(7, replay(game()).scores[0])

        // Another device took seq 2 first: our 3 is replaced by the server's 12 for team B.
        server += LiveOp(2, "throw", "x", pts = 12, p = "p2", by = "u2")
        h.onWs("""{"type":"pong"}""")
        // Locally this throw also takes seq 2. The server answers 409 with its log, and the hub
        // raises a Conflict event and replaces the local throws with that log.
        assertTrue(h.input("g1", "throw", 3, thrower = "p2"))
        waitFor { events.any { it is LiveEvent.Conflict } }
        waitFor { game().throws.size == 2 }
        assertEquals(listOf(7, 12), replay(game()).scores.toList())
    }

    @Test fun socketOpsUpdateTheLocalGame() {
        val h = hub { HttpStatusCode.OK to LiveOpResult(true, emptyList()) }
        share(h)
        // Seq 1 scores 5 for p1 and seq 2 is a miss by p2, so A has 5 and B has one miss.
        h.onWs("""{"type":"ops","liveId":"g1","ops":[{"seq":1,"type":"throw","opId":"a","pts":5,"p":"p1"},{"seq":2,"type":"throw","opId":"b","miss":true,"p":"p2"}]}""")
        val st = replay(game())
        assertEquals(5, st.scores[0]); assertEquals(1, st.misses[1])
        h.onWs("""{"type":"ops","liveId":"g1","ops":[{"seq":3,"type":"abandon","opId":"c"}]}""")
        // An abandoned live game is dropped from the local state.
        assertTrue(store.state.games.none { it.id == "g1" })
    }

    @Test fun aGameThatIsNotLiveIsLeftToTheLocalEngine() {
        // The handler throws if any op is sent. input on an unshared game returns false and adds
        // no throw.
        val h = hub { error("no op expected") }
        assertFalse(h.input("g1", "throw", 4))
        assertFalse(h.isLive("g1"))
        assertTrue(game().throws.isEmpty())
    }
}
