// Stand-in for the app's sync server (ApiClient's https://sync.example), which can't be had here.
// A small working replacement for tests and local runs: ktor CIO on 127.0.0.1, every account,
// session, snapshot, friendship, crew and live game held in memory, nothing persisted.
// Billing answers unpaid, always: no purchase is verified (402, entitlement pro = false).
// Start: mvn -B -q test-compile exec:java@stub-server -Dstub.port=8787
package app.telvilio.stub

import app.telvilio.core.*
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.HttpStatusCode.Companion.Conflict
import io.ktor.http.HttpStatusCode.Companion.Forbidden
import io.ktor.http.HttpStatusCode.Companion.NoContent
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.http.HttpStatusCode.Companion.OK
import io.ktor.http.HttpStatusCode.Companion.PaymentRequired
import io.ktor.http.HttpStatusCode.Companion.Unauthorized
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.createRouteScopedPlugin
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import java.security.SecureRandom
import java.time.Instant
import java.util.UUID

class SyncServer {
    private class User(val code: String, var name: String = "", var av: String? = null)
    private class CrewRec(val id: String, val name: String, val code: String, var roster: List<CrewMember>, val members: MutableSet<String>)
    private class LiveRec(var game: LiveGame, val members: MutableSet<String>, val watchers: MutableSet<String> = HashSet())

    private val lock = Any()
    private val users = HashMap<String, User>()
    private val access = HashMap<String, String>()                 // access token -> uid
    private val refresh = HashMap<String, Pair<String, String>>()  // refresh token -> (uid, its access token)
    private val logins = HashMap<String, String>()                 // "provider:subject" -> uid
    private val syncs = HashMap<String, SyncState>()
    private val requests = HashMap<String, Pair<String, String>>() // request id -> (from, to)
    private val friends = HashSet<Pair<String, String>>()          // both directions
    private val blocks = HashSet<Pair<String, String>>()           // (blocker, blocked)
    private val trust = HashMap<Pair<String, String>, Int>()
    private val push = HashMap<String, MutableSet<String>>()
    private val crews = HashMap<String, CrewRec>()
    private val lives = HashMap<String, LiveRec>()
    private val sockets = HashMap<String, MutableSet<WebSocketSession>>()
    private val rnd = SecureRandom()

    private fun newId() = UUID.randomUUID().toString()
    private fun newCode(taken: (String) -> Boolean): String {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        while (true) (1..8).map { abc[rnd.nextInt(abc.length)] }.joinToString("").let { if (!taken(it)) return it }
    }
    private fun newUser(): String = newId().also { users[it] = User(newCode { c -> users.values.any { u -> u.code == c } }) }
    private fun issue(uid: String): Tokens = Tokens(newId(), newId(), uid).also { access[it.accessToken] = uid; refresh[it.refreshToken] = uid to it.accessToken }
    private fun uidOf(call: ApplicationCall): String? =
        call.request.headers["Authorization"]?.removePrefix("Bearer ")?.let { synchronized(lock) { access[it] } }

    private fun profile(uid: String) = users.getValue(uid).let { Profile(uid, it.name, it.av, it.code) }
    private fun friend(uid: String, status: String, requestId: String = "") =
        users.getValue(uid).let { Friend(uid, it.name, it.av, status, requestId) }
    private fun syncOf(uid: String) = syncs[uid] ?: SyncState(0, "", null)
    private fun crewOf(c: CrewRec) = Crew(c.id, c.name, c.code, c.roster, null, c.members.size)
    private fun crewFor(me: String, id: String?) = crews[id]?.takeIf { me in it.members }
    private fun liveFor(me: String, id: String?) = lives[id]?.takeIf { me in it.members || me in it.watchers }
    private fun view(r: LiveRec, me: String) = r.game.copy(watching = me !in r.members && me in r.watchers)

    private suspend fun sendTo(uids: Collection<String>, msg: WsMsg) {
        val text = AppJson.json.encodeToString(WsMsg.serializer(), msg)
        synchronized(lock) { uids.flatMap { sockets[it].orEmpty() } }.forEach { runCatching { it.send(Frame.Text(text)) } }
    }
    private suspend fun RoutingContext.fail(code: HttpStatusCode, error: String) = call.respond(code, ApiError(error))

    /** A route that needs a known bearer; [h] gets the caller's uid. */
    private fun Route.authed(method: HttpMethod, path: String, h: suspend RoutingContext.(String) -> Unit) =
        route(path, method) { handle { uidOf(call)?.let { h(it) } ?: fail(Unauthorized, "unauthorized") } }

