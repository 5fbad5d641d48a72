/*
 * Shared game helpers: a rules fallback, team lookup by player id, the aim-hit test and a safe
 * percentage.
 */
package app.telvilio.core

val DEFAULT_RULES = Rules()

fun rulesOf(g: Game?): Rules = g?.rules ?: DEFAULT_RULES
fun teamOf(g: Game, pid: String): Int = g.teams.indexOfFirst { pid in it.playerIds }
/**
 * Guests always count as -1 for stats, even when a team lists them.
 */
fun statTeamOf(g: Game, pid: String): Int = if (pid in g.guestIds) -1 else teamOf(g, pid)

// 是否命中瞄准目标：有 pt 时比对 pt，否则须只倒一瓶且为瞄准的瓶号
fun aimHit(x: Throw): Boolean {
    val a = x.aim ?: return false
    if (x.miss) return false
    return if (x.pt != null) x.pt == a else x.pins == 1 && x.pinNo == a
}

/**
 * For example pct(3, 4) = 75.0; a zero denominator gives 0.0, not NaN.
 */
fun pct(a: Int, b: Int): Double = if (b == 0) 0.0 else a.toDouble() / b * 100.0
