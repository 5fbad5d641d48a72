package app.telvilio.core

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref

/** Merges two op lists, deduplicating by seq (entries from [a] win), sorted by seq. */
fun mergeOps(a: List<LiveOp>, b: List<LiveOp>): List<LiveOp> {
    val m = LinkedHashMap<Int, LiveOp>()
    // Within [a], a later entry with the same seq overwrites an earlier one.
    for (o in a) m[o.seq] = o
    for (o in b) if (!m.containsKey(o.seq)) m[o.seq] = o
    return m.values.sortedBy { it.seq }
}

/**
 * Live-game hub: holds the live games this device follows, sends the local input as ops and
 * merges the server's ops (over REST and the realtime socket) back into the host's state.
 */
class LiveHub(
    private val api: ApiClient,
    private val host: LiveHost,
    private val scope: CoroutineScope = MainScope(),
) {
    private val games = ConcurrentHashMap<String, LiveGame>()
    private var job: Job? = null

    /** True only while the realtime socket is connected. */
    var online = false
        private set
    /** Sender of the open socket, set by [StartReceiveLoop] on connect; null while offline. */
    var wsSend: (suspend (WsMsg) -> Unit)? = null
        set(v) {
            field = v
            if (online != (v != null)) { online = v != null; host.onLiveEvent(LiveEvent.Connection(online)) }
        }
    /** False from each connect until the server's first answer has triggered the catch-up. */
    var synced = false

    fun start() {
        if (job != null) return
        val backoff = Ref.LongRef().apply { element = 1_000L }
        job = scope.launch {
            while (isActive) {
                try { api.openWs(StartReceiveLoop(this@LiveHub, backoff)) }
                catch (e: CancellationException) { throw e }
                catch (_: Throwable) {}
                wsSend = null
                delay(backoff.element)
                backoff.element = (backoff.element * 2).coerceAtMost(60_000L)
            }
        }
    }

    fun stop() {
        job?.cancel(); job = null
        wsSend = null
    }

    fun onWs(text: String) {
        val m = runCatching { AppJson.json.decodeFromString(WsMsg.serializer(), text) }.getOrNull() ?: return
        when (m.type) {
            "pong" -> if (!synced) { synced = true; scope.launch { catchUp() } }
            "ops" -> {
                val cur = games[m.liveId ?: return] ?: return
                // The server's ops win over optimistic local ones with the same seq.
                follow(cur.copy(ops = mergeOps(m.ops.orEmpty(), cur.ops), status = m.status ?: cur.status))
            }
            "game" -> m.game?.let { lg ->
                val started = !games.containsKey(lg.id)
                follow(lg)
                if (started) host.onLiveEvent(LiveEvent.Started(lg.id, lg.host))
            }
        }
    }

    /** Adopts the games I'm in that went live while offline, then asks for the ops I missed. */
    private suspend fun catchUp() {
        runCatching { api.activeLive() }.getOrNull()?.forEach { lg ->
            val started = host.state().games.none { it.id == lg.id }
            follow(lg)
            if (started) host.onLiveEvent(LiveEvent.Started(lg.id, lg.host))
        }
        val send = wsSend ?: return
        for (lg in games.values) runCatching { send(WsMsg("sub", lg.id, since = lg.ops.lastSeq())) }
    }

    private fun follow(lg: LiveGame) {
        games[lg.id] = lg
        host.mutate { s -> s.adoptLive(lg, api.userId()); if (lg.status == "live") s.markLive(lg.id) }
    }

    fun share(gameId: String, crewId: String?, done: (LiveGame?) -> Unit) {
        scope.launch {
            val lg = games[gameId] ?: runCatching {
                val st = host.state()
                api.createLive(st.liveCreateOf(st.games.first { it.id == gameId }, crewId, ShareRandomId, api.userId()))
            }.getOrNull()
            if (lg != null) { games[gameId] = lg; host.mutate { it.markLive(gameId) }; subscribe(lg) }
            done(lg)
        }
    }

    fun join(gameId: String, token: String, watch: Boolean, done: (Boolean) -> Unit) {
        scope.launch {
            val lg = runCatching { api.joinLive(gameId, token, watch) }.getOrNull()
            if (lg != null) { follow(lg.copy(watching = lg.watching || watch)); subscribe(lg) }
            done(lg != null)
        }
    }

    private suspend fun subscribe(lg: LiveGame) {
        runCatching { wsSend?.invoke(WsMsg("sub", lg.id, since = lg.ops.lastSeq())) }
    }

    fun consent(gameId: String, accept: Boolean, done: (Boolean) -> Unit) {
        scope.launch {
            val lg = runCatching { api.liveConsent(gameId, accept) }.getOrNull()
            if (lg != null) follow(lg)
            done(lg != null)
        }
    }

    /** Whether my consent to a game is still asked. */
    fun consentAsk(gameId: String): Boolean {
        val lg = games[gameId] ?: return false
        return lg.myPendingPid(api.userId())?.let { lg.consentOpen(it) } ?: false
    }

    /**
     * Applies an input to a game held live and sends it as the next op. False for a game that is
     * not live here, which the caller then commits locally.
     */
    fun input(
        gameId: String, type: String, points: Int? = null, miss: Boolean = false, foul: Boolean = false,
        aim: Int? = null, thrower: String? = null, mercy: Boolean = false,
    ): Boolean {
        val cur = games[gameId] ?: return false
        var p: String? = null
        if (thrower != null) host.mutate { p = it.liveIdIn(cur, thrower, api.userId()) }
        val op = LiveOp(
            seq = cur.ops.lastSeq() + 1, type = type, opId = randomId(),
            pts = if (miss || foul) null else points, miss = miss && !foul, foul = foul,
            aim = aim, p = p, by = api.userId(), mercy = mercy,
        )
        follow(cur.copy(ops = cur.ops + op))
        scope.launch {
            val r = runCatching { api.addOp(gameId, op.toReq()) }.getOrNull() ?: return@launch
            val now = games[gameId] ?: return@launch
            if (r.ok) follow(now.copy(ops = mergeOps(r.ops, now.ops), status = r.status))
            else {
                // The seq was taken: the server's log replaces the local one.
                follow(now.copy(ops = r.ops, status = r.status))
                host.onLiveEvent(LiveEvent.Conflict(gameId))
            }
        }
        return true
    }

    fun isLive(gameId: String): Boolean = games.containsKey(gameId)

    fun activeGameIds(): List<String> = games.values.filter { it.status == "live" }.map { it.id }

    /** Re-applies every held game, after the host adopted a new state. */
    fun reapplyAll() { games.values.forEach { follow(it) } }
}
