/*
 * Hosts the app's single Compose tree and feeds it deep links and touch events. The activity puts
 * links from the launch or later intents into observable state and passes every touch to the
 * replay recorder. Root parses each link once, clears it through a callback and routes to a
 * screen, sends a telemetry event on each screen change and shows the paywall, update and toast
 * overlays. Nav owns the back stack, BottomBar switches tabs, and the "+" tab goes through
 * startGameFlow, which picks where a new game starts.
 */
package app.telvilio.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

import app.telvilio.android.data.Tel
import app.telvilio.android.data.pushOpenFrom
import app.telvilio.android.replay.ReplayRecorder
import app.telvilio.android.replay.ReplayThemeBackground
import app.telvilio.android.theme.TelvilioTheme
import android.app.Activity
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import app.telvilio.android.data.launchReview
import app.telvilio.android.data.openStore
import app.telvilio.android.screen.CrewScreen
import app.telvilio.android.screen.FriendScreen
import app.telvilio.android.screen.GameScreen
import app.telvilio.android.screen.HistoryScreen
import app.telvilio.android.screen.HomeScreen
import app.telvilio.android.screen.ImportScreen
import app.telvilio.android.screen.MeScreen
import app.telvilio.android.screen.NewGameScreen
import app.telvilio.android.screen.PickScreen
import app.telvilio.android.screen.PlaceScreen
import app.telvilio.android.screen.PlayerScreen
import app.telvilio.android.screen.RankingScreen
import app.telvilio.android.screen.ResultScreen
import app.telvilio.android.screen.SessionScreen
import app.telvilio.android.screen.StartScreen
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.PaywallSheet
import app.telvilio.android.ui.ToastPill
import app.telvilio.android.ui.UpdateSheet
import app.telvilio.android.ui.t
import app.telvilio.android.ui.tc
import app.telvilio.core.liveGame
import java.util.Locale

class MainActivity : ComponentActivity() {
    // Deep link delivered to the activity. Read by Root; cleared once handled.
    private val link = mutableStateOf<Uri?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on a fresh start: after recreation the same launch intent is still attached, and
        // reading it again would replay the link and send a second push_open event.
        if (savedInstanceState == null) openFrom(intent)
        setContent {
            TelvilioTheme {
                ReplayThemeBackground()
                // The callback sets link to null, so a handled Uri is not acted on again when Root
                // recomposes.
                Root(link.value) { link.value = null }
            }
        }
        ReplayRecorder.attach(this, Tel.get(this))
    }

    override fun onDestroy() {
        // Detach comes before super so the recorder lets go of this activity before it is torn
        // down.
        ReplayRecorder.detach(this)
        super.onDestroy()
    }

    // Record the touch for replay, then dispatch normally.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Recorded before dispatch, so touches that a child view consumes are still seen; the
        // return value comes from normal dispatch.
        ReplayRecorder.tap(ev, resources.displayMetrics.density)
        return super.dispatchTouchEvent(ev)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A link delivered to the running activity takes the same path, and a new Uri in link
        // restarts Root's link effect.
        openFrom(intent)
    }

    /** Hand a delivered deep link to Root, and track the push open. */
    private fun openFrom(intent: Intent) {
        // Either half of the pair may be null on its own; a plain launch with neither changes
        // nothing.
        val (uri, pushType) = pushOpenFrom(intent)
        // A null uri leaves any pending link in place instead of clearing it.
        if (uri != null) link.value = uri
        if (pushType != null) Tel.get(this).track("push_open", mapOf("type" to pushType))
    }
}

