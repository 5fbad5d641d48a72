/*
 * Mutable holder for four integer tallies, all starting at zero.
 */
package app.telvilio.core

class OrderStat(var g: Int = 0, var w: Int = 0, var n: Int = 0, var pts: Int = 0) {
}