    private fun Route.routes() {
        val get = HttpMethod.Get; val put = HttpMethod.Put; val postM = HttpMethod.Post; val del = HttpMethod.Delete
        // --- auth ---
        post("/auth/anonymous") { call.respond(synchronized(lock) { issue(newUser()) }) }
        post("/auth/refresh") {
            val rt = call.receive<RefreshReq>().refreshToken
            synchronized(lock) { refresh.remove(rt)?.let { (uid, at) -> access.remove(at); issue(uid) } }
                ?.let { call.respond(it) } ?: fail(Unauthorized, "bad_refresh")
        }
        for (p in listOf("google", "apple")) post("/auth/$p") {
            val sub = "$p:" + call.receive<ProviderLogin>().idToken
            val cur = uidOf(call)
            // One account per subject; a first login with a bearer links the subject to that account.
            call.respond(synchronized(lock) { issue(logins.getOrPut(sub) { cur ?: newUser() }) })
        }
        // --- sync ---
        authed(get, "/sync") { me -> call.respond(synchronized(lock) { syncOf(me) }) }
        authed(put, "/sync") { me ->
            val put = call.receive<SyncPut>()
            val (code, s) = synchronized(lock) {
                val cur = syncOf(me)
                if (put.baseVersion != cur.version) Conflict to cur
                else OK to SyncState(cur.version + 1, Instant.now().toString(), put.state).also { syncs[me] = it }
            }
            call.respond(code, s)
        }
        // --- billing: unpaid, always ---
        authed(get, "/entitlement") { call.respond(Entitlement(false)) }
        for (p in listOf("google", "apple")) authed(postM, "/iap/$p") { call.receive<IapReq>(); fail(PaymentRequired, "unpaid") }
        // --- profile, push, account ---
        authed(get, "/me/profile") { me -> call.respond(synchronized(lock) { profile(me) }) }
        authed(put, "/me/profile") { me ->
            val u = call.receive<ProfileUpdate>()
            call.respond(synchronized(lock) { users.getValue(me).apply { name = u.name; av = u.av }; profile(me) })
        }
        authed(put, "/me/push") { me -> val t = call.receive<PushRegister>().token; synchronized(lock) { push.getOrPut(me) { HashSet() } += t }; call.respond(NoContent) }
        authed(del, "/me/push") { me -> val t = call.receive<PushUnregister>().token; synchronized(lock) { push[me]?.remove(t) }; call.respond(NoContent) }
        authed(del, "/me") { me ->
            synchronized(lock) {
                fun Pair<String, String>.has() = first == me || second == me
                users.remove(me); syncs.remove(me); push.remove(me)
                access.values.removeAll { it == me }; refresh.values.removeAll { it.first == me }; logins.values.removeAll { it == me }
                friends.removeAll { it.has() }; requests.values.removeAll { it.has() }; blocks.removeAll { it.has() }; trust.keys.removeAll { it.has() }
                crews.values.forEach { c -> c.members -= me; c.roster = c.roster.map { if (it.userId == me) it.copy(userId = null) else it } }
            }
            call.respond(NoContent)
        }
        // --- friends ---
        authed(get, "/friends") { me ->
            call.respond(synchronized(lock) {
                friends.filter { it.first == me }.map { friend(it.second, "friend") } +
                    requests.filter { it.value.second == me }.map { (id, r) -> friend(r.first, "incoming", id) } +
                    requests.values.filter { it.first == me }.map { friend(it.second, "outgoing") }
            })
        }
        authed(postM, "/friends/request") { me ->
            val code = call.receive<FriendRequest>().code.uppercase()
            synchronized(lock) {
                val o = users.entries.firstOrNull { it.value.code == code }?.key?.takeIf { it != me && (it to me) !in blocks }
                    ?: return@synchronized null
                val back = requests.entries.firstOrNull { it.value == o to me }
                when {
                    (me to o) in friends -> friend(o, "friend")
                    // A request crossing theirs makes both friends at once.
                    back != null -> { requests.remove(back.key); friends += me to o; friends += o to me; friend(o, "friend") }
                    else -> { if ((me to o) !in requests.values) requests[newId()] = me to o; friend(o, "outgoing") }
                }
            }?.let { call.respond(it) } ?: fail(NotFound, "unknown_code")
        }
        authed(postM, "/friends/{uid}/accept") { me ->
            val o = call.parameters["uid"]!!
            synchronized(lock) {
                requests.entries.firstOrNull { it.value == o to me }
                    ?.let { requests.remove(it.key); friends += me to o; friends += o to me; friend(o, "friend") }
            }?.let { call.respond(it) } ?: fail(NotFound, "no_request")
        }
        authed(del, "/friends/{uid}") { me ->
            val o = call.parameters["uid"]!!
            synchronized(lock) {
                friends -= me to o; friends -= o to me; trust -= me to o
                requests.values.removeAll { it == me to o || it == o to me }
            }
            call.respond(NoContent)
        }
        authed(postM, "/friends/requests/{id}/block") { me ->
            val id = call.parameters["id"]!!
            val ok = synchronized(lock) { requests[id]?.takeIf { it.second == me }?.also { requests.remove(id); blocks += me to it.first } != null }
            if (ok) call.respond(NoContent) else fail(NotFound, "no_request")
        }
        for ((op, step) in listOf("lower" to -1, "raise" to 1, "clear" to 0)) authed(postM, "/friends/{uid}/trust/$op") { me ->
            val k = me to call.parameters["uid"]!!
            val ok = synchronized(lock) { (k in friends).also { if (it) { if (step == 0) trust -= k else trust[k] = (trust[k] ?: 0) + step } } }
            if (ok) call.respond(NoContent) else fail(NotFound, "not_friend")
        }
        // --- crews ---
        authed(postM, "/crews") { me ->
            val c = call.receive<CrewCreate>()
            call.respond(synchronized(lock) {
                val roster = c.roster.map { it.copy(userId = if (it.pid == c.mePid) me else null) }
                val rec = CrewRec(newId(), c.name, newCode { k -> crews.values.any { it.code == k } }, roster, mutableSetOf(me))
                crews[rec.id] = rec; crewOf(rec)
            })
        }
        authed(get, "/crews") { me -> call.respond(synchronized(lock) { crews.values.filter { me in it.members }.map(::crewOf) }) }
        authed(postM, "/crews/join") { me ->
            val code = call.receive<CrewJoin>().code.uppercase()
            synchronized(lock) { crews.values.firstOrNull { it.code == code }?.let { it.members += me; crewOf(it) } }
                ?.let { call.respond(it) } ?: fail(NotFound, "unknown_code")
        }
        authed(get, "/crews/code/{code}") { _ ->
            val code = call.parameters["code"]!!.uppercase()
            synchronized(lock) { crews.values.firstOrNull { it.code == code }?.let(::crewOf) }?.let { call.respond(it) } ?: fail(NotFound, "unknown_code")
        }
        authed(postM, "/crews/{id}/claim") { me ->
            val pid = call.receive<CrewClaim>().pid
            val (code, crew) = synchronized(lock) {
                val c = crewFor(me, call.parameters["id"]) ?: return@synchronized NotFound to null
                val m = c.roster.firstOrNull { it.pid == pid } ?: return@synchronized NotFound to null
                if (m.userId != null && m.userId != me) return@synchronized Conflict to null
                // One member per account: an earlier claim of mine in this crew is released.
                c.roster = c.roster.map { when { it.pid == pid -> it.copy(userId = me); it.userId == me -> it.copy(userId = null); else -> it } }
                OK to crewOf(c)
            }
            if (crew != null) call.respond(crew) else fail(code, if (code == Conflict) "claimed" else "not_found")
        }
        authed(put, "/crews/{id}/roster") { me ->
            val roster = call.receive<CrewRoster>().roster
            synchronized(lock) {
                crewFor(me, call.parameters["id"])?.let { c ->
                    // Claims stay the server's: a claimed pid keeps its account, a new one has none.
                    c.roster = roster.map { m -> m.copy(userId = c.roster.firstOrNull { it.pid == m.pid }?.userId) }; crewOf(c)
                }
            }?.let { call.respond(it) } ?: fail(NotFound, "not_found")
        }
        authed(postM, "/crews/{id}/plan") { me ->
            call.receive<CrewPlanReq>()
            if (synchronized(lock) { crewFor(me, call.parameters["id"]) } == null) fail(NotFound, "not_found") else fail(PaymentRequired, "unpaid")
        }
        // --- live games ---
        authed(postM, "/live") { me ->
            val c = call.receive<LiveCreate>()
            val (lg, linked) = synchronized(lock) {
                lives[c.id]?.let { return@synchronized (if (me in it.members) view(it, me) else null) to emptySet() }
                val linked = c.players.mapNotNull { it.uid }.filter { it != me }.toSet()
                val g = LiveGame(c.id, c.crewId, me, c.date, c.kind, c.place, c.rules, c.exhib, c.teams, c.players, c.ops,
                    joinToken = newId(), consent = c.players.filter { it.uid != null && it.uid != me }.associate { it.id to "pending" },
                    practice = c.practice)
                val rec = LiveRec(g.copy(status = g.computedStatus()), (linked + me).toMutableSet())
                lives[c.id] = rec
                rec.game to linked
            }
            if (lg == null) return@authed fail(Conflict, "id_taken")
            sendTo(linked, WsMsg("game", game = lg))
            call.respond(lg)
        }
        authed(get, "/live/active") { me ->
            val recent = call.request.queryParameters["recent"] == "1"
            call.respond(synchronized(lock) { lives.values.filter { (me in it.members || me in it.watchers) && (recent || it.game.status == "live") }.map { view(it, me) } })
        }
        authed(get, "/live/{id}") { me ->
            synchronized(lock) { liveFor(me, call.parameters["id"])?.let { view(it, me) } }?.let { call.respond(it) } ?: fail(NotFound, "not_found")
        }
        authed(postM, "/live/{id}/join") { me ->
            val j = call.receive<LiveJoin>()
            val (code, lg) = synchronized(lock) {
                val r = lives[call.parameters["id"]] ?: return@synchronized NotFound to null
                if (j.token != r.game.joinToken) return@synchronized Forbidden to null
                if (j.watch) { if (me !in r.members) r.watchers += me } else { r.members += me; r.watchers -= me }
                OK to view(r, me)
            }
            if (lg != null) call.respond(lg) else fail(code, if (code == Forbidden) "bad_token" else "not_found")
        }
        authed(postM, "/live/{id}/consent") { me ->
            val accept = call.receive<LiveConsent>().accept
            val (lg, others) = synchronized(lock) {
                val r = liveFor(me, call.parameters["id"]) ?: return@synchronized null to emptySet()
                val pid = r.game.myPendingPid(me) ?: return@synchronized null to emptySet()
                r.game = r.game.copy(consent = r.game.consent + (pid to if (accept) "accepted" else "declined"))
                view(r, me) to r.members - me
            }
            if (lg == null) return@authed fail(NotFound, "no_pending_consent")
            sendTo(others, WsMsg("game", game = lg.copy(watching = false)))
            call.respond(lg)
        }
        authed(postM, "/live/{id}/ops") { me ->
            val req = call.receive<LiveOpReq>()
            val id = call.parameters["id"]!!
            val op = req.toOp(me)
            val (code, res, others) = synchronized(lock) {
                val r = liveFor(me, id) ?: return@synchronized Triple(NotFound, null, emptySet())
                if (me !in r.members) return@synchronized Triple(Forbidden, null, emptySet())
                val g = r.game
                if (g.ops.any { it.seq == req.seq }) return@synchronized Triple(Conflict, LiveOpResult(false, g.ops, g.status), emptySet())
                // The engine decides the status ("done", "abandoned") from the replayed log.
                r.game = g.copy(ops = (g.ops + op).sortedBy { it.seq }).let { it.copy(status = it.computedStatus()) }
                Triple(OK, LiveOpResult(true, r.game.ops, r.game.status), (r.members + r.watchers) - me)
            }
            if (res == null) return@authed fail(code, if (code == Forbidden) "watching" else "not_found")
            if (code == OK) sendTo(others, WsMsg("ops", id, ops = listOf(op), status = res.status))
            call.respond(code, res)
        }
        route("/ws") {
            install(createRouteScopedPlugin("Bearer") { onCall { if (uidOf(it) == null) it.respond(Unauthorized, ApiError("unauthorized")) } })
            webSocket {
                val me = uidOf(call) ?: return@webSocket
                synchronized(lock) { sockets.getOrPut(me) { HashSet() } += this }
                try {
                    for (f in incoming) {
                        val m = (f as? Frame.Text)?.let { runCatching { AppJson.json.decodeFromString(WsMsg.serializer(), it.readText()) }.getOrNull() } ?: continue
                        val answer = when (m.type) {
                            "ping" -> WsMsg("pong")
                            "sub" -> synchronized(lock) { liveFor(me, m.liveId)?.game }
                                ?.let { g -> WsMsg("ops", g.id, ops = g.ops.filter { it.seq > (m.since ?: 0) }, status = g.status) }
                            else -> null
                        } ?: continue
                        send(Frame.Text(AppJson.json.encodeToString(WsMsg.serializer(), answer)))
                    }
                } finally {
                    synchronized(lock) { sockets[me]?.remove(this) }
                }
            }
        }
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free one (read it from resolvedConnectors). */
    fun start(port: Int, wait: Boolean = false) = embeddedServer(CIO, port = port, host = "127.0.0.1") {
        install(ContentNegotiation) { json(AppJson.json) }
        install(WebSockets)
        routing { routes() }
    }.start(wait)
}

fun main() {
    SyncServer().start(System.getProperty("stub.port", "8787").toInt(), wait = true)
}
