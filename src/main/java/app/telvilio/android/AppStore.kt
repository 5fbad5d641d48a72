package app.telvilio.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import app.telvilio.android.data.Billing
import app.telvilio.android.data.Push
import app.telvilio.android.data.SyncService
import app.telvilio.android.data.Tel
import app.telvilio.android.data.isRobolectric
import app.telvilio.android.ui.I18n
import app.telvilio.android.ui.t
import app.telvilio.core.ApiClient
import app.telvilio.core.AppJson
import app.telvilio.core.AppState
import app.telvilio.core.Crew
import app.telvilio.core.CrewPlanReq
import app.telvilio.core.CrewTier
import app.telvilio.core.Draft
import app.telvilio.core.Game
import app.telvilio.core.LiveEvent
import app.telvilio.core.LiveGame
import app.telvilio.core.LiveHost
import app.telvilio.core.LiveHub
import app.telvilio.core.Session
import app.telvilio.core.Store
import app.telvilio.core.Telemetry
import app.telvilio.core.crewForGame
import app.telvilio.core.crewPro
import app.telvilio.core.isPro
import app.telvilio.core.mercyBack
import app.telvilio.core.player
import app.telvilio.core.replay
import app.telvilio.core.rulesOf
import app.telvilio.core.shouldAutoShare
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.time.Instant

/** State is ONE document stored as one JSON blob in SharedPreferences,
 *  then synced with the server best-effort.
 *  The UI reads `state` directly and writes through mutate{} for instant
 *  rendering; the SyncService pushes the blob up and replaces the cache
 *  with whatever the server returns.
 *  No sync configured or offline is silently fine. */
