package app.telvilio.core

import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Client telemetry: batched events → /e. Single-flight flush with exponential
 *  backoff, persisted retry queue, stable install key, app version in every event,
 *  silent-failure (never disrupts the app). */
class Telemetry @JvmOverloads constructor(baseUrl: String?, private val store: TelemetryStore, engine: HttpClientEngine, private val version: String, private val device: () -> TelDevice, private val scope: CoroutineScope = MainScope()) {
    /**
     * Trailing slashes are trimmed so "$base/e" never gets a double slash. A null or blank URL
     * leaves base null, which turns every flush and start() into a no-op.
     */
    private val base = baseUrl?.trimEnd('/')?.takeIf { it.isNotEmpty() }
    /**
     * With expectSuccess off, non-2xx replies come back as responses instead of exceptions, so the
     * status can be checked by hand.
     */
    private val http = HttpClient(engine) { expectSuccess = false }
    private val listSer = ListSerializer(TelEvent.serializer())
    val install: String = store.load(K_INSTALL) ?: (randomId() + randomId() + randomId()).also { store.save(K_INSTALL, it) }
    var route: String = "home"
    private var sessId: String = ""
    /** Current session id; a session that has been idle too long is renewed first. */
    val sessionId: String get() { touchSession(currentTimeMillis(), count = false); return sessId }
    var pro: () -> Boolean = { false }
    var user: () -> String? = { null }

    private var queue = load()
    private var busy = false
    private var job: Job? = null
    private var wait = 20_000L
    private var sessN = 0
    private var sessLast = 0L
    private var sessStart = 0L
    private var screenSince = 0L

    // Remote config from /e's reply — applied and cached for the next launch.
    /** Session Replay master switch. False default ⇒ nothing is recorded. */
    var replayEnabled: Boolean = store.load(K_REPLAY) == "1"
        private set
    private val rFrames = mutableListOf<WireFrame>()
    private val rTaps = mutableListOf<ReplayTap>()
    private var rPrev: Map<String, WireNode>? = null
    private var rPrevSize = 0 to 0
    private var rNeedFull = true
    private var rBytes = 0
    private var rSessionBytes = 0L
    private var rSeq = 0
    private var rBusy = false
    var onRemoteChange: (() -> Unit)? = null
    var onReplayChange: ((Boolean) -> Unit)? = null
    /** Remote feature flags. */
    var flags: Map<String, JsonPrimitive> = loadFlags()
        private set
    /** Remote update hint: running version below `min` → update required;
     *  only `latest` is newer → dismissible "new version available" notice,
     *  once per version. */
    var updateInfo: UpdateInfo? = loadUpdate()
        private set

    /** Created on first use. */
    val review: ReviewPolicy by lazy { ReviewPolicy(store, version) }

    private fun touchSession(now: Long, count: Boolean) {
        // 1_800_000 ms is 30 idle minutes. Renewing the session also restarts sessN and discards
        // all buffered replay state, so no frame spans two sessions.
        if (sessId.isEmpty() || now - sessLast > 1_800_000L) {
            sessId = randomId() + randomId(); sessStart = now; sessN = 0; replayReset()
        }
        sessLast = now; if (count) sessN++
    }

    // ---- Session Replay (master-switched via the remote `replay` value) ----

    /** Record one screen snapshot. The first frame of a session or chunk and any
     *  frame after a resize is `full`; otherwise a diff against the previous
     *  snapshot is sent. No-op while off. */
    fun replaySnapshot(t: Long, w: Int, h: Int, nodes: List<WireNode>) {
        if (!replayEnabled) return
        touchSession(currentTimeMillis(), count = false)
        // At most MAX_NODES (500) nodes are kept per snapshot; the rest are dropped from the end.
        val capped = nodes.take(MAX_NODES).map { n ->
            // Node text is capped at 200 chars.
            n.t?.let { if (it.length > 200) n.copy(t = it.take(200)) else n }
                ?: n
        }
        // If ids repeat, the last node with that id wins.
        val byId = capped.associateBy { it.id }
        val prev = rPrev
        val resized = rPrevSize != (w to h)
        val upd = if (prev == null) byId.values.toList() else byId.values.filter { prev[it.id] != it }
        val del = prev?.keys?.filter { it !in byId } ?: emptyList()
        // An unchanged tick records nothing, even when rNeedFull is set; the next frame that does
        // change will then be sent full.
        if (prev != null && !resized && upd.isEmpty() && del.isEmpty()) return // nothing changed this tick
        val frame: WireFrame
        // rNeedFull is set again after every flush, so each chunk opens with a full frame.
        if (rNeedFull || prev == null || resized) {
            frame = WireFrame(t = t, w = w, h = h, screen = route, full = byId.values.toList())
        } else {
            frame = WireFrame(t = t, w = w, h = h, screen = route, upd = upd.ifEmpty { null }, del = del.ifEmpty { null })
        }
        // This is a size estimate, not the encoded length: 48 per node plus 3 per text char, and
        // 12 per deleted id. For example, 10 nodes with 20-char text cost 10 × (48 + 60) = 1080.
        val cost = (frame.full ?: frame.upd ?: emptyList()).sumOf { 48 + (it.t?.length ?: 0) * 3 } + (frame.del?.size ?: 0) * 12
        // Bounded session spend: past the byte budget we stop recording.
        if (rSessionBytes + cost > REPLAY_SESSION_MAX) return
        rFrames.add(frame)
        rPrev = byId
        rPrevSize = w to h
        rNeedFull = false
        rBytes += cost
        rSessionBytes += cost
        if (rBytes >= REPLAY_CHUNK_BYTES) replayFlushSoon()
    }

