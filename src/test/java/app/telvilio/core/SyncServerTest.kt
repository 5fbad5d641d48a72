/*
 * Starts a fresh in-process SyncServer for each test on a port the OS picks, builds ApiClients
 * over OkHttp against it, and turns failed calls into their HTTP status. SyncServerTest then
 * covers anonymous and provider sign-in, versioned sync between two devices, friend requests, and
 * crews.
 */
package app.telvilio.core

import app.telvilio.stub.SyncServer
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sync server's stand-in (stubs/server) on a free port of 127.0.0.1, stopped after each test. */
open class ServerFixture {
    private val server = SyncServer().start(0)
    /**
     * Port 0 was requested, so the real port is read from the running engine's connector.
     */
    val base = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }
    fun client(tokens: TokenStore = InMemoryTokenStore()) = ApiClient(base, tokens, OkHttp.create())
    /**
     * Returns null when the block succeeds or throws anything other than an ApiException.
     */
    fun status(block: suspend () -> Unit): Int? = (runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiException)?.status
    @After fun stopServer() = server.stop(0, 0)
}

/** ApiClient and SyncManager against the stand-in: auth, sync, friends and crews. */
class SyncServerTest : ServerFixture() {
    /**
     * The server's refresh removes the old refresh token and its access token, then issues a new
     * pair for the same uid. Saving the spent tokens back makes the refresh fail with 401 and
     * clears the store, so myProfile has no bearer left. A Google login sent with a bearer links
     * that subject to the current account, and later logins with the same subject return the same
     * account; an unseen Apple subject gets a new one.
     */
    @Test fun anonymousSessionsRotateOnRefreshAndProviderLoginsKeepOneAccountPerToken() = runBlocking {
        val tokens = InMemoryTokenStore()
        val api = client(tokens)
        val first = api.authAnonymous()
        val rotated = api.refresh()
        assertEquals(first.userId, rotated.userId); assertNotEquals(first.refreshToken, rotated.refreshToken)
        assertEquals(first.userId, api.myProfile().userId)
        // The used refresh token is dead: 401, and the client signs out.
        tokens.save(first)
        assertEquals(401, status { api.refresh() }); assertNull(tokens.load())
        assertEquals(401, status { api.myProfile() })

        val anon = api.authAnonymous()
        assertEquals(anon.userId, api.authGoogle("google-subject").userId)   // linked to this session's account
        assertEquals(anon.userId, client().authGoogle("google-subject").userId)
        assertNotEquals(anon.userId, client().authApple("apple-subject").userId)
    }

    /**
     * Phone and tablet share one account's tokens. The phone's push from 0 makes version 1. The
     * tablet, still at 0, conflicts and receives the phone's state, adopting version 1, so its
     * next push is accepted at 2.
     */
    @Test fun aStalePushGetsTheServerState() = runBlocking {
        val api = client()
        val tokens = api.authAnonymous()
        val phone = SyncManager(api)
        val tablet = SyncManager(client(InMemoryTokenStore(tokens)))
        assertNull(phone.pull()); assertNull(tablet.pull())
        assertNull(phone.push(AppState(players = mutableListOf(Player("p1", "Aki")))))
        assertEquals("Aki", tablet.push(AppState())!!.players.single().name)
        assertEquals(1L, tablet.version)
        assertNull(tablet.push(AppState())); assertEquals(2L, tablet.version)
    }

    /**
     * A request by profile code shows as outgoing to A and incoming, with a request id, to B.
     * Accepting adds the friendship in both directions, and removing it clears both sides.
     */
    @Test fun friendsRequestByCodeAcceptListAndRemove() = runBlocking {
        val a = client(); val ua = a.authAnonymous().userId
        val b = client(); val ub = b.authAnonymous().userId
        b.updateProfile("Ben", "🐻")
        assertEquals(Friend(ub, "Ben", "🐻", "outgoing"), a.requestFriend(b.myProfile().code))
        val incoming = b.friends().single()
        assertEquals(ua to "incoming", incoming.userId to incoming.status); assertTrue(incoming.requestId.isNotEmpty())
        assertEquals("friend", b.acceptFriend(ua).status)
        assertEquals(listOf(ub to "friend"), a.friends().map { it.userId to it.status })
        a.removeFriend(ub)
        assertTrue(b.friends().isEmpty())
        assertEquals(404, status { a.requestFriend("NOCODE99") })
    }

    /**
     * Creating a crew claims the mePid slot for the creator, and joining by code makes B the
     * second member. p1 is already claimed by A, so B's claim of it conflicts. Billing answers
     * unpaid, so the plan call gives 402 and no entitlement is granted.
     */
    @Test fun crewsCreateJoinClaimAndThePlanIsUnpaid() = runBlocking {
        val a = client(); val ua = a.authAnonymous().userId
        val b = client(); val ub = b.authAnonymous().userId
        val crew = a.createCrew(CrewCreate("Birch", listOf(CrewMember("p1", "Aki"), CrewMember("p2", "Ben")), mePid = "p1"))
        assertEquals(ua, crew.roster[0].userId)
        assertEquals(2, b.joinCrew(crew.code).members)
        assertEquals(ub, b.claimCrew(crew.id, "p2").roster[1].userId)
        assertEquals(409, status { b.claimCrew(crew.id, "p1") })   // claimed by A
        assertEquals(listOf(ua, ub), a.myCrews().single().roster.map { it.userId })
        assertEquals(402, status { a.crewPlan(crew.id, CrewPlanReq("s", "google", "purchase", "crew_s")) })
        assertFalse(a.myCrews().crewPro()); assertFalse(a.getEntitlement())
    }
}
