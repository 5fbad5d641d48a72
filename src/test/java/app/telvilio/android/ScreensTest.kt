/*
 * Launches MainActivity through the launcher intent and checks several screen jobs against the
 * stored state: rankings, the Me screen's data and Pro rows, score sheet import and the update
 * notice. State that must exist before start is written through stored, a separate AppStore on the
 * app's preferences, and then launch or recreate loads it. Expected text comes from core functions
 * over the decoded state and from t, so assertions follow the active language. Telemetry's
 * singleton is cleared before each test so each launch builds it from this run's preferences.
 */
package app.telvilio.android

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.telvilio.android.data.Tel
import app.telvilio.android.screen.metricText
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.t
import app.telvilio.core.AppJson
import app.telvilio.core.AppState
import app.telvilio.core.MetricKey
import app.telvilio.core.Period
import app.telvilio.core.TelEvent
import app.telvilio.core.homeSummary
import app.telvilio.core.isPro
import app.telvilio.core.player
import app.telvilio.core.playerProfile
import app.telvilio.core.rankingRows
import app.telvilio.core.ratingTable
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.math.round

/** The jobs of the Ranking, Me and Import screens and the update notice, started as the launcher starts the app. */
@RunWith(RobolectricTestRunner::class)
// A phone-sized screen: on Robolectric's default 470dp the feedback sheet's send button lies below the fold.
@Config(qualifiers = "w411dp-h891dp")
class ScreensTest {
    /**
     * An empty rule is used because each test starts its own activity through ActivityScenario.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Each launch is a fresh process: telemetry is made anew from this run's stored config. */
    @Before fun freshTelemetry() {
        // Reflection clears Tel's private inst field so the next use builds a new instance. The
        // update test calls this again between its two launches.
        Tel::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(Tel, null)
    }

    private fun launch() {
        // The scenario is kept so tests can recreate or close the activity.
        scenario = ActivityScenario.launch(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!)
        rule.waitForIdle()
    }

    /** The store's own state changed by test code, as it is stored before the app starts. */
    private fun stored(change: (AppStore) -> Unit) = change(AppStore(ctx, { null }))

    private fun tap(text: String, scroll: Boolean = false) {
        val n = rule.onNode(hasText(text) and hasClickAction())
        if (scroll) n.performScrollTo()
        n.performClick(); rule.waitForIdle()
    }

    private fun state(): AppState = AppJson.decode(ctx.getSharedPreferences("telvilio", 0).getString("state", null)!!)

    private fun greeting(s: AppState, pid: String) {
        // Home greets me by name and shows the rating from ratingTable truncated by toInt, so
        // 1523.8 shows as 1523.
        rule.onNodeWithText(t("{name}さん", "name" to s.player(pid)!!.name)).assertExists()
        rule.onNodeWithText("${s.ratingTable().rating(pid).toInt()}").assertExists()
    }

    /** Each row shows its rank, player and value in the order rankingRows gives. */
    private fun rowsShown(metric: MetricKey, period: Period) {
        val rows = state().rankingRows(metric, period)
        // Without this check an empty ranking would pass the loop below with nothing asserted.
        assertTrue(rows.isNotEmpty())
        rows.forEachIndexed { i, r ->
            rule.onNode(hasText("${i + 1}") and hasText(r.player.name) and hasText(metricText(r.stats, metric))).assertExists()
        }
    }

    // ── Ranking and Rankings ──

    @Test fun seasonStandingsRankingsByMetricAndPeriodAndARowOpensThePlayer() {
        launch()
        val s = state()
        val sum = s.homeSummary()
        val season = sum.currentSeason!!
        val top = sum.standingsTop.first()
        rule.onNodeWithText(season.name).assertExists()
        // The top standing shows win rate rounded to a whole percent and ppt to two decimals; a
        // 66.6 win rate shows as 67.
        rule.onNodeWithText(t("勝率 {w}%　平均 {p}", "w" to round(top.stats.winRate).toInt(), "p" to f2(top.stats.ppt))).assertExists()
        tap(t("順位表を見る ›"), scroll = true)
        rowsShown(MetricKey.RATING, Period.All)
        tap(t("🎯 部門別ランキング"), scroll = true)
        tap(t("平均得点"))
        // Tapping the season name switches the ranking period to that season.
        tap(season.name)
        rowsShown(MetricKey.PPT, Period.SeasonP(season.id))
        val first = state().rankingRows(MetricKey.PPT, Period.SeasonP(season.id)).first().player
        // The first row is found by rank 1, name and a click action, and it opens that player's
        // screen.
        rule.onNode(hasText("1") and hasText(first.name) and hasClickAction()).performClick()
        rule.waitForIdle()
        // The player screen opens on all periods and shows games, wins and games minus wins.
        val st = s.playerProfile(first.id, Period.All)!!.stats
        rule.onNodeWithText(t("{n}試合 {w}勝{l}敗", "n" to st.games, "w" to st.wins, "l" to st.games - st.wins)).assertExists()
    }

