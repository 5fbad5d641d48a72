/*
 * Switches the app's language from the Me tab and checks that screens then render in English, both
 * when English is chosen and when French is chosen and falls back to English. Every test starts
 * with choose. The English test also reads the stored state to find the last finished game, then
 * opens that game's result from History.
 */
package app.telvilio.android

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.telvilio.android.ui.I18n
import app.telvilio.android.ui.Lang
import app.telvilio.core.AppJson
import app.telvilio.core.DateUtil
import app.telvilio.core.doneSorted
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    // The chosen language lives in a process-wide object: later tests expect the default.
    @After fun auto() = I18n.set(Lang.AUTO)

    /**
     * The Me tab is found by its Japanese label, which matches only while no language has been
     * chosen yet, so choose runs first in each test.
     */
    private fun choose(label: String) {
        rule.onAllNodesWithText("マイページ").onFirst().performClick()
        rule.onNodeWithText("言語 / Language").performScrollTo().performClick()
        rule.onNodeWithText(label).performClick()
        rule.waitForIdle()
    }

    @Test fun englishShowsHomeMeAndAResultInEnglish() {
        choose("English")
        rule.onNodeWithText("Crew", substring = true).assertIsDisplayed()
        rule.onAllNodesWithText("Home").onFirst().performClick()
        rule.onNodeWithText("Showing demo data").assertIsDisplayed()
        // The latest finished game comes from the stored state, and its History row is found by a
        // clickable node holding the last five characters of its day key.
        val state = AppJson.decode(rule.activity.getSharedPreferences("telvilio", 0).getString("state", "")!!)
        val last = state.doneSorted().last()
        rule.onAllNodesWithText("History").onFirst().performClick()
        rule.onAllNodes(hasText(DateUtil.dayKey(last.date).takeLast(5)) and hasClickAction()).onFirst().performClick()
        // Both the Result heading and the "wins" line must be in English on the opened game.
        rule.onNodeWithText("Result").assertIsDisplayed()
        rule.onNodeWithText("wins", substring = true).assertIsDisplayed()
    }

    @Test fun frenchFallsBackToEnglish() {
        choose("Français")
        rule.onAllNodesWithText("Home").onFirst().performClick()
        rule.onNodeWithText("Showing demo data").assertIsDisplayed()
    }
}
