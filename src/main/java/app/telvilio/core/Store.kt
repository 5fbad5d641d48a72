/*
 * Holds an in-memory AppState and changes it for players, sessions, team drafts, games and their
 * throws, seasons, imported sets and games adopted from live play. Every id and date comes from
 * the injected idGen and clock, through uid and nowIso. A session being set up lives in pending
 * under the id NEW_SESSION; several setters send that id to pending instead of state.sessions, and
 * startPending moves it into state with a real id and the current date. Team assignment goes
 * through a Draft: prepareNext builds one, the rest and move methods edit it, and startGame turns
 * it into a live Game. Throw edits replay the edited throw list on an empty copy of the game.
 */
package app.telvilio.core

import java.util.UUID

/**
 * アプリ状態（AppState）を操作するストア（純メモリ）。
 */
class Store(
    var state: AppState = AppState(),
    private val now: () -> Long = { System.currentTimeMillis() },
    private val idGen: () -> String = { UUID.randomUUID().toString() },
) {
    // Session being set up before it starts, always with the id NEW_SESSION, or null when none.
    // beginPending fills it, unstart overwrites it with a removed session, and startPending clears
    // it.
    var pending: Session? = null
    fun nowIso(): String = DateUtil.isoFromMillis(now())
    fun uid(): String = idGen()
    // Builds the rating table once, from the state at call time, and returns a lookup closure over
    // that table.
    private fun ratingOf(): (String) -> Double { val t = state.ratingTable(); return { id -> t.rating(id) } }

    // ===== メンバー管理 =====
    fun newPlayer(name: String?, guest: Boolean = false): Player {
        // A null name becomes empty; a non-guest player with a blank name keeps an empty trimmed
        // name.
        var nm = name ?: ""
        // A guest with a blank name gets the first unused number: with ゲスト1 and ゲスト2 taken, it
        // becomes ゲスト3. Names are compared exactly, so a player named " ゲスト1" does not block the
        // number 1.
        if (guest && nm.trim().isEmpty()) {
            var i = 1
            while (state.players.any { it.name == "ゲスト$i" }) i++
            nm = "ゲスト$i"
        }
        // The colour cycles by current player count: with 10 players and 10 colours, the 11th
        // player gets COLORS[0] again.
        val p = Player(id = uid(), name = nm.trim(), color = COLORS[state.players.size % COLORS.size], guest = guest)
        state.players += p
        return p
    }
    fun unguest(id: String) { val i = state.players.indexOfFirst { it.id == id }; if (i >= 0) state.players[i] = state.players[i].copy(guest = false) }
    fun setAvatar(id: String, av: String?) { val i = state.players.indexOfFirst { it.id == id }; if (i >= 0) state.players[i] = state.players[i].copy(av = av) }
    // Only the player entry is removed; sessions, games and groups that list the id are not
    // changed here.
    fun deletePlayer(id: String) { state.players.removeAll { it.id == id } }

    // ===== セッション =====
    fun startSession(sel: List<String>, kind: String, place: String, groupId: String? = null): Session {
        // The caller's list is copied. "大会" sessions start in "keep" mode and every other kind in
        // "mix", always with two teams.
        val s = Session(id = uid(), date = nowIso(), playerIds = sel.toMutableList(),
            kind = kind, place = place.trim(), closed = false, groupId = groupId,
            how = if (kind == "大会") "keep" else "mix", nTeams = 2)
        state.sessions += s
        return s
    }
    // Changes the stored session object in place; an unknown id does nothing.
    fun closeSession(id: String) { state.sessionById(id)?.closed = true }
    // Maps NEW_SESSION to pending, which may be null, and any other id to a stored session.
    fun sessionOrPending(sid: String): Session? = if (sid == NEW_SESSION) pending else state.sessionById(sid)

    /** 今日の開いているセッション（無ければ null）。 */
    fun todayOpen(): Session? {
        val open = state.openSession()
        // Compares day keys, so an open session from an earlier day counts as absent.
        if (open == null || DateUtil.dayKey(open.date) != today()) return null
        return open
    }
    private fun today(): String = DateUtil.dayKey(nowIso())

    fun beginPending(sel: List<String> = emptyList(), groupId: String? = null, fresh: Boolean = false): Session {
        // 前日以前の開いているセッションは閉じる
        var open = state.openSession()
        // An open session from today is kept open (open is nulled before the close), and one from
        // an earlier day is closed. This runs even when the cached pending is returned below.
        if (open != null) { if (DateUtil.dayKey(open.date) == today()) open = null; open?.closed = true }
        // fresh throws away the current pending so that a new one is always built.
        val cached = if (fresh) null else pending
        if (cached != null) return cached                       // 既存の pending を再利用（fresh なら作り直す）
        // The new pending takes its place and rules from the last session in list order, which is
        // the most recently added one. Its kind is always "練習".
        val s = Session(id = NEW_SESSION, date = nowIso(), playerIds = sel.toMutableList(),
            kind = "練習", place = state.sessions.lastOrNull()?.place ?: "",
            closed = false, groupId = groupId, how = "mix", nTeams = 2, rules = state.sessions.lastOrNull()?.rules)
        pending = s
        return s
    }
    /** 閉じておらず試合も無いセッションなら開始前（pending）へ戻せる。 */
    fun canUnstart(sid: String): Boolean { val s = state.sessionById(sid) ?: return false; return !s.closed && state.games.none { it.sessionId == sid } }
    // The removed session becomes pending with the id NEW_SESSION and its own copy of the member
    // list. Any existing pending is replaced.
    fun unstart(sid: String): Boolean { if (!canUnstart(sid)) return false; val s = state.sessionById(sid)!!; state.sessions.remove(s); pending = s.copy(id = NEW_SESSION, playerIds = s.playerIds.toMutableList()); return true }
    // With no pending, beginPending builds one, which can also close an earlier day's open
    // session. The stored session gets a new id and the current date, not the date when pending
    // was created.
    fun startPending(): Session { val p = pending ?: beginPending(emptyList(), null); val real = p.copy(id = uid(), date = nowIso(), playerIds = p.playerIds.toMutableList()); state.sessions += real; pending = null; return real }

    /** 同日の開いているセッションがあれば再利用、無ければ新規。 */
    fun todaySession(sel: List<String> = emptyList()): Session {
        val open = state.openSession()
        // 日付が変わったら前日のセッションは閉じる — 翌日の新規が前日へ混入しない
        if (open != null && DateUtil.dayKey(open.date) == today()) return open
        // Runs only when the open session is from an earlier day, so it never closes today's
        // session.
        open?.closed = true
        return startSession(sel, "練習", state.sessions.lastOrNull()?.place ?: "")
    }
    fun setKind(sid: String, kind: String) {
        val how = if (kind == "大会") "keep" else "mix"
        // For pending, the team mode always follows the new kind.
        if (sid == NEW_SESSION) { pending = pending?.copy(kind = kind, how = how); return }
        val s = state.sessionById(sid) ?: return
        // Once a game has been recorded, the session keeps its team mode; only the kind changes.
        val played = state.games.any { it.sessionId == sid }
        val i = state.sessions.indexOf(s)
        state.sessions[i] = s.copy(kind = kind, how = if (played) s.how else how)
        // Every game of the session is given the new kind as well, so kind stays the same between
        // a session and its games.
        for (j in state.games.indices) if (state.games[j].sessionId == sid) state.games[j] = state.games[j].copy(kind = kind)
    }
    fun reopenSession(id: String) { state.sessionById(id)?.closed = false }
    fun setRule(sid: String, goal: Int? = null, misses: Int? = null, turns: Int? = null) {
        // Example: setRule(sid, goal = 25) on a session with no rules stores DEFAULT_RULES with
        // only goal replaced.
        fun apply(s: Session): Session { val r = s.rules ?: DEFAULT_RULES
            return s.copy(rules = r.copy(goal = goal ?: r.goal, misses = misses ?: r.misses, turns = turns ?: r.turns)) }
        // Null arguments keep the current value, and a session without rules starts from DEFAULT_RULES. If
        // pending is null, this does nothing.
        if (sid == NEW_SESSION) pending = pending?.let { apply(it) } else state.sessionById(sid)?.let { val i = state.sessions.indexOf(it); state.sessions[i] = apply(it) }
    }
    // Same routing as setRule: NEW_SESSION edits pending, and an unknown id or a null pending does
    // nothing.
    fun setExhib(sid: String, on: Boolean) { if (sid == NEW_SESSION) pending = pending?.copy(exhib = on) else state.sessionById(sid)?.let { val i = state.sessions.indexOf(it); state.sessions[i] = it.copy(exhib = on) } }
    fun setPlace(sid: String, place: String) {
        // Pending has no games, so only its own place is trimmed and stored.
        if (sid == NEW_SESSION) { pending = pending?.copy(place = place.trim()); return }
        val s = state.sessionById(sid) ?: return
        val p = place.trim()
        state.sessions[state.sessions.indexOf(s)] = s.copy(place = p)
        // The trimmed place is also copied onto every game of the session.
        for (j in state.games.indices) if (state.games[j].sessionId == sid) state.games[j] = state.games[j].copy(place = p)
    }
    /** 場所の候補 — 新しいセッション順に空でない場所を重複なしで limit 件。 */
    fun pastPlaces(limit: Int = 8): List<String> =
        state.sessions.sortedByDescending { it.date }.map { it.place.trim() }.filter { it.isNotEmpty() }.distinct().take(limit)
    // Only the session field changes; an existing Draft keeps its teams until something rebuilds
    // them.
    fun setHow(sid: String, how: String) { state.sessionById(sid)?.how = how }
    fun setNTeams(sid: String, n: Int) { state.sessionById(sid)?.nTeams = n }

    /** セッションの終了済み試合（時系列） */
    private fun sessionGames(ss: Session) = state.doneSorted().filter { it.sessionId == ss.id }
    /** selected の誰かが出た最後の試合（無ければ最後の試合） */
    private fun prevGameFor(gs: List<Game>, selected: List<String>): Game? =
        gs.asReversed().firstOrNull { g -> g.teams.any { t -> t.playerIds.any { it in selected } } } ?: gs.lastOrNull()

    // ===== 組分け =====
    fun prepareNext(sid: String): Draft {
        // The id must belong to a stored session; an unknown id makes the !! throw.
        val ss = state.sessionById(sid)!!
        val gs = sessionGames(ss)
        // Games played away are skipped when picking the line-up to repeat.
        val last = gs.lastOrNull { !it.away }
        val busy = state.busyElsewhere()
        // By default the players of the last game play again, or every member if the session has
        // no game yet. Players busy in another game are left out.
        val eligible = (last?.teams?.flatMap { it.playerIds } ?: ss.playerIds).filter { it !in busy }
        // Example: members A to E, last game A to D, B busy elsewhere: the rest list is B and E.
        val rest = ss.playerIds.filter { it !in eligible }.toMutableList()
        val d = Draft(sid, rest)
        val ids = ss.playerIds.filter { it !in d.rest }
        val prev = prevGameFor(sessionGames(ss), ids)
        // Team names carry over only in keep mode, and only when the previous game had exactly
        // nTeams teams.
        d.names = if (ss.how == "keep" && prev != null && prev.teams.size == ss.nTeams)
            prev.teams.map { it.name }.toMutableList() else null
        d.teams = buildTeams(ss, ids); return d
    }
    /** 次の組分けをセッション全員の出場で用意する。 */
    fun prepareNextAll(sid: String): Draft { val d = prepareNext(sid); setAllPlaying(d, true); return d }
    /** ids でチームを編成（keep なら前回のチームを引き継ぎ、新顔は少ないチームへ） */
    private fun buildTeams(ss: Session, ids: List<String>): MutableList<MutableList<String>>? {
        // With fewer players than teams there are no teams, and the draft's teams become null.
        if (ids.size < ss.nTeams) return null
        val gs = sessionGames(ss)
        val prev = prevGameFor(gs, ids)
        // In keep mode the previous rosters are reused: players no longer playing drop out, and
        // each newcomer joins the team that is smallest at that moment, the first one on a tie.
        // Example: previous [A,B] and [C,D], playing A,B,C,E gives [A,B] and [C,E].
        if (ss.how == "keep" && prev != null && prev.teams.size == ss.nTeams) {
            val t = prev.teams.map { te -> te.playerIds.filter { it in ids }.toMutableList() }.toMutableList()
            for (id in ids.filter { it !in t.flatten() }) t.minByOrNull { it.size }!!.add(id)
            return t
        }
        // Keep mode without a usable previous game falls back to "mix". The split also receives
        // pair counts from this session's finished games and the current ratings.
        return splitTeams(ids, ss.nTeams, if (ss.how == "keep") "mix" else ss.how, pairCounts(gs), ratingOf()).map { it.toMutableList() }.toMutableList()
    }
    fun reroll(d: Draft) {
        val ss = state.sessionById(d.sid)!!; val ids = ss.playerIds.filter { it !in d.rest }
        // Always makes a fresh split, even in keep mode, and leaves the draft's names as they are.
        d.teams = if (ids.size < ss.nTeams) null else
            splitTeams(ids, ss.nTeams, if (ss.how == "keep") "mix" else ss.how, pairCounts(sessionGames(ss)), ratingOf()).map { it.toMutableList() }.toMutableList()
    }
    fun toggleRest(d: Draft, id: String) {
        val ss = state.sessionById(d.sid) ?: return
        // A resting player who is busy in another game cannot be brought back. Moving anyone to
        // rest is always allowed.
        if (id in d.rest) { if (id in state.busyElsewhere()) return; d.rest.remove(id) } else { d.rest += id }
        // Teams are rebuilt from scratch, so manual moves made in the draft are lost.
        d.teams = buildTeams(ss, ss.playerIds.filter { it !in d.rest })
    }
    /** 出場メンバーを一括指定。他の試合に出ている人は休みのまま。 */
    fun setPlaying(d: Draft, ids: List<String>) {
        val ss = state.sessionById(d.sid) ?: return
        val busy = state.busyElsewhere()
        // Requested ids that are not yet members are added to the stored session's member list.
        for (id in ids) if (id !in ss.playerIds) ss.playerIds += id
        d.rest.clear()
        // Rest becomes every member who is not both requested and free, so busy players rest even
        // when requested.
        d.rest += ss.playerIds.filter { !(it in ids && it !in busy) }   // 出場しない人を休みへ
        d.teams = buildTeams(ss, ss.playerIds.filter { it !in d.rest })
    }
    /** 全員出場／全員休み。 */
    fun setAllPlaying(d: Draft, on: Boolean) { val ss = state.sessionById(d.sid) ?: return; setPlaying(d, if (on) ss.playerIds.toList() else emptyList()) }
    // Rotates the teams: [T0,T1,T2] becomes [T1,T2,T0]. The names read with teamName are rotated
    // the same way, so each name stays with its roster.
    fun swapFirst(d: Draft) {
        val ts = d.teams ?: return
        ts += ts.removeAt(0)
        val names = (ts.indices).map { d.teamName(it) }.toMutableList()
        names += names.removeAt(0); d.names = names
    }
    // Moves the player to the next team, wrapping from the last team to the first.
    fun movePlayer(d: Draft, id: String, teamIdx: Int) { val ts = d.teams ?: return; ts[teamIdx].remove(id); ts[(teamIdx + 1) % ts.size].add(id) }
    /** id を team の before の手前に挿入。同チーム内の並び替えと他チームへの移動を兼ねる。 */
    fun placePlayer(d: Draft, id: String, team: Int, before: String?) {
        // Returns when there are no teams, when the team index is out of range, or when the player
        // would be placed before itself.
        val ts = d.teams ?: return; val to = ts.getOrNull(team) ?: return; if (id == before) return
        // Removing the player from every team first lets the same call reorder within a team or
        // move between teams.
        for (arr in ts) arr.remove(id)                              // 元チームから抜く
        // If before is null or not in the target team, the player is appended at the end.
        val at = if (before != null) to.indexOf(before) else -1     // before の手前（無ければ末尾）
        if (at >= 0) to.add(at, id) else to += id
    }
    /** チーム内で id を一つ前へ。 */
    fun upP(d: Draft, id: String, teamIdx: Int) {
        val to = d.teams?.getOrNull(teamIdx) ?: return
        // Does nothing when the player is already first or is not in that team.
        val at = to.indexOf(id); if (at <= 0) return
        to[at] = to[at - 1]; to[at - 1] = id
    }

    /** セッション（pending 含む）へメンバーを追加。 */
    fun addToSession(sid: String, id: String) {
        // Works on pending as well as on stored sessions; adding a player who is already a member
        // changes nothing.
        val ss = sessionOrPending(sid) ?: return
        if (id !in ss.playerIds) ss.playerIds += id
    }
    /** pending のメンバーを差し替える。 */
    fun setPendingPlayers(ids: List<String>) { pending?.playerIds?.let { it.clear(); it.addAll(ids) } }
    // Only pending is changed; a null pending does nothing.
    fun dropPending(id: String) { pending?.playerIds?.remove(id) }
    /** 途中参加 */
    fun joinSession(d: Draft, id: String) {
        val ss = state.sessionById(d.sid) ?: return
        if (id !in ss.playerIds) ss.playerIds += id
        d.rest.remove(id)
        val ts = d.teams
        // With teams present, the newcomer joins the smallest team and the manual edits stay;
        // without teams, a full build is tried with the new member counted.
        if (ts != null) ts.minByOrNull { it.size }!!.add(id) else d.teams = buildTeams(ss, ss.playerIds.filter { it !in d.rest })
    }
    fun renameTeam(d: Draft, i: Int, name: String) {
        val ts = d.teams ?: return
        // Without custom names, names start as the default letters: renaming index 1 of two teams
        // gives [チームA, new name].
        var ns = d.names ?: (0 until ts.size).map { teamLetter(it) }.toMutableList()
        // Pads the list with default names so index i exists.
        while (ns.size <= i) ns += teamLetter(ns.size)
        ns[i] = name; d.names = ns
    }
    // Creates new guests until the number of players reaches nTeams. Example: two teams and one
    // player gives one new guest, then setPlaying rebuilds the draft with everyone.
    fun fillWithGuests(d: Draft) {
        val ss = state.sessionById(d.sid) ?: return
        val ids = ss.playerIds.filter { it !in d.rest }.toMutableList()
        while (ids.size < ss.nTeams) ids += newPlayer(null, guest = true).id
        setPlaying(d, ids)
    }

    // ===== 卓 =====
    fun startGame(d: Draft): Game {
        val ss = state.sessionById(d.sid)!!
        // A missing team or an empty team triggers guest filling, which rebuilds the teams before
        // they are read below.
        if (d.teams == null || d.teams!!.any { it.isEmpty() }) fillWithGuests(d)
        // Team colours cycle through TEAM_COLORS, so a fourth team reuses the first colour.
        val teams = d.teams!!.mapIndexed { i, ids -> Team(name = d.teamName(i), color = TEAM_COLORS[i % TEAM_COLORS.size], playerIds = ids.toList()) }
        // The game copies kind, place and rules from the session at start time. It is an
        // exhibition if either the draft or the session says so.
        val g = Game(id = uid(), date = nowIso(), status = "live", throws = mutableListOf(), teams = teams,
            kind = ss.kind, place = ss.place, rules = ss.rules, sessionId = ss.id, exhib = d.exhib || ss.exhib)
        // The session keeps the draft's rest list, replacing its previous one.
        ss.rest.clear(); ss.rest += d.rest
        state.games += g
        return g
    }

    // ===== 投球 =====
    fun commit(gameId: String, points: Int?, miss: Boolean = false, foul: Boolean = false, aim: Int? = null, thrower: String? = null, mercy: Boolean = false) {
        // An unknown game id is ignored.
        val g = state.games.firstOrNull { it.id == gameId } ?: return
        commitThrow(g, points, miss, foul, aim, thrower, mercy)
    }
    // Fully qualified so the call goes to the package-level useMercy that takes a Game.
    fun useMercy(gameId: String) { val g = state.games.firstOrNull { it.id == gameId } ?: return; app.telvilio.core.useMercy(g) }
    fun undo(gameId: String) { val g = state.games.firstOrNull { it.id == gameId } ?: return; undoThrow(g) }
    /** 進行中の試合へ途中参加。 */
    fun joinLive(gameId: String, team: Int, pid: String) {
        val i = state.games.indexOfFirst { it.id == gameId }
        if (i < 0) return
        val g = state.games[i]
        // Only live games accept a newcomer, and only into an existing team index.
        if (g.status != "live" || team !in g.teams.indices) return
        if (g.teams.any { pid in it.playerIds }) return   // 二重参加のガード
        // The game is replaced by a copy with the extended roster, leaving the other teams
        // unchanged.
        state.games[i] = g.copy(teams = g.teams.mapIndexed { ti, t -> if (ti == team) t.copy(playerIds = t.playerIds + pid) else t })
        val ss = g.sessionId?.let { state.sessionById(it) }
        // The newcomer also becomes a member of the game's session when the game has one.
        if (ss != null && pid !in ss.playerIds) ss.playerIds += pid   // セッションのメンバーにも加える
    }
    /** 試合の削除（セッションは残す） */
    fun abandon(gameId: String) { state.games.removeAll { it.id == gameId } }
    /** 試合の参考記録（exhib）を切り替える */
    fun toggleExhib(gameId: String) {
        val i = state.games.indexOfFirst { it.id == gameId }; if (i < 0) return
        // Replaces the game with a copy that has the exhibition flag flipped.
        state.games[i] = state.games[i].copy(exhib = !state.games[i].exhib)
    }
    /** 試合のメタ情報編集（日付/種類/場所/備考。null は変更なし） */
    fun editGameMeta(gameId: String, date: String? = null, kind: String? = null, place: String? = null, note: String? = null) {
        val i = state.games.indexOfFirst { it.id == gameId }; if (i < 0) return
        val g0 = state.games[i]
        // Null keeps a field, while an empty string replaces it.
        state.games[i] = g0.copy(date = date ?: g0.date, kind = kind ?: g0.kind, place = place ?: g0.place, note = note ?: g0.note)
    }
    /** 個別投の結果修正。差し替えた投の列で再計算する。 */
    fun editThrow(gameId: String, index: Int, points: Int?, miss: Boolean, foul: Boolean, player: String? = null, confirmDrop: Boolean = false): EditResult {
        // An unknown game id is reported as BLOCKED_LIVE.
        val g = state.games.firstOrNull { it.id == gameId } ?: return EditResult(EditOutcome.BLOCKED_LIVE)
        val kept = !miss && !foul   // ミス・ファウル以外は points を点として記録
        // The edited throw keeps its team and aim, and the player changes only when given. A miss
        // or foul records 0 pins and no points; anything else records the points and no pins. An
        // index out of range leaves the list unchanged, and it is replayed as it is.
        val spec = g.throws.mapIndexed { i, t ->
            if (i == index) Throw(t = t.t, p = player ?: t.p, pins = if (kept) null else 0, pt = if (kept) points else null, aim = t.aim, foul = foul) else t
        }
        return applyEdit(gameId, spec, confirmDrop)
    }
    /** 個別投の削除（再計算する）。 */
    fun deleteThrow(gameId: String, index: Int, confirmDrop: Boolean = false): EditResult {
        val g = state.games.firstOrNull { it.id == gameId } ?: return EditResult(EditOutcome.BLOCKED_LIVE)
        // Removes the throw at index, and the remaining throws are replayed.
        return applyEdit(gameId, g.throws.filterIndexed { i, _ -> i != index }, confirmDrop)
    }
    fun deleteGame(gameId: String) { state.games.removeAll { it.id == gameId } }

    /** 投の列を空の試合へ流し直して再計算する。決着後の投は落とし、その数を返す。 */
    private fun rebuild(g: Game, spec: List<Throw>): Triple<MutableList<Throw>, ReplayState, Int> {
        // Replays onto a copy with no throws, so the original game stays untouched until applyEdit
        // accepts the result.
        val clone = g.copy(throws = mutableListOf())
        val sim = replay(clone)
        val kept = mutableListOf<Throw>()
        var dropped = 0
        for (s in spec) {
            if (sim.winner != null) { dropped++; continue }   // 決着後の投は落とす
            // A thrower found in a team decides the team; otherwise the recorded team index is
            // kept.
            val t = teamOf(g, s.p).let { if (it < 0) s.t else it }   // 投者の所属チームを優先
            // A foul always becomes 0 pins with no points, and the pin number is kept only when
            // exactly one pin fell.
            val th = Throw(t = t, p = s.p,
                pins = if (s.foul) 0 else s.pins,
                pt = if (s.foul) null else s.pt,
                pinNo = if (s.pins == 1) s.pinNo else null,
                aim = s.aim, foul = s.foul)
            applyThrow(sim, clone, th, true)
            kept += th
        }
        return Triple(kept, sim, dropped)
    }
    /** 投の列を差し替えて再計算し、試合へ反映する。 */
    fun applyEdit(gameId: String, spec: List<Throw>, confirmDrop: Boolean = false): EditResult {
        // An unknown game id is reported as BLOCKED_LIVE.
        val g = state.games.firstOrNull { it.id == gameId } ?: return EditResult(EditOutcome.BLOCKED_LIVE)
        val (kept, sim, dropped) = rebuild(g, spec)
        // Nothing is changed when throws would be dropped and the caller has not confirmed. The
        // count is returned so that the caller can ask.
        if (dropped > 0 && !confirmDrop) return EditResult(EditOutcome.WOULD_DROP, dropped)   // 後続の投が落ちるなら確認を求める
        // 決着しなくなる修正で進行中へ戻るとき、他に進行中の試合があれば阻止
        val endsGame = sim.winner != null
        // Keeps at most one live game: a game that would become undecided is blocked if another
        // game is live.
        if (!endsGame && state.games.any { it.status == "live" && it.id != g.id }) return EditResult(EditOutcome.BLOCKED_LIVE)
        // The throw list is replaced in place with the replayed throws.
        g.throws.clear(); g.throws += kept
        if (endsGame) finishGame(g, sim)
        else { g.status = "live"; g.winner = null; g.final = null }
        return EditResult(EditOutcome.APPLIED, dropped)
    }

    // ===== シーズン =====
    fun addSeason(name: String, start: String, end: String): Season { val s = Season(id = uid(), name = name, start = start, end = end); state.seasons += s; return s }
    fun updateSeason(id: String, name: String? = null, start: String? = null, end: String? = null) {
        val i = state.seasons.indexOfFirst { it.id == id }; if (i < 0) return
        // Null arguments keep the current values; an unknown id does nothing.
        val s = state.seasons[i]; state.seasons[i] = s.copy(name = name ?: s.name, start = start ?: s.start, end = end ?: s.end)
    }
    fun deleteSeason(id: String) { state.seasons.removeAll { it.id == id } }
    // Replaces every goal with the given map.
    fun setGoals(goals: Map<String, Double>) { state.goals.clear(); state.goals.putAll(goals) }

    // ===== Lite/Pro =====
    fun setPro(v: Boolean) { state.pro = v }
    fun dropPro() { state.pro = false }
    // Stores only the crewPro value derived from the list, not the list itself.
    fun setCrews(list: List<Crew>) { state.crewPro = list.crewPro() }

    // ===== インポート（モルックマニア） =====
    private fun mmKey(team: String, member: String) = "$team\u0001$member"
    /** 取り込み計画の勝者のあるセットを、新しいセッションと試合として取り込む。
     *  メンバーは mapping → 名前＋mm が一致する既存 → 新規作成（asGuest の指定が無ければゲスト）の順で解決する。 */
    fun importMM(plan: ImportPlan, parsedId: String, splits: Map<String, String>, mapping: Map<String, String> = emptyMap(), asGuest: Map<String, Boolean> = emptyMap(), dayKey: String, place: String): Session? {
        // Maps each team-and-member key to a local player id, so a member who appears in several
        // sets is resolved only once.
        val pidMap = HashMap<String, String>()
        for (set in plan.sets) for (t in set.teams) for (m in t.members) {
            val key = mmKey(t.name, m)
            if (key in pidMap) continue
            val mapTo = mapping[key]
            // A mapping is used only if its target player still exists.
            val resolved = if (mapTo != null && state.players.any { it.id == mapTo }) mapTo
                else state.players.firstOrNull { it.name == m && it.mm == t.name }?.id ?: run {
                    // Without an entry in asGuest, the new player is created as a guest.
                    val guest = asGuest[key] ?: true   // 指定が無ければゲストとして作成
                    val np = newPlayer(m, guest = guest).copy(mm = t.name)   // mm 付きで state を更新（再取り込みで見つかるように）
                    // newPlayer has already appended the player, so the entry is replaced by the
                    // copy carrying mm.
                    val i = state.players.indexOfFirst { it.id == np.id }; if (i >= 0) state.players[i] = np
                    np.id
                }
            pidMap[key] = resolved
        }
        // Uses noon UTC of dayKey. If the date cannot be parsed (result 0), the current time is
        // used.
        val day = DateUtil.millisFromIso("${dayKey}T12:00:00.000Z").let { if (it == 0L) now() else it }   // 当日正午（解釈できなければ現在時刻）
        val decided = plan.sets.filter { it.winner != null }   // 勝者のあるセットのみ
        // Returns null when no set has a winner; players resolved above stay created even then.
        if (decided.isEmpty()) return null
        // The imported session is created already closed, in keep mode with two teams, and its
        // members are the distinct resolved ids.
        val session = Session(id = uid(), date = DateUtil.isoFromMillis(day),
            playerIds = pidMap.values.distinct().toMutableList(), kind = "大会", place = place.trim(),
            closed = true, how = "keep", nTeams = 2)
        state.sessions += session
        // Each set's game is dated one minute after the previous one: the third set (idx 2) gets
        // day + 120000 ms.
        decided.forEachIndexed { idx, ps ->
            val teams = ps.teams.mapIndexed { i, t -> Team(name = t.name, color = TEAM_COLORS[i % TEAM_COLORS.size], playerIds = t.members.map { pidMap[mmKey(t.name, it)]!! }) }
            // Games are tagged with the parsed id and set number, with "mm" in place of an empty
            // id. The note is empty when there is no parsed id.
            val g = Game(id = uid(), date = DateUtil.isoFromMillis(day + idx * 60000L), status = "live",
                throws = mutableListOf(), teams = teams, kind = "大会", place = place.trim(),
                sessionId = session.id, mm = "${if (parsedId.isEmpty()) "mm" else parsedId}#${ps.no}",
                note = if (parsedId.isNotEmpty()) "モルックマニア $parsedId　第${ps.no}セット" else "")
            // Replays from an empty game so that each imported throw is checked against the rules
            // as it is added.
            val sim = replay(g)
            for (th in ps.game.throws) {
                if (sim.winner != null) break   // 決着後の投は取り込まない
                // The thrower is looked up by the name of the team at the throw's team index,
                // using the same key as pidMap.
                val pid = pidMap[mmKey(ps.teams[th.t].name, th.p)]!!
                val t = Throw(t = th.t, p = pid, pins = th.pins, pt = th.pt)
                applyThrow(sim, g, t, true); g.throws += t
            }
            // Example: a set whose recorded throws stop short of a win keeps the plan's winner and
            // stores the replay's scores as final.
            val winner = sim.winner ?: ps.winner   // リプレイで決着しなければ元記録の勝者を使う
            if (winner != null) {
                if (sim.winner == null) { g.status = "done"; g.winner = winner; g.final = sim.scores.toList() }
                else finishGame(g, sim)
                // A game is added only when a winner is known.
                state.games += g
            }
        }
        return session
    }

    // ===== ライブ =====
    /** LivePlayer → ローカル pid。解決順:
     *   ① uid が自分 → me
     *   ② uid が一致する既存 player
     *   ③ link が一致する既存 player（uid が分かれば記録）
     *   ④ 同名で link/uid なし・非ゲストの既存 → link と uid を付ける
     *   ⑤ ゲストとして新規作成 */
    fun resolveLivePlayer(lp: LivePlayer, selfUid: String? = null): String {
        // If the uid is the caller's own but no player is set as me, the next rules are tried.
        lp.uid?.let { u -> if (u == selfUid) state.me?.let { return it } }
        lp.uid?.let { u -> state.players.firstOrNull { it.uid == u }?.let { return it.id } }
        state.localPid(lp.id)?.let { pid ->
            lp.uid?.let { setUid(pid, it) }   // 分かった uid を記録
            return pid
        }
        state.players.firstOrNull { it.name == lp.name && it.link == null && it.uid == null && !it.guest }?.let { p ->
            state.players[state.players.indexOf(p)] = p.copy(link = lp.id, uid = lp.uid ?: p.uid)
            return p.id
        }
        // Otherwise a new guest is created, with the live colour when given or the next cycled
        // colour.
        val np = Player(id = uid(), name = lp.name, color = lp.color ?: COLORS[state.players.size % COLORS.size],
            guest = true, av = lp.av, link = lp.id, uid = lp.uid)
        state.players += np; return np.id
    }
    private fun setUid(id: String, u: String) {
        val i = state.players.indexOfFirst { it.id == id }
        // Never overwrites an existing uid, and never gives a uid that another player already has.
        // This keeps each uid on at most one player.
        if (i >= 0 && state.players[i].uid == null) {
            if (state.players.any { it.uid == u }) return   // 同じ uid が既にいれば付けない
            state.players[i] = state.players[i].copy(uid = u)
        }
    }
    /** LiveGame をローカルの試合へ取り込む。既存なら上書き（ローカル専用の項目は引き継ぐ）、無ければ追加する。 */
    fun adoptLive(lg: LiveGame, selfUid: String? = null) {
        // 放棄された試合は削除
        if (lg.status == "abandoned") { state.games.removeAll { it.id == lg.id }; return }
        // Guest ids are still live ids here and are mapped to local ids below.
        val gPids = lg.guestPids()
        // Every live player is resolved before the status check below, so players can be created
        // even for a game that is then removed.
        val mapping = lg.players.associate { it.id to resolveLivePlayer(it, selfUid) }
        // Ids are mapped through the resolved players first, then through stored links, and
        // otherwise kept as they are.
        val fromLive = lg.toGame { id -> mapping[id] ?: state.localPid(id) ?: id }
        val g = fromLive.copy(guestIds = gPids.mapNotNull { mapping[it] })   // ゲストの pid もローカルへ
        // Checks the converted game's status too, so a game that converts to abandoned is also
        // removed.
        if (g.status == "abandoned") { state.games.removeAll { it.id == lg.id }; return }
        val idx = state.games.indexOfFirst { it.id == lg.id }
        if (idx >= 0) {
            // Overwrites the live data but keeps the local session, note and away/watch flags.
            val prev = state.games[idx]; state.games[idx] = g.copy(sessionId = prev.sessionId, note = prev.note, away = prev.away, watch = prev.watch)   // ローカル専用の項目は引き継ぐ
        } else if (lg.watching) {
            // 観戦のみの試合
            state.games += g.copy(away = true, watch = true)
        } else {
        // A new game with no session joins the last open session from the same day. Example: a
        // game dated today joins today's open session, if there is one.
        val day = DateUtil.dayKey(g.date)   // 同じ日の開いているセッションへ所属させる
        val routed = if (g.sessionId == null) g.copy(sessionId = state.sessions.lastOrNull { !it.closed && DateUtil.dayKey(it.date) == day }?.id ?: g.sessionId) else g
        // Adopted games are marked away, so prepareNext does not pick them as the last line-up.
        state.games += routed.copy(away = true)
        }
    }
    /** ローカル pid に対応する LiveGame 内の pid。 */
    fun liveIdIn(lg: LiveGame, localId: String, selfUid: String? = null): String =
        lg.players.firstOrNull { resolveLivePlayer(it, selfUid) == localId }?.id ?: state.livePid(localId)

    /** フレンド → ローカル pid。
     *  ① uid が一致する既存 → 名前/アバターを更新してその pid
     *  ② 同名で uid なし・非ゲストの既存 → uid を付ける
     *  ③ それ以外 → 新規作成 */
    fun addFriendPlayer(f: Friend): String {
        state.players.firstOrNull { it.uid == f.userId }?.let { p ->
            state.players[state.players.indexOf(p)] = p.copy(name = f.name.ifBlank { p.name }, guest = false, av = f.av ?: p.av)
            return p.id
        }
        state.players.firstOrNull { it.name == f.name && it.uid == null && !it.guest }?.let { p ->
            state.players[state.players.indexOf(p)] = p.copy(uid = f.userId)
            return p.id
        }
        // A blank name becomes "フレンド". The new player is not a guest.
        val p = Player(id = uid(), name = f.name.ifBlank { "フレンド" }, color = COLORS[state.players.size % COLORS.size], av = f.av, uid = f.userId)
        state.players += p
        return p.id
    }

    // ===== 自分 =====
    fun setSelfUid(selfUid: String) { state.me?.let { setUid(it, selfUid) } }
    /** 自分の player を設定する。selfUid があれば、同じ uid を持つ他の player から外して pid へ付ける。 */
    fun setMe(pid: String, selfUid: String? = null) {
        // An unknown pid leaves everything unchanged, including me.
        if (state.players.none { it.id == pid }) return
        if (selfUid != null) {
            for (j in state.players.indices) {
                val p = state.players[j]
                // Removes the uid from every other player so that it can go to pid.
                if (p.uid == selfUid && p.id != pid) state.players[j] = p.copy(uid = null)
            }
            // If pid already has a different uid, setUid keeps it and the uid stays on no player.
            setUid(pid, selfUid)
        }
        state.me = pid
    }

    /** 試合に live の印を付ける */
    fun markLive(gameId: String) {
        val i = state.games.indexOfFirst { it.id == gameId }
        // Replaces the game with a copy marked live; an unknown id does nothing.
        if (i >= 0) state.games[i] = state.games[i].copy(live = true)
    }

    // ===== クルー名簿 =====
    /** グループのメンバーを名簿として出す（link があればそれを pid に使う）。グループが無ければ空。 */
    fun crewRosterOf(groupId: String): List<CrewMember> {
        val group = state.groups.firstOrNull { it.id == groupId } ?: return emptyList()
        // Member ids with no player are dropped. A player's link is used as the roster id when
        // present, and its own id otherwise.
        return group.memberIds.mapNotNull { state.player(it) }.map { CrewMember(it.link ?: it.id, it.name, sharedAv(it.av)) }
    }

    // ===== グループ =====
    /** クルーをこの端末のグループとして取り込む。
     *  名簿の各メンバーを既存 player へ解決（無ければ作成）し、同じ crewId のグループがあれば更新、無ければ作成する。 */
    fun importCrew(crew: Crew, mePid: String? = null): Group {
        // 名簿の各メンバーをローカル player へ解決
        val memberIds = crew.roster.map { m ->
            val pid = state.localPid(m.pid)
                ?: resolveLivePlayer(LivePlayer(id = m.pid, name = m.name, av = m.av, uid = m.userId), null)
            // Records the roster uid through setUid, which leaves an existing uid in place.
            m.userId?.let { setUid(pid, it) }   // uid を記録
            // Every crew member becomes a regular player, not a guest.
            unguest(pid)   // ゲスト扱いを外す
            // Two roster entries that resolve to the same player appear only once after distinct.
            pid
        }.distinct()
        // 同じ crewId のグループがあれば更新、無ければ作成
        val existing = state.groups.indexOfFirst { it.crewId == crew.id }
        val g = if (existing >= 0)
            // An existing group with this crew id keeps its id and gets the crew's name and
            // members.
            state.groups[existing].copy(name = crew.name, memberIds = memberIds).also { state.groups[existing] = it }
        else
            Group(id = uid(), name = crew.name, memberIds = memberIds, crewId = crew.id).also { state.groups += it }
        // 自分の pid を引き継ぐ
        if (mePid != null) state.localPid(mePid)?.let { state.me = it }
        // me changes only when mePid resolves to a local player.
        return g
    }

    /** グループにクルー ID を紐づける。 */
    fun linkCrew(groupId: String, crewId: String) {
        val i = state.groups.indexOfFirst { it.id == groupId }
        // Replaces the group with a copy that has the crew id; an unknown group id does nothing.
        if (i >= 0) state.groups[i] = state.groups[i].copy(crewId = crewId)
    }

    // ===== デモ =====
    fun seedDemo() { state = buildDemo(now()) }
}

