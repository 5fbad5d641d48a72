/*
 * Holds one numbered set: its teams, game, scores that may be null, optional winner and two
 * counts.
 */
package app.telvilio.core

data class ImportSet(
    val no: Int,
    val teams: List<ImportTeam>,
    val game: Game,
    val scores: List<Int?>,
    val winner: Int?,
    val offCount: Int,
    val afterCount: Int,
)
