package app.telvilio.core

const val CONSENT_THROWS = 2   // throws a pending player can make while consent is still open

// Number of throws the given live pid has made in this game.
fun LiveGame.throwsBy(pid: String) = this.toGame { it }.throws.count { it.p == pid }

/**
 * Open only while live, pending, and the pid has fewer than CONSENT_THROWS throws; with 2, it is
 * open after 0 or 1 throws and closes on the second.
 */
fun LiveGame.consentOpen(pid: String): Boolean =
    status == "live" && consent[pid] == "pending" && throwsBy(pid) < CONSENT_THROWS

// Pids treated as guests: declined or expired consent, or still pending once the game is no longer live.
fun LiveGame.guestPids(): Set<String> = consent.filterValues {
    it == "declined" || it == "expired" ||
    (it == "pending" && status != "live")
}.keys

// The player in this game linked to my uid whose consent is still pending, if any.
fun LiveGame.myPendingPid(selfUid: String?): String? {
    val me = selfUid ?: return null
    return players.find { it.uid == me && consent[it.id] == "pending" }?.id
}

// An avatar id is only shared when it is at most 255 characters long.
fun sharedAv(av: String?): String? = av.takeIf { it != null && it.length <= 255 }

/**
 * by is not part of the request; toOp takes it from the caller.
 */
fun LiveOp.toReq() = LiveOpReq(seq, type, opId, pts, miss, foul, aim, p, mercy)
fun LiveOpReq.toOp(by: String?) = LiveOp(seq, type, opId, pts, miss, foul, aim, p, by, mercy)

/**
 * An empty log gives 0, so the first op gets seq 1.
 */
fun List<LiveOp>.lastSeq(): Int = maxOfOrNull { it.seq } ?: 0

// Resets `g` to a live game without throws and replays the op log in seq order.
// pid maps a throw's pid to the player id used in `g`.
fun rebuildFromOps(g: Game, ops: List<LiveOp>, pid: (String) -> String? = { it }) {
    // Everything replay builds is reset first, so replaying onto a game that already holds throws
    // does not double them, and an abandon is undone when its op is gone.
    g.throws.clear(); g.status = "live"; g.winner = null; g.final = null
    // Sorting by seq makes an undo remove the throw before it in seq order, whatever order the
    // list arrives in.
    for (op in ops.sortedBy { it.seq }) applyOp(g, op, pid)
}

// Unknown op types have no effect on the game.
fun applyOp(g: Game, op: LiveOp, pid: (String) -> String? = { it }) {
    when (op.type) {
        "throw" -> {
            commitThrow(
                g,
                op.pts,
                op.miss,
                op.foul,
                op.aim,
                op.p?.let(pid),
                op.mercy
            )
        }
        "undo" -> undoThrow(g)
        "abandon" -> g.status = "abandoned"
    }
}

fun LiveGame.computedStatus(): String { val g = toGame { it }; rebuildFromOps(g, ops); return g.status }

/**
 * pid is applied to both team rosters and throw pids, so the two stay in the same id space for
 * nextPlayer and indexOf.
 */
fun LiveGame.toGame(pid: (String) -> String): Game {
    val teams = teams.map { Team(it.name, it.color, it.playerIds.map(pid)) }
    val g = Game(
        id = id, date = date, status = "live",
        place = place, kind = kind, rules = rules,
        teams = teams,
        exhib = exhib,
    )
    rebuildFromOps(g, ops, pid)
    return g
}

// ── Pid mapping between local players and the live game ────────────────────────
// A linked player is sent under its link id; an unlinked player keeps its local id.

// Local id → wire pid.
fun AppState.livePid(localId: String): String = player(localId)?.link ?: localId

// Wire pid → local player id: the player carrying that link, else a player with that id, else null.
fun AppState.localPid(livePid: String): String? {
    // A link match wins over an id match, so a link equal to another player's local id resolves to
    // the linked player.
    players.firstOrNull { it.link == livePid }?.let { return it.id }
    return if (players.any { it.id == livePid }) livePid else null
}

// ── Creator + roster builders ───────────────────────────────────────────────────

