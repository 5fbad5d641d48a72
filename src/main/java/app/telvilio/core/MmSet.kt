/*
 * Data holder pairing a number no and nullable win with MmThrow and MmTeam lists.
 */
package app.telvilio.core

data class MmSet(
    val no: Int,
    val win: String?,
    val throws: List<MmThrow>,
    val teams: List<MmTeam>,
)
