package app.telvilio.core

import kotlinx.serialization.Serializable

/* Payload zum Neu-Anlegen eines Live-Spiels.
   `id` kommt vom Aufrufer. */
@Serializable
data class LiveCreate(
    val id: String,
    val crewId: String? = null,
    val date: String,
    val kind: String? = null,
    val place: String? = null,
    val rules: Rules? = null,
    val exhib: Boolean = false,
    val teams: List<LiveTeam>,
    val players: List<LivePlayer>,
    val ops: List<LiveOp> = emptyList(),
    val practice: String? = null,
)