class AppStore(
    context: Context,
    syncService: (Context) -> SyncService? = { runCatching { SyncService(it) }.getOrNull() },
    telemetry: Telemetry? = null,
) : LiveHost {
  private val ctx = context.applicationContext
  private val prefs = context.getSharedPreferences("telvilio", Context.MODE_PRIVATE)
  private val sync: SyncService? = syncService(context)
  private val main = Handler(Looper.getMainLooper())
  private val bg = CoroutineScope(Dispatchers.Default)
  /** Off the network under Robolectric, unless the telvilio.sync setting names a server. */
  private val syncs = !isRobolectric() || System.getProperty("telvilio.sync") != null

  /** Bumped on every change; reading it makes Compose recompose after mutate(). */
  private var tickState by mutableIntStateOf(0)
  val tick: Int get() = tickState

  /** Reading the store subscribes the reader to tick changes, so UI reading
   *  `ui.store.*` recomposes; mutations go through mutate(). */
  var store: Store
    get() {
      tickState
      return field
    }
    private set

  /** Telemetry sink. */
  val tel: Telemetry

  init {
    I18n.init(context)
    val state = prefs.getString("state", null)?.takeIf { it.isNotBlank() }
      ?.let {
        // An unreadable state is kept aside, so the fresh state saved below doesn't overwrite it.
        try { AppJson.decode(it) } catch (e: Throwable) { prefs.edit { putString("state.unreadable", it) }; AppState() }
      } ?: AppState()
    this.store = Store(state)
    if (store.state.games.isEmpty() && store.state.players.isEmpty()) {
      // Fresh install: seed the explorable sandbox demo.
      store.seedDemo()
      persist()
    }
    // Adopt the server's state once the bootstrap sync delivers it.
    if (syncs) sync?.bootstrap { srv -> main.post { adopt(srv) } }
    if (syncs) refreshCrews()
    val tl = telemetry ?: Tel.get(context)
    tl.pro = { try { store.state.isPro } catch (e: Throwable) { false } }
    tl.onRemoteChange = { main.post { checkUpdate() } }
    // Attribute events to the signed-in user.
    tl.user = { sync?.api?.userId() }
    if (!Tel.opened) {
      Tel.opened = true
      tl.track("app_open", mapOf("games" to store.state.games.size, "players" to store.state.players.size, "sessions" to store.state.sessions.size))
    }
    this.tel = tl
  }

  /** Fires an event; some moments also raise the push pre-prompt. */
  fun track(name: String, props: Map<String, Any?> = emptyMap()) {
    tel.track(name, props)
    if (PUSH_MOMENTS.contains(name) && Push.shouldAsk(ctx)) pushAsk = true
  }

  /** Shows the push-permission pre-prompt. */
  var pushAsk by mutableStateOf(false)

  /** Set when a store review prompt is due. */
  var reviewDue by mutableStateOf(false)

  /** Update notice: a soft one when due, a blocking one when the update
   *  is required. */
  data class UpdatePrompt(val force: Boolean, val cur: String, val min: String?, val latest: String?, val url: String?)
  var update by mutableStateOf<UpdatePrompt?>(null)
    private set

  /** Result of the push pre-prompt; registers for push when granted. */
  fun onPushPermission(granted: Boolean) {
    pushAsk = false
    Push.markAsked(ctx)
    tel.track("push_perm", mapOf("granted" to granted))
    if (granted) Push.register(ctx, api)
  }

  fun checkUpdate() {
    val info = tel.updateInfo
    val now = update
    if (tel.updateRequired()) {
      if (now?.force != true) {
        val p = UpdatePrompt(true, BuildConfig.VERSION_NAME, info?.min, info?.latest, info?.url)
        trackUpdate(p, "shown")
        update = p
      }
      return
    }
    // A forced prompt is lifted once the update is no longer required.
    if (now?.force == true) { update = null; return }
    if (now == null && tel.updateNoticeDue()) {
      tel.markUpdateNoticeShown()
      val p = UpdatePrompt(false, BuildConfig.VERSION_NAME, info?.min, info?.latest, info?.url)
      trackUpdate(p, "shown")
      update = p
    }
  }

  fun updateAction(open: Boolean) {
    val p = update ?: return
    trackUpdate(p, if (open) "open" else "later")
    if (open) tel.flushSoon()
    if (!p.force) update = null
  }

  private fun trackUpdate(u: UpdatePrompt, action: String) {
    tel.track("update_prompt", mapOf(
      "cur" to u.cur, "min" to u.min, "latest" to u.latest, "force" to u.force, "action" to action,
    ))
  }

  /** Remembered login (provider + optional email), kept in prefs. */
  data class Login(val provider: String, val email: String?)
  var login: Login? by mutableStateOf(prefs.getString("login.provider", null)?.let { Login(it, prefs.getString("login.email", null)) })
    private set
  private fun rememberLogin(l: Login?) {
    login = l
    prefs.edit {
      if (l == null) { remove("login.provider"); remove("login.email") }
      else { putString("login.provider", l.provider); putString("login.email", l.email) }
    }
  }

  /** Sign in with an external identity. On success the server's state
   *  is adopted. */
  fun signIn(provider: String, idToken: String, email: String?, done: (Result<Unit>) -> Unit) {
    val s = sync ?: return done(Result.failure(IllegalStateException("no server")))
    bg.launch {
      val r = runCatching { s.signIn(provider, idToken) { store.state } }
      main.post {
        r.onSuccess { res ->
          rememberLogin(Login(provider, email))
          res.server?.let { adopt(it) }
          if (res.switched) {
            rememberFriends(emptySet()); profileSent = null
            // Restart the live channel under the new identity.
            hub?.let { if (liveStarted) { it.stop(); it.start() } }
            afterAuth()
          }
          track("login", mapOf("provider" to provider, "switched" to res.switched))
        }
        done(r.map { })
      }
    }
  }

  /** Delete my account on the server (only when signed in), then drop the
   *  account-bound local state. */
  fun deleteAccount(done: (Result<Unit>) -> Unit) {
    val s = sync ?: return done(Result.failure(IllegalStateException("no server")))
    bg.launch {
      val r: Result<Unit> = runCatching {
        if (s.api.userId() != null) {
          Push.unregister(ctx, s.api)
          s.api.deleteAccount()
        }
      }
      main.post {
        if (r.isSuccess) afterAccountDeleted()
        done(r)
      }
    }
  }

  /** Drop all account-bound local state: login, friends, my uid and the
   *  crew links of groups. */
  private fun afterAccountDeleted() {
    authed = false; profileSent = null
    rememberLogin(null)
    rememberFriends(emptySet())
    mutate { st ->
      st.state.me?.let { me -> st.state.players.replaceAll { if (it.id == me) it.copy(uid = null) else it } }
      st.state.groups.replaceAll { if (it.crewId != null) it.copy(crewId = null) else it }
    }
    // Best-effort: authenticate anew, then resume the signed-in flow.
    val s = sync ?: return
    bg.launch { try { s.ensureAuth(); main.post { afterAuth() } } catch (e: Throwable) { } }
  }

  val state: AppState get() = store.state

  private fun persist() {
    prefs.edit { putString("state", AppJson.encode(store.state)) }
  }

  /** Adopt a server-derived state as the new baseline, keeping anything
   *  still pending, then re-apply the live overlays. */
  private fun adopt(server: AppState) {
    val pending = store.pending
    // Carry the locally known crew entitlement over to the server state.
    server.crewPro = store.state.crewPro
    store = Store(server).also { it.pending = pending }
    persist()
    tickState++
    hub?.reapplyAll()
  }

  /** Run a state change, persist, refresh UI, and push upstream. */
  override fun mutate(block: (Store) -> Unit) {
    block(store)
    persist()
    tickState++
    // Upload a changed profile once the change is persisted.
    pushProfile()
    if (syncs) sync?.schedulePush({ store.state }) { srv -> main.post { adopt(srv) } }
  }

  /** Force recompose without a state change. */
  fun refresh() { tickState++ }

  /** Mark which player is me, linked to my uid when signed in. */
  fun setMe(pid: String) = mutate { it.setMe(pid, api?.userId()) }

  /* ── Live game (realtime) ────────────────────────────────────────── */

  // `api` mirrors the SyncService lifecycle (null when there is no server).
  val api: ApiClient? get() = sync?.api
  /** Live-game hub; null without a server. */
  val hub: LiveHub? = sync?.takeIf { "https://api.example".isNotBlank() }?.let { LiveHub(it.api, this) }

  var toast by mutableStateOf<String?>(null)
    private set
  private val clearToast = Runnable { toast = null }
  fun showToast(msg: String) {
    toast = msg
    main.removeCallbacks(clearToast); main.postDelayed(clearToast, 2500)
  }

  /** LiveHost — the hub reads state and reports events through here. */
  override fun state(): AppState = store.state

  override fun onLiveEvent(e: LiveEvent) {
    main.post {
      if (e is LiveEvent.Conflict) showToast(t("もう入力されました"))
      if (e is LiveEvent.Started && e.by != api?.userId()) track("live_join", mapOf("via" to "auto"))
      tickState++
    }
  }
  /** Starts the live channel once, after authenticating. */
  private var liveStarted = false
  fun startLive() {
    val h = hub ?: return
    if (liveStarted) return
    liveStarted = true
    bg.launch {
      var back = 2000L
      // Register with retry/backoff before wiring the channel.
      // 2s → doubling, capped at 60s.
      while (true) { try { sync!!.ensureAuth(); break } catch (e: Throwable) { delay(back); back = (back * 2).coerceAtMost(60000) } }
      main.post { afterAuth(); h.start() }
    }
  }

  /** Run an API call off the main thread, deliver the result (or throwable)
   *  back on the main thread. Without a server it fails. */
  fun <T> call(block: suspend ApiClient.() -> T, done: (Result<T>) -> Unit) {
    val s = sync ?: return done(Result.failure(IllegalStateException("no server")))
    bg.launch {
      val r = try { s.ensureAuth(); Result.success(s.api.block()) } catch (e: Throwable) { Result.failure(e) }
      main.post { done(r) }
    }
  }

  /** True when g has a live session: server-shared OR currently
   *  known-live by the hub. */
  fun isLive(g: Game): Boolean = g.live || hub?.isLive(g.id) == true

  /** Answer a live consent request; a failure is surfaced as a toast. */
  fun consent(gameId: String, accept: Boolean) {
    val h = hub ?: return
    h.consent(gameId, accept) { ok ->
      if (ok) track("live_consent", mapOf("accept" to accept))
      else showToast(if (h.consentAsk(gameId)) t("接続できませんでした") else t("締め切りを過ぎたため、この試合はゲスト扱いです"))
      refresh()
    }
  }

  /** Go live with a game, optionally within a crew; done gets the live
   *  game or null. */
  fun shareGame(gameId: String, crewId: String?, auto: Boolean = false, done: (LiveGame?) -> Unit = {}) {
    val h = hub ?: return done(null)
    val present = h.isLive(gameId)
    // Authenticate before sharing.
    call({ shareGame() }) { r ->
      if (r.isFailure) return@call done(null)
      h.share(gameId, crewId) { game ->
        // Log server acceptance once (not on a re-share while already live).
        if (game != null && !present) {
          track("live_share", mapOf("crew" to (crewId != null), "auto" to auto))
        }
        done(game)
      }
    }
  }

  /** Share the game automatically when its setup asks for it. */
  fun autoShare(gameId: String) {
    val g = state.games.firstOrNull { it.id == gameId } ?: return
    if (state.shouldAutoShare(g)) shareGame(gameId, state.crewForGame(g), true)
  }

  /** My friends as uids, cached in prefs for offline use. */
  var friendUids by mutableStateOf<Set<String>>(prefs.getStringSet("friendUids", null)?.toSet() ?: emptySet())
    private set
  fun rememberFriends(uids: Set<String>) {
    friendUids = uids
    prefs.edit { putStringSet("friendUids", uids) }
  }
  fun isFriend(pid: String) =
    pid != state.me && state.player(pid)?.uid?.let { it in friendUids } == true

  private var authed = false
  private var profileSent: String? = null

  /** Link my player to the signed-in uid (or upload my profile), then
   *  register for push. Called after every successful auth. */
  private fun afterAuth() {
    authed = true
    val me = state.me
    val uid = api?.userId() ?: return
    if (me != null) {
      val mine = state.player(me)
      if (mine?.uid != uid) mutate { it.setSelfUid(uid) } else pushProfile()
    } else pushProfile()
    // Register this install's push token for the known identity.
    Push.register(ctx, sync?.api)
  }

  /** Upsert my own profile once authed, only when name or avatar changed
   *  since the last upload. */
  private fun pushProfile() {
    if (!authed) return
    val me = state.me ?: return
    val p = state.player(me) ?: return
    val sig = p.name + "\u0001" + (p.av ?: "")
    if (sig == profileSent) return
    profileSent = sig
    call({ pushProfile(p) }) { r ->
      if (r.isFailure && profileSent == sig) profileSent = null
    }
  }

  /** Join a live game from a shared token (QR code or watch link). */
  fun joinLive(gameId: String, token: String, watch: Boolean = false, done: (Boolean) -> Unit) {
    val h = hub ?: return done(false)
    // Authenticate before joining.
    call({ joinLive() }) { r ->
      if (r.isFailure) return@call done(false)
      h.join(gameId, token, watch) { ok ->
        if (ok) track("live_join", mapOf("via" to if (watch) "watch" else "qr"))
        done(ok)
      }
    }
  }

  /** Active shared sessions. Falls back to locally known `live` games
   *  while the hub is not online. */
  fun liveGames(): List<Game> {
    val hub = hub
    val ids = hub?.activeGameIds()?.toSet().orEmpty()
    // Only trust local `live` when the hub is not online; once online the
    // hub's active list is the source of truth.
    val offline = hub?.online != true
    return state.games.filter { it.status == "live" && (it.id in ids || (offline && it.live)) }
  }

  /** Mercy: undo the last throw and re-enter it as a mercy throw (a miss
   *  unless it was a foul). */
  fun useMercy(gameId: String) {
    val g = state.games.firstOrNull { it.id == gameId } ?: return
    if (!mercyBack(g)) return
    val last = g.throws.last()
    if (hub?.input(gameId, "undo") == true) {
      hub?.input(gameId, "throw", null, !last.foul, last.foul, last.aim, last.p, true)
    } else mutate { it.useMercy(gameId) } // local fallback
  }

  /** Routes through the live hub when it accepts the input; otherwise the
   *  LOCAL engine commits the throw. */
  fun commitThrow(gameId: String, points: Int?, miss: Boolean, foul: Boolean, aim: Int?, thrower: String? = null, mercy: Boolean = false) {
    if (hub?.input(gameId, "throw", points, miss, foul, aim, thrower, mercy) != true) {
      mutate { it.commit(gameId, points, miss, foul, aim, thrower, mercy) }
    }
    val g = state.games.firstOrNull { it.id == gameId } ?: return
    val th = g.throws.lastOrNull()
    // aim = target number: hit iff registered points equal it (no points
    // on a miss/foul).
    val aimHit = aim != null && !miss && !foul && points == aim
    // Thrower played as a guest.
    val guest = th?.p?.let { state.player(it) }?.guest == true
    val live = isLive(g)
    track("throw", mapOf(
      "pts" to (th?.pts ?: points ?: 0), "miss" to miss, "foul" to foul,
      "bust" to (th?.bust == true), "aim" to aim, "aim_hit" to aimHit, "after" to th?.after,
      "elim" to (th?.elim == true), "guest" to guest, "n" to g.throws.size, "live" to live,
    ))
    if (g.status == "done") {
      val dur = runCatching { (System.currentTimeMillis() - Instant.parse(g.date).toEpochMilli()) / 1000 }.getOrNull()
      track("game_finish", mapOf("why" to winWhy(g), "throws" to g.throws.size, "dur_s" to dur, "teams" to g.teams.size, "kind" to g.kind, "live" to live))
      // Ask for a review when the number of finished games makes it due.
      if (tel.reviewPromptIfDue(state.games.count { it.status == "done" })) reviewDue = true
    }
  }

  fun undoThrow(gameId: String) {
    if (hub?.input(gameId, "undo") != true) {
      mutate { it.undo(gameId) }
    }
    track("throw_undo", mapOf("n" to state.games.firstOrNull { it.id == gameId }?.throws?.size))
  }

  fun joinLive(gameId: String, team: Int, pid: String?) {
    mutate { it.joinLive(gameId, team, pid ?: it.newPlayer(null, true).id) }
    track("late_join", mapOf("guest" to (pid == null)))
  }

  fun abandonGame(gameId: String) {
    if (hub?.input(gameId, "abandon") != true) {
      mutate { it.abandon(gameId) }
    }
    track("game_abandon")
  }

  /** Human reason for the outcome: derived from the rules + replay,
   *  never persisted. */
  private fun winWhy(g: Game): String {
    val r = rulesOf(g)
    val rp = replay(g)
    val last = g.throws.lastOrNull()
    if (last?.finish == true) return "${r.goal}点ちょうどで上がり"
    if (rp.byLimit) {
      val top = rp.cnt.maxOrNull() ?: 0
      return if (top > r.turns) "延長で最多得点" else "${r.turns}ターン終了時の最多得点"
    }
    return "相手の${r.misses}ミス失格"
  }

  /* ── Pending session: toggle starters → team builder → event.
     Each change goes through mutate() so it persists and syncs. ─────── */

  fun sessionOrPending(sid: String) = store.sessionOrPending(sid)
  fun beginPending(sel: List<String> = emptyList(), groupId: String? = null, fresh: Boolean = false): Session {
    var begun: Session? = null
    mutate { begun = it.beginPending(sel, groupId, fresh) }
    return begun!!
  }
  /** Inline un-start (pending/live): back to setup. See Store.unstart. */
  fun unstart(sid: String): Boolean {
    var ok = false
    mutate { ok = it.unstart(sid) }
    return ok
  }

  fun startPending(): Session {
    var started: Session? = null
    mutate { started = it.startPending() }
    val s = started!!
    track("practice_start", mapOf("kind" to s.kind, "players" to s.playerIds.size,
      "guests" to s.playerIds.count { state.player(it)?.guest == true }, "group" to (s.groupId != null)))
    return s
  }
  fun setKind(sid: String, kind: String) = mutate { it.setKind(sid, kind) }
  fun startSession(sel: List<String>, kind: String, place: String, groupId: String? = null): Session {
    var started: Session? = null
    mutate { started = it.startSession(sel, kind, place, groupId) }
    val s = started!!
    track("practice_start", mapOf("kind" to s.kind, "players" to s.playerIds.size,
      "guests" to s.playerIds.count { state.player(it)?.guest == true }, "group" to (s.groupId != null)))
    return s
  }

  /* ── Drafts (rules pre-game + team builder) are purely UI, kept in
     memory per session until the game starts. ─── */

  private val drafts = mutableMapOf<String, Draft>()

  fun draftFor(sid: String) = drafts.getOrPut(sid) { store.prepareNext(sid) }
  fun dropDraft(sid: String) { drafts.remove(sid) }
  fun startGame(d: Draft): Game {
    drafts.remove(d.sid)
    var started: Game? = null
    mutate { started = it.startGame(d) }
    val g = started!!
    val playerCount = g.teams.sumOf { it.playerIds.size }
    track("game_start", mapOf(
      "kind" to g.kind, "teams" to g.teams.size, "players" to playerCount,
      "rules" to mapOf("goal" to rulesOf(g).goal, "misses" to rulesOf(g).misses, "turns" to rulesOf(g).turns),
      "live" to state.shouldAutoShare(g),
    ))
    autoShare(g.id)
    return g
  }

  /** Buy Pro through the stub billing layer. Pro is granted only when the
   *  purchase grants the entitlement. */
  fun purchasePro() {
    bg.launch {
      val ok = sync?.let { s ->
        try { Billing.purchaseProStub(s) } catch (e: Throwable) { false }
      } ?: false
      if (ok) main.post { mutate { it.setPro(true) } }
    }
  }

  /** Reload my crews; the crew entitlement is updated when it changed. */
  fun refreshCrews(done: (Result<List<Crew>>) -> Unit = {}) {
    call({ refreshCrews() }) { r ->
      r.getOrNull()?.let { list ->
        if (list.crewPro() != store.state.crewPro) mutate { it.setCrews(list) }
      }
      done(r)
    }
  }

  /** Subscribe a crew to a plan tier (stub billing token). */
  fun subscribeCrew(crew: Crew, tier: CrewTier, done: (Result<Crew>) -> Unit) {
    val req = CrewPlanReq(tier.id, "google", Billing.crewTokenStub(), tier.googleProduct)
    track("crew_plan_click", mapOf("tier" to tier.id, "members" to crew.members))
    call({ subscribeCrew(crew, req) }) { r ->
      r.getOrNull()?.let {
        track("crew_plan_success", mapOf("tier" to tier.id, "members" to it.members))
        refreshCrews()
      }
      done(r)
    }
  }

  /** Settings > reset: restore the sandbox demo over existing local data. */
  fun resetDemo() = mutate { it.seedDemo() }

  /** Explicitly empty every local collection and clear "me". */
  fun clearDemo() = mutate {
    it.state.games.clear(); it.state.sessions.clear(); it.state.players.clear()
    it.state.seasons.clear(); it.state.groups.clear(); it.state.goals.clear(); it.state.me = null; it.state.demo = false
  }

  companion object {
    /** Events after which the push pre-prompt may be shown. */
    val PUSH_MOMENTS = setOf("friend_request", "friend_accept", "crew_create", "crew_join", "live_share")
  }
}
