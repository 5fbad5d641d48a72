/*
 * Robolectric tests that start MainActivity through ActivityScenario and check what Compose shows.
 * They cover three cases: a plain start showing the demo with tab navigation, a corrupt saved
 * state that is kept under another key, and crew and friend deep links that show their screen and
 * code. The launch helper builds either the package's launch intent or a VIEW intent for a link,
 * and waits for idle before any assertion.
 */
package app.telvilio.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * An empty rule, because ActivityScenario starts the activity rather than the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(link: String? = null): ActivityScenario<MainActivity> {
        val ctx = ApplicationProvider.getApplicationContext<android.app.Application>()
        // A VIEW intent is limited to this package so the app's own activity handles the link.
        val intent = if (link == null) ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(ctx.packageName)
        return ActivityScenario.launch<MainActivity>(intent).also { rule.waitForIdle() }
    }

    @Test fun startsToHomeWithTheDemoAndEachTabOpensItsScreen() {
        launch()
        rule.onNodeWithText("デモデータを表示中").assertIsDisplayed()
        rule.onNodeWithText("今日の練習", substring = true).assertIsDisplayed()
        // Each pair is a tab label and a text expected after tapping it; the last pair returns to
        // home. onFirst is used because a label can appear more than once.
        for ((tab, shown) in listOf("ランキング" to "用語", "記録" to "記録", "マイページ" to "マイページ", "ホーム" to "デモデータを表示中")) {
            rule.onAllNodesWithText(tab).onFirst().performClick()
            rule.waitForIdle()
            rule.onAllNodesWithText(shown).onFirst().assertIsDisplayed()
        }
    }

    @Test fun anUnreadableSavedStateIsKeptAsideNotOverwritten() {
        val prefs = ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("telvilio", 0)
        // commit writes the truncated JSON synchronously, so it is on disk before the app starts.
        prefs.edit().putString("state", "{\"games\":[").commit()
        launch()
        // The exact unreadable text must be stored aside unchanged.
        assertEquals("{\"games\":[", prefs.getString("state.unreadable", null))
    }

    @Test fun crewAndFriendLinksOpenTheirScreensWithTheCode() {
        launch("telvilio://crew/abc123")
        rule.onNodeWithText("サークル").assertIsDisplayed()
        // The code from the link is shown upper-cased: abc123 appears as ABC123.
        rule.onNodeWithText("ABC123").assertIsDisplayed()
        // A second launch in the same test, checked the same way.
        launch("telvilio://friend/xyz789")
        rule.onNodeWithText("フレンド").assertIsDisplayed()
        rule.onNodeWithText("XYZ789").assertIsDisplayed()
    }
}
