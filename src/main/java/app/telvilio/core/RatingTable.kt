/*
 * Replays games in list order to compute Elo-style ratings per player id, each player keeping a
 * history of post-game ratings and changes. All updates happen in init; rating, history and delta
 * only read afterwards, defaulting to 1500 or empty for unseen ids.
 */
package app.telvilio.core

class RatingTable(games: List<Game>) {
    private val map = HashMap<String, RatingInfo>()
    private fun get(id: String) = map.getOrPut(id) { RatingInfo() }

    fun rating(id: String) = map[id]?.r ?: 1500.0
    fun history(id: String) = map[id]?.hist ?: emptyList<RatingEntry>()

    fun delta(pid: String, games: List<Game>): Double {
        val ids = games.map { it.id }.toSet()
        // Sums the changes from the given games only; games the player never rated add nothing.
        return history(pid).filter { e -> ids.contains(e.gid) }.sumOf { it.d }
    }

    init {
        for (game in games) {
            // Team strength is its players' mean rating, guests included; guests get a 1500 entry
            // here but are never updated.
            val strengths = game.teams.map { team: Team -> team.playerIds.sumOf { id -> get(id).r } / team.playerIds.size }
            val deltas = DoubleArray(game.teams.size)
            // Pairwise Elo update between every two teams of the game
            for (i in game.teams.indices) for (j in game.teams.indices) if (i < j) {
                // Example: 1600 vs 1500 gives es ≈ 0.64, so a win moves about 24 × 0.36 ≈ 8.6.
                val es = 1.0 / (1.0 + Math.pow(10.0, (strengths[j] - strengths[i]) / 400.0))
                // A draw score also applies when a third team won.
                var sa = 0.5
                if (game.winner == i) sa = 1.0
                if (game.winner == j) sa = 0.0
                val k = 24.0
                val delta = k * (sa - es)
                deltas[i] += delta
                deltas[j] -= delta
            }
            var ti = 0
            for (team in game.teams) {
                // Every non-guest player receives the team's full summed delta, not a share.
                for (pid in team.playerIds) if (!game.guestIds.contains(pid)) {
                    val s = get(pid)
                    s.r += deltas[ti]
                    s.hist.add(RatingEntry(game.date, s.r, game.id, deltas[ti]))
                }
                ti++
            }
        }
    }
}
