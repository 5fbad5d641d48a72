package app.telvilio.core

/** One player's standing in a ranking: their [value], whether they
 *  [qualified], and their [stats]. */
data class RankRow(val player: Player, val stats: Stats, val value: Double, val qualified: Boolean)
