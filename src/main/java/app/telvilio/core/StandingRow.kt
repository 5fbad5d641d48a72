/*
 * Joins a player and stats with a Double dR and a qualified flag.
 */
package app.telvilio.core

data class StandingRow(val player: Player, val stats: Stats, val dR: Double, val qualified: Boolean)
