/*
 * Builds one player's statistics in a single walk over the games, skipping any game in which
 * statTeamOf gives a negative team. For each game it records the result, seat and lineup position,
 * then scans every throw: the team's throws feed team points and the deficit, the player's own
 * throws feed the counters. After that it records partners and opponents. Win streak and hit or
 * miss runs carry across games, so the list order shapes them. Rates and the weighted route score
 * are derived only after the loop.
 */
@file:JvmName("StatsKt")

package app.telvilio.core

import kotlin.math.max
import kotlin.math.min

/**
 * Builds a [Stats] for one player from the given games.
 */
fun statsFor(pid: String, games: List<Game>, ratings: RatingTable? = null): Stats {
    val s = Stats()
    var streak = 0
    var hitRun = 0
    var missRun = 0
    for (g in games) {
        val st = statTeamOf(g, pid)
        // Games where the player is on no team add nothing.
        if (st < 0) continue
        s.games++
        val won = g.winner == st
        if (won) {
            s.wins++; streak++
        } else streak = 0
        s.best = max(s.best, streak)
        // Team index 0 counts as going first; any other index counts as second.
        val pos = if (st == 0) s.first else s.second
        pos.n++; if (won) pos.ok++
        val sc = g.final ?: replay(g).scores.toList()
        // Best score among the non-winning teams: with scores 50, 44 and 12 and team 0 winning
        // this gives 44, so the game counts as close.
        val loser = sc.filterIndexed { t, _ -> t != g.winner }.maxOrNull() ?: 0
        if (loser >= 40) {
            s.close.n++; if (won) s.close.ok++
        }

        // 1-based position of the player in the team's throwing order.
        val num = g.teams[st].playerIds.indexOf(pid) + 1
        val ord = s.order.getOrPut(num) { OrderStat() }
        ord.g++; if (won) ord.w++
        val goal = rulesOf(g).goal
        // Largest deficit the player's team faced during the game.
        var behind = 0
        // Whether the player's previous own throw in this game busted; it resets per game, so
        // afterBust never spans two games.
        var bustBefore = false
        for (t in g.throws) {
            // This check runs before the player filter, so partners' throws also count toward team
            // points and the deficit.
            if (t.t == st) {
                s.teamPts += t.pts
                // A throw made with the opponent at 30 and the team at 12 gives a deficit of 18,
                // enough for a comeback if the team wins.
                behind = max(behind, (t.opp ?: 0) - (t.before ?: 0))
            }
            if (t.p != pid) continue
            s.throws++
            s.pts += t.pts

            // Throws worth 12 or more share the last slot, which keeps the index inside the
            // 13-slot array.
            s.dist[min(t.pts, 12)]++
            ord.n++; ord.pts += t.pts
            if (t.miss) {
                s.miss++
                if (t.foul) s.fouls++; missRun++; hitRun = 0
                s.worstMissRun = max(s.worstMissRun, missRun)
            } else {
                s.hits++; hitRun++; missRun = 0
                s.bestHitRun = max(s.bestHitRun, hitRun)
            }
            if (t.pins == 1) {
                s.singles++
                t.pinNo?.let { s.pinHit[it]++ }
            }
            // A null pins value counts as neither single nor multi.
            if ((t.pins ?: 0) > 1) s.multi++
            if (t.pts == 12) s.twelve++
            if (t.aim != null && t.aim == (goal - (t.before ?: 0))) {
                // Reached only when the aim equals exactly the points still needed, and that aim
                // indexes the 13-slot arrays.
                s.aimN[t.aim!!]++; s.aimAll.n++
                if (aimHit(t)) {
                    s.aimOk[t.aim!!]++; s.aimAll.ok++
                }
            }
            val b = t.before ?: 0
            // Since left equals 50 minus need, left of 38 or more means need of 12 or less. The
            // phases below give early for need above 25, mid for 13 to 25 and late for 12 or less:
            // with goal 50 and 40 points before, need is 10, so this is a late chance in need912.
            val left = b + 50 - goal
            val need = goal - (t.before ?: 0)
            if (left >= 38) {
                s.chances++
                if (t.finish) s.finishes++
                if (t.bust) s.chanceBusts++
                val bucket = if (need <= 4) s.need14 else if (need <= 8) s.need58 else s.need912
                bucket.n++; if (t.finish) bucket.ok++
            }
            // A setup succeeds when the throw does not bust and leaves at most 12 needed: need 20
            // and a throw of 9 leaves 11.
            if (need in 13..24) {
                s.setupN++
                if (!t.bust && goal - t.after <= 12) s.setupOk++
            }
            (if (left < 25) s.early else if (left < 38) s.mid else s.late).let { ph ->
                ph.n++; ph.pts += t.pts; if (t.miss) ph.miss++
            }
            if (isCliff(g, t.mb ?: 0)) {
                s.cliff.n++; if (!t.miss) s.cliff.ok++
            }
            if (t.mb == 1) {
                s.afterMiss.n++; if (!t.miss) s.afterMiss.ok++
            }
            if (bustBefore) {
                s.afterBust.n++; if (!t.miss) s.afterBust.ok++
            }
            // Updated after the afterBust check so that check sees the previous own throw.
            bustBefore = t.bust
            if (t.bust) s.busts++
            if (t.elim) s.elims++
            if (t.finish) s.gameWinners++
            if (t.k == 0) {
                s.breaks++; s.breakPins += t.pts
            }
        }
        // A comeback needs a win after a deficit of at least 15.
        if (won && behind >= 15) s.comeback++
        val tp = g.throws.count { it.p == pid }
        val tpts = g.throws.filter { it.p == pid }.sumOf { it.pts }
        // The per-game average is 0 when the player made no throw in that game.
        s.form += FormEntry(g.id, g.date, won, if (tp != 0) tpts.toDouble() / tp else 0.0)

        // Partner/opponent records, counted on the bowler's own team's result.
        for (other in g.teams[st].playerIds) {
            // Guests get no partner or opponent record; both tables count games and the player's
            // team wins.
            if (other != pid && other !in g.guestIds) {
                (s.partners.getOrPut(other) { PairRecord() }).let { r ->
                    r.g++; if (won) r.w++
                }
            }
        }
        for ((t, team) in g.teams.withIndex()) {
            if (t == st) continue
            for (other in team.playerIds.filter { it !in g.guestIds }) {
                (s.opps.getOrPut(other) { PairRecord() }).let { r ->
                    r.g++; if (won) r.w++
                }
            }
        }
    }
    s.streak = streak
    s.winRate = pct(s.wins, s.games)
    s.ppt = if (s.throws != 0) s.pts.toDouble() / s.throws else 0.0
    s.hitRate = pct(s.hits, s.throws)
    s.finRate = pct(s.finishes, s.chances)
    s.bustRate = pct(s.busts, s.throws)
    s.missRate = pct(s.miss, s.throws)
    s.aimRate = pct(s.aimAll.ok, s.aimAll.n)
    // The rating falls back to 1500 when no table is given or the table yields null.
    s.cliffRate = pct(s.cliff.ok, s.cliff.n); s.share = pct(s.pts, s.teamPts); s.rating = ratings?.rating(pid) ?: 1500.0
    // Weighted route score from finishing, avoiding busts on chances, and setups.
    val kinds = buildList {
        if (s.chances != 0) {
            add(s.finishes.toDouble() / s.chances to .25); add((1 - s.chanceBusts.toDouble() / s.chances) to .45)
        }
        if (s.setupN != 0) add(s.setupOk.toDouble() / s.setupN to .30)
    }
    // Missing kinds drop out and the remaining weights are renormalised. With 10 chances, 4
    // finishes, 2 chance busts and no setups: (0.4 × 0.25 + 0.8 × 0.45) / 0.70 × 100 ≈ 65.7.
    val w = kinds.sumOf { it.second }
    s.routeRate = if (w == 0.0) 0.0 else kinds.sumOf { it.first * it.second } / w * 100
    s.routeN = s.chances + s.setupN
    return s
}
