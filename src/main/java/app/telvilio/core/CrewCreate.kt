/*
 * Three serializable payloads: name with roster and optional mePid, a lone code, a roster.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class CrewCreate(val name: String, val roster: List<CrewMember>, val mePid: String? = null)

@Serializable
data class CrewJoin(val code: String)

@Serializable
data class CrewRoster(val roster: List<CrewMember>)
