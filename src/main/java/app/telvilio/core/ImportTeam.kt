/*
 * Pairs a team name with its list of member strings as immutable data.
 */
package app.telvilio.core

data class ImportTeam(val name: String, val members: List<String>)
