/*
 * Exercises the Store in memory under a fixed clock: starting sessions, drafting and starting
 * games, committing throws, editing the log, and the stats and rankings derived from it. Most
 * tests begin with played(), which leaves one finished two-player game in an open session. Calls
 * run in a fixed order: a session is started, the next game is drafted from it, players are seated
 * in the draft, and only then is the game started and fed throws.
 */
package app.telvilio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sessions, games, edits, stats and rankings through the Store. */
class StoreTest {
    /**
     * The fixed clock makes timestamps and same-day checks repeatable; the pending test uses its
     * own store with a clock it can advance.
     */
    private val now0 = 1_718_193_600_000L // 2024-06-12T12:00Z
    private val s = Store(now = { now0 })
    private val a = s.newPlayer("あお").id
    private val b = s.newPlayer("べに").id

    /** a (team 0) throws 5 ten times up to 50; b throws 12 nine times and busts at 60 and 61. */
    private fun played(kind: String = "練習"): Game {
        val ss = s.startSession(listOf(a, b), kind, "公園")
        val d = s.prepareNext(ss.id)
        s.placePlayer(d, a, 0, null); s.placePlayer(d, b, 1, null)
        val g = s.startGame(d)
        // Throws alternate a, b, so a's throws sit at even indices and b's at odd ones. The
        // asserted totals imply a bust drops b to 25: 12, 24, 36, 48, bust to 25, 37, 49, bust to
        // 25, 37.
        repeat(9) { s.commit(g.id, 5); s.commit(g.id, 12) }
        s.commit(g.id, 5)
        return g
    }

    @Test fun sessionStatsAndRanking() {
        val g = played()
        assertEquals(0, g.winner); assertEquals(listOf(50, 37), g.final)
        val sd = s.state.sessionData(g.sessionId!!)!!
        // 19 throws is a's 10 plus b's 9. ppt averages raw points, so b's busted throws still
        // count 12 each: 108 / 9 = 12.0, while a gets 50 / 10 = 5.0.
        assertEquals(a, sd.mvp!!.player.id); assertEquals(19, sd.throwsTotal)
        val (sa, sb) = sd.rows.map { it.stats }
        assertEquals(1, sa.wins); assertEquals(10, sa.throws); assertEquals(5.0, sa.ppt, 1e-9)
        assertEquals(0, sb.wins); assertEquals(2, sb.busts); assertEquals(12.0, sb.ppt, 1e-9)
        // Last10 qualifies at 10 throws: a (10) ranks above b (9) despite b's higher value.
        assertEquals(listOf(a to true, b to false), s.state.rankingRows(MetricKey.PPT, Period.Last10).map { it.player.id to it.qualified })
        // Equal ratings expect 0.5 each, so the win moves K/2 = 12 points.
        assertEquals(listOf(1512.0, 1488.0), s.state.rankingRows(MetricKey.RATING, Period.All).map { it.value })
    }

    @Test fun statsCountChancesSetupsAndComebacks() {
        played()
        val (sa, sb) = s.state.sessionData(s.state.sessions[0].id)!!.rows.map { it.stats }
        // a: chances at 40 and 45 (one finish), setups at 30 and 35 (only 35 -> 40 leaves <= 12),
        // trailed 20-48 and won.
        assertEquals(2, sa.chances); assertEquals(50.0, sa.finRate, 1e-9)
        assertEquals(2, sa.setupN); assertEquals(1, sa.setupOk)
        assertEquals(72.5, sa.routeRate, 1e-9); assertEquals(1, sa.comeback)
        // b: both chances (48, 49) bust, both setups (36, 37) succeed.
        assertEquals(2, sb.chanceBusts); assertEquals(30.0, sb.routeRate, 1e-9)
    }

