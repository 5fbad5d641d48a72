package app.telvilio.core

import kotlinx.serialization.Serializable

/** One logged throw. */
@Serializable
data class WatchThrow(
    val team: Int,
    val player: String,
    val pts: Int,
    val miss: Boolean,
    val foul: Boolean,
    val after: Int,
    val pi: Int = -1,
    // Event flags.
    val bust: Boolean = false,
    val elim: Boolean = false,
    val finish: Boolean = false,
)
