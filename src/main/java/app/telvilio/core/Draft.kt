/*
 * Holds draft state and derives each team's name and label.
 */
package app.telvilio.core

class Draft(
    val sid: String,
    val rest: MutableList<String> = mutableListOf(),
    var teams: MutableList<MutableList<String>>? = null,
    var names: MutableList<String>? = null,
    var exhib: Boolean = false,
) {
    /**
     * Uses teamLetter(i) when names is null or too short.
     */
    fun teamName(i: Int) = names?.getOrNull(i) ?: teamLetter(i)
    /**
     * Skips members that nameOf maps to null.
     */
    fun teamLabel(i: Int, nameOf: (String) -> String?) =
        app.telvilio.core.teamLabel(teamName(i), teams?.getOrNull(i)?.mapNotNull(nameOf) ?: emptyList())
}
