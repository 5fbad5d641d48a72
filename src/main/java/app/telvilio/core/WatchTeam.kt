/*
 * Serializable record of one team's name, players, score, misses and out flag.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class WatchTeam(
    val name: String,
    val players: List<String>,
    val score: Int,
    val misses: Int,
    val out: Boolean,
)