    /** Record one tap. */
    fun replayTap(t: Long, x: Int, y: Int) {
        if (!replayEnabled) return
        rTaps.add(ReplayTap(t, x, y))
    }

    fun replayPendingFrames(): Int = rFrames.size

    private fun replayReset() { rFrames.clear(); rTaps.clear(); rBytes = 0; rSessionBytes = 0; rSeq = 0; rPrev = null; rNeedFull = true }

    /** Ship the buffered frames as one chunk now. Failure silently drops the chunk. */
    fun replayFlushSoon() { if (base != null) scope.launch { replayFlush() } }
    suspend fun replayFlush(): Boolean {
        base ?: return false
        // Busy or empty counts as success, since there is nothing to send.
        if (rBusy || rFrames.isEmpty()) return true
        rBusy = true
        try {
            val frames = rFrames.toList(); val taps = rTaps.toList()
            // The buffers are cleared before sending, so frames recorded during the request go
            // into the next chunk. rSeq advances even if this send fails.
            rFrames.clear(); rTaps.clear(); rBytes = 0; rNeedFull = true
            // The chunk ends at whichever is later, the last frame or the last tap.
            val chunk = ReplayChunk(sessId, ++rSeq, "app", frames.first().t, maxOf(frames.last().t, taps.lastOrNull()?.t ?: 0L), frames, taps)
            val body = AppJson.json.encodeToString(ReplayBatch.serializer(), ReplayBatch(install, chunk))
            return runCatching { http.preparePost("$base/e") { contentType(ContentType.Text.Plain); setBody(body) }.execute().status.isSuccess() }.getOrDefault(false)
        } finally { rBusy = false }
    }

    /**
     * Only a non-string primitive whose content is exactly "true" or "false" yields a value. A
     * string "true" returns null.
     */
    fun flag(key: String): Boolean? = flags[key]?.let { if (it.isString) null else it.content.toBooleanStrictOrNull() }

    /** String-valued flags, e.g. A/B variant assignments. */
    fun variant(key: String): String? = flags[key]?.let { if (it.isString) it.content else null }

    /** A mandatory update is due: our version is behind the remote `min`. */
    fun updateRequired(): Boolean = updateInfo?.min?.let { versionLess(version, it) } ?: false

    /** An optional update is due: remote `latest` is newer than ours and hasn't been
     *  announced at this version yet. Mandatory wins (no double prompt). */
    fun updateNoticeDue(): Boolean {
        if (updateRequired()) return false
        val latest = updateInfo?.latest ?: return false
        if (!versionLess(version, latest)) return false
        return store.load(K_UPDATE_SEEN) != latest
    }
    fun markUpdateNoticeShown() { updateInfo?.latest?.let { store.save(K_UPDATE_SEEN, it) } }

