/*
 * Serializable group record; omitted members become an empty list and crewId null.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class Group(
    val id: String,
    val name: String,
    val memberIds: List<String> = emptyList(),
    val crewId: String? = null
)
