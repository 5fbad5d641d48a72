/*
 * Renders the result screen for a finished game: a green score card with the date, kind, place,
 * winner, final scores and an optional MVP line, followed by an optional note, a collapsible stats
 * card, a per-player box table, a link to the day's results and a pinned button for the next game.
 * ResultScreen looks the game up by id in AppStore state and derives resultData, the season, the
 * session and that session's finished games once. It then hands AppState and Game down to the card
 * composables. The `expanded` flag lives in ResultScreen and is flipped through a callback from
 * ResultStatsContent, which draws ScoreTrend and ScoreSheetSection. ScoreSheetGrid builds a sheet
 * from HeaderCell, Cell and TotalCell columns that share one computed column width.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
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
import app.telvilio.android.ui.MetaText
import app.telvilio.android.ui.Pill
import app.telvilio.android.ui.PrimaryButton
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.TrendChart
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.t
import app.telvilio.android.ui.tc
import app.telvilio.android.ui.tn
import app.telvilio.core.AppState
import app.telvilio.core.DateUtil
import app.telvilio.core.Game
import app.telvilio.core.ScoreSheetData
import app.telvilio.core.SheetTotal
import app.telvilio.core.WinReason
import app.telvilio.core.isDefaultTeamName
import app.telvilio.core.liveGame
import app.telvilio.core.mercyBack
import app.telvilio.core.player
import app.telvilio.core.resultData
import app.telvilio.core.rulesOf
import app.telvilio.core.seasonOf
import app.telvilio.core.sessionById
import app.telvilio.core.teamLabel

/** 試合結果 */
@Composable
fun ResultScreen(app: AppStore, nav: Nav, gid: String) {
    val s = app.state
    // When no game has this id, the screen navigates back and returns from the composable without
    // drawing anything.
    val g = s.games.firstOrNull { it.id == gid } ?: run { nav.back(); return }
    val data = resultData(g)
    val season = s.seasonOf(g)
    val session = s.sessionById(g.sessionId)
    // Holds the finished games of this game's session sorted by date, or an empty list when the
    // game has no session. Its size and this game's position in it feed the day label and the
    // next-game number.
    val dayGames = session
        ?.let { s.games.filter { gg -> gg.sessionId == it.id && gg.status == "done" }.sortedBy { gg -> gg.date } }
        ?: emptyList()

    // Starts expanded and survives recomposition through `remember`. The stats card changes it
    // only through the onExpand callback.
    var expanded by remember { mutableStateOf(true) }

    Column(Modifier.fillMaxSize()) {
        // `weight(1f)` gives the scrolling content the remaining height, so the next-game bar
        // below it stays fixed at the bottom.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            TopBar(t("試合結果"), { nav.back() })
        Column(Modifier.padding(horizontal = 16.dp)) {
        // === スコアカード ===
        Column(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Birch.green)
                .padding(18.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the day key and the kind (defaulting to 練習), plus the place only when it
                // is non-empty, with full-width spaces between them.
                MetaText("${DateUtil.dayKey(g.date)}　${t(g.kind ?: "練習")}" +
                    (g.place?.takeIf { it.isNotEmpty() }?.let { "　$it" } ?: ""), Birch.onGreenMuted)
                if (g.exhib) {
                    Spacer(Modifier.width(8.dp))
                    Pill(t("成績に反映しない"), Birch.faint)
                }
            }
            Spacer(Modifier.height(6.dp))
            // A null winner falls back to team index 0 for the label.
            Text(
                t("{team}の勝ち", "team" to tn(s.teamLabel(g, g.winner ?: 0))),
                fontSize = 17.sp, fontWeight = FontWeight.Black, color = Color.White,
            )
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Digit size shrinks as the team count grows: 2 scores use 60, 3 use 44 and 4 or
                // more use 36. A null `final` picks 60 but draws no digits.
                val n = g.final?.size ?: 2
                val size = when (n) { 2 -> 60; 3 -> 44; else -> 36 }
                g.final?.forEachIndexed { i, v ->
                    if (i > 0) Text(" : ", style = Num.huge(size),
                        color = Color.White.copy(0.3f))
                    Text("$v", style = Num.huge(size), color = Color.White)
                }
                // 直近に終わった試合で進行中の試合がなければ、救済の吹き出しを出す
                if (app.state.games.lastOrNull { gg -> gg.status == "done" }?.id == g.id && app.state.liveGame() == null && mercyBack(g)) {
                    Spacer(Modifier.weight(1f))
                    MercyBubble(84, big = true) {
                        // Applies the mercy to this game, then moves to its game screen through
                        // nav.replace instead of nav.go.
                        app.useMercy(gid); nav.replace(Screen.Game(gid))
                    }
                }
            }
            // The MVP block appears only when resultData reports an mvp. An unknown player gives a
            // blank name, and the Avatar receives null.
            data.mvp?.let { mvp ->
                Spacer(Modifier.height(14.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(0.16f)))
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val p = s.player(mvp.playerId)
                    Avatar(p, 34.dp, white = true)
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("MVP", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Birch.onGreenMuted)
                        Text(p?.name ?: "", fontSize = 16.sp, fontWeight = FontWeight.Black, color = Color.White)
                    }
                    Spacer(Modifier.weight(1f))
                    // Shows the average points, hits over throws and a finishing-throw tag when
                    // mvp.finish is set, all on one line.
                    Text(t("平均 {p}点 ・ 的中 {a}/{b}", "p" to f2(mvp.ppt), "a" to mvp.hit, "b" to mvp.n) + (if (mvp.finish) t(" ・ 決勝投") else ""),
                        fontSize = 12.5.sp, fontWeight = FontWeight.Bold, color = Color.White.copy(0.75f),
                        maxLines = 1)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // メモ
        if (!g.note.isNullOrEmpty()) {
            // The note card is drawn only for a non-null, non-empty note.
            Card { ResultNote(g) }
            Spacer(Modifier.height(12.dp))
        }

        // 試合統計（展開可）
        Card { ResultStatsContent(s, g, expanded) { expanded = it } }

        Spacer(Modifier.height(12.dp))

        // 個人成績
        Card {
            CardTitle(t("個人成績"))
            // The header row reuses BoxRow with muted = true, so it gets no team swatch and uses
            // smaller bold text in the same fixed columns.
            BoxRow(t("選手"), t("投"), t("点"), t("的中"), t("平均"), muted = true)
            // A 1dp divider goes above each player's row. Players missing from state show as "?".
            data.boxes.forEach { b ->
                Box(Modifier.fillMaxWidth().height(1.dp).background(Birch.line))
                BoxRow(
                    name = s.player(b.playerId)?.name ?: "?",
                    n = "${b.n}", pts = "${b.pts}", hit = "${b.hit}/${b.n}",
                    ppt = f2(b.ppt),
                    teamIndex = b.teamIndex, finish = b.finish, guest = b.guest,
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // 日の成績
        if (session != null) {
            // For an open session, indexOfFirst returns -1 when this game is not among the
            // finished games, which would show 0. Example: if this is the 2nd of 3 finished games,
            // the label reads 2/3. A closed session shows its date instead.
            val dayLabel = if (!session.closed)
                t("今日の成績を見る（{i}/{n}試合目）", "i" to (dayGames.indexOfFirst { gg -> gg.id == g.id } + 1), "n" to dayGames.size)
            else t("{d}の成績を見る", "d" to DateUtil.dayKey(session.date))
            GhostButton(dayLabel, Modifier.fillMaxWidth()) {
                nav.go(Screen.SessionView(session.id))
            }
        }

            Spacer(Modifier.height(16.dp))
        }
        }

        // 日が閉じていなければ次の試合へのボタンを出す
        if (session != null && !session.closed) {
            Box(Modifier.fillMaxWidth().background(Birch.cream)
                .padding(horizontal = 16.dp, vertical = 10.dp)) {
                PrimaryButton(t("次の試合へ（{n}試合目）", "n" to (dayGames.size + 1))) {
                    nav.replace(Screen.NewGame(session.id))
                }
            }
        }
    }
}

// 個人成績の1行（muted は見出し行）
@Composable
private fun BoxRow(
    name: String, n: String, pts: String, hit: String, ppt: String,
    muted: Boolean = false, teamIndex: Int = 0, finish: Boolean = false, guest: Boolean = false,
) {
    // One function draws both the header row (muted) and data rows. `muted` switches the colour,
    // padding, font size and weight.
    val fg = if (muted) Birch.muted else Birch.ink
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (muted) 4.dp else 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The name side takes the leftover width. The numeric columns use fixed widths of 24, 32,
        // 44 and 58 dp, so the header and data rows line up.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
            if (!muted) {
                Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(Birch.team(teamIndex)))
                Spacer(Modifier.width(7.dp))
            }
            Text(name, fontSize = if (muted) 11.sp else 14.sp,
                fontWeight = if (muted) FontWeight.Bold else FontWeight.Medium, color = fg, maxLines = 1)
            if (guest) {
                Spacer(Modifier.width(6.dp))
                Text(t("ゲスト"), fontSize = 10.sp, fontWeight = FontWeight.Bold, color = Birch.muted)
            }
            // Draws a brass-outlined 決 badge for a player who threw the finishing throw.
            if (finish) {
                Spacer(Modifier.width(4.dp))
                Box(Modifier.clip(RoundedCornerShape(99.dp))
                    .border(1.dp, Birch.brass, RoundedCornerShape(99.dp))
                    .padding(horizontal = 4.dp)) {
                    Text(t("決"), fontSize = 10.sp, fontWeight = FontWeight.Black, color = Birch.brass)
                }
            }
        }
        // Pairs each value with its column width in dp. Text is right-aligned, and no wrapping
        // keeps each value on one line.
        listOf(n to 24, pts to 32, hit to 44).forEach { (v, w) ->
            Text(v, modifier = Modifier.width(w.dp), fontSize = if (muted) 11.sp else 14.sp,
                color = fg, textAlign = TextAlign.End, softWrap = false, maxLines = 1)
        }
        Text(ppt, modifier = Modifier.width(58.dp), fontSize = if (muted) 11.sp else 14.sp,
            fontWeight = if (muted) FontWeight.Bold else FontWeight.Black,
            color = fg, textAlign = TextAlign.End, softWrap = false, maxLines = 1)
    }
}

