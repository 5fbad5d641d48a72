package app.telvilio.core

import kotlinx.serialization.Serializable

/** A roster entry of a crew; userId is set once an account claims the member. */
@Serializable
data class CrewMember(
    val pid: String,
    val name: String,
    val av: String? = null,
    val userId: String? = null,
)
