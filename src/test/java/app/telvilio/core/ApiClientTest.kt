/*
 * Tests how ApiClient handles HTTP errors, using ktor's MockEngine in place of the server. Each
 * request is first logged in seen and then answered by the handler that the test passes to api().
 * The cases cover three paths: a 401 that is refreshed once and then retried with the new tokens;
 * a refused refresh that clears the stored tokens and rethrows the first 401; and a 409 on a live
 * op that comes back as a result carrying the server's ops, while a 500 throws ApiException.
 */
package app.telvilio.core

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.MockRequestHandler
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Marks each mocked reply as JSON.
 */
val JSON_HEADERS = headersOf(HttpHeaders.ContentType, "application/json")

/** ApiClient against ktor's MockEngine; [seen] logs "METHOD path bearer" per request. */
class ApiClientTest {
    private val seen = mutableListOf<String>()
    // The tokens start as access "old", refresh "r1" and user "u1". Tests call load() afterwards
    // to see what the client stored.
    private val tokens = InMemoryTokenStore(Tokens("old", "r1", "u1"))
    // The request is logged before the handler runs, so seen keeps the order of every call,
    // refreshes included. When there is no Authorization header the entry ends in "null".
    private fun api(handler: MockRequestHandler) = ApiClient("https://api.example/", tokens, MockEngine { req ->
        seen += "${req.method.value} ${req.url.encodedPath} ${req.headers[HttpHeaders.Authorization]}"; handler(req)
    })
    private val expired = """{"error":"expired"}"""

    @Test fun a401IsRefreshedOnceAndRetried() = runBlocking {
        val api = api { req ->
            when {
                // Refresh succeeds only when the body carries the stored refresh token "r1". Any
                // other request that lacks "Bearer new" gets a 401.
                req.url.encodedPath == "/auth/refresh" && req.body.toByteArray().decodeToString().contains("\"r1\"") ->
                    respond("""{"accessToken":"new","refreshToken":"r2","userId":"u1"}""", HttpStatusCode.OK, JSON_HEADERS)
                req.headers[HttpHeaders.Authorization] == "Bearer new" -> respond("""{"pro":true}""", HttpStatusCode.OK, JSON_HEADERS)
                else -> respond(expired, HttpStatusCode.Unauthorized, JSON_HEADERS)
            }
        }
        assertTrue(api.getEntitlement())
        assertEquals(Tokens("new", "r2", "u1"), tokens.load())
        assertEquals(listOf("GET /entitlement Bearer old", "POST /auth/refresh null", "GET /entitlement Bearer new"), seen)
    }

    @Test fun aRejectedRefreshSignsOutAndReportsTheOriginal401() {
        val api = api { req ->
            respond(if (req.url.encodedPath == "/auth/refresh") """{"error":"bad_refresh"}""" else expired, HttpStatusCode.Unauthorized, JSON_HEADERS)
        }
        // The refresh also fails with a 401, yet the exception reports the first call's "expired"
        // and not "bad_refresh".
        val e = assertThrows(ApiException::class.java) { runBlocking { api.friends() } }
        assertEquals(401, e.status); assertEquals("expired", e.error?.error)
        assertNull(tokens.load())
        // Signed out: the next 401 is not refreshed again.
        seen.clear()
        assertThrows(ApiException::class.java) { runBlocking { api.friends() } }
        // With no tokens stored, the request goes out without a bearer and no refresh call follows
        // it.
        assertEquals(listOf("GET /friends null"), seen)
    }

    @Test fun aLiveOpConflictCarriesTheServerOpsAndOtherErrorsThrow() = runBlocking {
        var status = HttpStatusCode.Conflict
        // The handler reads status on each call, so changing the var switches the reply for the
        // next request.
        val api = api { respond("""{"ok":false,"ops":[{"seq":3,"type":"throw","opId":"x","by":"u2"}]}""", status, JSON_HEADERS) }
        val r = api.addOp("L1", LiveOpReq(3, "throw", "y", pts = 5))
        assertFalse(r.ok); assertEquals("u2", r.ops.single().by)
        status = HttpStatusCode.InternalServerError
        val e = runCatching { api.addOp("L1", LiveOpReq(3, "throw", "y")) }.exceptionOrNull() as ApiException
        assertEquals(500, e.status)
    }
}
