/*
 * Named axis entry with a key, a display label and a numeric value.
 */
package app.telvilio.core

data class PlayAxis(val key: String, val label: String, val v: Double)
