/*
 * Holds six read-only values set at construction, with no behavior of its own.
 */
package app.telvilio.core

internal class Sty(val accB: Double, val off: Double, val multi: Double, val spread: Int, val mr0: Int, val mr1: Int)
