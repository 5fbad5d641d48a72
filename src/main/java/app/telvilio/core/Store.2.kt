package app.telvilio.core

const val NEW_SESSION = "new"

val COLORS = listOf(
    "#2D6CDF", "#E8732A", "#2E9E5B", "#D6455D", "#8A5CD6",
    "#1E9AB0", "#C2932B", "#4F6475", "#D9579B", "#3E8E7E",
)

val TEAM_COLORS = listOf("#2D6CDF", "#E8732A", "#8A5CD6")

/**
 * An index outside 0..3 throws, since only four letters exist.
 */
fun teamLetter(i: Int): String = "チーム" + "ABCD"[i]

/** "チームA" ～ "チームD" の自動名かどうか。 */
fun isDefaultTeamName(name: String): Boolean {
    // The prefix is three characters, so a length of 4 leaves exactly one letter to check.
    if (name.length != 4 || !name.startsWith("チーム")) return false
    return name[3] in "ABCD"
}

/** 表示名: 自動名(チームA等)の場合のみメンバーを表示、それ以外は name。 */
fun teamLabel(name: String, members: List<String>): String = when {
    isDefaultTeamName(name) && members.isNotEmpty() -> members.joinToString("・")
    else -> name
}

/**
 * Ids that nameOf cannot resolve are dropped from the member list.
 */
fun teamLabel(t: Team, nameOf: (String) -> String?): String =
    teamLabel(t.name, t.playerIds.mapNotNull(nameOf))

/** ゲームの i 番目のチームの表示名。チームが無ければ空文字。 */
fun AppState.teamLabel(g: Game, i: Int): String =
    g.teams.getOrNull(i)?.let { teamLabel(it) { id -> player(id)?.name } }.orEmpty()
