/*
 * Two Compose screens that draw practice records from `store.state`: a history list grouped by
 * day, and a detail view for a single session. Both derive their data on each composition from
 * state helpers (`historyGroups`, `sessionData`, `sessionNow`) and send every tap through `nav.go`
 * with a `Screen` destination. In the session view, the session's `closed` flag decides which
 * sections are drawn and whether the bottom button calls `closeSession` or `reopenSession` through
 * `store.mutate`.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.t
import app.telvilio.core.DateUtil
import app.telvilio.core.historyGroups
import app.telvilio.core.player
import app.telvilio.core.sessionData
import app.telvilio.core.sessionNow

/**
 * Recomputes the groups from state on every composition. When there are no groups, only the
 * placeholder card is drawn under the top bar.
 */
@Composable
fun HistoryScreen(store: AppStore, nav: Nav) {
    val state = store.state
    val groups = state.historyGroups()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(t("記録"))
        Column(Modifier.padding(horizontal = 16.dp)) {
            if (groups.isEmpty()) Card { Text(t("まだ記録がありません"), color = Birch.muted) }
            groups.forEach { g ->
                val s = g.session
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
                    // The header shows only the last five characters of the group's `dayKey`.
                    Text(g.dayKey.takeLast(5), fontSize = 15.sp, fontWeight = FontWeight.Black, color = Birch.ink)
                    Spacer(Modifier.width(8.dp))
                    // A group may have no session. In that case the kind/place text and the link
                    // are both omitted, but the group's games are still listed. The place is
                    // appended with a separator only when it is non-empty.
                    if (s != null) Text(
                        t(s.kind) + (if (s.place.isNotEmpty()) t("・") + s.place else ""),
                        color = Birch.muted, fontSize = 13.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    if (s != null) Text(
                        t("この日を見る ›"), color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 13.sp,
                        modifier = Modifier.clickableNoRipple { nav.go(Screen.SessionView(s.id)) },
                    )
                }
                // Games in the history list open the Result screen.
                Card { g.games.forEach { GameRow(state, it) { nav.go(Screen.Result(it.id)) } } }
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@Composable
fun SessionScreen(store: AppStore, nav: Nav, sid: String) {
    val state = store.state
    // If `sessionData` returns null, the screen navigates back and returns before drawing
    // anything. This keeps `s` and `data` non-null for the rest of the function.
    val data = state.sessionData(sid) ?: run { nav.back(); return }
    val s = data.session
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(
            t("{d}の{kind}", "d" to DateUtil.dayKey(s.date).takeLast(5), "kind" to t(s.kind)),
            onBack = { nav.back() },
            right = {
                if (!s.closed) Text(t("次の試合"), color = Birch.green, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickableNoRipple { nav.go(Screen.NewGame(sid)) })
            },
        )
        Column(Modifier.padding(horizontal = 16.dp)) {
            state.sessionNow(sid)?.let { now ->
                Card(Modifier.testTag("nowCard")) {
                    CardTitle(t("いま"))
                    // In-progress games are numbered after the finished ones. For example, with 3
                    // finished games and 2 in progress, they are labelled 4 and 5. Tapping one
                    // opens the Game screen rather than Result.
                    now.games.forEachIndexed { i, g -> GameRow(state, g, t("{n}試合目", "n" to data.games.size + i + 1)) { nav.go(Screen.Game(g.id)) } }
                    if (now.resting.isNotEmpty()) {
                        Box(Modifier.fillMaxWidth().height(1.dp).background(Birch.line))
                        Row(Modifier.fillMaxWidth().padding(top = 10.dp).testTag("nowRest"), verticalAlignment = Alignment.Top) {
                            Text(t("休み"), color = Birch.muted, fontSize = 13.sp, modifier = Modifier.width(60.dp))
                            // A resting id with no matching player contributes an empty name, so
                            // its separator is still drawn.
                            Text(now.resting.joinToString(t("・")) { id -> state.player(id)?.name ?: "" }, fontSize = 14.sp, color = Birch.ink)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            // The place row and the rules card are shown only while the session is open.
            if (!s.closed) {
                PlaceRow(s) { nav.go(Screen.Place(sid)) }
                Spacer(Modifier.height(12.dp))
                RulesCard(store, sid)
                Spacer(Modifier.height(12.dp))
            }

            if (data.games.isNotEmpty()) {
                Card {
                    CardTitle(if (s.closed) t("この日の試合") else t("今日の試合"))
                    // Games are listed newest first, but each label keeps its original position.
                    // With 3 games, the first row shown is labelled 3 (`size - i` = 3 - 0).
                    data.games.asReversed().forEachIndexed { i, g ->
                        GameRow(state, g, t("{n}試合目", "n" to data.games.size - i)) { nav.go(Screen.Result(g.id)) }
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            Card {
                CardTitle(if (s.closed) t("この日の成績") else t("今日の成績"))
                // Players with zero games are skipped. Rank numbers follow the order of
                // `data.rows` after filtering, and only the first rank gets the brass colour.
                data.rows.filter { it.stats.games > 0 }.forEachIndexed { i, r ->
                    Row(Modifier.fillMaxWidth().clickableNoRipple { nav.go(Screen.Player(r.player.id)) }.padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("${i + 1}", fontWeight = FontWeight.Bold, color = if (i == 0) Birch.brass else Birch.faint, modifier = Modifier.width(22.dp))
                        Avatar(r.player, 34.dp)
                        Spacer(Modifier.width(8.dp))
                        Text(r.player.name, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = Birch.ink, modifier = Modifier.weight(1f))
                        // Losses are not stored. They are computed as games minus wins, so 5 games
                        // with 3 wins shows 3-2.
                        Text(t("{w}-{l}　平均{p}", "w" to r.stats.wins, "l" to r.stats.games - r.stats.wins, "p" to f2(r.stats.ppt)), color = Birch.muted, fontSize = 13.sp)
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            // The `closed` flag picks exactly one button: close while open, reopen once closed.
            // Each one changes the state only through `store.mutate`.
            if (!s.closed) PrimaryButton(t("この練習を終了"), onClick = { store.mutate { it.closeSession(sid) } })
            else GhostButton(t("この練習を再開"), onClick = { store.mutate { it.reopenSession(sid) } })
            Spacer(Modifier.height(16.dp))
        }
    }
}
