package app.telvilio.core

/** Per-player stat block. */
data class ResultBox(
    val playerId: String,
    val teamIndex: Int,
    val n: Int,
    val pts: Int,
    val hit: Int,
    val ppt: Double,
    val finish: Boolean,
    val bust: Int,
    val aimN: Int,
    val aimOk: Int,
    val guest: Boolean = false,
)