/** 試合統計。勝因と勝ったチームの得点推移を出し、展開するとスコアシートも出す。 */
@Composable
private fun ColumnScope.ResultStatsContent(s: AppState, g: Game, expanded: Boolean, onExpand: (Boolean) -> Unit) {
    // The whole title row is clickable and passes the negated flag up. The arrow glyph shows the
    // current state.
    Row(Modifier.fillMaxWidth().clickableNoRipple { onExpand(!expanded) }, verticalAlignment = Alignment.CenterVertically) {
        Text(t("試合統計"), color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
        Text(if (expanded) "\u2303" else "\u2304", color = Birch.muted, fontSize = 14.sp)
    }
    Spacer(Modifier.height(6.dp))
    // Recomputes resultData from g and takes the goal from rulesOf(g) for the FINISH wording.
    MetaText(winReasonText(resultData(g).winReason, rulesOf(g).goal))
    if (expanded) {
        Spacer(Modifier.height(8.dp))
        ScoreTrend(g)
        Spacer(Modifier.height(12.dp))
        // The remembered flag is created inside the `if`, so it starts false and is discarded
        // whenever the stats card collapses.
        ScoreSheetSection(s, g, remember { mutableStateOf(false) })
    }
}

/** 救済の吹き出し。押すと最後の投げを救済に置き換えて試合に戻る。 */
@Composable
fun MercyBubble(size: Int, big: Boolean = false, onClick: () -> Unit) {
    // A white circle `size` dp wide made with a 99dp corner radius. The `big` flag only enlarges
    // the label.
    Box(
        Modifier.size(size.dp).clip(RoundedCornerShape(99.dp)).background(Color.White).clickableNoRipple(onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(t("救済"), color = Birch.green, fontSize = if (big) 17.sp else 13.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.Center)
    }
}

/** 勝因の表示文 */
private fun winReasonText(r: WinReason, goal: Int) = when (r) {
    // Only FINISH embeds a number: the goal score from the game's rules.
    WinReason.FINISH -> t("{n}点ぴったりで上がり", "n" to goal)
    WinReason.LIMIT_EXTRA -> t("延長で最多得点")
    WinReason.LIMIT_TOP -> t("ターン制限で最多得点")
    WinReason.ELIM -> t("相手が失格")
}

/** 得点シート。左端にターン列、チームごとに選手の列と計の列を並べる。 */
@Composable
fun ScoreSheetGrid(s: AppState, sheet: ScoreSheetData) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Counts one column per player plus one total column per team. Example: teams of 2 and 3
        // players give 3 + 4 = 7 columns.
        val cols = sheet.teams.sumOf { it.playerIds.size + 1 }
        // 列幅は画面幅に合わせて広げるが 44dp を下回らない
        val colW = if (cols > 0) maxOf(44.dp, (maxWidth - 26.dp) / cols) else 44.dp
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            Column {
                // These two blank headers match the 26dp team-name row and the 22dp player-name
                // row, so the turn numbers line up with the sheet rows.
                HeaderCell("", 26.dp)
                HeaderCell("", 22.dp)
                sheet.rows.forEach { row ->
                    Cell("${row.turn}", 26.dp, Birch.faint)
                }
            }
            // row.cells is flat across teams in team order. `offset` is the index of the current
            // team's first player. Example: after a 2-player team, the next team reads cells 2, 3
            // and so on.
            var offset = 0
            sheet.teams.forEachIndexed { ti, team ->
                Column {
                    // The team header spans all of the team's player columns plus its total
                    // column.
                    Box(
                        Modifier.width(colW * (team.playerIds.size + 1)).height(26.dp).padding(start = 2.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(9.dp).clip(RoundedCornerShape(2.dp)).background(Birch.team(ti)))
                            // For a default team name only the colour swatch is shown, with no
                            // spacer or text.
                            if (!isDefaultTeamName(team.name)) {
                                Spacer(Modifier.width(4.dp))
                            }
                            if (!isDefaultTeamName(team.name)) {
                                Text(team.name, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                                    color = Birch.ink, maxLines = 1)
                            }
                        }
                    }
                    Row {
                        team.playerIds.forEach { pid ->
                            HeaderCell(s.player(pid)?.name ?: "", 22.dp, colW)
                        }
                        HeaderCell(tc("計", "sheet"), 22.dp, colW)
                    }
                    sheet.rows.forEach { row ->
                        Row {
                            team.playerIds.forEachIndexed { pi, _ ->
                                Cell(row.cells.getOrNull(offset + pi)?.display ?: "", 26.dp, Birch.ink, colW)
                            }
                            // Totals are indexed by team. A missing entry gives an empty total
                            // cell.
                            TotalCell(row.totals.getOrNull(ti), colW)
                        }
                    }
                }
                offset += team.playerIds.size
            }
        }
    }
}