/// Parse an incoming deep link into (kind, code, token?) — kinds: live,
/// watch, crew, friend. Handles telvilio://live/CODE?t= (w=1 → watch),
/// telvilio://crew/CODE, telvilio://friend/CODE and the https /l/, /c/, /f/
/// paths. Null for anything unrelated.
private fun parseLink(u: Uri): Triple<String, String, String?>? {
    // Example: scheme telvilio, host live, path segment AB12, query t=x and w=1 gives ("watch",
    // "AB12", "x"). For https the host is not checked, and w is never read, so an /l/ path always
    // gives live.
    val seg = u.pathSegments ?: emptyList()
    return when {
        u.scheme == "telvilio" && u.host == "live" ->
            seg.firstOrNull()?.let {
                val kind = if (u.getQueryParameter("w") == "1") "watch" else "live"
                Triple(kind, it, u.getQueryParameter("t"))
            }
        // Crew and friend codes are uppercased with Locale.ROOT so the result does not depend on
        // the device language; live codes keep their case.
        u.scheme == "telvilio" && u.host == "crew" -> seg.firstOrNull()?.let { Triple("crew", it.uppercase(Locale.ROOT), null) }
        u.scheme == "telvilio" && u.host == "friend" -> seg.firstOrNull()?.let { Triple("friend", it.uppercase(Locale.ROOT), null) }
        u.scheme == "https" && seg.size >= 2 && seg[0] == "l" -> Triple("live", seg[1], u.getQueryParameter("t"))
        u.scheme == "https" && seg.size >= 2 && seg[0] == "c" -> Triple("crew", seg[1].uppercase(Locale.ROOT), null)
        u.scheme == "https" && seg.size >= 2 && seg[0] == "f" -> Triple("friend", seg[1].uppercase(Locale.ROOT), null)
        else -> null
    }
}

