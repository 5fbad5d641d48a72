package app.telvilio.core

import kotlinx.serialization.Serializable

/** What the watch renders. */
@Serializable
data class WatchView(
    val status: String,
    val goal: Int,
    val maxMiss: Int,
    val teams: List<WatchTeam>,
    val cur: Int,
    val next: String? = null,
    val winner: Int? = null,
    val throwsN: Int = 0,
    val recent: List<WatchThrow> = emptyList(),
    val place: String? = null,
    val kind: String? = null,
    val throws: List<WatchThrow> = emptyList(),
)