@Composable
private fun HeaderCell(text: String, height: Dp, width: Dp = 26.dp) {
    Box(Modifier.width(width).height(height), contentAlignment = Alignment.Center) {
        Text(text, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Birch.muted,
            textAlign = TextAlign.Center, maxLines = 1)
    }
}

@Composable
private fun Cell(text: String, height: Dp, color: Color, width: Dp = 26.dp, circled: Boolean = false) {
    // The ring is drawn only when `circled` is set and the text is non-empty. Otherwise the plain
    // number is drawn.
    Box(Modifier.width(width).height(height).border(0.5.dp, Birch.line), contentAlignment = Alignment.Center) {
        if (circled && text.isNotEmpty()) {
            Box(
                Modifier.size(22.dp).border(1.5.dp, Birch.green, RoundedCornerShape(99.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text, fontSize = 13.sp, color = color, style = Num.med(13))
            }
        } else {
            Text(text, color = color, style = Num.med(14))
        }
    }
}

@Composable
private fun TotalCell(total: SheetTotal?, width: Dp) {
    val value = total?.value
    // `finish` is checked first, so a finishing total shows white on green even if `bust` is also
    // set. A bust alone shows in the signal colour.
    val bg = if (total != null && total.finish) Birch.green else Birch.cardAlt
    val fg = if (total != null && total.finish) Color.White
        else if (total != null && total.bust) Birch.signal
        else Birch.ink
    Box(
        Modifier.width(width).height(26.dp).background(bg).border(0.5.dp, Birch.line),
        contentAlignment = Alignment.Center,
    ) {
        Text(value?.toString() ?: "", fontWeight = FontWeight.Black, color = fg, style = Num.med(14))
    }
}

/** 勝ったチームの得点推移 */
@Composable
private fun ScoreTrend(g: Game) {
    // Builds one series per team index from the `after` value of each of that team's throws, kept
    // in throw order.
    val series = g.teams.indices.map { ti -> g.throws.filter { it.t == ti }.map { it.after.toFloat() } }
    val longest = series.maxOfOrNull { it.size } ?: 0
    // A line needs two points, so the chart is drawn only if some team has at least two throws.
    // The check uses the longest series of any team, not the winner's.
    if (longest < 2) {
        MetaText(t("データがたりません"))
        return
    }
    val w = g.winner ?: 0
    // A null winner becomes 0. An out-of-range index draws an empty series, but the colour still
    // comes from `w`.
    TrendChart(if (w >= 0 && w < series.size) series[w] else emptyList(), color = Birch.team(w))
}