@Composable
fun Root(
    link: Uri? = null,
    onLinkHandled: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // remember keeps the store and navigator across recompositions, but not across activity
    // recreation.
    val app = remember { AppStore(ctx) }
    val nav = remember { Nav() }
    var paywall by remember { mutableStateOf<String?>(null) }
    // Remembering the lambda keeps one instance across recompositions; it only records which
    // source asked for the paywall.
    val openPaywall: (String) -> Unit = remember { { paywall = it } }
    // read so that store changes recompose the root
    app.tick

    val here = nav.current
    // Keyed on the current screen, so it runs once per navigation. Game and Result both report as
    // "game", and NewGame reports as "play". The when has no else, so each new Screen subtype must
    // be added here.
    LaunchedEffect(here) {
        val (name, id) = when (val s = nav.current) {
            is Screen.Home -> "home" to null
            is Screen.Ranking -> "ranking" to null
            is Screen.Rankings -> "rankings" to null
            is Screen.History -> "history" to null
            is Screen.Me -> "me" to null
            is Screen.NewGame -> "play" to s.sid
            is Screen.Game -> "game" to s.gid
            is Screen.Result -> "game" to s.gid
            is Screen.Player -> "player" to s.pid
            is Screen.SessionView -> "session" to s.sid
            is Screen.Import -> "import" to null
            is Screen.Crews -> "crew" to null
            is Screen.Friends -> "friends" to null
            is Screen.Pick -> "pick" to s.sid
            is Screen.Place -> "place" to s.sid
            is Screen.Start -> "start" to null
        }
        app.tel.screen(name, id)
    }
    // Keyed on Unit, so it starts once while Root stays in the composition.
    LaunchedEffect(Unit) { app.startLive() }
    LaunchedEffect(link) {
        val l = link ?: return@LaunchedEffect
        // A link that parseLink rejects is not cleared, so it stays in state until another link
        // replaces it.
        val p = parseLink(l) ?: return@LaunchedEffect
        // Cleared before routing; the null this produces restarts the effect, which then returns
        // at the null check.
        onLinkHandled()
        when (p.first) {
            "friend" -> nav.go(Screen.Friends(p.second))
            "crew" -> nav.go(Screen.Crews(p.second))
            "live", "watch" -> {
                val tok = p.third
                // A live or watch link without the t token shows an error and never navigates.
                // With a token, the watch flag goes to joinLive, and the game screen opens only
                // when the callback reports success.
                if (tok == null) {
                    app.showToast(t("参加リンクが正しくありません"))
                } else {
                    app.showToast(if (p.first == "watch") t("試合を入れています…") else t("試合に参加しています…"))
                    app.joinLive(p.second, tok, p.first == "watch") { ok ->
                        if (ok) nav.go(Screen.Game(p.second)) else app.showToast(t("試合に参加できませんでした"))
                    }
                }
            }
        }
    }
    LaunchedEffect(Unit) { app.checkUpdate() }
    // The launcher's granted/denied result goes straight to the store.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        app.onPushPermission(it)
    }
    LaunchedEffect(app.pushAsk) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older devices
        // never see a prompt; runCatching swallows any exception from launch.
        if (app.pushAsk && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runCatching { notifPerm.launch("android.permission.POST_NOTIFICATIONS") }
        }
    }
    LaunchedEffect(app.reviewDue) {
        if (app.reviewDue) {
            // The flag is reset before the review launches, so the restarted effect sees false and
            // does not prompt twice; the review needs an Activity context.
            app.reviewDue = false
            (ctx as? Activity)?.let { launchReview(it) }
        }
    }
    // On Home, back passes to the system. On any other tab root the stack holds one entry, so
    // back() returns false and the press is consumed without moving.
    BackHandler(enabled = nav.current != Screen.Home) { nav.back() }

    val inGame = nav.current is Screen.Game
    // measured height of the bottom bar, used to pad the content above it
    var barH by remember { mutableStateOf(80.dp) }
    val dens = LocalDensity.current
    Surface(color = Birch.cream) {
        Box(Modifier.fillMaxSize()) {
            // In a game the bar is hidden and the content gets no bottom padding.
            Box(Modifier.fillMaxSize().padding(bottom = if (inGame) 0.dp else barH)) {
                when (val s = nav.current) {
                    is Screen.Home -> HomeScreen(app, nav)
                    is Screen.Ranking -> RankingScreen(app, nav)
                    is Screen.Rankings -> RankingScreen(app, nav, true)
                    is Screen.History -> HistoryScreen(app, nav)
                    is Screen.Me -> MeScreen(app, nav, openPaywall)
                    is Screen.NewGame -> NewGameScreen(app, nav, s.sid)
                    is Screen.Game -> GameScreen(app, nav, s.gid)
                    is Screen.Result -> ResultScreen(app, nav, s.gid)
                    is Screen.Player -> PlayerScreen(app, nav, s.pid, openPaywall)
                    is Screen.SessionView -> SessionScreen(app, nav, s.sid)
                    is Screen.Import -> ImportScreen(app, nav)
                    is Screen.Crews -> CrewScreen(app, nav, s.code)
                    is Screen.Friends -> FriendScreen(app, nav, s.code)
                    is Screen.Pick -> PickScreen(app, nav, s.sid)
                    is Screen.Place -> PlaceScreen(app, nav, s.sid)
                    is Screen.Start -> StartScreen(app, nav)
                }
            }
            if (!inGame) {
                BottomBar(
                    app,
                    nav,
                    Modifier.align(Alignment.BottomCenter).onSizeChanged { barH = with(dens) { it.height.toDp() } },
                )
            }
            val toast = app.toast
            if (toast != null) {
                // The toast sits above the bar, or higher in a game, where no bar is shown.
                ToastPill(toast, Modifier.align(Alignment.BottomCenter).padding(bottom = if (inGame) 110.dp else 96.dp))
            }
        }
    }
    if (paywall != null) {
        // The sheet closes as soon as the purchase is started; the result of purchasePro is not
        // awaited here.
        PaywallSheet({ app.purchasePro(); paywall = null }, { paywall = null })
    }
    val update = app.update
    if (update != null) {
        // Confirm records the action as true and then opens the store at the update's URL; dismiss
        // records false.
        UpdateSheet(
            update.force,
            { app.updateAction(true); openStore(ctx, update.url) },
            { app.updateAction(false) },
        )
    }
}

@Composable
fun BottomBar(app: AppStore, nav: Nav, modifier: Modifier = Modifier) {
    // The keys must match the values of Nav.tabKey and the keys NavIcon draws.
    val items = listOf(
        "home" to t("ホーム"),
        "rank" to t("ランキング"),
        "plus" to tc("試合", "tab"),
        "hist" to tc("記録", "tab"),
        "me" to t("マイページ"),
    )
    // Because tabKey maps sub-screens to their tab, for example Pick to "plus", the parent tab
    // stays highlighted.
    val sel = nav.tabKey
    NavigationBar(modifier, containerColor = Color.White, tonalElevation = 0.dp) {
        items.forEach { (key, label) ->
            val on = key == sel
            NavigationBarItem(
                selected = on,
                onClick = {
                    when (key) {
                        "home" -> nav.tab(Screen.Home)
                        "rank" -> nav.tab(Screen.Ranking)
                        "plus" -> startGameFlow(app, nav)
                        "hist" -> nav.tab(Screen.History)
                        "me" -> nav.tab(Screen.Me)
                    }
                },
                icon = { NavIcon(key, on, if (on) Birch.green else Birch.faint) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedTextColor = Birch.green,
                    indicatorColor = Birch.green.copy(alpha = 0.12f),
                    unselectedTextColor = Birch.faint,
                ),
            )
        }
    }
}

