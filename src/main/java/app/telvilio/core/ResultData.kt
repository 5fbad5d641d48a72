package app.telvilio.core

/** Post-game summary data. */
data class ResultData(
    val game: Game,
    val boxes: List<ResultBox>,
    val mvp: ResultBox?,
    val winReason: WinReason,
    val goal: Int,
    val turns: Int,
    val misses: Int,
)