    // ── Me ──

    @Test fun choosingMeMakesHomeGreetAndRateThatPlayer() {
        // Clearing me before start leaves the Me tab offering the roster to pick from.
        stored { a -> a.mutate { it.state.me = null } }
        launch()
        tap(t("マイページ"))
        tap("みさき")
        // Picking みさき stores p1 as me.
        assertEquals("p1", state().me)
        tap(t("ホーム"))
        greeting(state(), "p1")
    }

    @Test fun resettingTheDemoBringsItBackAfterHomeCleared() {
        launch()
        // Clearing from Home empties the players list.
        tap(t("消去"))
        assertTrue(state().players.isEmpty())
        tap(t("マイページ"))
        tap(t("デモを入れ直す"), scroll = true)
        tap(t("ホーム"))
        rule.onNodeWithText(t("デモデータを表示中")).assertExists()
        // After the reset, home greets the demo's me, p3.
        greeting(state(), "p3")
    }

    @Test fun clearingAllDataLeavesHomeEmpty() {
        launch()
        tap(t("マイページ"))
        tap(t("データを消す"), scroll = true)
        val s = state()
        // Clearing removes games, players and sessions and unsets me.
        assertTrue(s.games.isEmpty() && s.players.isEmpty() && s.sessions.isEmpty())
        assertNull(s.me)
        tap(t("ホーム"))
        rule.onNodeWithText(t("デモデータを表示中")).assertDoesNotExist()
        rule.onNodeWithText(t("レーティング")).assertDoesNotExist()
        rule.onNodeWithText(t("最近の試合")).assertDoesNotExist()
    }

    @Test fun feedbackIsHandedToTelemetryAndThanked() {
        launch()
        tap(t("マイページ"))
        tap(t("フィードバックを送る"), scroll = true)
        tap(t("不具合"))
        // Spaces around the text check that the sent text is trimmed.
        rule.onNode(hasSetTextAction()).performTextReplacement("  ボタンが重い  ")
        // Four stars is sent as rating 4.
        tap("★★★★")
        tap(t("送る"))
        rule.onNodeWithText(t("送りました。ありがとうございます")).assertExists()
        // The telemetry queue is decoded from its own preferences file, and it must hold exactly
        // one feedback event.
        val queue = AppJson.json.decodeFromString(ListSerializer(TelEvent.serializer()),
            ctx.getSharedPreferences("telvilio_tel", 0).getString("telvilio-tel-queue", null)!!)
        val fb = queue.single { it.event == "feedback" }.props
        // Props are JSON values whose toString keeps the quotes around strings. Trimming them
        // compares kind, text and rating as bug, the trimmed text and 4.
        assertEquals(listOf("bug", "ボタンが重い", "4"), listOf("kind", "text", "rating").map { fb[it].toString().trim('"') })
    }

    @Test fun proRowDropsProThenOpensThePaywallWhoseBuyGrantsNothingWithoutAServer() {
        stored { a -> a.mutate { it.setPro(true) } }
        launch()
        tap(t("マイページ"))
        // With Pro on, the first tap on the Pro row turns it off. The second tap opens the
        // paywall.
        tap(t("モルスタ Pro"), scroll = true)
        assertFalse(state().isPro)
        tap(t("モルスタ Pro"), scroll = true)
        tap(t("{tier} を申し込む", "tier" to "Pro"))
        rule.onNodeWithText(t("{tier} を申し込む", "tier" to "Pro")).assertDoesNotExist()
        // The buy runs asynchronously, and the sleep gives it time to finish before checking that
        // Pro stayed off.
        Thread.sleep(3000); rule.waitForIdle()
        assertFalse(state().isPro)
        // The Pro row is back to its offer text.
        rule.onNode(hasText(t("モルスタ Pro")) and hasText(t("詳しい成績・比較"))).assertExists()
    }

