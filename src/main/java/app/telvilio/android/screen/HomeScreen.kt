/*
 * Renders the home screen as a Compose column: a header with the current member's rating, then
 * cards for games in progress, demo mode, a game to resume, the open session, the current season's
 * top standings, and recent games as a fallback. HomeScreen reads store.state and derives the
 * rating table and home summary from it, then passes only the needed pieces to the smaller card
 * composables. Those cards hold no app state and report taps through lambdas. HomeScreen turns the
 * taps into nav.go calls or store actions such as clearDemo and abandonGame. GameRow and teamNames
 * are public, so they can be reused beyond this screen.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.GhostButton
import app.telvilio.android.ui.HeroHeader
import app.telvilio.android.ui.LogoWhite
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.Pill
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.t
import app.telvilio.android.ui.tc
import app.telvilio.core.AppState
import app.telvilio.core.DateUtil
import app.telvilio.core.Game
import app.telvilio.core.RatingTable
import app.telvilio.core.Season
import app.telvilio.core.Session
import app.telvilio.core.SessionRow
import app.telvilio.core.StandingRow
import app.telvilio.core.homeSummary
import app.telvilio.core.memberList
import app.telvilio.core.player
import app.telvilio.core.ratingTable
import app.telvilio.core.replay
import app.telvilio.core.sessionData

import kotlin.math.round

@Composable
fun HomeScreen(store: AppStore, nav: Nav) {
    val s = store.state
    // Falls back to the first member's id when s.me is null; if the member list is also empty, me
    // stays null and the header shows only the logo.
    val me = s.me ?: s.memberList().firstOrNull()?.id
    val rt = s.ratingTable()
    val sum = s.homeSummary()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        HeroHeader {
            LogoWhite(34.dp)
            if (me != null) {
                Spacer(Modifier.height(16.dp))
                // A missing player record shows an empty name rather than skipping the greeting.
                val nm = s.player(me)?.name ?: ""
                Text(t("{name}さん", "name" to nm), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(2.dp))
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(t("レーティング"), color = Birch.onGreenMuted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 7.dp))
                    Spacer(Modifier.width(8.dp))
                    // The rating is truncated, not rounded, so 1523.8 shows as 1523.
                    Text("${rt.rating(me).toInt()}", color = Birch.brassSoft, style = Num.huge(34))
                }
            }
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(4.dp))
            val lives = store.liveGames()
            // The card reports a game id, which becomes a Screen.Game destination.
            if (lives.isNotEmpty()) { LiveNowCard(s, lives) { nav.go(Screen.Game(it)) }; Spacer(Modifier.height(12.dp)) }
            if (s.demo) {
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Birch.card)
                    .border(1.dp, Birch.brass, RoundedCornerShape(18.dp)).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(t("デモデータを表示中"), color = Birch.ink, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    GhostButton(t("消去")) { store.clearDemo() }
                }
                Spacer(Modifier.height(12.dp))
            }
            // ── サマリーカード ──
            val live = sum.liveGame
            // The resume card needs sum.liveGame to match a game in store.liveGames() by id. If
            // the two sources disagree, the card is hidden.
            if (live != null && lives.any { it.id == live.id }) {
                // Player names are joined within a team, and the teams are then joined with the
                // versus separator. Unknown player ids become empty strings, so the separators
                // stay in place.
                ResumeGameCard(t("入力中の試合があります"), live.teams.joinToString(t("　対　")) { tm -> tm.playerIds.joinToString(t("・")) { s.player(it)?.name ?: "" } },
                    onDiscard = { store.abandonGame(live.id); store.showToast(t("試合を破棄しました")) },
                    onClick = { nav.go(Screen.Game(live.id)) })
                Spacer(Modifier.height(12.dp))
            }
            val open = sum.openSession
            if (open != null) {
                val sv = s.sessionData(open.id)
                // If sessionData returns null, the card shows 0 games and hides the top-player
                // line.
                OpenSessionCard(open, sv?.games?.size ?: 0, sv?.mvp) { nav.go(Screen.SessionView(open.id)) }
                Spacer(Modifier.height(12.dp))
            }
            sum.currentSeason?.let {
                SeasonCard(s, it, sum.standingsTop, rt) { nav.go(Screen.Ranking) }
                Spacer(Modifier.height(12.dp))
            }
            // シーズン順位が出せないときだけ最近の試合を表示する
            if (sum.recentGames.isNotEmpty() && (sum.currentSeason == null || sum.standingsTop.isEmpty())) {
                Card { CardTitle(t("最近の試合")); sum.recentGames.forEach { g -> GameRow(s, g) { nav.go(Screen.Result(g.id)) } } }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
fun ResumeGameCard(title: String, sub: String, onDiscard: () -> Unit, onClick: () -> Unit) {
    // Discarding takes two steps: the ghost button only sets this flag, and the dialog's confirm
    // button performs the discard. The flag is remembered, so it survives recomposition but is
    // lost if this composable leaves the tree.
    var ask by remember { mutableStateOf(false) }
    Card { CardTitle(title); MetaText(sub); Spacer(Modifier.height(10.dp))
        PrimaryButton(t("試合を再開")) { onClick() }; Spacer(Modifier.height(10.dp))
        GhostButton(t("試合を破棄"), Modifier.fillMaxWidth()) { ask = true } }
    if (ask) AlertDialog(onDismissRequest = { ask = false },
        text = { Text(t("この試合を破棄しますか？")) },
        confirmButton = { TextButton(onClick = { ask = false; onDiscard() }) { Text(t("破棄する")) } },
        dismissButton = { TextButton(onClick = { ask = false }) { Text(t("やめる")) } })
}

@Composable
private fun LiveNowCard(s: AppState, games: List<Game>, onOpen: (String) -> Unit) {
    Card {
        Row(Modifier.padding(bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(99.dp)).background(Birch.green)); Spacer(Modifier.width(8.dp))
            Text(t("試合中"), color = Birch.ink, fontWeight = FontWeight.Black, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(t("ライブ"), color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
        games.forEachIndexed { i, g ->
            val st = replay(g)
            Column(Modifier.fillMaxWidth().clickableNoRipple { onOpen(g.id) }.padding(vertical = 4.dp)) {
                g.teams.forEachIndexed { ti, tm ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(Birch.team(ti))); Spacer(Modifier.width(8.dp))
                        // At most four avatars are drawn per team, while the name text next to
                        // them lists every player.
                        tm.playerIds.take(4).forEach { id -> Avatar(s.player(id), 26.dp); Spacer(Modifier.width(4.dp)) }
                        Spacer(Modifier.width(4.dp))
                        Text(teamNames(s, tm.playerIds), maxLines = 1, modifier = Modifier.weight(1f), color = Birch.ink, fontSize = 14.sp,
                            fontWeight = if (st.cur == ti) FontWeight.Bold else FontWeight.Normal)
                        // A team index beyond the scores list shows 0.
                        Text("${st.scores.getOrNull(ti) ?: 0}", style = Num.med(18), color = if (st.cur == ti) Birch.ink else Birch.muted)
                    }
                }
                Text(t("試合を見る ›"), color = Birch.green, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 6.dp))
            }
            // Dividers go only between games: three games get two lines.
            if (i < games.size - 1) Box(Modifier.fillMaxWidth().padding(vertical = 8.dp).height(1.dp).background(Birch.line.copy(alpha = .5f)))
        }
    }
}

@Composable
private fun OpenSessionCard(session: Session, games: Int, mvp: SessionRow?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Birch.card).clickableNoRipple(onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Shows the last five characters of the day key, then the session kind, then the place
            // only when it is non-empty.
            MetaText(DateUtil.dayKey(session.date).takeLast(5) + "　" + t(session.kind) + (if (session.place.isNotEmpty()) "　${session.place}" else ""))
            Text(t("今日の{kind}　{n}試合", "kind" to t(session.kind).lowercase(), "n" to games), fontSize = 18.sp, fontWeight = FontWeight.Black, color = Birch.ink)
            mvp?.let { MetaText(t("トップ {name} {n}勝", "name" to it.player.name, "n" to it.stats.wins) + "　" + t("成績 ›")) }
        }
        Box(Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)).background(Birch.green), contentAlignment = Alignment.Center) {
            // Shows games + 1, so a session with 3 recorded games displays 4.
            Column(horizontalAlignment = Alignment.CenterHorizontally) { Text("${games + 1}", style = Num.big(26), color = Color.White)
                Text(t("試合目"), fontSize = 10.sp, color = Birch.onGreenMuted) }
        }
    }
}

@Composable
private fun SeasonCard(s: AppState, season: Season, standings: List<StandingRow>, rt: RatingTable, onOpen: () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Birch.card).padding(18.dp)) {
        Row(verticalAlignment = Alignment.Top) {
            Text(season.name, fontSize = 18.sp, fontWeight = FontWeight.Black, color = Birch.ink, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        standings.forEachIndexed { i, row ->
            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The rank is the list position plus one, and only the first row is coloured
                // brass. The order comes from the caller.
                Text("${i + 1}", style = Num.med(16), color = if (i == 0) Birch.brass else Birch.faint, modifier = Modifier.width(24.dp))
                Avatar(row.player, 36.dp); Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(row.player.name, fontWeight = FontWeight.Bold, fontSize = 15.sp, color = Birch.ink)
                    // kotlin.math.round rounds to the nearest integer, with ties going to the even
                    // one, so a win rate of 66.7 shows as 67.
                    Text(t("勝率 {w}%　平均 {p}", "w" to round(row.stats.winRate).toInt(), "p" to f2(row.stats.ppt)), fontSize = 12.sp, color = Birch.muted)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // Losses are derived as games minus wins: 10 games with 6 wins shows 6 wins
                    // and 4 losses.
                    Text(t("{w}勝{l}敗", "w" to row.stats.wins, "l" to (row.stats.games - row.stats.wins)), fontSize = 13.sp, color = Birch.ink)
                    val dr = row.dR
                    // Only non-negative values get an explicit plus sign, because negative values
                    // already carry a minus from toInt. toInt truncates toward zero, so 12.7 shows
                    // R+12 and -3.4 shows R-3.
                    Text((if (dr >= 0) "R+" else "R") + "${dr.toInt()}", fontSize = 13.sp, color = Birch.green, fontWeight = FontWeight.Bold)
                }
            }
            if (i < standings.size - 1) Box(Modifier.fillMaxWidth().height(1.dp).background(Birch.line.copy(alpha = .5f)))
        }
        Spacer(Modifier.height(6.dp))
        // Only this link text is clickable. Tapping the rest of the card does nothing.
        Text(t("順位表を見る ›"), color = Birch.green, fontWeight = FontWeight.Bold, fontSize = 14.sp, modifier = Modifier.clickableNoRipple(onOpen).padding(top = 6.dp))
    }
}

@Composable
fun GameRow(s: AppState, g: Game, dateLabel: String? = null, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickableNoRipple(onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(52.dp)) {
            // Without a label, the last five characters of the game's day key are shown.
            MetaText(dateLabel ?: DateUtil.dayKey(g.date).takeLast(5))
            // The two pills are independent, so a game can show both.
            if (g.kind == "大会") Pill(tc("大会", "pill"), Birch.brass)
            if (g.exhib) Pill(tc("参考", "pill"), Birch.faint)
        }
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            g.teams.forEachIndexed { i, tm ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Box(Modifier.padding(top = 5.dp, end = 6.dp).size(9.dp).clip(RoundedCornerShape(2.dp)).background(Birch.team(i)))
                    Text(teamNames(s, tm.playerIds), modifier = Modifier.weight(1f), color = Birch.ink, fontSize = 14.sp,
                        fontWeight = if (g.winner == i) FontWeight.Black else FontWeight.Normal)
                    // Live games show scores replayed from their events; other games show g.final.
                    // A null list or a missing index shows an empty string instead of a number.
                    Text("${(if (g.status == "live") replay(g).scores.toList() else g.final)?.getOrNull(i) ?: ""}",
                        style = Num.med(16), color = if (g.winner == i) Birch.ink else Birch.muted)
                }
            }
        }
    }
}

/**
 * Builds one styled string of player names with a separator between them, but not before the
 * first. Only the entry equal to s.me is highlighted, so the member chosen by HomeScreen's
 * fallback is not marked when s.me is null.
 */
fun teamNames(s: AppState, ids: List<String>): AnnotatedString = buildAnnotatedString {
    ids.forEachIndexed { k, id ->
        if (k > 0) append(t("・"))
        // Unknown player ids add an empty name, but the separator before them is still added.
        val nm = s.player(id)?.name ?: ""
        if (id == s.me) withStyle(SpanStyle(color = Birch.green, background = Birch.green.copy(alpha = .11f))) { append(nm) }
        else append(nm)
    }
}
