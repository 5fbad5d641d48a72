/*
 * Builds a deterministic demo AppState and adds two Store helpers that insert a live one-on-one
 * game. buildDemo draws every random choice from one seeded generator, plans twelve sessions with
 * 44 games in date order, and simulates each game throw by throw from per-player skill profiles.
 * Each game is finished and appended before the next game's teams are split, so later splits use
 * ratings built from earlier results. Seasons, a group, goals and a note are added last, because
 * the seasons are split at the middle game's date.
 */
package app.telvilio.core

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// ── デモデータ生成 ────────────────────────────────────────────

private val STY = mapOf(
    // accB=命中補正 / off=狙いと別の1本 / multi=複数本 / spread=別の1本のずれ幅 / mr0,mr1=複数本の本数幅
    "balanced" to Sty(0.0, 0.30, 0.15, 4, 2, 3),
    "steady"   to Sty(0.05, 0.20, 0.05, 2, 2, 3),
    "sniper"   to Sty(0.12, 0.18, 0.05, 2, 2, 3),
    "closer"   to Sty(0.02, 0.28, 0.15, 3, 2, 3),
    "gamble"   to Sty(-0.02, 0.28, 0.26, 4, 2, 4),
    "wild"     to Sty(-0.08, 0.30, 0.30, 5, 2, 5),
)

private val PIN_ROW = mapOf(7 to 3, 9 to 3, 8 to 3, 5 to 2, 11 to 2, 12 to 2, 6 to 2, 3 to 1, 10 to 1, 4 to 1, 1 to 0, 2 to 0)

/**
 * Every date is placed relative to nowMs, so the demo is always recent. The same nowMs always
 * gives the same state.
 */
