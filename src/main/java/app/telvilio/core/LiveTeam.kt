package app.telvilio.core

import kotlinx.serialization.Serializable

// ── Live entities ─────────────────────────────────────────────────────────────

@Serializable
data class LiveTeam(
    val name: String,
    val color: String? = null,
    val playerIds: List<String>,
)
