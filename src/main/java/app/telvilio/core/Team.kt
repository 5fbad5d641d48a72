/*
 * Serializable team record holding a name, an optional color defaulting to null, and its member
 * player ids.
 */
package app.telvilio.core

import kotlinx.serialization.Serializable

@Serializable
data class Team(
    val name: String,
    val color: String? = null,
    val playerIds: List<String>
)
