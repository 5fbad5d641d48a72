/*
 * Holds two mutable integer counters, g and w, both starting at zero.
 */
package app.telvilio.core

class PairRecord(var g: Int = 0, var w: Int = 0)
