/*
 * Closed set of period choices: fixed ones plus a season chosen by id.
 */
package app.telvilio.core

sealed class Period {
    object All : Period()
    object Taikai : Period()
    object Last10 : Period()
    object Last30d : Period()
    data class SeasonP(val id: String) : Period()
}