    /**
     * Index 16 is a's ninth throw, at 40; turning it into a 10 reaches 50, so throws 17 and 18
     * would fall off the log. Without confirmDrop the store only reports the count and leaves the
     * log alone.
     */
    @Test fun editsAskBeforeDroppingAndNeverMakeASecondLiveGame() {
        val g = played()
        // a's ninth throw (at 40) made a 10 finishes the game, so b's and a's last throws drop.
        assertEquals(EditResult(EditOutcome.WOULD_DROP, 2), s.editThrow(g.id, 16, 10, miss = false, foul = false))
        assertEquals(19, g.throws.size)
        assertEquals(EditOutcome.APPLIED, s.editThrow(g.id, 16, 10, false, false, confirmDrop = true).outcome)
        // b's score after its eighth throw was 25, which becomes b's final once the log is cut
        // there.
        assertEquals(17, g.throws.size); assertEquals(listOf(50, 25), g.final)
        // Starting a second game in the session makes it the live game; while it is live, the
        // finished game cannot be edited, and once it is abandoned, deleting g's winning throw
        // reopens g as live with no winner.
        val other = s.startGame(s.prepareNext(g.sessionId!!))
        assertEquals(EditOutcome.BLOCKED_LIVE, s.deleteThrow(g.id, 16).outcome)
        s.abandon(other.id)
        assertEquals(EditOutcome.APPLIED, s.deleteThrow(g.id, 16).outcome)
        assertEquals("live", g.status); assertNull(g.winner)
    }

    /**
     * The asserted points show the rules: a single pin scores its number, an explicit pt overrides
     * the pin number, several pins score their count, and a foul scores 0 despite pt = 6 and is
     * marked a miss.
     */
    @Test fun onePinScoresItsNumberSeveralTheirCountAFoulNothing() {
        val g = played()
        s.applyEdit(g.id, listOf(Throw(0, a, pins = 1, pinNo = 7), Throw(1, b, pins = 3),
            Throw(0, a, pins = 1, pinNo = 9, pt = 4), Throw(1, b, pins = 2, pt = 6, foul = true)))
        assertEquals(listOf(7, 3, 4, 0), g.throws.map { it.pts })
        assertTrue(g.throws.last().miss)
    }

    /**
     * Under the 大会 kind, the next draft keeps the previous teams and puts the newcomer in rest.
     * Both teams hold one player, and the tie goes to the first team.
     */
    @Test fun keepModeCarriesTeamsAndSeatsANewcomerInTheSmallestTeam() {
        val g = played("大会")
        val c = s.newPlayer("くろ").id
        s.addToSession(g.sessionId!!, c)
        val d = s.prepareNext(g.sessionId!!)
        assertEquals(listOf(c), d.rest)
        s.toggleRest(d, c)
        assertEquals(listOf(listOf(a, c), listOf(b)), d.teams)
    }

    /**
     * Six players split into two teams; each reroll is stored as a set of unordered teams. The
     * test fails only if all ten rerolls draw the same split.
     */
    @Test fun randomModeRerollsDrawNewSplits() {
        val ss = s.startSession(listOf(a, b) + List(4) { s.newPlayer("p$it").id }, "練習", "公園")
        s.setHow(ss.id, "random")
        val d = s.prepareNext(ss.id)
        val splits = List(10) { s.reroll(d); d.teams!!.map { it.toSet() }.toSet() }.toSet()
        assertTrue(splits.size > 1)
    }

    @Test fun pendingClosesYesterdaysSessionAndCarriesPlaceAndRules() {
        var now = now0
        val s = Store(now = { now })
        val old = s.startSession(emptyList(), "練習", " 河川敷 ")
        s.setRule(old.id, goal = 40)
        // 86,400,000 ms is one day, so the old session belongs to the previous day when the
        // pending one begins.
        now += 86_400_000L
        val p = s.beginPending(listOf("x"))
        assertTrue(s.state.sessionById(old.id)!!.closed)
        // The place is carried over without its surrounding spaces, and the goal of 40 is carried
        // in the rules.
        assertEquals("河川敷", p.place); assertEquals(Rules(goal = 40), p.rules)
        val real = s.startPending()
        assertNull(s.pending); assertEquals(listOf("x"), real.playerIds); assertEquals(real, s.state.openSession())
    }
}
