package app.telvilio.android

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scoring a game on the game screen, reached from the "+" tab of the demo data. */
@RunWith(RobolectricTestRunner::class)
class GameScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tap(text: String) { rule.onNode(hasText(text) and hasClickAction()).performClick(); rule.waitForIdle() }

    /** "+" tab → the open demo session's team setup → start the game. */
    private fun startGame() {
        tap("試合")
        // Until the demo's last session (up to 2.5 h old) counts as today's, "+" first starts a new practice.
        val practice = hasText("練習を始める") and hasClickAction()
        if (rule.onAllNodes(practice).fetchSemanticsNodes().isNotEmpty()) rule.onNode(practice).performScrollTo().performClick()
        rule.onNodeWithText("試合目を始める", substring = true).performScrollTo().performClick()
        rule.waitForIdle()
    }

    /** Team row [i] (first team first) as the board shows it. */
    private fun row(i: Int): SemanticsNodeInteraction =
        rule.onAllNodes(hasText("ミス ", substring = true))[i]

    @Test fun gamePlayedByTapsToAWinLandsOnItsResult() {
        startGame()
        // Teams alternate: the first reaches 48 with four 12s while the second scores 1s, then 2 makes exactly 50.
        repeat(4) { tap("12"); tap("1") }
        row(0).assert(hasText("48"))
        tap("2")
        rule.onNodeWithText("試合結果").assertExists()
        rule.onNodeWithText("50点ぴったりで上がり").assertExists()
    }

    @Test fun missFoulAndUndoChangeScoreAndMisses() {
        startGame()
        tap("7")
        row(0).assert(hasText("7")).assert(hasText("ミス 0/3"))
        tap("ミス")
        row(1).assert(hasText("0")).assert(hasText("ミス 1/3"))
        // A foul scores nothing and counts as a miss.
        tap("ファウル")
        row(0).assert(hasText("7")).assert(hasText("ミス 1/3"))
        tap("取り消し")
        row(0).assert(hasText("7")).assert(hasText("ミス 0/3"))
        row(1).assert(hasText("ミス 1/3"))
        // Undo brings the turn back to the first team: its next hit clears its misses and adds up.
        tap("5")
        row(0).assert(hasText("12")).assert(hasText("ミス 0/3"))
    }
}
