/*
 * Joins a Player to its Stats in one immutable value.
 */
package app.telvilio.core

data class SessionRow(val player: Player, val stats: Stats)
