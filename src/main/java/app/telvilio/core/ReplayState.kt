/*
 * Mutable match state whose per-index arrays all get the same length n at construction.
 */
package app.telvilio.core

/** Zustand der Match-Engine während eines Replays. */
class ReplayState(n: Int) {
    val scores = IntArray(n)
    var cur = 0
    var extra = false
    val misses = IntArray(n)
    val out = BooleanArray(n)
    val mercy = BooleanArray(n)
    var byLimit = false
    /**
     * Stays null until some code assigns a winner index.
     */
    var winner: Int? = null
    val cnt = IntArray(n)
}