    private fun loadFlags(): Map<String, JsonPrimitive> = runCatching {
        store.load(K_FLAGS)?.let { AppJson.json.parseToJsonElement(it) as? JsonObject }
            ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.let { k to it } }?.toMap()
    }.getOrNull() ?: emptyMap()

    private fun loadUpdate(): UpdateInfo? = runCatching {
        store.load(K_UPDATE)?.takeIf { it.isNotEmpty() }
            ?.let { AppJson.json.decodeFromString(UpdateInfo.serializer(), it) }
    }.getOrNull()

    /** Adopt the `remote` config from a /e reply. */
    private fun applyRemote(body: String) {
        val remote = (runCatching { AppJson.json.parseToJsonElement(body) as? JsonObject }.getOrNull()
            ?.get("remote") as? JsonObject) ?: return
        // A missing or non-"true" `replay` value switches replay off, unlike `flags` and `update`,
        // which stay unchanged when absent.
        val want = (remote["replay"] as? JsonPrimitive)?.content == "true"
        if (want != replayEnabled) {
            replayEnabled = want
            store.save(K_REPLAY, if (want) "1" else "0")
            if (!want) replayReset()
            runCatching { onReplayChange?.invoke(want) }
        }
        // Absent `flags` key ⇒ unchanged; an explicit {} really clears.
        var flagsChanged = false
        remote["flags"]?.let { f ->
            val next = (f as? JsonObject)?.mapNotNull { (k, v) ->
                val p = v as? JsonPrimitive ?: return@mapNotNull null
                // JsonNull is itself a JsonPrimitive, so null values must be excluded explicitly.
                // Keys are capped at 64 chars.
                if (v is JsonNull) null else k.take(64) to p
            }?.toMap() ?: emptyMap()
            if (next != flags) {
                flags = next; flagsChanged = true
                store.save(K_FLAGS, JsonObject(next).toString())
            }
        }
        // Absent `update` ⇒ unchanged; explicit `{}` really clears (like `flags`).
        if ("update" in remote) {
            // A non-object `update` clears the hint. Each field is capped at 300 chars.
            val u = (remote["update"] as? JsonObject)?.let { o ->
                fun str(k: String) = (o[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.take(300)
                UpdateInfo(min = str("min"), latest = str("latest"), url = str("url"))
            }
            if (u != updateInfo) {
                updateInfo = u
                // A cleared hint is stored as "", which loadUpdate reads back as null.
                store.save(K_UPDATE, u?.let { AppJson.json.encodeToString(UpdateInfo.serializer(), it) } ?: "")
                flagsChanged = true // an update change is reported like a flag change
            }
        }
        if (flagsChanged) runCatching { onRemoteChange?.invoke() }
    }

    /** User feedback, flushed right away. Unknown kinds become "other", text is
     *  trimmed and capped to 1000 chars, a rating outside 1..5 is dropped. */
    @JvmOverloads
    fun feedback(kind: String, text: String, rating: Int? = null) {
        val clean = text.trim().take(1_000); if (clean.isEmpty()) return
        track("feedback", mapOf("kind" to (if (kind in setOf("idea", "bug", "other")) kind else "other"), "text" to JsonPrimitive(clean),
            "rating" to rating?.takeIf { it in 1..5 }))
        flushSoon()
    }

    /** One-shot acquisition attribution. Returns true exactly once per install,
     *  false when already recorded. */
    fun installSource(src: String?, medium: String?, campaign: String?, ref: String?): Boolean {
        if (store.load(K_INSTALL_SRC) == "1") return false
        // The marker is saved before tracking, so a failure in track can never make the
        // attribution fire twice.
        store.save(K_INSTALL_SRC, "1") // consume the one-shot
        track("install_source", mapOf(
            "src" to clipSource(src),
            "medium" to clipSource(medium),
            "campaign" to clipSource(campaign),
            "ref" to clipSource(ref),
        ))
        return true
    }

    private fun clipSource(v: String?): String? = v?.trim()?.take(100)?.takeIf { it.isNotEmpty() }

    /** When the review policy says it's due, records the impression, fires the
     *  funnel event and returns true. Otherwise returns false and records nothing. */
    fun reviewPromptIfDue(finishedGames: Int): Boolean {
        if (!review.shouldAsk(finishedGames, flag("review_prompt"), currentTimeMillis())) return false
        review.markAsked(currentTimeMillis())
        track("review_prompt", mapOf("games" to finishedGames))
        return true
    }

    fun track(name: String, props: Map<String, Any?> = emptyMap()) {
        // Any failure while queueing is swallowed, so tracking never throws into the caller.
        runCatching {
        val t = currentTimeMillis()
        touchSession(t, count = true)
        queue.add(TelEvent(id = randomId() + randomId(), event = name.take(64), t = isoUtc(t),
            install = install, sessionId = sessId, sessionN = sessN, app = version, route = route,
            pro = runCatching { pro() }.getOrDefault(false), lang = device().lang.take(8),
            user = runCatching { user() }.getOrNull(), props = toJson(props)))
        // Once past 3000 events, the oldest are dropped and the newest kept.
        if (queue.size > MAX) queue = queue.takeLast(MAX).toMutableList()
        persist()
        }
    }

    fun screen(to: String, id: String? = null) {
        val t = currentTimeMillis(); val from = route
        // Re-entering the same route is ignored unless an id is given. prev_ms is null on the
        // first screen.
        if (to == from && id == null) return
        route = to
        track("screen", mapOf("to" to to, "id" to id, "from" to from, "prev_ms" to (if (screenSince == 0L) null else t - screenSince)))
        screenSince = t
    }
    fun foreground() { track("app_show"); flushSoon() }
    /**
     * dur_s is whole seconds since the current session started, or 0 before any session exists.
     */
    fun background() { track("app_hide", mapOf("dur_s" to (if (sessStart == 0L) 0L else (currentTimeMillis() - sessStart) / 1000))); flushSoon(); replayFlushSoon() }

    fun start() {
        // Repeated calls do not start extra flush loops.
        if (job != null || base == null) return
        job = scope.launch { while (isActive) { delay(wait); flush() } }
        // Replay chunks also ship on schedule, independent of foreground/background.
        scope.launch { while (isActive) { delay(5_000L); if (replayEnabled) replayFlush() } }
    }
    fun flushSoon() { base?.let { scope.launch { flush() } } }
    suspend fun flush(): Boolean {
        base ?: return false
        if (busy || queue.isEmpty()) return true
        busy = true
        try {
            val batch = queue.take(200)
            val body = AppJson.json.encodeToString(TelBatch.serializer(), TelBatch(install, device(), batch))
            val ok = runCatching {
                val r = http.preparePost("$base/e") { contentType(ContentType.Text.Plain); setBody(body) }.execute()
                val text = r.bodyAsText()
                // Remote config is applied only from a successful reply.
                if (r.status.isSuccess()) applyRemote(text)
                r.status.isSuccess()
            }.getOrDefault(false)
            // Events are removed by id rather than by position, because during the await, track
            // may have appended events or trimmed the queue.
            if (ok) { val sent = batch.map { it.id }.toSet(); queue.removeAll { it.id in sent }; persist(); wait = 20_000L }
            else wait = minOf(wait * 2, 600_000L)
            return ok
        } finally { busy = false }
    }
    fun pendingCount(): Int = queue.size
    private fun load(): MutableList<TelEvent> = runCatching { store.load(K_QUEUE)?.let { AppJson.json.decodeFromString(listSer, it).toMutableList() } }.getOrNull() ?: mutableListOf()
    private fun persist() { runCatching { store.save(K_QUEUE, AppJson.json.encodeToString(listSer, queue)) } }
    companion object {
        private const val K_INSTALL = "telvilio-tel-install"
        private const val K_QUEUE = "telvilio-tel-queue"
        private const val K_FLAGS = "telvilio-tel-flags"
        private const val K_REPLAY = "telvilio-tel-replay"
        private const val K_INSTALL_SRC = "telvilio-tel-install-src"
        private const val K_UPDATE = "telvilio-tel-update"
        private const val K_UPDATE_SEEN = "telvilio-tel-update-seen"
        private const val MAX = 3000
        const val MAX_NODES = 500
        /** Buffered replay bytes that trigger a flush. */
        const val REPLAY_CHUNK_BYTES = 120_000
        /** Hard per-session replay byte cap. */
        const val REPLAY_SESSION_MAX = 5_000_000L
        fun toJson(m: Map<String, Any?>): JsonObject = JsonObject(m.mapValues { el(it.value) })
        private fun el(v: Any?): JsonElement = when (v) {
            // Strings, and anything falling back to toString, are capped at 300 chars. Nested map
            // keys become strings.
            null -> JsonNull; is JsonElement -> v; is Boolean -> JsonPrimitive(v); is Number -> JsonPrimitive(v)
            is String -> JsonPrimitive(v.take(300)); is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
            is List<*> -> JsonArray(v.map { el(it) }); else -> JsonPrimitive(v.toString().take(300))
        }
        /** epoch-ms → compact UTC ISO ("1970-01-01T00:00:00.000Z") without java.time. */
        fun isoUtc(ms: Long): String {
            // floorDiv and floorMod keep times before 1970 correct. This is the days-to-civil-date
            // conversion on a March-based year, using 400-year eras of 146_097 days.
            val totalDays = Math.floorDiv(ms, 86_400_000L); val dayMs = Math.floorMod(ms, 86_400_000L)
            // 719_468 shifts day 0 from 1970-01-01 to 0000-03-01, so the leap day falls at the end
            // of each year.
            var z = totalDays + 719_468L
            val era = Math.floorDiv(z, 146_097L); val doe = z - era * 146_097L
            val yoe = (doe - doe / 1_460L + doe / 36_524L - doe / 146_096L) / 365L
            var y = yoe + era * 400L; val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
            val mp = (5 * doy + 2) / 153; val d = doy - (153 * mp + 2) / 5 + 1; val m = if (mp < 10) mp + 3 else mp - 9
            // January and February belong to the next calendar year. For ms = 0: era 4, doe
            // 135080, yoe 369, doy 306, mp 10, giving d = 1, m = 1, and y = 1969 + 1 = 1970.
            if (m <= 2) y += 1
            return "${pad(y, 4)}-${pad(m)}-${pad(d)}T${pad(dayMs / 3_600_000)}:${pad((dayMs / 60_000) % 60)}:${pad((dayMs / 1_000) % 60)}.${pad(dayMs % 1_000, 3)}Z"
        }
        private fun pad(v: Long, w: Int = 2) = v.toString().padStart(w, '0')
    }
}
