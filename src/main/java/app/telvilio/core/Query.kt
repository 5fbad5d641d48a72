/*
 * Builds read-only screen data from AppState: filtered game lists, season membership, rankings,
 * standings, the home summary, player profiles, session and history views, and result boxes. Most
 * queries start from doneSorted and build one rating table from all games, then call statsFor once
 * per player and sort the rows. Season status comes from comparing today's day key with a season's
 * start and end. These functions only read state and recompute everything on each call.
 */
package app.telvilio.core

import kotlin.math.ceil
import kotlin.math.max

// ─── 指標キーに対応する値の取り出し ───
fun metricValue(s: Stats, m: MetricKey): Double = when (m) {
    MetricKey.RATING -> s.rating
    MetricKey.WIN_RATE -> s.winRate
    MetricKey.PPT -> s.ppt
    MetricKey.HIT_RATE -> s.hitRate
    MetricKey.AIM_RATE -> s.aimRate
    MetricKey.FIN_RATE -> s.finRate
    MetricKey.ROUTE_RATE -> s.routeRate
    MetricKey.CLIFF_RATE -> s.cliffRate
    MetricKey.SHARE -> s.share
    // The integer count is widened to Double so every metric shares one value type for sorting.
    MetricKey.TWELVE -> s.twelve.toDouble()
    MetricKey.BUST_RATE -> s.bustRate
    MetricKey.MISS_RATE -> s.missRate
}

// ─── 単純クエリ ───
fun AppState.doneSorted(): List<Game> = games.filter { it.status == "done" }.sortedBy { it.date }
/**
 * Away games are skipped here; busyElsewhere collects their players instead.
 */
fun AppState.liveGame(): Game? = games.firstOrNull { it.status == "live" && !it.away }
fun AppState.busyElsewhere(): Set<String> =
    games.filter { it.status == "live" && it.away }.flatMap { gg -> gg.teams.flatMap { it.playerIds } }.toSet()
/**
 * Returns null when the session is unknown or has no live game. Free players keep the session's
 * order and exclude anyone on a team in one of its live games.
 */
fun AppState.sessionNow(sid: String): SessionNow? {
    val se = sessionById(sid) ?: return null
    val live = games.filter { it.sessionId == sid && it.status == "live" }
    if (live.isEmpty()) return null
    val busy = live.flatMap { gg -> gg.teams.flatMap { it.playerIds } }.toSet()
    val free = se.playerIds.filter { it !in busy }
    return SessionNow(live, free)
}
/**
 * Takes the last unclosed session in list order, not the first.
 */
fun AppState.openSession(): Session? = sessions.lastOrNull { !it.closed }
fun AppState.sessionById(id: String?): Session? = id?.let { sid -> sessions.firstOrNull { it.id == sid } }

fun AppState.seasonsSorted(): List<Season> = seasons.sortedByDescending { it.start }
/**
 * Both boundary days count as inside the season.
 */
fun inSeason(g: Game, s: Season): Boolean {
    val k = DateUtil.dayKey(g.date); return k >= s.start && k <= s.end
}
/**
 * A season is ongoing on its start and end days as well.
 */
fun AppState.seasonState(s: Season, now: Long = currentTimeMillis()): String {
    val t = DateUtil.todayKey(now)
    return if (t < s.start) "予定" else if (t > s.end) "終了" else "開催中"
}
/**
 * If seasons overlap, the one with the latest start wins, because the list is sorted newest first.
 */
fun AppState.curSeason(now: Long = currentTimeMillis()): Season? =
    seasonsSorted().firstOrNull { seasonState(it, now) == "開催中" }
/**
 * Exhibition games never belong to a season.
 */
fun AppState.seasonOf(g: Game): Season? {
    if (g.exhib) return null
    return seasonsSorted().firstOrNull { inSeason(g, it) }
}
fun AppState.seasonGames(s: Season): List<Game> = doneSorted().filter { inSeason(it, s) && !it.exhib }

fun AppState.ratingTable(): RatingTable = ratingTableOf(games)

