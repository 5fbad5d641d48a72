/*
 * Value holder for a team: name plus optional chars and names.
 */
package app.telvilio.core

data class MmTeam(val name: String, val n: Int, val chars: String?, val names: List<String>?)
