/*
 * Holds a total that may be null, plus bust, elim and finish flags that default to false.
 */
package app.telvilio.core

data class SheetTotal(
    val value: Int?,
    val bust: Boolean = false,
    val elim: Boolean = false,
    val finish: Boolean = false
)
