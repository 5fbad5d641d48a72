/*
 * Builds a round-by-round score sheet by splitting a game's throws per team, so each row holds one
 * throw per team.
 */
package app.telvilio.core

fun scoreSheet(g: Game): ScoreSheetData {
    // A missed throw is shown as a dash instead of its points.
    fun disp(t: Throw): String = if (t.miss) "\u2014" else t.pts.toString()

    // Throws keep game order, so index r is that team's r-th throw.
    val byTeam = g.teams.indices.map { t -> g.throws.filter { it.t == t } }
    // Shorter teams get blank cells and null totals in later rounds; no teams or throws gives zero
    // rows.
    val rounds = byTeam.maxOfOrNull { it.size } ?: 0
    val rows =
        (0 until rounds).map { r ->
            val cells = mutableListOf<SheetCell>()
            val totals = mutableListOf<SheetTotal>()
            g.teams.forEachIndexed { t, team ->
                val th = byTeam[t].getOrNull(r)
                // Only the thrower's cell shows points; teammates stay blank.
                team.playerIds.forEach { p ->
                    cells += if (th != null && th.p == p) SheetCell(p, disp(th), aimHit(th))
                    else SheetCell(p, "")
                }
                totals +=
                    if (th == null) SheetTotal(null)
                    else SheetTotal(th.after, th.bust, th.elim, th.finish)
            }
            SheetRow(r + 1, cells, totals)
        }
    return ScoreSheetData(g.teams, rows)
}
