/*
 * Checks SyncManager's version handling against a MockEngine fake. A GET answers with the fake's
 * version and stored state, and a PUT is accepted only when its baseVersion equals the current
 * version, which then goes up by one. Any other PUT gets 409 along with the server's state. After
 * a pull at version 5 with nothing stored, the test jumps the version to 7 to act as another
 * device; the next push conflicts, so the manager returns the server's state and adopts 7. The
 * push after that is accepted at 8.
 */
package app.telvilio.core

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** SyncManager over ApiClient against a MockEngine server that accepts a push only on its current version. */
class SyncManagerTest {
    @Test fun aConflictingPushAdoptsTheServerStateAndVersion() = runBlocking {
        var version = 5L
        var stored: AppState? = null
        val engine = MockEngine { req ->
            fun reply(st: HttpStatusCode) = respond(AppJson.json.encodeToString(SyncState.serializer(), SyncState(version, "t", stored)), st, JSON_HEADERS)
            if (req.method == HttpMethod.Get) return@MockEngine reply(HttpStatusCode.OK)
            val put = AppJson.json.decodeFromString(SyncPut.serializer(), req.body.toByteArray().decodeToString())
            if (put.baseVersion != version) reply(HttpStatusCode.Conflict) else { version++; stored = put.state; reply(HttpStatusCode.OK) }
        }
        val sync = SyncManager(ApiClient("https://api.example", InMemoryTokenStore(Tokens("t", "r", "u")), engine))
        // Nothing is stored yet, so the pull returns null but still takes the version.
        assertNull(sync.pull()); assertEquals(5L, sync.version)
        // Another device pushes first.
        version = 7L; stored = AppState(players = mutableListOf(Player("p1", "よそ")))
        assertEquals("よそ", sync.push(AppState())!!.players.single().name)
        assertEquals(7L, sync.version)
        // A null return means the push was accepted; here the base 7 matches.
        assertNull(sync.push(AppState(players = mutableListOf(Player("p1", "よそ"), Player("p2", "ここ")))))
        assertEquals(8L, sync.version); assertEquals(2, stored!!.players.size)
    }
}