/// "+" tab: resume the live game (or record the next one in its session),
/// else continue today's open session, else start a new one.
fun startGameFlow(app: AppStore, nav: Nav) {
    // Order of checks: live game first, then today's open session, then a new pending session.
    val live = app.state.liveGame()
    val open = app.state.sessions.lastOrNull { !it.closed }
    if (live != null) {
        // The live game's own session wins, then the latest unclosed session. Example: a live game
        // with no sessionId and open session s7 goes to NewGame(s7); with no session at all it
        // opens the game itself.
        val sid = live.sessionId ?: open?.id
        nav.go(if (sid != null) Screen.NewGame(sid) else Screen.Game(live.id))
        return
    }
    val today = app.store.todayOpen()
    if (today != null) {
        nav.go(Screen.NewGame(today.id))
        return
    }
    // beginPending runs before Start is pushed, so the start screen opens with a pending session
    // in place.
    app.beginPending()
    nav.go(Screen.Start)
}

@Composable
fun NavIcon(key: String, selected: Boolean, tint: Color) {
    // Points are fractions of the 24dp canvas, so the shapes scale with its size.
    Canvas(Modifier.size(24.dp)) {
        val w = size.width
        val h = size.height
        // Stroke width is 2.2dp converted to pixels with the canvas density.
        val sw = density * 2.2f
        val st = Stroke(width = sw)
        when (key) {
            "home" -> {
                val p = Path().apply {
                    // Roof apex at 15% of the height and eaves at 50%, with walls from 22% to 78%
                    // of the width.
                    moveTo(w * 0.5f, h * 0.15f)
                    lineTo(w * 0.9f, h * 0.5f)
                    lineTo(w * 0.78f, h * 0.5f)
                    lineTo(w * 0.78f, h * 0.85f)
                    lineTo(w * 0.22f, h * 0.85f)
                    lineTo(w * 0.22f, h * 0.5f)
                    lineTo(w * 0.1f, h * 0.5f)
                    close()
                }
                drawPath(p, tint, style = st)
            }
            "rank" -> {
                val xs = listOf(0.22f, 0.5f, 0.78f)
                // Three bars rise from 85% of the height; the middle one is tallest because its
                // top is at 30%.
                val tops = listOf(0.5f, 0.3f, 0.65f)
                xs.forEachIndexed { i, x ->
                    drawLine(tint, Offset(w * x, h * 0.85f), Offset(w * x, h * tops[i]), sw * 1.6f)
                }
            }
            "plus" -> {
                drawCircle(tint, w * 0.38f, Offset(w * 0.5f, h * 0.5f), style = st)
                drawLine(tint, Offset(w * 0.3f, h * 0.5f), Offset(w * 0.7f, h * 0.5f), sw * 1.4f)
                drawLine(tint, Offset(w * 0.5f, h * 0.3f), Offset(w * 0.5f, h * 0.7f), sw * 1.4f)
            }
            "hist" -> {
                for (i in 0 until 3) {
                    // Lines at 30%, 50% and 70% of the height.
                    val y = h * (0.3f + i * 0.2f)
                    drawLine(tint, Offset(w * 0.2f, y), Offset(w * 0.8f, y), sw)
                }
            }
            "me" -> {
                // A head circle above a curved shoulder line.
                drawCircle(tint, w * 0.16f, Offset(w * 0.5f, h * 0.35f), style = st)
                val p = Path().apply {
                    moveTo(w * 0.22f, h * 0.85f)
                    quadraticBezierTo(w * 0.5f, h * 0.55f, w * 0.78f, h * 0.85f)
                }
                drawPath(p, tint, style = st)
            }
        }
    }
}