fun buildDemo(nowMs: Long): AppState {
    val startMs = nowMs - 75L * 24 * 3600_000
    var rs = 11L
    // This is a multiplicative congruential generator seeded with 11. The product stays below Long
    // range because rs < 2^31, and the results fall strictly between 0 and 1.
    val rnd: () -> Double = { rs = (rs * 16807) % 2147483647L; rs.toDouble() / 2147483647 }
    // Returns a uniform integer from a to b inclusive. For example, ri(5, 8) floors rnd()*4 to
    // 0..3, giving 5..8, and never b+1 because rnd() < 1.
    val ri: (Int, Int) -> Int = { a, b -> a + floor(rnd() * (b - a + 1)).toInt() }

    val state = AppState()
    val players = listOf(
        DemoPlayer("たける", 0.60, 0.06, "closer"),
        DemoPlayer("みさき", 0.53, 0.09, "sniper"),
        DemoPlayer("こうへい", 0.47, -0.07, "gamble"),
        DemoPlayer("ゆい", 0.50, 0.02, "steady"),
        DemoPlayer("しょう", 0.40, -0.05, "sniper"),
        DemoPlayer("あやか", 0.56, -0.03, "wild"),
    )
    players.forEachIndexed { i, p -> state.players.add(Player("p$i", p.name, COLORS[i])) }
    val profiles = players.mapIndexed { i, p -> "p$i" to p }.toMap()
    val roster = state.players.map { it.id }

    val sched = listOf(3, 4, 4, 3, 4, 3, 4, 4, 3, 4, 4, 4)

    data class Plan(val ss: Session, val j: Int, val dateMs: Long)
    val plans = ArrayList<Plan>()
    var day = 0
    sched.forEachIndexed { si, gc ->
        day += if (si == 0) 0 else ri(5, 8)
        // Sessions 2, 6 and 10 are tournaments. They start at 9:00 with all six players, while the
        // other sessions start between 13:00 and 15:00 with 4–6 players.
        val isComp = si % 4 == 2
        val dayStart = startMs + day * 86400_000L
        // The last session is anchored to now. With gc = 4, base is 140 minutes ago, so its last
        // game starts 65 minutes ago.
        val base = if (si == sched.lastIndex) nowMs - (gc * 25 + 40) * 60000L
                   else dayStart + (if (isComp) 9 else ri(13, 15)) * 3600000L
        val ids = roster.shuffledBy(rnd).take(if (isComp) 6 else ri(4, 6))
        val ss = Session("d$si", DateUtil.isoFromMillis(base - 600000L), ids.toMutableList(), if (isComp) "大会" else "練習",
            if (isComp) "代々木公園" else listOf("駒沢公園", "河川敷グラウンド")[si % 2], si < sched.lastIndex,
            how = "mix", nTeams = 2)
        state.sessions.add(ss)
        for (j in 0 until gc) plans.add(Plan(ss, j, base + j * 25L * 60000))
    }
    val rng = Rng(305419896L)
    plans.forEachIndexed { pi, pl ->
        var ids = pl.ss.playerIds.toList()
        // In a six-player session, one random player sits out the third game (j == 2), leaving
        // five.
        if (ids.size == 6 && pl.j == 2) {
            val drop = ri(0, 5)
            ids = ids.filterIndexed { k, _ -> k != drop }
        }
        val past = state.games.filter { it.sessionId == pl.ss.id }
        // The rating table is rebuilt from all games generated so far, while pair counts come only
        // from this session's earlier games.
        val table = ratingTableOf(state.games)
        val split = splitTeams(ids, 2, "mix", pairCounts(past), { table.rating(it) }, rng)
        val g = Game(id = "g$pi", date = DateUtil.isoFromMillis(pl.dateMs), status = "live",
            kind = pl.ss.kind, sessionId = pl.ss.id, throws = ArrayList(),
            teams = split.mapIndexed { i, members -> Team("チーム" + "AB"[i], TEAM_COLORS[i], members) },
            place = pl.ss.place)
        val st = replay(g)
        // The 200-throw cap ends the loop even if no winner emerges. Nothing else in the loop
        // updates st, so ending it depends on applyThrow setting st.winner.
        while (st.winner == null && g.throws.size < 200) {
            val ti = st.cur; val sh = nextPlayer(g, ti); val profile = profiles[sh]!!
            val pa = profile.acc; val cl = profile.clutch; val sty = profile.style
            // The target is 50. rem ≤ 12 means a single pin can finish, so the aim becomes rem and
            // clutch is added.
            val rem = 50 - st.scores[ti]
            var pt: Int?
            val fallen: Int
            if (st.cnt[ti] != 0) {
                // 残り12点以下なら残り点の番号を狙い、それ以外はスタイルごとに狙う番号を決める
                pt = if (rem <= 12) rem
                else when (sty) {
                    "gamble", "wild" -> ri(9, 12)
                    "sniper" -> ri(5, 8)
                    "steady" -> ri(1, 5)
                    else -> if (rem >= 30) ri(9, 12) else max(1, min(12, rem - ri(5, 11)))
                }
                val a = STY[sty] ?: STY["balanced"]!!
                // Example: profile p0 with acc 0.60, clutch 0.06 and style closer (accB 0.02) aims
                // at pin 7 with rem 7. That gives 0.60 + 0.10 − 0.18 + 0.06 + 0.02 = 0.60, plus
                // another 0.09 when the team already has two misses.
                val pp = pa + 0.10 - (PIN_ROW[pt] ?: 0) * 0.06 + (if (rem <= 12) cl else 0.0) + (if (st.misses[ti] == 2) 1.5 * cl else 0.0) + a.accB
                val r = rnd()
                // Checked first, so every throw has a 2% miss chance regardless of pp.
                if (r < 0.02) {
                    pt = null; fallen = 0
                } else if (r < pp) {
                    fallen = 1
                } else {
                    // 外れた分を「別の1本」「複数本」「ミス」に振り分ける
                    val rest = 1 - pp
                    // Example: with pp = 0.60 and style closer, rest = 0.40. r < 0.712 hits a
                    // neighbour pin, r < 0.772 drops several pins, and anything higher is a miss.
                    if (r < pp + a.off * rest) {
                        // The offset can be 0, so a "wrong pin" throw may still knock the aimed
                        // pin. The result is clamped to 1..12.
                        pt = max(1, min(12, pt + ri(-a.spread, a.spread))); fallen = 1
                    } else if (r < pp + rest * (a.off + a.multi)) {
                        fallen = ri(a.mr0, a.mr1); pt = null
                    } else {
                        pt = null; fallen = 0
                    }
                }
            } else {
                // While st.cnt[ti] is 0, the throw never aims and always drops 2–7 pins.
                fallen = ri(2, 7); pt = null
            }
            // fallen 0 is a miss. Otherwise pt holds the pin number for a single pin, or the pin
            // count when several fall.
            val pins = if (fallen != 0) null else 0
            if (fallen != 1) pt = if (fallen != 0) fallen else null
            // The last argument records the finishing number only when the game is within reach of
            // 50.
            val t = Throw(ti, sh, pins, pt, null, if (rem <= 12) rem else null)
            applyThrow(st, g, t, true)
            g.throws.add(t)
        }
        // The game is added only after finishGame, so the next iteration's rating table includes
        // it.
        finishGame(g, st); state.games.add(g)
    }
    // The middle game (index 22 of 44) splits the two seasons. Season s1 starts three days before
    // the first session, and s2 runs until 40 days after now.
    val mid = DateUtil.millisFromIso(state.games[state.games.size / 2].date)
    val yr = DateUtil.isoFromMillis(nowMs).substring(0, 4)
    state.seasons.addAll(listOf(
        Season("s1", "$yr 夏", DateUtil.dayKeyFromMillis(nowMs - 78L * 24 * 3600_000), DateUtil.dayKeyFromMillis(mid)),
        Season("s2", "$yr 秋", DateUtil.dayKeyFromMillis(mid + 86400_000), DateUtil.dayKeyFromMillis(nowMs + 40 * 24 * 3600_000L)),
    ))
    state.groups.add(Group("gr1", "土曜モルック会", listOf("p0", "p1", "p2", "p3", "p4", "p5")))
    state.goals.putAll(mapOf("ppt" to 9.0, "hitRate" to 95.0, "finRate" to 40.0))
    state.me = "p3"; state.demo = true; state.onboarded = true
    // 表示デモ用に1試合へコメントを付与
    if (state.games.size >= 3) {
        val idx = state.games.size - 3
        // Elements are treated as immutable, so the note is set by replacing the element with a
        // copy.
        state.games[idx] = state.games[idx].copy(note = "風が強く、奥のピンが倒れにくかった")
    }
    return state
}