// ─── 期間で対戦絞り込み ───
fun AppState.gamesForPlayer(pid: String, period: Period, now: Long = currentTimeMillis()): List<Game> {
    // The list is oldest first, so takeLast(10) keeps the ten newest games. The 30-day cutoff is
    // 2,592,000,000 ms, computed in Long. A SeasonP id that matches no season leaves the list
    // unfiltered.
    var gg = doneSorted().filter { statTeamOf(it, pid) >= 0 && !it.exhib }
    when (period) {
        is Period.All -> {}
        is Period.Last10 -> if (gg.size > 10) gg = gg.takeLast(10)
        is Period.Last30d -> { val cutoff = now - 30L * 24 * 3600 * 1000; gg = gg.filter { DateUtil.millisFromIso(it.date) >= cutoff } }
        is Period.Taikai -> gg = gg.filter { it.kind == "大会" }
        is Period.SeasonP -> {
            val se = seasons.firstOrNull { it.id == period.id }
            if (se != null) gg = gg.filter { inSeason(it, se) }
        }
    }
    return gg
}

// ─── ランキング ───
fun AppState.rankingRows(metric: MetricKey, period: Period, now: Long = currentTimeMillis()): List<RankRow> {
    val table = ratingTable()
    // 規定投数: 直近10戦・直近30日は10投、それ以外は20投
    val minT = if (period is Period.Last30d || period is Period.Last10) 10 else 20
    val rows = memberList().mapNotNull { m ->
        val g = gamesForPlayer(m.id, period, now)
        val st = statsFor(m.id, g, table)
        // 対戦のない選手は除外
        if (st.games == 0) null else RankRow(m, st, metricValue(st, metric), st.throws >= minT)
    }
    // Qualified rows always come before unqualified ones. For example, in period All a player with
    // 15 throws sorts below every qualified player, whatever their value. Inside each group,
    // metric.asc picks the direction.
    return rows.sortedWith(compareByDescending<RankRow> { it.qualified }
        .thenComparator { a, b -> if (metric.asc) a.value.compareTo(b.value) else b.value.compareTo(a.value) })
}

// ─── シーズン順位表（規定試合数 = max(3,ceil(30%×シーズン試合数))） ───
fun AppState.standings(se: Season): Standings {
    val gg = seasonGames(se)
    // 7 season games give ceil(2.1)=3, so 3 are needed; 20 games give 6.
    val need = max(3, ceil(gg.size * 0.3).toInt())
    val table = ratingTable()
    val rows = memberList().mapNotNull { m ->
        val g = gg.filter { statTeamOf(it, m.id) >= 0 }
        if (g.isEmpty()) null else {
            val st = statsFor(m.id, g, table)
            // The rating delta covers only this season's games.
            StandingRow(m, st, table.delta(m.id, g), st.games >= need)
        }
    }
    val sorted = rows.sortedWith(compareByDescending<StandingRow> { it.qualified }
        .thenByDescending { it.stats.winRate }
        .thenByDescending { it.stats.ppt })
    return Standings(sorted, gg, need)
}

// ─── ホーム集計 ───
fun AppState.homeSummary(now: Long = currentTimeMillis()): HomeSummary {
    // When no season is ongoing, falls back to the finished season with the latest start. With
    // neither, there are no top rows.
    val season = curSeason(now) ?: seasonsSorted().firstOrNull { seasonState(it, now) == "終了" }
    val sd = season?.let { standings(it) }
    val live = liveGame()
    val sess = openSession()
    val top = sd?.rows?.take(3) ?: emptyList()
    // asReversed gives the five newest games first.
    val recent = doneSorted().asReversed().take(5)
    return HomeSummary(live, sess, season, top, recent)
}

// ─── 選手プロフィール ───
fun AppState.playerProfile(pid: String, period: Period, now: Long = currentTimeMillis()): PlayerProfile? {
    val m = player(pid) ?: return null
    val table = ratingTable()
    val g = gamesForPlayer(pid, period, now)
    val stats = statsFor(pid, g, table)
    val hist = table.history(pid).associateBy { it.gid }
    val trend = g.map { gg ->
        val ts = gg.throws.filter { it.p == pid }
        val pts = ts.sumOf { it.pts }
        val mine = teamOf(gg, pid)
        // A game counts as won only when a winner is set and it is this player's team. The rating
        // is taken after that game from the history, or the current rating if the game has no
        // entry.
        TrendPoint(gg.id, gg.date, gg.winner != null && gg.winner == mine, if (ts.isNotEmpty()) pts.toDouble() / ts.size else 0.0, hist[gg.id]?.r ?: table.rating(pid))
    }
    return PlayerProfile(m, stats, table.delta(pid, g), trend)
}

