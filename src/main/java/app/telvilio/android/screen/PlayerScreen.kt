/*
 * Shows one player's record for a chosen period: playerProfile(pid, period) supplies the player,
 * stats, rating change and trend, and changing the period recomposes everything from it. Pro
 * accounts also get rate boxes, a playstyle judged from the same period's games, and a score
 * distribution. Other accounts get a card that opens the paywall with "player" as its source.
 * Tapping the avatar sets picking, which draws a bottom sheet grid of 30 preset avatars; each cell
 * saves its avatar through AppStore and then clears picking through onClose.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.BarRow
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.CardTitle
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.Pill
import app.telvilio.android.ui.RadarChart
import app.telvilio.android.ui.StatBox
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.TrendChart
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.pctStr
import app.telvilio.android.ui.t
import app.telvilio.core.Period
import app.telvilio.core.gamesForPlayer
import app.telvilio.core.isPro
import app.telvilio.core.playerProfile
import app.telvilio.core.playstyleFor
import kotlin.math.roundToInt

/**
 * openPaywall receives a source tag; this screen always passes "player".
 */
@Composable
fun PlayerScreen(app: AppStore, nav: Nav, pid: String, openPaywall: (String) -> Unit) {
    val s = app.state
    // Starts at Period.All; the profile, playstyle and distribution all follow this one value.
    var period by remember { mutableStateOf<Period>(Period.All) }
    // Set by the avatar tap and cleared by the sheet's onClose.
    var picking by remember { mutableStateOf(false) }
    // An unknown player id has nothing to show, so the screen goes back at once.
    val prof = s.playerProfile(pid, period) ?: run { nav.back(); return }
    val p = prof.player
    val st = prof.stats

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(p.name, onBack = { nav.back() })
        Column(Modifier.padding(horizontal = 16.dp)) {
            // The segments report the chosen period back through the lambda, which triggers a
            // recomposition with the new profile.
            PeriodSegments(s, period) { period = it }
            Spacer(Modifier.height(12.dp))
            Card {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the avatar opens the preset picker.
                    Box(Modifier.clickableNoRipple { picking = true }) { Avatar(p, 56.dp) }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(p.name, fontSize = 15.sp, fontWeight = FontWeight.Black, color = Birch.ink)
                        // Losses are games minus wins, e.g. 10 games with 6 wins read 6勝4敗.
                        MetaText(t("{n}試合 {w}勝{l}敗", "n" to st.games, "w" to st.wins, "l" to (st.games - st.wins)))
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        MetaText(t("レーティング"), size = 11)
                        // toInt truncates, so a rating of 1523.9 shows as 1523.
                        Text("${st.rating.toInt()}", style = Num.big(28).copy(fontWeight = FontWeight.Normal), color = Birch.green)
                        // The change over the games of the period, signed: +12 or -8.
                        val d = prof.rDelta.roundToInt()
                        // Zero shows as "0" in green; only a negative change uses the signal
                        // colour.
                        MetaText(if (d > 0) "+$d" else "$d", color = if (d < 0) Birch.signal else Birch.green, size = 12)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Win rate is the only highlighted box.
                StatBox(t("勝率"), pctStr(st.winRate), Modifier.weight(1f), highlight = true)
                StatBox(t("平均得点"), f2(st.ppt), Modifier.weight(1f))
                StatBox(t("的中率"), pctStr(st.hitRate), Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Card {
                CardTitle(t("レーティング推移"))
                // Filled dots are wins, hollow ones losses.
                TrendChart(prof.trend.map { it.rating.toFloat() }, prof.trend.map { it.won })
            }
            Spacer(Modifier.height(12.dp))
            // The detailed block below is drawn only for Pro; otherwise a single paywall card
            // takes its place.
            if (s.isPro) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    StatBox(t("決定率"), pctStr(st.finRate), Modifier.weight(1f))
                    StatBox(t("ミス率"), pctStr(st.missRate), Modifier.weight(1f))
                    StatBox(t("12ヒット"), "${st.twelve}", Modifier.weight(1f))
                }
                Spacer(Modifier.height(12.dp))
                Card {
                    CardTitle(t("プレイスタイル"))
                    // Judged only from the games in the selected period, so a short period can
                    // fall below the throw count needed.
                    val ps = playstyleFor(pid, s.gamesForPlayer(pid, period))
                    val type = ps.type
                    // A type is shown only when ps.ok is true and a type exists; otherwise ps.need
                    // gives the number of throws still missing.
                    if (ps.ok && type != null) {
                        Text(t(type.name), fontSize = 18.sp, fontWeight = FontWeight.Black, color = Birch.green)
                        MetaText(t(type.tag))
                        // Axis labels are translated with copy, leaving the axis values untouched.
                        RadarChart(ps.axes.map { it.copy(label = t(it.label)) })
                    } else MetaText(t("あと{n}投で判定できます", "n" to ps.need))
                }
                Spacer(Modifier.height(12.dp))
                Card {
                    CardTitle(t("得点の分布"))
                    // dist[0] counts the throws that scored nothing, dist[12] those of 12.
                    val max = st.dist.max()
                    // Thirteen bars, one per score from 0 to 12, each scaled against the largest
                    // count, so dist must hold at least 13 entries.
                    for (k in 0..12) BarRow("$k", st.dist[k], max)
                }
            } else {
                // The whole card is the tap target.
                Card(Modifier.clickableNoRipple { openPaywall("player") }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CardTitle(t("詳しい成績"))
                        Spacer(Modifier.weight(1f))
                        Pill("Pro", Birch.brass)
                    }
                    MetaText(t("詳しい成績・比較"))
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
    // Drawn after the Column, so the sheet appears over the screen.
    if (picking) AvatarPicker(app, pid) { picking = false }
}

/** The 30 preset avatars; a tap sets the player's avatar and closes the sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AvatarPicker(app: AppStore, pid: String, onClose: () -> Unit) {
    // Typed as List<Any?> to match AvatarCell; the values 1..30 become the keys av01 to av30.
    val avatars: List<Any?> = (1..30).toList()
    // One cell object serves every grid index.
    val cell = AvatarCell(avatars, app, pid, onClose)
    // skipPartiallyExpanded opens the sheet fully instead of half way.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Birch.cream,
    ) {
        Column(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 16.dp)) {
            Text(t("アバターを選ぶ"), color = Birch.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(12.dp))
            // Five fixed columns lay the 30 avatars out in 6 rows; past 440dp the grid scrolls,
            // and the test tag lets tests find it.
            LazyVerticalGrid(
                GridCells.Fixed(5),
                Modifier.heightIn(max = 440.dp).testTag("avatars"),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The cell is called from a lambda: as a class it has no generic invoke the grid
                // could call.
                items(avatars.size, contentType = ContentTypeAtIndex(NoContentType, avatars)) { cell(this, it) }
            }
        }
    }
}
