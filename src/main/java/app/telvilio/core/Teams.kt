package app.telvilio.core

import java.util.HashMap
import kotlin.random.Random

/** Order-independent map key for a player pair. */
fun pairKey(a: String, b: String): String = if (a < b) "$a|$b" else "$b|$a"

/** Accumulates, how often two players have been on the same team so far. */
fun pairCounts(games: List<Game>): Map<String, Int> {
    val out = HashMap<String, Int>()
    for (game in games) for (team in game.teams) for (a in team.playerIds)
        // a < b counts each unordered pair once and skips pairing a player with themselves.
        for (b in team.playerIds) if (a < b) {
            val k = pairKey(a, b); out[k] = (out[k] ?: 0) + 1
        }
    return out
}

private fun makeTeams(n: Int, order: List<String>): List<List<String>> {
    val teams = List(n) { mutableListOf<String>() }
    // Round-robin dealing keeps team sizes within one of each other.
    order.forEachIndexed { i, id -> teams[i % n].add(id) }
    return teams
}

private fun shuffle(rng: Rng, ids: List<String>): MutableList<String> {
    val a = ids.toMutableList()
    for (i in a.size - 1 downTo 1) {
        val j = (rng.next() * (i + 1)).toInt()
        val t = a[i]; a[i] = a[j]; a[j] = t
    }
    return a
}

/**
 * Splits playerIds into teams.
 * Default rating is 1500 for every player, injected via [ratingOf].
 */
fun splitTeams(
    ids: List<String>,
    n: Int,
    how: String,
    pc: Map<String, Int> = emptyMap(),
    ratingOf: (String) -> Double = { 1500.0 },
    rng: Rng = Rng(Random.nextLong()),
): List<List<String>> {
    if (how == "random") return makeTeams(n, shuffle(rng, ids))
    if (how == "balance") {
        val teams = List(n) { mutableListOf<String>() }
        // Shuffling before the stable sort puts equal ratings in random order.
        val ranked = shuffle(rng, ids).sortedByDescending { ratingOf(it) }
        ranked.forEachIndexed { i, id ->
            val row = i / n
            var idx = i % n
            // Odd rows run backwards (snake order): with n=2, ranks 0,1,2,3 go to teams 0,1,1,0.
            if (row % 2 == 1) idx = n - 1 - idx
            teams[idx].add(id)
        }
        return teams
    }
    // otherwise: best of 400 random splits by rating spread plus a penalty for repeated team mates
    var best: List<List<String>>? = null
    var bestD = Double.POSITIVE_INFINITY
    repeat(400) {
        val cand = makeTeams(n, shuffle(rng, ids))
        val avgs = cand.map { t -> t.sumOf { ratingOf(it) } / t.size }
        var cost = avgs.max() - avgs.min()
        for (t in cand) for (a in t) for (b in t) if (a < b) {
            // Squaring makes repeats escalate: a pair together twice adds 480, three times 1080.
            val c = (pc[pairKey(a, b)] ?: 0).toDouble(); cost += c * c * 120
        }
        // An empty team's average is NaN, which never compares lower, so the first split is kept.
        if (best == null || cost < bestD) { bestD = cost; best = cand }
    }
    return best!!
}
