/*
 * Result pairing a sheet id with its parsed list of sets.
 */
package app.telvilio.core

data class ParsedSheet(val id: String, val sets: List<MmSet>)
