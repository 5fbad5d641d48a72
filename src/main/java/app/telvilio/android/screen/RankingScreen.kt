/*
 * Builds the Compose ranking screen: a period selector, an optional metric selector, an optional
 * glossary card, a list of players with proportional bars and, on the rating view, a link to the
 * per-metric view. RankingScreen keeps the chosen period, picked metric and glossary flag in
 * remembered state. On every recomposition it asks the app state for ranking rows for the current
 * metric and period, then scales each row's bar against the largest metric value among those rows.
 * PeriodSegments converts between Period values and segment keys, and metricText formats one
 * metric value for display; rows and the link card move to other screens through Nav.
 */
package app.telvilio.android.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.AppStore
import app.telvilio.android.Nav
import app.telvilio.android.Screen
import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.android.ui.Avatar
import app.telvilio.android.ui.Card
import app.telvilio.android.ui.Seg
import app.telvilio.android.ui.Segmented
import app.telvilio.android.ui.TopBar
import app.telvilio.android.ui.clickableNoRipple
import app.telvilio.android.ui.f2
import app.telvilio.android.ui.pctStr
import app.telvilio.android.ui.t
import app.telvilio.android.ui.tc
import app.telvilio.core.AppState
import app.telvilio.core.MetricKey
import app.telvilio.core.Period
import app.telvilio.core.Stats
import app.telvilio.core.metricValue
import app.telvilio.core.rankingRows
import app.telvilio.core.seasonsSorted

/**
 * Metric choices paired with label text that is passed through t before display. The metric picker
 * drops the first entry, RATING, so it offers only the other five.
 */
private val METRICS: List<Pair<MetricKey, String>> = listOf(
    MetricKey.RATING to "レーティング",
    MetricKey.WIN_RATE to "勝率",
    MetricKey.PPT to "平均得点",
    MetricKey.HIT_RATE to "的中率",
    MetricKey.ROUTE_RATE to "上がり意識",
    MetricKey.TWELVE to "12ヒット",
)

/**
 * Formats one metric for a row. Rating is cut to an integer, so 1523.8 shows as 1523. Average
 * points go through f2, and the twelve count goes through tc with the count bound to n. Every
 * other metric becomes a percentage of metricValue.
 */
fun metricText(s: Stats, m: MetricKey): String = when (m) {
    MetricKey.RATING -> "${s.rating.toInt()}"
    // When routeN is zero or less, a dash replaces the percentage.
    MetricKey.ROUTE_RATE -> if (s.routeN > 0) pctStr(s.routeRate) else "—"
    MetricKey.PPT -> f2(s.ppt)
    MetricKey.TWELVE -> tc("{n}本", "count", "n" to s.twelve)
    else -> pctStr(metricValue(s, m))
}

@Composable
fun PeriodSegments(s: AppState, period: Period, onSelect: (Period) -> Unit) {
    // Keys encode the period: fixed keys for the four fixed periods, and "s:" plus the id for each
    // season. Seasons appear in seasonsSorted order between all-time and last-30-days.
    val segs = buildList {
        add(Seg("all", t("全期間")))
        for (se in s.seasonsSorted()) add(Seg("s:${se.id}", se.name))
        add(Seg("30d", t("直近30日")))
        add(Seg("10", t("直近10試合")))
        add(Seg("taikai", t("大会のみ")))
    }
    // Maps the current period back to its key so the matching segment shows as selected. Because
    // the when is used as a value, it must cover every Period kind.
    val sel = when (period) {
        is Period.All -> "all"
        is Period.Last30d -> "30d"
        is Period.Last10 -> "10"
        is Period.Taikai -> "taikai"
        is Period.SeasonP -> "s:${period.id}"
    }
    // Decodes a picked key. "s:abc" becomes SeasonP("abc") by stripping the two-character prefix,
    // and any other unknown key falls back to Period.All.
    Segmented(segs, sel, onChange = { v ->
        onSelect(
            when (v) {
                "all" -> Period.All
                "30d" -> Period.Last30d
                "10" -> Period.Last10
                "taikai" -> Period.Taikai
                else -> if (v.startsWith("s:")) Period.SeasonP(v.substring(2)) else Period.All
            }
        )
    }, fill = true)
}

/**
 * With byMetric false the screen always ranks by RATING, has no back button and offers a link to
 * the per-metric variant. With byMetric true it shows a back button and a metric picker that
 * starts at WIN_RATE.
 */
