/*
 * Describes one sheet cell; playerId may be null and aimHit defaults to false.
 */
package app.telvilio.core

data class SheetCell(val playerId: String?, val display: String, val aimHit: Boolean = false)
