/*
 * Records one game: its teams, a mutable list of throws, and a status, winner and final result
 * that can change after the game is created.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * Only id, date and teams have no defaults, so decoding fails without them, while every other
 * field may be left out.
 */
@Serializable
data class Game(
    val id: String,
    val date: String,
    var status: String = "live",
    var winner: Int? = null,
    val throws: MutableList<Throw> = mutableListOf(),
    val teams: List<Team>,
    val kind: String? = null,
    val place: String? = null,
    val rules: Rules? = null,
    val sessionId: String? = null,
    val exhib: Boolean = false,
    val mm: String? = null,
    var final: List<Int>? = null,
    val note: String? = null,
    val live: Boolean = false,
    val guestIds: List<String> = emptyList(),
    val away: Boolean = false,
    val watch: Boolean = false
)
