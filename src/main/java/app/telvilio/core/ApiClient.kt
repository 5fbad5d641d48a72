/*
 * Wraps a Ktor HTTP client that calls a JSON server API and keeps the session's tokens in the
 * supplied TokenStore. Most requests pass through authed, which reads the current access token,
 * sends it as a Bearer header and, on a 401, calls refresh once and repeats the request. Login and
 * refresh calls use postRaw instead, so they never retry themselves, and each successful login or
 * refresh saves the returned Tokens. Failures surface as ApiException carrying the HTTP status and
 * the server's ApiError when it can be parsed. A realtime WebSocket is opened on the same base
 * URL, with http and https mapped to ws and wss.
 */
package app.telvilio.core

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.content.NullBody
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import io.ktor.websocket.Frame
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.encodeToString

/**
 * Talks the TELVILIO server API over Ktor. Owns the auth lifecycle: every login
 * persists tokens, and any 401 transparently refreshes once and retries.
 */
class ApiClient(
    baseUrl: String,
    private val tokens: TokenStore,
    engine: HttpClientEngine,
) {
    private val base = baseUrl.trimEnd('/')

    /**
     * The whole client shares one HttpClient, with kotlinx JSON for request and response bodies
     * and the WebSocket plugin for openWs.
     */
    private val http = HttpClient(engine) {
        install(ContentNegotiation) { json(AppJson.json) }
        install(WebSockets)
        // Non-2xx responses come back as ordinary responses instead of exceptions, which lets
        // authed see a 401 and lets each method pick its own status handling.
        expectSuccess = false
    }

    // --- auth ---------------------------------------------------------------

    suspend fun authAnonymous(): Tokens {
        // With auth = false no Authorization header is sent. The call still goes through authed,
        // so a 401 with a stored refresh token triggers one refresh and a repeat, also without a
        // header.
        val r = post("/auth/anonymous", body = null, auth = false)
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
        val t: Tokens = r.body()
        tokens.save(t)
        return t
    }

    suspend fun authApple(idToken: String, link: Boolean = true): Tokens =
        providerLogin("/auth/apple", idToken, link)

    suspend fun authGoogle(idToken: String, link: Boolean = true): Tokens =
        providerLogin("/auth/google", idToken, link)

    private suspend fun providerLogin(path: String, idToken: String, link: Boolean): Tokens {
        // When linking, rotate the current session first; a 401 from that is tolerated.
        if (link && tokens.load()?.refreshToken != null) {
            // A 401 from refresh has already cleared the stored tokens, so the load below returns
            // null and the login is sent without a bearer. Any other failure is rethrown and
            // aborts the login.
            runCatching { refresh() }.onFailure { if ((it as? ApiException)?.status != 401) throw it }
        }
        // The access token is read after the refresh so the rotated token is the one sent. postRaw
        // bypasses authed, so a 401 here is thrown at once.
        val r = postRaw(
            path, ProviderLogin(idToken),
            bearer = if (link) tokens.load()?.accessToken else null,
        )
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
        val t: Tokens = r.body()
        tokens.save(t)
        return t
    }

    suspend fun refresh(): Tokens {
        val rt = tokens.load()?.refreshToken ?: throw ApiException(401, ApiError("no_refresh"))
        // Sent through postRaw with no bearer, so refresh never goes through authed and cannot
        // call itself again.
        val r = postRaw("/auth/refresh", RefreshReq(rt), bearer = null)
        if (r.status == HttpStatusCode.Unauthorized) {
            // Only a 401 clears the session. Other failures, such as a 500, leave the stored
            // tokens as they were before throwing.
            tokens.save(null)
            throw ApiException(401, r.errorBody())
        }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
        val t: Tokens = r.body()
        tokens.save(t)
        return t
    }

    // --- sync ---------------------------------------------------------------

    suspend fun getSync(): SyncState {
        return get("/sync").decode()
    }

    /** Push a snapshot. HTTP 409 yields [PushResult.Conflict] with the server state. */
    suspend fun putSync(baseVersion: Long, state: AppState): PushResult {
        val r = authed { t ->
            http.put("$base/sync") {
                contentType(ContentType.Application.Json)
                t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                setBody(SyncPut(baseVersion, state))
            }
        }
        // Only 200 and 409 are accepted. Any other status, including other 2xx codes, throws. A
        // 409 body is parsed as the server's current SyncState and returned for the caller to
        // merge.
        return when (r.status) {
            HttpStatusCode.OK -> PushResult.Ok(r.decode<SyncState>().version)
            HttpStatusCode.Conflict -> PushResult.Conflict(r.body<SyncState>())
            else -> throw ApiException(r.status.value, r.errorBody())
        }
    }

    // --- entitlement (PRO) --------------------------------------------------

    suspend fun iapApple(receipt: String, productId: String? = null): Entitlement =
        post("/iap/apple", IapReq(receipt, productId)).decode()

    suspend fun iapGoogle(token: String, productId: String? = null): Entitlement =
        post("/iap/google", IapReq(token, productId)).decode()

    /**
     * Decodes the full Entitlement but returns only its pro flag.
     */
    suspend fun getEntitlement(): Boolean =
        get("/entitlement").decode<Entitlement>().pro

    // --- crews --------------------------------------------------------------

    suspend fun createCrew(req: CrewCreate): Crew =
        post("/crews", req).decode()

    suspend fun myCrews(): List<Crew> =
        get("/crews").decode()

    suspend fun crewPlan(crewId: String, req: CrewPlanReq): Crew =
        post("/crews/$crewId/plan", req).decode()

    suspend fun joinCrew(code: String): Crew =
        post("/crews/join", CrewJoin(code)).decode()

    /** Looks a crew up by its invite code without joining it. */
    suspend fun findCrew(code: String): Crew =
        get("/crews/code/$code").decode()

    suspend fun claimCrew(crewId: String, pid: String): Crew =
        post("/crews/$crewId/claim", CrewClaim(pid)).decode()

    /**
     * Uses PUT, which the private helpers do not cover, so it builds the request itself inside
     * authed. decode turns a non-2xx reply into ApiException.
     */
    suspend fun updateRoster(crewId: String, roster: List<CrewMember>): Crew {
        val r = authed { t ->
            http.put("$base/crews/$crewId/roster") {
                contentType(ContentType.Application.Json)
                t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                setBody(CrewRoster(roster))
            }
        }
        return r.decode()
    }

    /** Our own account id, if logged in. */
    fun userId(): String? = tokens.load()?.userId

    // --- profile, friends, push, account ------------------------------------

    suspend fun myProfile(): Profile = get("/me/profile").decode()

    suspend fun updateProfile(name: String, av: String?): Profile {
        val r = authed { t ->
            http.put("$base/me/profile") {
                contentType(ContentType.Application.Json)
                t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                // The avatar value is passed through sharedAv before it is put in the request
                // body.
                setBody(ProfileUpdate(name, sharedAv(av)))
            }
        }
        return r.decode()
    }

    suspend fun friends(): List<Friend> = get("/friends").decode()

    suspend fun requestFriend(code: String): Friend = post("/friends/request", FriendRequest(code)).decode()

    /**
     * A null body means no payload is set, but the JSON content type header is still sent.
     */
    suspend fun acceptFriend(userId: String): Friend = post("/friends/$userId/accept", null).decode()

    suspend fun removeFriend(userId: String) {
        // Any 2xx counts as success, and the response body is ignored.
        val r = authed { t -> http.delete("$base/friends/$userId") { t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") } } }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
    }

    /** Blocks the sender of an incoming request. */
    suspend fun blockRequest(requestId: String) = friendOp("/friends/requests/$requestId/block")

    /** Lowers, raises or resets the block rate of a friend. */
    suspend fun lowerTrust(userId: String) = friendOp("/friends/$userId/trust/lower")
    suspend fun raiseTrust(userId: String) = friendOp("/friends/$userId/trust/raise")
    suspend fun clearTrust(userId: String) = friendOp("/friends/$userId/trust/clear")

    /**
     * Shared by the block and trust calls: a bodiless authed POST whose response body is discarded
     * once the status is a success.
     */
    private suspend fun friendOp(path: String) {
        val r = post(path, null)
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
    }

    suspend fun registerPush(token: String, platform: String, lang: String) {
        val r = authed { t ->
            http.put("$base/me/push") {
                contentType(ContentType.Application.Json)
                t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                setBody(PushRegister(token, platform, lang))
            }
        }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
    }

    /**
     * A DELETE that carries a JSON body naming the token to remove.
     */
    suspend fun unregisterPush(token: String) {
        val r = authed { t ->
            http.delete("$base/me/push") {
                contentType(ContentType.Application.Json)
                t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                setBody(PushUnregister(token))
            }
        }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
    }

    /** Deletes the whole account; clears the local session on success. */
    suspend fun deleteAccount() {
        // The stored tokens are cleared only after a successful reply. On failure the exception is
        // thrown first and the session stays.
        val r = authed { t -> http.delete("$base/me") { t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") } } }
        if (!r.status.isSuccess()) throw ApiException(r.status.value, r.errorBody())
        tokens.save(null)
    }

    // --- live games ---------------------------------------------------------

    suspend fun createLive(req: LiveCreate): LiveGame = post("/live", req).decode()

    /**
     * The query string is part of the path and is appended unchanged to base.
     */
    suspend fun activeLive(): List<LiveGame> = get("/live/active?recent=1").decode()

    suspend fun getLive(id: String): LiveGame = get("/live/$id").decode()

    suspend fun joinLive(id: String, token: String, watch: Boolean = false): LiveGame =
        post("/live/$id/join", LiveJoin(token, watch)).decode()

    /** Sends the consent decision for a live game. */
    suspend fun liveConsent(id: String, accept: Boolean): LiveGame =
        post("/live/$id/consent", LiveConsent(accept)).decode()

    /** Pushes an op; a 409 also carries a [LiveOpResult]. */
    suspend fun addOp(id: String, op: LiveOpReq): LiveOpResult {
        val r = post("/live/$id/ops", op)
        return when (r.status) {
            // A 409 body decodes into the same LiveOpResult as a 200, so the caller tells them
            // apart by the result's contents, not by an exception.
            HttpStatusCode.OK, HttpStatusCode.Conflict -> r.body()
            else -> throw ApiException(r.status.value, r.errorBody())
        }
    }

    /** Shareable join link for a live game. */
    fun liveJoinUrl(id: String, token: String): String = "$base/l/$id?t=$token"

    /** Opens the realtime WebSocket; [block] gets the incoming frames and a sender for [WsMsg]. */
    suspend fun openWs(block: suspend (ReceiveChannel<Frame>, suspend (WsMsg) -> Unit) -> Unit) {
        // Read once before connecting. The handshake does not use authed, so a rejected token is
        // neither refreshed nor retried.
        val bearer = tokens.load()?.accessToken
        val url = base.replaceFirst("https://", "wss://").replaceFirst("http://", "ws://") + "/ws"
        http.webSocket(url, { bearer?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") } }) {
            // Each WsMsg is encoded with the shared JSON config and sent as a text frame. The
            // socket stays open until block returns.
            block(incoming) { msg -> send(Frame.Text(AppJson.json.encodeToString(msg))) }
        }
    }

    fun close() = http.close()

    // --- plumbing -----------------------------------------------------------

    /**
     * Runs an authed request with one automatic refresh-and-retry on 401.
     */
    private suspend fun authed(block: suspend (String?) -> HttpResponse): HttpResponse {
        // Example trace: the first call gets a 401, a refresh token exists, and refresh succeeds.
        // The block then runs again with the new token, and that second response is returned
        // whatever its status.
        val first = block(tokens.load()?.accessToken)
        if (first.status != HttpStatusCode.Unauthorized) return first
        // Without a refresh token the 401 response is returned as is, and callers turn it into
        // ApiException.
        if (tokens.load()?.refreshToken == null) return first
        try {
            refresh()
        } catch (_: Exception) {
            // Any refresh failure returns the original 401 response. A refresh that itself got a
            // 401 has already cleared the stored tokens.
            return first
        }
        return block(tokens.load()?.accessToken)
    }

    private suspend fun get(path: String) =
        authed { t -> http.get("$base$path") { t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") } } }

    private suspend fun post(path: String, body: Any?, auth: Boolean = true) =
        authed { t ->
            http.post("$base$path") {
                contentType(ContentType.Application.Json)
                // When auth is false the token supplied by authed is ignored.
                if (auth) t?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
                if (body != null) setBody(body)
            }
        }

    private suspend fun postRaw(path: String, body: Any?, bearer: String?) =
        http.post("$base$path") {
            contentType(ContentType.Application.Json)
            bearer?.let { headers.append(HttpHeaders.Authorization, "Bearer $it") }
            // Unlike post, a null body is sent as an explicit NullBody.
            setBody(body ?: NullBody)
        }

    /**
     * Turns a non-2xx status into ApiException. Otherwise it deserializes the body as T.
     */
    private suspend inline fun <reified T> HttpResponse.decode(): T {
        if (!status.isSuccess()) throw ApiException(status.value, errorBody())
        return body()
    }

    private suspend inline fun <reified T> HttpResponse.okBody(): T {
        if (!status.isSuccess()) throw ApiException(status.value, errorBody())
        return body()
    }

    /**
     * Returns null when the error body is not valid ApiError JSON, such as an empty or HTML reply,
     * so the failure is still reported by its status.
     */
    private suspend fun HttpResponse.errorBody(): ApiError? =
        try {
            body<ApiError>()
        } catch (_: Exception) {
            null
        }
}
