/*
 * Bundles home data: nullable live game, session and season, plus lists.
 */
package app.telvilio.core

data class HomeSummary(
    val liveGame: Game?,
    val openSession: Session?,
    val currentSeason: Season?,
    val standingsTop: List<StandingRow>,
    val recentGames: List<Game>
)
