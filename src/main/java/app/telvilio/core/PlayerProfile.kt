package app.telvilio.core

/** Spielerprofil. */
data class PlayerProfile(
    val player: Player,
    val stats: Stats,
    val rDelta: Double,
    val trend: List<TrendPoint>,
)
