/*
 * One history record: rating r after game gid on date, with its change d.
 */
package app.telvilio.core

data class RatingEntry(val date: String, val r: Double, val gid: String, val d: Double)
