/*
 * Shared Compose building blocks for the app's screens: green headers with a curved bottom edge,
 * white cards and titles, pills, avatars, segmented option chips, stat boxes, and radar, trend and
 * bar charts drawn on a Canvas. Colours come from Birch and the big-number text style from Num,
 * while user-facing strings pass through t(). Avatar images resolve through avatarModel, which
 * tries a custom image URI first, then a preset name, then a preset derived from the id. The
 * components hold no state of their own: the selection and values are passed in, and a change goes
 * out only through a callback such as Segmented's onChange.
 */
package app.telvilio.android.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.telvilio.android.theme.Birch
import app.telvilio.android.theme.Num
import app.telvilio.core.PlayAxis
import app.telvilio.core.Player

import coil.compose.AsyncImage

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** カーブした緑のヘッダ（下辺に丸み） */
@Composable
fun CurvedHeader(
    modifier: Modifier = Modifier,
    color: Color = Birch.green,
    curve: Dp = 26.dp,
    topPadding: Dp = 18.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes before the background so the colour takes the curved shape. The bottom
    // padding adds curve so the content stays clear of the rounded area that the clip cuts away.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(BottomCurveShape(curve))
            .background(color)
            .padding(start = 20.dp, top = topPadding, end = 20.dp, bottom = 20.dp + curve),
        content = content,
    )
}

@Composable
fun HeroHeader(
    modifier: Modifier = Modifier,
    curve: Dp = 30.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Box is sized by the Column inside it, so the height of the header follows its content.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(BottomCurveShape(curve))
            .background(Birch.greenDeep),
    ) {
        // matchParentSize lets the image cover the Box without adding to its size. The greenDeep
        // background shows wherever the image is not drawn.
        AsyncImage(
            model = "file:///android_asset/brand/hero.jpg",
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.matchParentSize(),
        )
        // The bottom padding of curve + 22dp keeps the centred content above the curved edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, top = 30.dp, end = 20.dp, bottom = curve + 22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

@Composable
fun LogoWhite(height: Dp = 34.dp) {
    // I18n.isJa chooses which of the two logo assets is loaded. The description text goes through
    // t() like the other user-facing strings.
    AsyncImage(
        model = if (I18n.isJa) "file:///android_asset/brand/logo_white.png"
        else "file:///android_asset/brand/logo_white_latin.png",
        contentDescription = t("モルスタ"),
        contentScale = ContentScale.Fit,
        modifier = Modifier.height(height),
    )
}

/** 白カード（角丸 20dp） */
@Composable
fun Card(
    modifier: Modifier = Modifier,
    padding: Dp = 16.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Birch.card)
            .padding(padding),
        content = content,
    )
}

@Composable
fun CardTitle(text: String) {
    Text(text, color = Birch.ink, fontSize = 15.sp, fontWeight = FontWeight.Black,
        modifier = Modifier.padding(bottom = 10.dp))
}

@Composable
fun Pill(text: String, fill: Color, textColor: Color = Color.White) {
    // A 999dp corner radius gives the pill fully rounded ends at any height it can reach here.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(999.dp)).background(fill)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) { Text(text, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Black) }
}

/**
 * Builds a 31-multiplier string hash and masks it to a non-negative value after each character,
 * then maps the result to the range 1..30. For example, "a" gives 97, 97 % 30 = 7, plus 1 = 8
 * (av08). "ab" gives 97*31+98 = 3105, which maps to 16. An empty id gives 0, which maps to 1.
 */
private fun avHash(id: String): Int {
    var h = 0
    for (ch in id) h = (h * 31 + ch.code) and 0x7fffffff
    return h % 30 + 1
}

/** 表示対象の解決: 個別写真（content: / file: / http）> プリセット（avNN）> id派生（30枚）。
 *  不正値やnullもid派生へフォールバックする。 */
fun avatarModel(id: String, av: String?): String {
    // Any value that starts with "http" passes as-is, so both http and https URLs qualify.
    if (av != null && (av.startsWith("content:") || av.startsWith("file:") || av.startsWith("http"))) return av
    // A preset must be exactly "av" plus two digits. Values such as "av7" or "av123" fall back to
    // the preset derived from the id.
    val a = if (av != null && Regex("^av\\d\\d$").matches(av)) av else "av%02d".format(avHash(id))
    return "file:///android_asset/avatars/$a.png"
}

