package app.telvilio.core

fun replay(g: Game): ReplayState {
    val st = ReplayState(g.teams.size)
    for (t in g.throws) applyThrow(st, g, t, false)
    return st
}

// Applies a throw to the replay state. With record=true it first fills in the
// throw's derived fields (points, bust, miss, finish, elimination).
fun applyThrow(st: ReplayState, g: Game, t: Throw, record: Boolean) {
    val ti = t.t
    if (record) {
        t.before = st.scores[ti]; t.mb = st.misses[ti]
        // The best score among the other teams, or 0 when this is the only team.
        t.opp = st.scores.filterIndexed { i, _ -> i != ti }.maxOrNull() ?: 0; t.k = st.cnt[ti]
        if (t.foul) t.pins = 0
        val pins = t.pins
        // Two pins score 2, and a single pin scores its pin number. An explicit pt overrides both,
        // but a miss or foul always scores 0.
        t.pts = when {
            pins == 0 -> 0
            t.pt != null -> t.pt!!
            pins == 1 -> t.pinNo ?: 0
            else -> pins ?: 0
        }
        val r = rulesOf(g)
        var a = t.before!! + t.pts
        t.bust = a > r.goal
        // Overshooting resets to half the goal, rounded down: with a goal of 25, a total of 27
        // becomes 12.
        if (t.bust) a = r.goal / 2
        t.after = a; t.miss = t.pins == 0; t.finish = a == r.goal
        // Only the last allowed miss eliminates, and a mercy throw never does.
        t.elim = t.miss && r.misses > 0 && st.misses[ti] == r.misses - 1 && !t.mercy
    }
    st.scores[ti] = t.after
    if (t.mercy) st.mercy[ti] = true
    // A mercy miss leaves the miss count unchanged, and any hit resets it to 0.
    st.misses[ti] = if (t.miss) (if (t.mercy) st.misses[ti] else st.misses[ti] + 1) else 0
    if (t.elim) st.out[ti] = true
    st.cnt[ti]++
    if (t.finish) st.winner = ti
    val alive = st.out.indices.filter { !st.out[it] }
    if (st.winner == null && alive.size == 1) st.winner = alive[0]
    val r = rulesOf(g)
    if (r.turns != 0 && st.winner == null) {
        val cs = alive.map { st.cnt[it] }
        // The turn limit is decided only when every team still in has thrown equally often. A tied
        // top score sets extra instead of a winner.
        if (cs.isNotEmpty() && cs.min() >= r.turns && cs.all { it == cs[0] }) {
            val best = alive.maxOf { st.scores[it] }
            val top = alive.filter { st.scores[it] == best }
            if (top.size == 1) { st.winner = top[0]; st.byLimit = true } else st.extra = true
        }
    }
    // Advance to the next team still in the game; stays on the same team if none is left.
    var next = ti
    val n = g.teams.size
    // k runs up to n, so a lone remaining team keeps the turn.
    if (n >= 1) for (k in 1..n) {
        val nx = (ti + k) % g.teams.size
        if (!st.out[nx]) { next = nx; break }
    }
    st.cur = next
}

// The team member after the one who last threw for this team, or the first member.
fun nextPlayer(g: Game, ti: Int): String {
    val ids = g.teams[ti].playerIds
    for (i in g.throws.indices.reversed()) if (g.throws[i].t == ti) {
        // If the last thrower has left the team, indexOf gives -1 and this wraps to the first
        // member.
        return ids[(ids.indexOf(g.throws[i].p) + 1) % ids.size]
    }
    return ids[0]
}

private fun isAtLastMiss(g: Game, st: ReplayState): Boolean {
    val r = rulesOf(g)
    return r.misses > 0 && st.misses[st.cur] == r.misses - 1 && !st.mercy[st.cur]
}

fun finishGame(g: Game, st: ReplayState) { g.status = "done"; g.winner = st.winner; g.final = st.scores.toList() }

fun isCliff(g: Game, m: Int): Boolean {
    val r = rulesOf(g)
    return r.misses > 1 && m == r.misses - 1
}

// Whether the last throw eliminated a team that had not used its mercy before it.
fun mercyBack(g: Game): Boolean {
    val last = g.throws.lastOrNull() ?: return false
    if (!last.elim) return false
    val st = ReplayState(g.teams.size)
    // Replays everything before the last throw to see whether mercy was already used.
    for (t in g.throws.dropLast(1)) applyThrow(st, g, t, false)
    return !st.mercy[last.t]
}

// Replaces the eliminating last throw with the same throw granted mercy.
fun useMercy(g: Game) {
    if (!mercyBack(g)) return
    val last = g.throws.last()
    undoThrow(g)
    commitThrow(g, null, !last.foul, last.foul, last.aim, last.p, true)
}

// Records a throw for the current team. `thrower` is used only if they belong to
// that team, otherwise the next player in rotation throws. Does nothing once the
// game has a winner.
fun commitThrow(g: Game, points: Int?, miss: Boolean = false, foul: Boolean = false, aim: Int? = null, thrower: String? = null, mercy: Boolean = false) {
    val st = replay(g)
    if (st.winner != null) return
    val pl = if (thrower != null && g.teams[st.cur].playerIds.contains(thrower)) thrower else nextPlayer(g, st.cur)
    val ms = miss || foul
    // Mercy is recorded only when this miss would otherwise eliminate.
    val elimIfMiss = ms && mercy && isAtLastMiss(g, st)
    val t = Throw(st.cur, pl, if (ms) 0 else null, if (ms) 0 else points, null, aim, foul, mercy = elimIfMiss)
    applyThrow(st, g, t, true)
    g.throws.add(t)
    if (st.winner != null) finishGame(g, st)
}

// Removes the last throw and reopens the game.
fun undoThrow(g: Game) {
    if (g.throws.isEmpty()) return
    g.throws.removeAt(g.throws.size - 1)
    g.status = "live"; g.winner = null; g.final = null
}
