/*
 * Pairs a list of games with a list of resting strings as one value.
 */
package app.telvilio.core

data class SessionNow(
    val games: List<Game>,
    val resting: List<String>
)
