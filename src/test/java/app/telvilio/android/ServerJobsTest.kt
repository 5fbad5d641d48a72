/*
 * Runs the app's server-backed jobs against the server that ServerFixture starts for each test,
 * after the telvilio.sync property names its address. The jobs covered are sign-in, account
 * deletion, friends, crews, sync and push. The app authenticates on start and keeps its tokens in
 * SecureTokenStore. appUid waits for them, and appApi builds a client sharing that session so the
 * test can check server state as the app's own account. Other accounts are separate anonymous
 * clients. await lets the main looper run until a server round trip shows its text.
 */
package app.telvilio.android

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.telvilio.android.data.Push
import app.telvilio.android.data.SecureTokenStore
import app.telvilio.android.data.SyncService
import app.telvilio.android.data.TelvilioMessagingService
import app.telvilio.android.ui.t
import app.telvilio.core.ApiClient
import app.telvilio.core.AppJson
import app.telvilio.core.AppState
import app.telvilio.core.CrewCreate
import app.telvilio.core.CrewMember
import app.telvilio.core.InMemoryTokenStore
import app.telvilio.core.Player
import app.telvilio.core.ServerFixture
import app.telvilio.core.SyncManager
import app.telvilio.core.Tokens
import app.telvilio.core.player
import app.telvilio.stub.ShadowCredentialManager
import com.google.firebase.messaging.RemoteMessage
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.engine.mock.toByteArray
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The app's server jobs against the sync server's stand-in (stubs/server), started for each test on
 * a free port and named to the app by the telvilio.sync setting; Google sign-in answers through the
 * Credential Manager stand-in (stubs/signin). Other accounts are plain ApiClients of the stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ServerJobsTest : ServerFixture() {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * This must be set before launch so the app reads this server address as it starts.
     */
    @Before fun pointTheAppAtTheStandIn() { System.setProperty("telvilio.sync", base) }

    private fun launch(link: String? = null) {
        ActivityScenario.launch<MainActivity>(if (link == null) ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
            else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(ctx.packageName))
        rule.waitForIdle()
    }

    private fun tap(text: String, scroll: Boolean = false, substring: Boolean = false) {
        // substring lets callers match a label by a part, for a button whose full text varies.
        val n = rule.onNode(hasText(text, substring) and hasClickAction())
        if (scroll) n.performScrollTo()
        n.performClick(); rule.waitForIdle()
    }

    /** Waits for a server round trip to show [text]. */
    private fun await(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun state(): AppState = AppJson.decode(ctx.getSharedPreferences("telvilio", 0).getString("state", null)!!)

    /** The app's own session (it authenticates on start), and a client that shares it. */
    private fun appUid(): String { rule.waitUntil(15_000) { SecureTokenStore(ctx).load() != null }; return SecureTokenStore(ctx).load()!!.userId }
    /**
     * The in-memory store starts from the app's saved tokens, so this client acts as the app's
     * account. Call it only after appUid has seen a session.
     */
    private fun appApi() = client(InMemoryTokenStore(SecureTokenStore(ctx).load()))

    /**
     * Each account is anonymous and given a display name, which the app then shows on its requests
     * and crews.
     */
    private fun account(name: String) = client().also { runBlocking { it.authAnonymous(); it.updateProfile(name, null) } }

    // ── Sign-in and account ──

    @Test fun googleSignInFromMeShowsTheAccountAndHoldsItsSession() {
        launch()
        tap(t("マイページ"))
        tap(t("Google でログイン"), scroll = true)
        // The awaited text joins the signed-in line with the email line from the Credential
        // Manager shadow.
        await(t("{who} でログイン中", "who" to "Google") + t("（{email}）", "email" to ShadowCredentialManager.EMAIL))
        // A fresh client signing in with the same ID token must get the user id the app holds.
        assertEquals(runBlocking { client().authGoogle(ShadowCredentialManager.ID_TOKEN).userId }, appUid())
    }

    @Test fun deletingTheAccountFromMeRemovesItOnTheServerAndStartsANewOne() {
        launch()
        // Waits for the app's first session so there are old tokens to keep.
        appUid()
        val old = SecureTokenStore(ctx).load()!!
        tap(t("マイページ"))
        tap(t("アカウントを削除する"), scroll = true)
        tap(t("削除する"))
        await(t("アカウントを削除しました"))
        // The old tokens must now be refused with 401.
        assertEquals(401, status { client(InMemoryTokenStore(old)).myProfile() })
        // The app then starts a new account with a different user id.
        rule.waitUntil(15_000) { SecureTokenStore(ctx).load()?.userId.let { it != null && it != old.userId } }
    }

    // ── Friends ──

    @Test fun friendsMyCodeARequestByCodeAnAcceptAndARemoval() {
        val ben = account("Ben"); val cyd = account("Cyd")
        launch()
        tap(t("マイページ"))
        tap(t("フレンド"), scroll = true)
        await(t("あなたのフレンドコード"))
        // The code shown must be the app's own friend code from the server.
        val mine = runBlocking { appApi().myProfile().code }
        rule.onNodeWithText(mine).assertExists()
        // Cyd's request to the app arrives as an incoming request while the app sends one to Ben
        // by code.
        runBlocking { cyd.requestFriend(mine) }
        rule.onNode(hasSetTextAction()).performTextReplacement(runBlocking { ben.myProfile().code })
        tap(t("申請する"))
        await(t("{name}さんに申請しました", "name" to "Ben"))
        // Ben sees the app's request as incoming.
        assertEquals(listOf(appUid() to "incoming"), runBlocking { ben.friends() }.map { it.userId to it.status })
        await("Cyd")
        // Accepting Cyd's request makes one friend, and the server marks Cyd's side as friend.
        tap(t("承認"))
        await(t("フレンド（{n}人）", "n" to 1))
        assertEquals("friend", runBlocking { cyd.friends() }.single().status)
        // A long press on Cyd's row opens the menu with the remove action.
        rule.onNode(hasText("Cyd") and hasText(t("詳細"))).performTouchInput { longClick() }
        rule.waitForIdle()
        rule.onNodeWithText(t("フレンドから削除")).performClick()
        await(t("フレンド（{n}人）", "n" to 0))
        assertTrue(runBlocking { cyd.friends() }.isEmpty())
    }

    // ── Crews ──

    @Test fun crewCreatedFromARosterHasMeClaimedAndItsPlanIsAnsweredUnpaid() {
        launch()
        tap(t("マイページ"))
        tap(t("サークル"), scroll = true)
        tap(t("サークルを作る"))
        rule.onNode(hasSetTextAction()).performTextReplacement("土曜会")
        // Picking みさき adds that demo player to the roster beside me.
        tap("みさき")
        tap(t("作る"))
        await(t("「{name}」を作りました", "name" to "土曜会"))
        val crew = runBlocking { appApi().myCrews() }.single()
        val me = state().player(state().me!!)!!
        // The roster keeps me first, linked to the app's uid, and みさき unlinked with a null uid.
        assertEquals(listOf(me.name to appUid(), "みさき" to null), crew.roster.map { it.name to it.userId })
        // The local group carrying the crew id takes the crew's name.
        assertEquals("土曜会", state().groups.single { it.crewId == crew.id }.name)
        rule.onNodeWithText(crew.code).assertExists()
        tap(t("サークルプラン"), scroll = true)
        // The plan's buy button is found by its suffix, and it answers that the plan cannot be
        // bought yet.
        tap(" を申し込む", substring = true)
        await(t("まだ申し込めません。ストアの準備ができるまでお待ちください。"))
    }

    @Test fun crewJoinedByCodeThenAMemberClaimedFromItsRoster() {
        val ben = account("Ben")
        // Ben creates a crew of two with himself as ben1, leaving Kai to be claimed.
        val crew = runBlocking { ben.createCrew(CrewCreate("木曜会", listOf(CrewMember("ben1", "Ben"), CrewMember("kai2", "Kai")), mePid = "ben1")) }
        // The crew link carries the crew's code into the app.
        launch("telvilio://crew/${crew.code}")
        tap(t("次へ"))
        await(t("「{name}」に参加しますか？", "name" to "木曜会"))
        tap(t("参加する"))
        await(t("「{name}」の名簿で、あなたはどれですか？", "name" to "木曜会"))
        tap("Kai")
        await(t("「{name}」に参加しました", "name" to "木曜会"))
        // After Kai is claimed, the roster's user ids are Ben's and the app's, in roster order.
        assertEquals(listOf(runBlocking { ben.myProfile() }.userId, appUid()), runBlocking { ben.myCrews() }.single().roster.map { it.userId })
        // The claimed member's name becomes the app's me.
        assertEquals("Kai", state().player(state().me!!)!!.name)
    }

    // ── Sync and push ──

    @Test fun syncServiceBootstrapAndAStalePushAdoptTheServerState() {
        val svc = SyncService(ctx)
        // ensureAuth gives the service a session, which appApi then shares.
        runBlocking { svc.ensureAuth() }
        val tablet = SyncManager(appApi())
        // A second client on the same account puts a state with one player on the server.
        runBlocking { tablet.pull(); tablet.push(AppState(players = mutableListOf(Player("p1", "Aki")))) }
        val adopted = LinkedBlockingQueue<AppState>()
        // bootstrap hands the adopted state to its callback on another thread. The queue carries
        // it back, waiting up to 15 seconds.
        svc.bootstrap { adopted.put(it) }
        assertEquals("Aki", adopted.poll(15, TimeUnit.SECONDS)!!.players.single().name)
        runBlocking { tablet.push(AppState(players = mutableListOf(Player("p2", "Ben")))) }
        // The tablet has just pushed a newer state, so this push of an empty state is stale, and
        // the service adopts the server's single player instead.
        svc.schedulePush({ AppState() }) { adopted.put(it) }
        assertEquals("Ben", adopted.poll(15, TimeUnit.SECONDS)!!.players.single().name)
    }

    @Test fun theAppStartsWithItsAccountsServerStateAndPushesItsChanges() {
        val tablet = client()
        // Saving the tablet's tokens before launch makes the app start on that account.
        SecureTokenStore(ctx).save(runBlocking { tablet.authAnonymous() })
        runBlocking { SyncManager(tablet).run { pull(); push(AppState(players = mutableListOf(Player("p1", "Aki")))) } }
        launch()
        // The app loads the account's server state on start.
        rule.waitUntil(15_000) { state().players.map { it.name } == listOf("Aki") }
        tap(t("マイページ"))
        tap(t("データを消す"), scroll = true)
        // Clearing data in the app is pushed, so the tablet's next pull shows no players.
        rule.waitUntil(15_000) { runBlocking { SyncManager(tablet).pull() }!!.players.isEmpty() }
    }

    @Test fun pushMessageShowsANotificationWhoseTapOpensItsLink() {
        // Granting this lets the service post its notification.
        shadowOf(ctx as Application).grantPermissions("android.permission.POST_NOTIFICATIONS")
        // Robolectric creates the messaging service and hands it a friend message with a title, a
        // body and a link.
        Robolectric.setupService(TelvilioMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("telvilio")
            .setData(mapOf("type" to "friend", "title" to "Ben", "body" to "!", "link" to "telvilio://friend/abc123")).build())
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ben", n.extras.getString(Notification.EXTRA_TITLE))
        // savedIntent is the intent inside the notification's PendingIntent, and it must target
        // MainActivity.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        ActivityScenario.launch<MainActivity>(open); rule.waitForIdle()
        rule.onNodeWithText(t("フレンド")).assertExists()
        // Opening it lands on friends with the link's code in upper case: abc123 shows as ABC123.
        rule.onNodeWithText("ABC123").assertExists()
    }

    @Test fun aNewTokenWhoseRegistrationFailedOnceIsSentAgain() {
        // sent records each request body, and down switches the mock server between failing with
        // 500 and answering 204.
        val sent = LinkedBlockingQueue<String>(); var down = false
        val api = ApiClient(base, InMemoryTokenStore(Tokens("a", "r", "u1")), MockEngine { req ->
            val fail = down; sent += String(req.body.toByteArray())
            respond("", if (fail) HttpStatusCode.InternalServerError else HttpStatusCode.NoContent)
        })
        // The first token registers. poll drains its body, and reg_uid being stored as u1 confirms
        // the success.
        Push.send(ctx, api, "t0"); sent.poll(5, TimeUnit.SECONDS)
        rule.waitUntil(5_000) { ctx.getSharedPreferences("telvilio_push", 0).getString("reg_uid", null) == "u1" }
        // Registering t1 fails with 500, so it must not count as registered.
        down = true; Push.send(ctx, api, "t1"); sent.poll(5, TimeUnit.SECONDS)
        down = false; Push.send(ctx, api, "t1")
        // Sending the same t1 again must reach the server rather than be skipped.
        assertTrue(sent.poll(5, TimeUnit.SECONDS)!!.contains("\"t1\""))
    }
}
