/*
 * Runs live games between the launched app and a second in-process device. That device is a core
 * LiveHub over its own Store and anonymous account, and both sides talk to the server that
 * ServerFixture serves at base. Device wires the hub to its store through a LiveHost that
 * serializes mutations on the store's monitor, then blocks until the hub reports synced. Its
 * share, join and input calls drive the hub, and scores replays its copy of the game. Two waits
 * split the work: waitFor only sleeps and leaves the app's main looper held, while until lets the
 * looper run. The conflict test depends on that difference.
 */
package app.telvilio.android

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.telvilio.android.data.SecureTokenStore
import app.telvilio.android.ui.t
import app.telvilio.core.AppJson
import app.telvilio.core.AppState
import app.telvilio.core.Game
import app.telvilio.core.LiveEvent
import app.telvilio.core.LiveGame
import app.telvilio.core.LiveHost
import app.telvilio.core.LiveHub
import app.telvilio.core.Player
import app.telvilio.core.ServerFixture
import app.telvilio.core.Store
import app.telvilio.core.Team
import app.telvilio.core.player
import app.telvilio.core.replay
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Instant
import java.util.Collections

/**
 * Live games between the app (MainActivity and its AppStore) and a second device, a core LiveHub over its own
 * Store and account, through the sync server's stand-in (stubs/server) on a free local port.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveAppTest : ServerFixture() {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * SupervisorJob keeps one failing hub coroutine from cancelling the rest, and the scope is
     * cancelled after each test so no hub outlives it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * This runs before any launch, so the app reads the server address from this property as it
     * starts.
     */
    @Before fun pointTheAppAtTheStandIn() { System.setProperty("telvilio.sync", base) }
    @After fun stopHubs() = scope.cancel()

    private val aki = Player("aki", "Aki"); private val ben = Player("ben", "Ben")
    /**
     * Team A holds player id aki and team B holds ben, and the game is stamped with the current
     * time. The share test reads this team order back as names.
     */
    private fun newGame() = Game("lg1", Instant.now().toString(), teams = listOf(Team("A", playerIds = listOf("aki")), Team("B", playerIds = listOf("ben"))))

    /** The other device, online; with players it holds game lg1 of the first two. */
    inner class Device(vararg players: Player) {
        val api = client()
        // runBlocking authenticates during construction, so uid is known before the hub starts.
        val uid = runBlocking { api.authAnonymous().userId }
        // me is the first player given, or null when there are none. Game lg1 exists only when
        // players are given, so Device() with no players can join a game but not share one.
        val store = Store(AppState(players = players.toMutableList(), me = players.firstOrNull()?.id,
            games = if (players.isEmpty()) mutableListOf() else mutableListOf(newGame())))
        // The list is synchronized because the hub reports events from its IO coroutines while the
        // test thread reads them.
        val events = Collections.synchronizedList(mutableListOf<LiveEvent>())
        val hub = LiveHub(api, object : LiveHost {
            override fun state() = store.state
            // Every mutation takes the store's monitor, the same one game and scores take, so
            // reads on the test thread never see a half-applied change.
            override fun mutate(block: (Store) -> Unit) = synchronized(store) { block(store) }
            override fun onLiveEvent(e: LiveEvent) { events += e }
        }, scope).also { it.start(); waitFor { it.synced } }
        fun game() = synchronized(store) { store.state.games.first { it.id == "lg1" } }
        fun scores() = synchronized(store) { replay(game()).scores.toList() }
        // share answers through a callback on another thread. The local holds the result until
        // waitFor sees it, and if the callback never comes the wait fails after five seconds.
        fun share(): LiveGame { var lg: LiveGame? = null; hub.share("lg1", null) { lg = it }; waitFor { lg != null }; return lg!! }
    }

    /** Waits on this thread alone: the app's main looper stays held. */
    private fun waitFor(cond: () -> Boolean) {
        // Polls every 10 ms and throws "timed out" after five seconds. Because it only sleeps,
        // work queued on the app's main looper waits until the test touches the compose rule
        // again.
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }
    /** Waits while the app's main looper runs. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { Thread.sleep(5); rule.waitForIdle(); cond() }
    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun launch(link: String? = null) {
        // With no link the app starts as the launcher starts it. With a link, a VIEW intent
        // limited to this package carries the join link to MainActivity.
        ActivityScenario.launch<MainActivity>(if (link == null) ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(ctx.packageName))
        rule.waitForIdle()
    }
    private fun tap(text: String) { rule.onNode(hasText(text) and hasClickAction()).performClick(); rule.waitForIdle() }
    private fun state(): AppState = AppJson.decode(ctx.getSharedPreferences("telvilio", 0).getString("state", null)!!)
    private fun appGame() = state().games.first { it.id == "lg1" }
    private fun appScores() = replay(appGame()).scores.toList()
    /**
     * The app authenticates on its own after launch, so this waits for the token store to hold a
     * session before reading its user id.
     */
    private fun appUid(): String { until { SecureTokenStore(ctx).load() != null }; return SecureTokenStore(ctx).load()!!.userId }

    /** The app opens [b]'s shared game through its link and lands on the game screen. */
    private fun join(b: Device, link: (LiveGame) -> String) {
        launch(link(b.share()))
        // The game screen is recognized by a zero miss counter. Passing it through t makes it
        // match the active language.
        until { shows(t("ミス {n}", "n" to 0)) }
    }

    @Test fun aGameSharedFromTheGameScreenShowsItsLinkAndQrAndGoesLive() {
        // The state is seeded before launch so the app opens with lg1 and me = aki. commit writes
        // synchronously, so the launch reads it.
        ctx.getSharedPreferences("telvilio", 0).edit().putString("state",
            AppJson.encode(AppState(players = mutableListOf(aki, ben), games = mutableListOf(newGame()), me = "aki"))).commit()
        launch()
        tap(t("試合"))
        tap(t("試合を共有"))
        // The QR code appears only after the share round trip, so the wait lets the looper run.
        until { rule.onAllNodes(hasContentDescription("QR")).fetchSemanticsNodes().isNotEmpty() }
        tap(t("リンクを送る"))
        // The link goes out inside a chooser intent. Robolectric records that started intent, and
        // the text sits in the intent it wraps.
        val sent = shadowOf(ctx).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The regex takes the game id from the path segment after /l/ and the join token from the
        // t parameter.
        val (id, token) = Regex("/l/([^?]+)\\?t=(\\S+)").find(sent)!!.destructured
        assertEquals("lg1", id)
        // The live badge shows the game switched to live once it was shared.
        rule.onNodeWithText(t("ライブ")).assertExists()
        val b = Device()
        var ok: Boolean? = null
        b.hub.join(id, token, false) { ok = it }
        waitFor { ok != null }
        assertTrue(ok!!)
        // B's joined copy keeps the team order and each team's single player.
        assertEquals(listOf("Aki", "Ben"), b.game().teams.map { b.store.state.player(it.playerIds.single())!!.name })
    }

    @Test fun aDeviceJoiningByTheLinkLandsOnTheGameAndThrowsOfEitherSideShowOnTheOther() {
        val b = Device(aki, ben)
        // This link and the custom-scheme links in later tests both open the game; only the join
        // token comes from the share.
        join(b) { "https://sync.example/l/lg1?t=${it.joinToken}" }
        tap("7")
        // The app's 7 for the first team must reach B's replay as 7 to 0 before B throws.
        until { b.scores() == listOf(7, 0) }
        // input returns true when accepted. B throws 5 for ben on the second team, which must
        // reach the app's stored scores and its second row.
        assertTrue(b.hub.input("lg1", "throw", 5, thrower = "ben"))
        until { appScores() == listOf(7, 5) }
        rule.onAllNodes(hasText("ミス ", substring = true))[1].assert(hasText("5"))
    }

    @Test fun aWatchLinkOpensTheGameReadOnly() {
        val b = Device(aki, ben)
        join(b) { "telvilio://live/lg1?t=${it.joinToken}&w=1" }
        // The w=1 parameter stores the game as watched, and neither the share button nor the foul
        // button is shown.
        assertTrue(appGame().watch)
        assertFalse(shows(t("試合を共有")) || shows(t("ファウル")))
        // Throws from the other device still reach a watcher: some row with a miss counter comes
        // to show 7.
        b.hub.input("lg1", "throw", 7, thrower = "aki")
        until { rule.onAllNodes(hasText("ミス ", substring = true) and hasText("7")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aPlayerLinkedToTheAppsAccountIsAskedForConsentAndADeclineMakesAGuest() {
        launch()
        // Giving ben the app's account uid is what makes the app be asked for consent once B
        // shares.
        val b = Device(aki, ben.copy(uid = appUid()))
        b.share()
        until { shows(t("試合を見る ›")) }
        tap(t("試合を見る ›"))
        until { shows(t("この試合をあなたの記録に残しますか？")) }
        // Declining makes ben a guest in B's copy, and in the app's copy the guest list holds the
        // app's own me.
        tap(t("いいえ"))
        until { b.game().guestIds == listOf("ben") }
        until { !shows(t("この試合をあなたの記録に残しますか？")) }
        assertEquals(listOf(state().me), appGame().guestIds)
    }

    @Test fun twoDevicesEnteringTheSameThrowAtOnceOneIsRefusedAndBothEndWithTheServerOps() {
        val b = Device(aki, ben)
        join(b) { "telvilio://live/lg1?t=${it.joinToken}" }
        // The app's throw takes seq 1 here; its request waits on the held main looper while B's seq 1 reaches the server.
        rule.onNode(hasText("5") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // B's throw of 7 for the first team reaches the server first.
        assertTrue(b.hub.input("lg1", "throw", 7, thrower = "aki"))
        // waitFor keeps the looper held until the server has recorded B's single op.
        waitFor { runBlocking { b.api.getLive("lg1") }.ops.size == 1 }
        // Once the looper runs, the app's request is refused with the already-entered message, and
        // the app adopts the server's ops: 7 and 0.
        until { shows(t("もう入力されました")) }
        until { appScores() == listOf(7, 0) }
        // The server holds only B's op, B's scores are unchanged, and B never received a conflict
        // event.
        assertEquals(listOf(b.uid), runBlocking { b.api.getLive("lg1") }.ops.map { it.by })
        assertEquals(listOf(7, 0), b.scores())
        assertFalse(LiveEvent.Conflict("lg1") in b.events)
    }
}
