/*
 * Turns a player's Stats into six radar axes, each clamped to 0–100, plus a play-type label.
 * playstyle returns a not-ok result until there are 20 throws. Otherwise it builds the axes from
 * rates and the score distribution, then picks the type from how far the axes spread apart, the
 * power/safety gap or the top axis. playstyleFor feeds statsFor straight into playstyle.
 */
package app.telvilio.core

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

data class Playstyle(
    val ok: Boolean,
    val need: Int = 0,
    val axes: List<PlayAxis> = emptyList(),
    val type: PlayType? = null,
)

// 試投の性向軸を測定値から算出し、パターン名を振る。
// statsFor の出力（Stats）を受け取り、レーダー6軸（0-100）とタイプ判定を返す。
fun psNorm(x: Double, lo: Double, hi: Double): Double = max(0.0, min(100.0, (x - lo) / (hi - lo) * 100))

fun playstyle(s: Stats): Playstyle {
    /**
     * For example, 12 throws gives need 8, with empty axes and a null type.
     */
    if (s.throws < 20) return Playstyle(false, 20 - s.throws)

    /**
     * dist counts throws per score 1..12, so mean is their weighted average, or 0 when all counts
     * are zero.
     */
    var mass = 0.0
    var nT = 0
    for (k in 1..12) {
        mass += k * s.dist[k]; nT += s.dist[k]
    }
    val mean = if (nT != 0) mass / nT else 0.0
    var varSum = 0.0
    for (k in 1..12) varSum += s.dist[k] * (k - mean) * (k - mean)
    val variance = if (nT != 0) varSum / nT else 0.0
    val sd = sqrt(variance)
    val sigPct = pct(s.afterMiss.ok, s.afterMiss.n)

    /**
     * For example, a hitRate of 67.5 maps to (67.5−45)/45·100 = 50; the safe axis inverts mean and
     * subtracts twice bustRate before clamping.
     */
    val axes = listOf(
        PlayAxis("acc", "的中力", psNorm(s.hitRate, 45.0, 90.0)),
        PlayAxis("pow", "火力", psNorm(mean, 3.0, 8.8)),
        PlayAxis("safe", "堅実性", max(0.0, min(100.0, psNorm(8.8 - mean, 1.0, 5.8) - s.bustRate * 2))),
        PlayAxis("fin", "決定力", psNorm(s.finRate, 20.0, 80.0)),
        PlayAxis(
            "clu", "勝負強さ",
            min(100.0, psNorm(s.cliffRate, 30.0, 85.0) * 0.7 + psNorm(sigPct, 40.0, 90.0) * 0.3 + min(s.comeback * 4.0, 15.0)),
        ),
        PlayAxis("route", "上がり意識", if (s.routeN != 0) psNorm(s.routeRate, 35.0, 92.0) else 45.0),
    )

    val sorted = axes.sortedByDescending { it.v }
    val spread = sorted.first().v - sorted.last().v
    val powOverSafe = axes[1].v - axes[2].v   // 火力が堅実性を大きく上回る → 一発狙いタイプ
    val safeOverPow = axes[2].v - axes[1].v   // 堅実性が火力を大きく上回る → 積み上げタイプ
    /**
     * Spread under 16 wins first; otherwise a power or safety gap decides, and only then the top
     * axis. sortedByDescending is stable, so ties go to the earlier axis, and a top "safe" axis
     * falls through to steady.
     */
    val flat = spread < 16
    val type: PlayType = when {
        flat -> PlayType("all", "オールラウンダー", "弱点のない万能型")
        powOverSafe >= 30 -> PlayType("gamble", "ロマン砲", "大きく狙って一発で決めにいく")
        safeOverPow >= 22 -> PlayType("steady", "積み上げ職人", "小さく確実に点を重ねる")
        else -> when (sorted[0].key) {
            "acc" -> PlayType("sniper", "精密スナイパー", "とにかく当てる正確さ")
            "pow" -> PlayType("gamble", "ロマン砲", "大きく狙って一発で決めにいく")
            "fin" -> PlayType("closer", "クローザー", "上がり場面で仕留める")
            "clu" -> PlayType("clutch", "逆境ハンター", "崖っぷちほど強い")
            "route" -> PlayType("router", "上がり設計士", "バーストを避け、上がりを丁寧に作る")
            else -> PlayType("steady", "積み上げ職人", "小さく確実に点を重ねる")
        }
    }
    return Playstyle(true, 0, axes, type)
}

fun playstyleFor(pid: String, games: List<Game>, ratings: RatingTable? = null): Playstyle =
    playstyle(statsFor(pid, games, ratings))