/**
 * Fisher–Yates shuffle driven by the injected rnd, with j in 0..i. It shuffles a copy, so the
 * receiver list is left untouched.
 */
private fun <T> List<T>.shuffledBy(rnd: () -> Double): List<T> {
    val a = toMutableList(); var i = a.size - 1
    while (i > 0) { val j = (rnd() * (i + 1)).toInt(); val t = a[i]; a[i] = a[j]; a[j] = t; i-- }
    return a
}

/**
 * 観戦接続の確認用に、ゲスト以外の先頭 2 人で 1 対 1 の生試合を 1 本生成して [Store] に積み、コミットする。
 * 同じ id の既存試合は置き換える。
 */
fun Store.debugWatchGame(): Game? {
    val ids = state.players.filter { !it.guest }.take(2).map { it.id }
    // Returns null without touching state when fewer than two non-guest players exist.
    if (ids.size < 2) return null
    val g = Game(
        id = "debug-watch",
        date = DateUtil.isoFromMillis(currentTimeMillis()),
        status = "live",
        teams = listOf(
            Team("チームA", playerIds = listOf(ids[0])),
            Team("チームB", playerIds = listOf(ids[1])),
        ),
        throws = mutableListOf(),
        watch = true,
        away = true,
    )
    // Removing any game with this id first means repeated calls leave exactly one debug game.
    state.games.removeAll { it.id == g.id }
    state.games.add(g)
    commit(g.id, 9)
    commit(g.id, 4)
    return g
}

/**
 * セッション [sid] の別コートとして、ゲスト以外の参加者 2 人で 1 対 1 の生試合を生成して [Store] に積む。
 * 同じ id の既存試合は置き換える。
 */
fun Store.debugOtherCourt(sid: String): Game? {
    val ss = state.sessionById(sid) ?: return null
    // The guest == false check also drops ids whose player lookup returns null.
    val ids = ss.playerIds.filter { state.player(it)?.guest == false }.take(2)
    if (ids.size < 2) return null
    val g = Game(
        id = "debug-court",
        date = DateUtil.isoFromMillis(currentTimeMillis()),
        status = "live",
        sessionId = sid,
        teams = listOf(Team("チームA", playerIds = listOf(ids[0])), Team("チームB", playerIds = listOf(ids[1]))),
        throws = mutableListOf(),
        away = true,
    )
    state.games.removeAll { it.id == g.id }
    state.games.add(g)
    commit(g.id, 9)
    return g
}
