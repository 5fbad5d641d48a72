/*
 * Mutable tallies n, pts and miss, all starting at zero.
 */
package app.telvilio.core

class Phase(var n: Int = 0, var pts: Int = 0, var miss: Int = 0) {
}
