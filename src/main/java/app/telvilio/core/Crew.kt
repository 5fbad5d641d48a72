/*
 * Serializable crew record; plan and members may be absent when decoding and then default to null
 * and 0.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class Crew(
    val id: String,
    val name: String,
    val code: String,
    val roster: List<CrewMember>,
    val plan: CrewPlan? = null,
    val members: Int = 0,
)
