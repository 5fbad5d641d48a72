/*
 * Plain, non-serializable record pairing a gid and date with a won flag, ppt and rating.
 */
package app.telvilio.core

data class TrendPoint(val gid: String, val date: String, val won: Boolean, val ppt: Double, val rating: Double)
