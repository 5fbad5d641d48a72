/*
 * Holds one game as an immutable, serializable record of its teams, players and operation list,
 * plus optional host, place, rules and join details.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

/**
 * When decoding, id, date, teams and players must be present; other fields fall back to their
 * defaults.
 */
@Serializable
data class LiveGame(
    val id: String,
    val crewId: String? = null,
    val host: String? = null,
    val date: String,
    val kind: String? = null,
    val place: String? = null,
    val rules: Rules? = null,
    val exhib: Boolean = false,
    val teams: List<LiveTeam>,
    val players: List<LivePlayer>,
    val ops: List<LiveOp> = emptyList(),
    val status: String = "live",
    val joinToken: String? = null,
    val consent: Map<String, String> = emptyMap(),
    val practice: String? = null,
    val watching: Boolean = false,
)