    // ── Import ──

    @Test fun pastedScoreSheetIsImportedAsASessionWithItsGamesWithPro() {
        launch()
        tap(t("マイページ"))
        tap(t("スコアシートを取り込む"), scroll = true)
        // Without Pro the import opens the paywall. It is closed, Pro is stored and the activity
        // recreated so the import screen opens.
        rule.onNodeWithText(t("{tier} を申し込む", "tier" to "Pro")).assertExists()
        tap(t("閉じる"))
        stored { a -> a.mutate { it.setPro(true) } }
        scenario.recreate(); rule.waitForIdle()
        tap(t("マイページ"))
        tap(t("スコアシートを取り込む"), scroll = true)
        val sheet = (listOf("24_0612_01_001", "第1セット", "", "チームA\tチームB", "田中", "山田", "計", "佐藤", "鈴木", "計",
            "1\t12\t\t12\t3\t\t3", "2\t\t12\t24\t\t3\t6", "3\t12\t\t36\t3\t\t9", "4\t\t12\t48\t\t3\t12", "5\t2\t\t50\t\t\t", "チームA勝利")).joinToString("\n")
        rule.onNode(hasSetTextAction()).performTextReplacement(sheet)
        tap(t("読み取る"))
        rule.onNodeWithText(t("読み取り結果（{n}セット）", "n" to 1)).assertExists()
        rule.onNodeWithText("チームA（田中・山田）").assertExists()
        // The session count is taken before import so exactly one new session can be checked.
        val before = state().sessions.size
        tap(t("{n}セットを取り込む", "n" to 1), scroll = true)
        rule.onNodeWithText(t("この日の試合")).assertExists()
        val s = state()
        assertEquals(before + 1, s.sessions.size)
        // The imported game's mm is the sheet id with #1 for its first set, and it belongs to the
        // newly added last session.
        val g = s.games.single { it.mm == "24_0612_01_001#1" }
        assertEquals(s.sessions.last().id, g.sessionId)
        assertEquals(listOf(50, 12), g.final)
    }

    // ── The update notice ──

    private fun launchWithUpdate(json: String) {
        // The update info is written to telemetry's preferences before launch, so the notice can
        // show at start.
        ctx.getSharedPreferences("telvilio_tel", 0).edit().putString("telvilio-tel-update", json).commit()
        launch()
    }

    /**
     * Returns the data of the next started VIEW intent, or null when there is none. Reading it
     * also removes it from Robolectric's queue.
     */
    private fun storeOpened(): String? = shadowOf(ctx as android.app.Application).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test fun updateNoticeIsSoftWhenDueAndBlockingWhenRequired() {
        // A latest version with a store url gives the soft notice; opening the store sends that
        // url and closes the notice.
        launchWithUpdate("""{"latest":"0.1.150","url":"https://store.example/telvilio"}""")
        rule.onNodeWithText(t("ストアで新しい版にできます。")).assertExists()
        tap(t("ストアを開く"))
        assertEquals("https://store.example/telvilio", storeOpened())
        rule.onNodeWithText(t("新しい版があります")).assertDoesNotExist()
        // The activity is closed so the next launch starts fresh.
        scenario.close()

        // Telemetry is cleared again so the second launch reads the new update info.
        freshTelemetry()
        // A minimum version alone gives the blocking notice, with no later option. Without a url
        // the store opens the app's market page, and the notice stays on screen afterwards.
        launchWithUpdate("""{"min":"0.1.200"}""")
        rule.onNodeWithText(t("この版は使えなくなりました。ストアで新しい版にしてください。")).assertExists()
        rule.onNodeWithText(t("あとで")).assertDoesNotExist()
        tap(t("ストアを開く"))
        assertEquals("market://details?id=app.telvilio", storeOpened())
        rule.onNodeWithText(t("新しい版があります")).assertExists()
    }
}
