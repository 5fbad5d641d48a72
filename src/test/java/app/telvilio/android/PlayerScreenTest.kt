/*
 * Checks the player screen's core stats, the paywall in front of detailed stats, the avatar picker
 * and a goal set on the Me board, all on the demo data seeded at launch. Expected values are
 * computed from the decoded stored state with core functions such as playerProfile and statsFor,
 * then matched against displayed text translated by t. grantPro writes Pro through a second
 * AppStore and recreates the activity, so tests that need Pro call it before opening screens.
 */
package app.telvilio.android

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.pctStr
import app.telvilio.android.ui.t
import app.telvilio.core.AppJson
import app.telvilio.core.AppState
import app.telvilio.core.Period
import app.telvilio.core.gamesForPlayer
import app.telvilio.core.player
import app.telvilio.core.playerProfile
import app.telvilio.core.playstyleFor
import app.telvilio.core.statsFor
import app.telvilio.core.teamOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The player screen and the Me board's goals, on the demo data the app seeds (me = p3). */
@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /** [scroll]: the node sits in a scrolling screen, maybe below its fold. */
    private fun tap(text: String, scroll: Boolean = false) {
        val n = rule.onNode(hasText(text) and hasClickAction())
        // Scrolling comes first because a click on a node below the fold would miss.
        if (scroll) n.performScrollTo()
        n.performClick(); rule.waitForIdle()
    }

    /** The state as the app stored it. */
    private fun state(): AppState =
        AppJson.decode(rule.activity.getSharedPreferences("telvilio", 0).getString("state", null)!!)

    /** Grants Pro through the store's own state, then restarts the activity so Root loads it. */
    private fun grantPro() {
        // A second AppStore over the running activity sets Pro in the stored state; the recreate
        // that follows loads it.
        AppStore(rule.activity, { null }).mutate { it.setPro(true) }
        rule.activityRule.scenario.recreate()
        rule.waitForIdle()
    }

    /** Me tab → "detailed stats": the player screen of me. */
    private fun openMyPlayer() { tap(t("マイページ")); tap(t("詳しい成績")) }

    private fun gamesText(p: Period): String {
        // Builds the games, wins and losses line for period p, with losses as games minus wins.
        // For example, 10 games with 6 wins gives n=10, w=6, l=4.
        val st = state().playerProfile(state().me!!, p)!!.stats
        return t("{n}試合 {w}勝{l}敗", "n" to st.games, "w" to st.wins, "l" to st.games - st.wins)
    }

    @Test fun profileShowsTheCoreStatsOfThePeriod() {
        openMyPlayer()
        rule.onNodeWithText(gamesText(Period.All)).assertExists()
        // Switches the profile to the last ten games.
        tap(t("直近10試合"))
        val st = state().playerProfile(state().me!!, Period.Last10)!!.stats
        rule.onNodeWithText(gamesText(Period.Last10)).assertExists()
        // This holds only while the all-period line differs from the last-10 line, as it does once
        // me has more or differently won games than the last ten.
        rule.onNodeWithText(gamesText(Period.All)).assertDoesNotExist()
        rule.onNodeWithText("${st.rating.toInt()}").assertExists()
        rule.onNode(hasText(f2(st.ppt))).assertExists()
        // Exactly ten games requires the demo to give me at least ten finished games.
        assertEquals(10, st.games)
        // The win rate can show in more than one node, so any match is enough.
        assertTrue(rule.onAllNodes(hasText(pctStr(st.winRate))).fetchSemanticsNodes().isNotEmpty())
    }

    @Test fun detailedStatsOpenThePaywallWithoutProAndShowWithIt() {
        openMyPlayer()
        // This second tap hits the detailed-stats row on the player screen itself, below the fold.
        // Without Pro it opens the paywall instead of the play-style section.
        tap(t("詳しい成績"), scroll = true)
        rule.onNodeWithText(t("{tier} を申し込む", "tier" to "Pro")).assertExists()
        rule.onNodeWithText(t("プレイスタイル")).assertDoesNotExist()

        grantPro()
        openMyPlayer()
        val me = state().me!!
        // The expected play style is derived from all of me's games. type!! requires the demo data
        // to give me one.
        val type = playstyleFor(me, state().gamesForPlayer(me, Period.All)).type!!
        rule.onNodeWithText(t("プレイスタイル")).performScrollTo()
        rule.onNodeWithText(t(type.name)).assertExists()
    }

    @Test fun pickingAnAvatarSetsItOnThePlayer() {
        openMyPlayer()
        val me = state().let { it.player(it.me!!)!! }
        rule.onNodeWithContentDescription(me.name).performClick()
        rule.waitForIdle()
        // The seventh child of the avatars grid is stored as av07, and picking it closes the
        // picker.
        rule.onNodeWithTag("avatars").onChildren()[6].performClick()
        rule.waitForIdle()
        assertEquals("av07", state().player(me.id)!!.av)
        rule.onNodeWithText(t("アバターを選ぶ")).assertDoesNotExist()
    }

    @Test fun goalSetOnTheMeBoardIsStoredAndShownAgainstRecentForm() {
        grantPro()
        tap(t("マイページ"))
        tap(t("平均得点/投"), scroll = true)
        // The Me board's goal editor is found as the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextReplacement("7.5")
        tap(t("保存"), scroll = true)
        val s = state()
        assertEquals(7.5, s.goals["ppt"]!!, 0.0)
        val me = s.me!!
        // Recent form is recomputed from me's last ten finished games by date, counting only games
        // where teamOf finds me (index 0 or more).
        val recent = statsFor(me, s.games.filter { it.status == "done" && teamOf(it, me) >= 0 }.sortedBy { it.date }.takeLast(10))
        // The goal row shows the goal with two decimals, 7.50, beside the recent average formatted
        // by f2.
        rule.onNode(hasText(t("平均得点/投")) and hasClickAction()).assert(hasText("7.50")).assert(hasText(f2(recent.ppt)))
    }
}