@Composable
fun Avatar(player: Player?, size: Dp = 40.dp, white: Boolean = false) {
    // A null player gives an empty tinted circle. The white variant uses the softer green for use
    // on green headers.
    val bg = if (white) Birch.greenSoft else Color(0xFFE7E3D6)
    val ringColor = if (white) Birch.onGreenMuted.copy(alpha = .25f) else Birch.line
    // ゲストは淡いリング
    val ringMod = if (player?.guest == true) Modifier.border(1.5.dp, ringColor, CircleShape) else Modifier
    // The border is applied after clip and background, so the guest ring is drawn around the
    // circle's edge.
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(bg).then(ringMod),
        contentAlignment = Alignment.Center,
    ) {
        if (player != null) {
            AsyncImage(
                model = avatarModel(player.id, player.av),
                contentDescription = player.name,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(size).clip(CircleShape),
            )
        }
    }
}

@Composable
fun Avatar(name: String, size: Dp = 40.dp, highlighted: Boolean = false) {
    // Shows an initial instead of an image. highlighted switches both the background and the
    // letter colour.
    val bg = if (highlighted) Birch.greenSoft else Color(0xFFE7E3D6)
    val fg = if (highlighted) Birch.onGreen else Birch.muted
    Box(
        modifier = Modifier.size(size).clip(CircleShape).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // The first character is sized at 40% of the circle, so 40dp gives 16sp. An empty name
        // shows a plain circle.
        Text(name.take(1), color = fg, fontSize = (size.value * .40f).sp, fontWeight = FontWeight.Bold)
    }
}

// 選択肢つきボタン群（セグメント幅は内容で決まる）

/** One option of [Segmented]: [key] is what onChange gets, [label] is shown. */
data class Seg(val key: String, val label: String)

/**
 * A chip counts as selected when its key equals selected. If no key matches, no chip is
 * highlighted, and duplicate keys highlight every match. In scrollable mode, fill is ignored
 * because the LazyRow gets no weights.
 */
@Composable
fun Segmented(
    options: List<Seg>,
    selected: String,
    onChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = false,
    fill: Boolean = false,
) {
    if (scrollable) LazyRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { items(options) { seg -> chip(seg, selected == seg.key) { onChange(seg.key) } } }
    // fill: the row takes the full width and the segments share it equally.
    else Row(
        modifier = if (fill) modifier.fillMaxWidth() else modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) { options.forEach { seg -> chip(seg, selected == seg.key, if (fill) Modifier.weight(1f) else Modifier) { onChange(seg.key) } } }
}

/**
 * clickable sits after clip and before padding, so the whole rounded chip, padding included, is
 * the tap target.
 */
@Composable
private fun chip(seg: Seg, on: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (on) Birch.green else Birch.cardAlt)
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(seg.label,
            color = if (on) Color.White else Birch.muted,
            fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun StatBox(label: String, value: String, modifier: Modifier = Modifier, highlight: Boolean = false) {
    // highlight changes both the tinted background and the green value colour. The label colour
    // stays the same.
    val bg = if (highlight) Birch.tint else Birch.card
    val labelColor = Birch.muted
    val valueColor = if (highlight) Birch.green else Birch.ink
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .padding(14.dp),
    ) {
        Text(label, color = labelColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(value, color = valueColor, style = Num.big(22))
    }
}

/**
 * Each axis value is read on a 0–100 scale and drawn as that fraction of the radius, clamped to
 * 5%..100%. For example, 50 sits at 0.5r, and 0 or a negative value still sits at 0.05r, so the
 * shape never collapses onto the centre.
 */
@Composable
fun RadarChart(axes: List<PlayAxis>, modifier: Modifier = Modifier) {
    val n = axes.size
    Box(
        modifier = modifier.fillMaxWidth().height(230.dp),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            val cx = size.width / 2f
            val cy = size.height / 2f
            // The radius is 66% of half the shorter side, which leaves room around the web for the
            // axis labels.
            val r = min(cx, cy) * 0.66f
            // i 番目の軸上、中心から rr の位置（最初の軸は真上）
            fun pt(i: Int, rr: Float): Offset {
                // Axis 0 is at -π/2, which is straight up. Screen y grows downward, so the
                // following axes go clockwise: with n = 4, axis 1 is at angle 0, on the right.
                val a = (i * 2 * PI / n - PI / 2).toFloat()
                return Offset(cx + cos(a) * rr, cy + sin(a) * rr)
            }
            // Draws four concentric polygons at 25%, 50%, 75% and 100% of r as the grid, then
            // spokes from the centre.
            for (ring in listOf(0.25f, 0.5f, 0.75f, 1f)) {
                val grid = Path()
                for (i in 0 until n) {
                    val p = pt(i, r * ring)
                    if (i == 0) grid.moveTo(p.x, p.y) else grid.lineTo(p.x, p.y)
                }
                grid.close()
                drawPath(grid, Birch.line, style = Stroke(1.2f))
            }
            for (i in 0 until n) {
                drawLine(Birch.line, Offset(cx, cy), pt(i, r), strokeWidth = 1.2f)
            }
            val path = Path()
            axes.forEachIndexed { i, a ->
                val p = pt(i, (a.v / 100f).toFloat().coerceIn(0.05f, 1f) * r)
                if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
            }
            path.close()
            // The filled area is drawn first and the outline second, so the green stroke stays
            // visible on top of the translucent fill.
            drawPath(path, Birch.brassSoft.copy(alpha = 0.42f))
            drawPath(path, Birch.green, style = Stroke(3f))
            axes.forEachIndexed { i, a ->
                drawCircle(Birch.green, 4f, pt(i, (a.v / 100f).toFloat().coerceIn(0.05f, 1f) * r))
            }
        }
        Canvas(Modifier.fillMaxSize()) {}
        Box(Modifier.fillMaxSize()) {
            // Labels are placed with BiasAlignment: the bias is fx*2-1, which equals 0.98·cos, so
            // axis 0 lands at (0, -0.98), at the top centre near the edge of the box.
            axes.forEachIndexed { i, axis ->
                val ang = i * 2 * PI / n - PI / 2
                val fx = cos(ang).toFloat() * 0.49f + 0.5f
                val fy = sin(ang).toFloat() * 0.49f + 0.5f
                Text(axis.label, color = Birch.muted, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    modifier = Modifier.align(BiasAlignment(fx * 2 - 1, fy * 2 - 1)))
            }
        }
    }
}