// ─── セッション画面 ───
fun AppState.sessionData(sid: String): SessionData? {
    val se = sessionById(sid) ?: return null
    val gg = doneSorted().filter { it.sessionId == sid }
    // Adds players who played in the session but are not listed, keeping first-seen order.
    val ids = (se.playerIds + gg.flatMap { g -> g.teams.flatMap { it.playerIds } }).distinct()
    val table = ratingTable()
    val rows = ids.mapNotNull { pid ->
        val m = player(pid) ?: return@mapNotNull null
        val g = gg.filter { statTeamOf(it, pid) >= 0 && !it.exhib }
        SessionRow(m, statsFor(pid, g, table))
    }.sortedWith(compareByDescending<SessionRow> { it.stats.wins }
        .thenByDescending { it.stats.winRate }
        .thenByDescending { it.stats.ppt })
    // A champion exists only if the top row played at least one game.
    val champ = rows.firstOrNull()?.takeIf { it.stats.games > 0 }
    val pairs = pairCounts(gg)
    val throws = gg.sumOf { it.throws.size }
    return SessionData(se, rows, champ, pairs, gg, throws)
}

// ─── 履歴（開催日ごと） ───
fun AppState.historyGroups(filterPlayerId: String? = null): List<HistoryGroup> {
    var gg = doneSorted()
    // Uses teamOf and keeps exhibition games, unlike the stats queries above.
    if (filterPlayerId != null) gg = gg.filter { teamOf(it, filterPlayerId) >= 0 }
    val byDate = linkedMapOf<String, MutableList<Game>>()
    // Groups by day key, newest day first; games in each day are oldest first.
    gg.forEach { g -> byDate.getOrPut(DateUtil.dayKey(g.date)) { mutableListOf() }.add(g) }
    return byDate.entries.sortedByDescending { it.key }.map { (date, list) ->
        val sess = list.firstNotNullOfOrNull { sessionById(it.sessionId) }
        HistoryGroup(date, sess, list.sortedBy { it.date })
    }
}

// ─── 結果画面データ ───
fun resultData(g: Game): ResultData {
    val rows = mutableListOf<ResultBox>()
    g.teams.forEachIndexed { ti, t ->
        t.playerIds.forEach { pid ->
            val ts = g.throws.filter { it.p == pid }
            val aimed = ts.filter { it.aim != null }
            val pts = ts.sumOf { it.pts }
            rows += ResultBox(pid, ti, ts.size, pts, ts.count { !it.miss }, if (ts.isNotEmpty()) pts.toDouble() / ts.size else 0.0, ts.any { it.finish }, ts.count { it.bust }, aimed.size, aimed.count { aimHit(it) }, pid in g.guestIds)
        }
    }
    // With no winner, no row matches and mvp is null.
    val winnerRows = rows.filter { it.teamIndex == g.winner }
    // A finish adds 3. For example, ppt 4.0 with a finish scores 7.0 and beats 6.5 without one.
    val mvp = winnerRows.maxByOrNull { it.ppt + (if (it.finish) 3 else 0) }
    val rules = rulesOf(g)
    val rr = replay(g)
    val last = g.throws.lastOrNull()
    // A finishing last throw decides first. Otherwise, if the replay stopped by limit, LIMIT_EXTRA
    // applies when any count went past rules.turns; everything else is ELIM.
    val reason = when {
        last != null && last.finish -> WinReason.FINISH
        rr.byLimit -> if ((rr.cnt.maxOrNull() ?: 0) > rules.turns) WinReason.LIMIT_EXTRA else WinReason.LIMIT_TOP
        else -> WinReason.ELIM
    }
    return ResultData(g, rows, mvp, reason, rules.goal, rules.turns, rules.misses)
}
