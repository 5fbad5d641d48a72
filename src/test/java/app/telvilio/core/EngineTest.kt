/*
 * Tests the match engine on a game of team A (a1, a2) against team B (b1), using default rules or
 * a goal or turn limit set by the test. go() commits each number as a throw and each null as a
 * miss. The tests then check status, winner, final scores and the flags on each throw, and replay
 * recomputes the state from the throw list. They cover an exact finish, overshooting, elimination
 * after three misses, mercy, a turn-limit tie and the choice of thrower.
 */
package app.telvilio.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The match engine: commitThrow records throws, replay derives the state. null = a miss. */
class EngineTest {
    /**
     * With no rules the goal is 50, as the first test shows.
     */
    private fun game(rules: Rules? = null) = Game(id = "g", date = "2024-06-12T12:00:00.000Z", rules = rules,
        teams = listOf(Team("A", playerIds = listOf("a1", "a2")), Team("B", playerIds = listOf("b1"))))
    private fun Game.go(vararg pts: Int?) = pts.forEach { if (it == null) commitThrow(this, null, miss = true) else commitThrow(this, it) }

    @Test fun exactGoalWinsAndEndsTheGame() {
        val g = game()
        // Throws alternate between A and B. A scores 12×4+2 = 50 and wins; B scores 1×4 = 4.
        // Within A the throwers alternate a1, a2.
        g.go(12, 1, 12, 1, 12, 1, 12, 1, 2)
        assertEquals("done", g.status); assertEquals(0, g.winner); assertEquals(listOf(50, 4), g.final)
        assertTrue(g.throws.last().finish)
        assertEquals(listOf("a1", "a2", "a1", "a2", "a1"), g.throws.filter { it.t == 0 }.map { it.p })
        // A finished game ignores further throws, so the count stays at 9.
        g.go(5)
        assertEquals(9, g.throws.size)
        // Undo removes the finishing throw. The game is live again and A is back at 48.
        undoThrow(g)
        assertEquals("live", g.status); assertNull(g.winner); assertNull(g.final)
        assertEquals(48, replay(g).scores[0])
    }

    @Test fun overshootResetsToHalfTheGoal() {
        val g = game()
        // A reaches 48+5 = 53, which is past 50, so its score drops to 25.
        g.go(12, 1, 12, 1, 12, 1, 12, 1, 5)
        val t = g.throws.last()
        assertTrue(t.bust); assertEquals(48, t.before); assertEquals(25, t.after); assertEquals("live", g.status)
        val h = game(Rules(goal = 25))
        // With a goal of 25, A's 24+3 = 27 overshoots and drops to 12, half of 25 rounded down.
        h.go(12, 1, 12, 1, 3)
        assertEquals(12, h.throws.last().after)
    }

    @Test fun thirdMissInARowEliminatesAndTheLastTeamWins() {
        val g = game()
        // A misses twice, scores 3, which resets its run of misses, then misses twice more.
        g.go(null, 1, null, 1, 3, 1, null, 1, null, 1)
        assertEquals("live", g.status)
        // A foul counts as a miss worth 0 points. It is A's third miss in a row, so A is
        // eliminated and B wins.
        commitThrow(g, 7, foul = true)
        val t = g.throws.last()
        assertEquals(0, t.pts); assertTrue(t.miss); assertTrue(t.elim)
        assertEquals(1, g.winner); assertEquals("done", g.status)
    }

    @Test fun mercySavesTheFirstEliminationOnly() {
        val g = game()
        // A misses three times and is out, so B (index 1) wins.
        g.go(null, 1, null, 1, null)
        assertEquals(1, g.winner)
        assertTrue(mercyBack(g))
        useMercy(g)
        val m = g.throws.last()
        assertEquals("live", g.status); assertTrue(m.mercy); assertFalse(m.elim)
        // After the mercy, one more miss eliminates again, and mercyBack now refuses.
        g.go(1, null)
        assertTrue(g.throws.last().elim); assertEquals(1, g.winner)
        assertFalse(mercyBack(g))
    }

    @Test fun turnLimitTieGoesToAnExtraTurn() {
        val g = game(Rules(turns = 2))
        // After two turns each team has 20, so the game goes to an extra turn with no winner.
        g.go(10, 10, 10, 10)
        val st = replay(g)
        assertTrue(st.extra); assertNull(st.winner)
        g.go(5)
        assertEquals("live", g.status)
        // In the extra turn A's 5 beats B's 3, so A wins by the limit.
        g.go(3)
        assertEquals(0, g.winner); assertTrue(replay(g).byLimit)
        assertEquals(WinReason.LIMIT_EXTRA, resultData(g).winReason)
    }

    @Test fun throwerMustBelongToTheCurrentTeam() {
        val g = game()
        // a2 throws for A. "a1" is not on team B, so b1 throws. A's next default thrower is a1,
        // following a2.
        commitThrow(g, 5, thrower = "a2")
        commitThrow(g, 5, thrower = "a1")
        commitThrow(g, 5)
        assertEquals(listOf("a2", "b1", "a1"), g.throws.map { it.p })
    }
}
