package app.telvilio.android

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.view.WindowInsetsCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.telvilio.core.AppJson
import app.telvilio.core.Rules
import app.telvilio.core.historyGroups
import app.telvilio.core.player
import app.telvilio.core.sessionById
import app.telvilio.core.sessionData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Sessions as a person runs them: started from "+", kept in History, and a game's result. */
@RunWith(RobolectricTestRunner::class)
class SessionFlowTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()

    private lateinit var scenario: ActivityScenario<MainActivity>
    private fun launch() {
        scenario = ActivityScenario.launch(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!)
        rule.waitForIdle()
    }
    /** An activity left open after text was typed in kept Compose from going idle in the next test. */
    @After fun close() = scenario.close()
    /** Robolectric hands the Compose view no window insets, and until it gets some Compose takes the keyboard as
     *  shown (Pick then hides its confirm button): hand it a device's, keyboard hidden. */
    private fun hideKeyboard() {
        scenario.onActivity { a ->
            val compose = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
            compose.dispatchApplyWindowInsets(WindowInsetsCompat.Builder().setVisible(WindowInsetsCompat.Type.ime(), false).build().toWindowInsets())
        }
        rule.waitForIdle()
    }
    /** The state as the app stored it. */
    private fun state() = AppJson.decode(ctx.getSharedPreferences("telvilio", 0).getString("state", "")!!)
    /** Taps the [i]th clickable node showing [text] (it may lie below the fold). */
    private fun tap(text: String, i: Int = 0, sub: Boolean = false) {
        rule.onAllNodes(hasText(text, substring = sub) and hasClickAction())[i].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForIdle()
    }
    private fun see(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it, substring = true).onFirst().assertExists() }
    private fun type(field: Int, text: String) { rule.onAllNodes(hasSetTextAction())[field].performTextReplacement(text); rule.waitForIdle() }

    /** The [n]th player pill of team [team], scrolled into view. */
    private fun pill(n: Int, team: Int) = rule.onAllNodes(hasText("$n") and hasClickAction())[team].performScrollTo()
    /** Holds [from] and drops it at [y] of the height of [onto] (0 top, 1 bottom); the held player's name. */
    private fun drag(from: SemanticsNodeInteraction, onto: SemanticsNodeInteraction, y: Float): String {
        val a = from.fetchSemanticsNode(); val b = onto.fetchSemanticsNode().boundsInRoot
        val by = Offset(b.center.x, b.top + b.height * y) - a.boundsInRoot.center
        val name = a.config[SemanticsProperties.Text].last().text
        from.performTouchInput { down(center); advanceEventTime(1000); moveBy(by / 2f); moveBy(by / 2f); up() }
        rule.waitForIdle()
        return name
    }

    @Test fun sessionStartsFromPlusAndItsSecondGameFromTheSession() {
        AppStore(ctx).mutate { it.linkCrew("gr1", "crew1") } // the demo's group, joined as a crew
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.67; longitude = 139.70; time = 1 })
        launch()
        // The demo's open session is closed first, so "+" begins a new one.
        tap("今日の練習", sub = true); tap("この練習を終了"); tap("試合")
        see("練習を始める", "参加者")
        // Players: one chosen, one new by name, one unnamed guest.
        tap("＋ 参加者を追加"); tap("たける"); type(1, "たろう"); tap("追加"); tap("追加"); hideKeyboard(); tap("3人で決定")
        see("たける", "たろう", "ゲスト1")
        // Place: a past one, then "here" named and registered on this device.
        tap("場所"); tap("駒沢公園"); see("駒沢公園")
        tap("場所"); tap("今いる場所を使う")
        rule.waitUntil(5000) { rule.onAllNodesWithText("名前を付けて登録できます", substring = true).fetchSemanticsNodes().isNotEmpty() }
        type(1, "中央広場"); tap("登録"); see("中央広場")
        assertTrue(ctx.getSharedPreferences("telvilio-places", 0).getString("telvilio-places", "")!!.contains("中央広場"))
        // Rules: 12 turns, 30 points, no elimination, not counted.
        tap("ルール"); tap("12"); tap("30点"); tap("なし", 1); tap("反映しない")
        see("30点・失格なし・12ターン・成績に反映しない")
        tap("練習を始める")
        see("1試合目のチーム", "たける・たろう・ゲスト1", "チームA", "チームB")
        // Touched for real: a control laid out with no size can't be.
        rule.onNode(hasText("新しい組み合わせ") and hasClickAction()).assertIsDisplayed().performClick(); rule.waitForIdle()
        rule.onNode(hasText("実力で均等") and hasClickAction()).performClick(); rule.waitForIdle()
        rule.onNodeWithContentDescription("別の組み合わせ").assertIsDisplayed().performClick(); rule.waitForIdle()
        tap("土曜モルック会"); see("たける・みさき・こうへい・ゆい・しょう・あやか")
        tap("2チーム"); tap("3チーム"); see("チームC")
        // Held and dropped: team A's second player on the top of its first goes first, then the other
        // on the bottom of team C's last goes last there.
        val moved = drag(pill(2, 0), pill(1, 0), 0.2f); val last = drag(pill(2, 0), pill(2, 2), 0.8f)
        tap("1試合目を始める"); see("ファウル")
        val ss = state().sessions.last()
        assertEquals(listOf("中央広場", "gr1", "balance"), listOf(ss.place, ss.groupId, ss.how))
        assertEquals(Rules(30, 0, 12), ss.rules); assertTrue(ss.exhib)
        val teams = state().games.last().teams.map { t -> t.playerIds.map { state().player(it)!!.name } }
        assertEquals(listOf(1, 2, 3), teams.map { it.size })
        assertEquals(listOf(moved, last), listOf(teams[0][0], teams[2][2]))
        // Team A gets to 30 → its result, then the session: kind and place changed, second game.
        listOf("12", "1", "1", "12", "1", "1", "6").forEach { tap(it) }
        see("試合結果"); tap("今日の成績を見る（1/1試合目）")
        tap("場所"); tap("大会"); type(0, "市民体育館"); tap("決定")
        see("の大会", "市民体育館・大会"); tap("次の試合")
        see("2試合目のチーム", "大会を終了"); tap("2試合目を始める"); see("ファウル")
        val st = state()
        val games = st.games.filter { it.sessionId == ss.id }
        assertEquals(listOf("done", "live"), games.map { it.status })
        assertEquals(listOf("大会", "市民体育館"), listOf(st.sessionById(ss.id)!!.kind, games[0].place))
    }

    @Test fun historyGroupsDaysAndASessionClosesReopensAndOpensAGame() {
        launch()
        tap("記録")
        val days = state().historyGroups()
        rule.onAllNodesWithText("この日を見る ›").assertCountEquals(days.size)
        see(days.first().dayKey.takeLast(5), days.last().dayKey.takeLast(5))
        tap("この日を見る ›")
        val sid = days.first().session!!.id
        val mvp = state().sessionData(sid)!!.mvp!!.player.name
        see("今日の試合", "4試合目", "1試合目", "今日の成績")
        rule.onNode(hasText("1") and hasText(mvp) and hasClickAction()).assertExists()
        tap("この練習を終了"); see("この日の試合", "この日の成績", "この練習を再開")
        assertTrue(state().sessionById(sid)!!.closed)
        tap("この練習を再開"); see("この練習を終了", "次の試合")
        assertFalse(state().sessionById(sid)!!.closed)
        tap("2試合目"); see("試合結果", "風が強く、奥のピンが倒れにくかった")
    }

    @Test fun resultShowsWinnerSheetTrendStatsAndMercyReopensTheGame() {
        launch()
        tap("今日の練習", sub = true); tap("次の試合"); tap("5試合目を始める")
        // Team B misses three times and is out.
        repeat(3) { tap("1"); tap("ミス") }
        val st = state(); val g = st.games.last()
        val a = g.teams[0].playerIds.joinToString("・") { st.player(it)!!.name }
        see("試合結果", "${a}の勝ち", "相手が失格", "MVP", "個人成績", "救済")
        rule.onAllNodesWithText("データがたりません").assertCountEquals(0)
        tap("スコアシート")
        rule.onAllNodesWithText("計").assertCountEquals(2)
        rule.onAllNodesWithText("\u2014").assertCountEquals(3)
        tap("救済"); see("ファウル")
        val back = state().games.last()
        assertEquals("live", back.status); assertTrue(back.throws.last().mercy)
    }
}
