package app.telvilio.core

import kotlinx.serialization.Serializable

/** One serializable state tree. */
@Serializable
data class AppState(
    val players: MutableList<Player> = mutableListOf(),
    val games: MutableList<Game> = mutableListOf(),
    val sessions: MutableList<Session> = mutableListOf(),
    val seasons: MutableList<Season> = mutableListOf(),
    val groups: MutableList<Group> = mutableListOf(),
    val goals: MutableMap<String, Double> = mutableMapOf(),
    var me: String? = null,
    var demo: Boolean = false,              // running on sample data
    var onboarded: Boolean = false,         // first-launch gate already reached
    var pro: Boolean = false,               // Telvilio PRO entitlement
    var crewPro: Boolean = false,           // CREW PRO bundle
    var remote: Remote? = null,             // co-ownership bundle
    var noticeSeen: String? = null,         // id of the in-app notice last shown
    var noticeClosed: String? = null,       // id of the in-app notice last closed
)

private val AUTO_GUEST = Regex("^(ゲスト|Guest ?)\\d+$")

// STATE HELPERS
val AppState.isPro: Boolean get() = remote?.pro ?: (pro || crewPro)

fun AppState.player(id: String): Player? = players.firstOrNull { it.id == id }

fun AppState.memberList(): List<Player> = players.filter { !it.guest }

// 名前付きゲストの自動昇格。
// auto-guest 名（"ゲスト3" や "Guest3"）は除外。同名の非ゲストがいれば id 差し替え、
// 全候補の guest フラグを外して名前で所有する。
fun AppState.promoteNamedGuests(): Boolean {
    val candidates = players.filter {
        it.guest && it.link == null && it.uid == null && it.mm == null && it.name.isNotBlank() && !AUTO_GUEST.matches(it.name)
    }
    if (candidates.isEmpty()) return false
    val targets = candidates.map { it.id }.toSet()

    val repoint = mutableMapOf<String, String>()  // guestId → 同名プレイヤーの id
    for (g in candidates) {
        val promoted = players.firstOrNull { it.name == g.name && !it.guest && it.link == null && it.uid == null }
            ?: players.first { it.id in targets && it.name == g.name }
        // 同じゲームに両者が出ている場合は差し替えない
        val sameGame = games.any { game -> game.teams.any { promoted.id in it.playerIds } && game.teams.any { g.id in it.playerIds } }
        // Skipped when both appear in one game, because merging would collapse two participants of
        // that game into one.
        if (promoted.id != g.id && !sameGame) repoint[g.id] = promoted.id
    }
    val remap = { id: String -> repoint[id] ?: id }

    for (i in players.indices) if (players[i].id in targets) players[i] = players[i].copy(guest = false)
    if (repoint.isNotEmpty()) {
        for ((guestId, tid) in repoint) {
            val g = players.first { it.id == guestId }
            val i = players.indexOfFirst { it.id == tid }
            val p = players[i]
            // The kept player takes the guest's avatar only when it has none of its own.
            if (p.av == null && g.av != null) players[i] = p.copy(av = g.av)
        }
        players.removeAll { it.id in repoint }
        for (gi in games.indices) {
            val g = games[gi]
            if (g.teams.none { t -> t.playerIds.any { it in repoint } } && g.guestIds.none { it in repoint }) continue
            g.throws.forEach { it.p = remap(it.p) }
            games[gi] = g.copy(teams = g.teams.map { it.copy(playerIds = it.playerIds.map(remap).distinct()) }, guestIds = g.guestIds.map(remap).distinct())
        }
        for (s in sessions) { s.playerIds.map(remap).distinct().let { s.playerIds.clear(); s.playerIds.addAll(it) }
            s.rest.map(remap).distinct().let { s.rest.clear(); s.rest.addAll(it) } }
        for (gi in groups.indices) groups[gi] = groups[gi].copy(memberIds = groups[gi].memberIds.map(remap).distinct())
        me = me?.let(remap)
    }
    // Returns true whenever candidates existed, even if no id was repointed.
    return true
}
