/*
 * Produces a repeatable double sequence: each next call xor-shifts the state, then scales its top
 * 53 bits into [0, 1).
 */
package app.telvilio.core

/** Deterministic xorshift64 PRNG returning doubles in [0, 1). */
class Rng(seed: Long = 0x2545F4914F6CDD1DL) {
    private var state = seed

    fun next(): Double {
        var x = state
        x = x xor (x shl 13)
        x = x xor (x ushr 7)
        x = x xor (x shl 17)
        state = x
        return (x ushr 11).toDouble() / (1L shl 53).toDouble()
    }
}
