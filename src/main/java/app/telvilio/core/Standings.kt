/*
 * Holds standing rows together with a game list and an integer quota.
 */
package app.telvilio.core

data class Standings(
    val rows: List<StandingRow>,
    val games: List<Game>,
    val quota: Int
)