@Composable
fun TrendChart(
    values: List<Float>,
    flags: List<Boolean> = emptyList(),
    modifier: Modifier = Modifier,
    color: Color = Birch.green,
    onGreen: Boolean = false,
) {
    // Fewer than two points cannot form a line, and x() divides by size-1, so a placeholder is
    // shown instead.
    if (values.size < 2) {
        Box(modifier = modifier.height(120.dp), contentAlignment = Alignment.Center) {
            Text(t("データがたりません"), color = Birch.faint, fontSize = 12.sp)
        }
        return
    }
    val lo = values.min()
    // When all values are equal the span would be 0, so 1 is used instead. All the points then sit
    // on the bottom line of the band.
    val span = (values.max() - lo).takeIf { it > 0f } ?: 1f
    Canvas(modifier.fillMaxWidth().height(130.dp).padding(vertical = 8.dp)) {
        val w = size.width
        val h = size.height
        fun x(i: Int): Float = w * i / (values.size - 1)
        // 上下 7% の余白を残して縦方向に配置
        fun y(v: Float): Float = h - (v - lo) / span * h * 0.86f - h * 0.07f
        val avg = values.average().toFloat()
        // A dashed line marks the mean of the values. onGreen swaps to the muted line colour for
        // green backgrounds.
        drawLine(
            if (onGreen) Birch.onGreenMuted else Birch.line,
            Offset(0f, y(avg)), Offset(w, y(avg)),
            strokeWidth = 2f,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6f, 8f)),
        )
        val path = Path()
        values.forEachIndexed { i, v ->
            if (i == 0) path.moveTo(x(i), y(v)) else path.lineTo(x(i), y(v))
        }
        drawPath(path, color, style = Stroke(5f))
        values.forEachIndexed { i, v ->
            val filled = flags.getOrNull(i) ?: true
            drawCircle(if (filled) color else Birch.card, 7f, Offset(x(i), y(v)))
            if (!filled) drawCircle(color, 7f, Offset(x(i), y(v)), style = Stroke(2.5f))
        }
    }
}

@Composable
fun BarRow(label: String, value: Int, max: Int, text: String = "", color: Color = Birch.green) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Birch.muted, fontSize = 13.sp, modifier = Modifier.width(28.dp))
        Box(
            modifier = Modifier
                .weight(1f)
                .height(16.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(Birch.cardAlt),
        ) {
            // A max of zero or less gives an empty bar instead of dividing by zero. The fraction
            // is clamped, so a value of 3 with a max of 4 fills 75%, and a value above max fills
            // the whole track.
            val frac = if (max > 0) value.toFloat() / max else 0f
            Box(
                Modifier
                    .fillMaxHeight()
                    .fillMaxWidth(frac.coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(999.dp))
                    .background(color)
            )
        }
        // An empty text shows the raw value. The fixed widths on both sides keep the bars of
        // stacked rows aligned.
        Text(if (text.isNotEmpty()) text else value.toString(),
            color = Birch.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp).width(48.dp))
    }
}

@Composable
fun MetaText(text: String, color: Color = Birch.muted, size: Int = 13, bottomPadding: Int = 0) {
    // size and bottomPadding are plain integers that are turned into sp and dp here.
    Text(text, color = color, fontSize = size.sp, modifier = Modifier.padding(bottom = bottomPadding.dp))
}
