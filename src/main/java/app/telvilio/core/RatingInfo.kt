/*
 * Mutable per-player state: current rating r, starting at 1500, plus its history entries.
 */
package app.telvilio.core

class RatingInfo(var r: Double = 1500.0, val hist: MutableList<RatingEntry> = mutableListOf())