@Composable
fun RankingScreen(app: AppStore, nav: Nav, byMetric: Boolean = false) {
    val s = app.state
    // Period, picked metric and glossary flag live in remember, so they return to All, WIN_RATE
    // and closed whenever the screen leaves composition.
    var period by remember { mutableStateOf<Period>(Period.All) }
    var pickedMetric by remember { mutableStateOf(MetricKey.WIN_RATE) }
    val metric = if (byMetric) pickedMetric else MetricKey.RATING
    var glossOpen by remember { mutableStateOf(false) }

    val rows = s.rankingRows(metric, period)
    // The bar scale is the largest metric value among the rows. It is 1.0 when there are no rows
    // or when that maximum is zero or negative, so the division below never divides by zero.
    val maxV = rows.maxOfOrNull { metricValue(it.stats, metric) }?.takeIf { it > 0 } ?: 1.0

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        TopBar(
            if (byMetric) t("部門別ランキング") else t("ランキング"),
            onBack = if (byMetric) { { nav.back() } } else null,
            right = {
                Text(
                    t("用語"),
                    color = Birch.green,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickableNoRipple { glossOpen = !glossOpen },
                )
            },
        )
        Column(Modifier.padding(horizontal = 16.dp)) {
            // Picking a segment replaces the remembered period, which makes the rows and the
            // glossary threshold recompute.
            PeriodSegments(s, period) { period = it }
            Spacer(Modifier.height(10.dp))
            if (byMetric) {
                // drop(1) removes RATING. Segment keys are enum names, so valueOf in onChange
                // turns the picked key straight back into a MetricKey.
                val segs = METRICS.drop(1).map { (k, label) -> Seg(k.name, t(label)) }
                Segmented(segs, metric.name, onChange = { v -> pickedMetric = MetricKey.valueOf(v) }, fill = true)
            }
            Spacer(Modifier.height(12.dp))

            if (glossOpen) {
                // Short windows need fewer throws before a player ranks normally.
                val minT = if (period is Period.Last10 || period is Period.Last30d) 10 else 20
                // The glossary card puts minT into the last note, so its stated threshold follows
                // the selected period.
                Card {
                    Text(t("用語"), color = Birch.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    listOf(
                        t("レーティング: 勝敗と相手の強さから出す実力値（初期1500）"),
                        t("決定率: 残り12点以内の投てきを50ちょうどに上がった割合"),
                        t("崖っぷち: チームが2連続ミスの状態で投げて倒せた割合"),
                        t("※ {n}投未満の選手は下位に表示", "n" to minT),
                    ).forEach { r ->
                        Text(r, color = Birch.muted, fontSize = 14.sp, lineHeight = 22.sp)
                    }
                }
                Spacer(Modifier.height(12.dp))
            }

            Card {
                // With no rows, only this message appears, because the loop below draws nothing.
                if (rows.isEmpty()) {
                    Text(t("まだ試合がありません"), color = Birch.faint, fontSize = 13.sp)
                }
                rows.forEachIndexed { i, r ->
                    val v = metricValue(r.stats, metric)
                    // Each bar's width is its share of maxV, clamped so that low values still show
                    // a sliver. With maxV 0.8, v 0.2 gives 0.25, while v 0 or any negative value
                    // gives 0.05.
                    val bar = (v / maxV).coerceIn(0.05, 1.0)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickableNoRipple { nav.go(Screen.Player(r.player.id)) }
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Rank is list index plus one, so equal values still get different
                        // numbers. Only the first row is coloured brass.
                        Text(
                            "${i + 1}",
                            style = Num.med(16),
                            color = if (i == 0) Birch.brass else Birch.faint,
                            modifier = Modifier.width(26.dp),
                        )
                        // Tapping anywhere in the row opens that player's screen by id.
                        Avatar(r.player, 38.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    r.player.name,
                                    color = Birch.ink,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.weight(1f),
                                )
                                Text(metricText(r.stats, metric), style = Num.med(18), color = Birch.ink)
                            }
                            Spacer(Modifier.height(4.dp))
                            // The grey track fills the width. The green inner box takes the bar
                            // fraction of it, and both are clipped to a pill shape by the large
                            // corner radius.
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .height(6.dp)
                                    .clip(RoundedCornerShape(99.dp))
                                    .background(Birch.cardAlt),
                            ) {
                                Box(
                                    Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth(bar.toFloat())
                                        .clip(RoundedCornerShape(99.dp))
                                        .background(Birch.green),
                                )
                            }
                        }
                    }
                }
            }

            // The link card appears only on the rating view and only when there is at least one
            // row.
            if (!byMetric && rows.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Card(
                    modifier = Modifier.clickableNoRipple { nav.go(Screen.Rankings) },
                ) {
                    Text(t("🎯 部門別ランキング"), color = Birch.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(3.dp))
                    Text(
                        t("上がり意識・12ヒットに加え、勝率・得点・的中率も上位表示"),
                        color = Birch.muted,
                        fontSize = 13.sp,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
