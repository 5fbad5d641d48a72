package app.telvilio.core

/**
 * Two mutable counts, both starting at zero unless given.
 */
class Counter(var n: Int = 0, var ok: Int = 0)