/**
 * Session id that marks the pending session instead of a stored one.
 */
const val NEW_SESSION = "new"

/**
 * Player colours, chosen by player count modulo the list size.
 */
val COLORS = listOf(
    "#2D6CDF", "#E8732A", "#2E9E5B", "#D6455D", "#8A5CD6",
    "#1E9AB0", "#C2932B", "#4F6475", "#D9579B", "#3E8E7E",
)

/**
 * Only three team colours, chosen by team index modulo 3.
 */
val TEAM_COLORS = listOf("#2D6CDF", "#E8732A", "#8A5CD6")

/**
 * Only indexes 0 to 3 have a letter.
 */
fun teamLetter(i: Int): String = "チーム" + "ABCD"[i]

/** "チームA" ～ "チームD" の自動名かどうか。 */
fun isDefaultTeamName(name: String): Boolean {
    // A default name is exactly "チーム" followed by one character, so the length is 4.
    if (name.length != 4 || !name.startsWith("チーム")) return false
    // Only A to D count as default letters.
    return name[3] in "ABCD"
}

/** 表示名: 自動名(チームA等)の場合のみメンバーを表示、それ以外は name。 */
fun teamLabel(name: String, members: List<String>): String = when {
    // A default name with members shows the member names joined by "・"; a custom name, or a team
    // with no members, shows its name.
    isDefaultTeamName(name) && members.isNotEmpty() -> members.joinToString("・")
    else -> name
}

/**
 * Player ids that nameOf cannot resolve are dropped. If none resolve, the list is empty and the
 * plain team name is shown.
 */
fun teamLabel(t: Team, nameOf: (String) -> String?): String =
    teamLabel(t.name, t.playerIds.mapNotNull(nameOf))

/** ゲームの i 番目のチームの表示名。チームが無ければ空文字。 */
fun AppState.teamLabel(g: Game, i: Int): String =
    g.teams.getOrNull(i)?.let { teamLabel(it) { id -> player(id)?.name } }.orEmpty()