// Builds the create request for a live game from a local Game. Throws become "throw" ops numbered
// from 1 in order, each with an op id from idGen.
fun AppState.liveCreateOf(
    g: Game,
    crewId: String?,
    idGen: () -> String,
    selfUid: String? = null,
): LiveCreate {
    // distinct keeps a player listed on more than one team to a single roster entry.
    val pids = g.teams.flatMap { it.playerIds }.distinct()
    // A foul outranks a miss: miss=true with foul=true is sent as pts null, miss false, foul true.
    val ops = g.throws.mapIndexed { i, t -> LiveOp(
        seq = i + 1, type = "throw", opId = idGen(),
        pts = if (t.miss || t.foul) null else t.pts,
        miss = t.miss && !t.foul,
        foul = t.foul, aim = t.aim, p = livePid(t.p), mercy = t.mercy,   // pids in livePid space
    )}
    return LiveCreate(
        id = g.id, crewId = crewId, date = g.date, kind = g.kind, place = g.place, rules = g.rules, exhib = g.exhib,
        teams = g.teams.map { LiveTeam(it.name, it.color, it.playerIds.map(::livePid)) },
        players = pids.map { pid ->
            val lp = player(pid)
            LivePlayer(livePid(pid), lp?.name ?: "?", sharedAv(lp?.av), lp?.color,
                // Without a known uid, my own player gets selfUid.
                uid = lp?.uid ?: if (selfUid != null && pid == me) selfUid else null)
        },
        ops = ops,
        practice = g.sessionId,
    )
}

// Share automatically when the game has a crew, or when another participant has a linked uid.
fun AppState.shouldAutoShare(g: Game): Boolean {
    if (crewForGame(g) != null) return true
    val pids = g.teams.flatMap { it.playerIds }
    return pids.any { it != me && player(it)?.uid != null }
}

// Crew for a game: from its session's group, else the crew group whose members contain the most
// game participants (no overlap → null).
fun AppState.crewForGame(g: Game): String? {
    // A session group without a crewId falls through to the overlap search.
    val crewId = groups.find { it.id == g.sessionId?.let { sid -> sessionById(sid) }?.groupId }?.crewId
    if (crewId != null) return crewId
    val people = g.teams.flatMap { it.playerIds }.toSet()
    // On a tie maxByOrNull keeps the first group; the takeIf rejects a best match with zero
    // overlap.
    return groups.filter { it.crewId != null }
        .maxByOrNull { grp -> grp.memberIds.count { it in people } }
        ?.takeIf { grp -> grp.memberIds.any { it in people } }
        ?.crewId
}


// ── Watch view builder ──────────────────────────────────────────────────────────

// Read-only projection of a live game for the watch view; throw pids are resolved to names
// from the live roster.
fun LiveGame.watchView(): WatchView {
    val g = this.toGame { it }
    val st = replay(g)
    val rules = rulesOf(g)
    val byId = this.players.associate { it.id to it.name }
    // An abandoned status on the live game wins even if the op log has no abandon op.
    val status = if (this.status == "abandoned") "abandoned" else g.status
    return WatchView(
        status, rules.goal, rules.misses,
        g.teams.mapIndexed { i, t -> WatchTeam(
            // Default team names are shown as empty.
            if (isDefaultTeamName(t.name)) "" else t.name,
            t.playerIds.map { byId[it] ?: "?" }, st.scores[i], st.misses[i], st.out[i],
        ) }, st.cur,
        // Next thrower, only while the game is live.
        if (status == "live") byId[nextPlayer(g, st.cur)] else null,
        g.winner ?: st.winner, g.throws.size,
        // Last 12 throws, newest first.
        g.throws.takeLast(12).reversed().map { t -> WatchThrow(t.t, byId[t.p] ?: "?", t.pts, t.miss, t.foul, t.after) },
        this.place, this.kind,
        // All throws in order, each with the thrower's index within its team (-1 if not found).
        throws = g.throws.map { t ->
            val team = g.teams.getOrNull(t.t)
            val byIdx = team?.playerIds?.indexOf(t.p) ?: -1
            WatchThrow(t.t, byId[t.p] ?: "?", t.pts, t.miss, t.foul, t.after, byIdx, t.bust, t.elim, t.finish)
        },
    )
}
